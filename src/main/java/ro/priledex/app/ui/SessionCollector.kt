package ro.priledex.app.ui

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.app.platform.RuntimeState

internal class SessionCollector(
    private val hadSession: Ref.BooleanRef,
    private val model: NavViewModel
) : FlowCollector<RuntimeState> {
    override suspend fun emit(r: RuntimeState) {
        // Resets when a session has just ended, the recovery original with it.
        if (hadSession.element && r.session == null) model.resetDrive()
        hadSession.element = r.session != null
        // Map location tracking runs only while there is no session.
        if (r.session != null) {
            model.mutable.update { it.copy(selectedPlace = null) }
            model.mapLocation?.cancel(); model.mapLocation = null
        } else {
            if (model.mapVisible) model.startMapLocation()
        }
    }
}

/*
 * While a session exists, clears the selected place and cancels and drops model.mapLocation;
 * without one, restarts map location if the map is visible.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.app.platform.RuntimeState

internal class SessionCollector(
    private val model: NavViewModel
) : FlowCollector<RuntimeState> {
    private var hadSession = false

    override suspend fun emit(r: RuntimeState) {
        // Resets when a session has just ended, the recovery original with it.
        if (hadSession && r.session == null) model.resetDrive()
        // Must come after the reset check, which reads the previous emission's value.
        hadSession = r.session != null
        if (r.session != null) {
            model.mutable.update { it.copy(selectedPlace = null) }
            model.mapLocation?.cancel(); model.mapLocation = null
        } else {
            if (model.mapVisible) model.startMapLocation()
        }
    }
}

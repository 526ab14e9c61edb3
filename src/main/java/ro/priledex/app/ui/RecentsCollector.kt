/*
 * Pushes each emitted list of recent places into the view model's mutable state, acting as the
 * collector of a recents flow.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.domain.Place

internal class RecentsCollector(private val model: NavViewModel) : FlowCollector<List<Place>> {
    /**
     * Replaces the whole recent list each time, so an empty list clears it.
     */
    override suspend fun emit(value: List<Place>) = model.mutable.update { it.copy(recents = value) }
}

/*
 * Replaces savedTrips in the model's shared state with every emitted list of trips, atomically
 * through update.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.domain.Trip

internal class TripsCollector(private val model: NavViewModel) : FlowCollector<List<Trip>> {
    override suspend fun emit(rows: List<Trip>) {
        model.mutable.update { it.copy(savedTrips = rows) }
    }
}

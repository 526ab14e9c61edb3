/*
 * Copies each emitted list of saved places into savedPlaces of the model's state, replacing the
 * previous list whole.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.domain.Place

internal class PlacesCollector(private val model: NavViewModel) : FlowCollector<List<Place>> {
    override suspend fun emit(rows: List<Place>) {
        model.mutable.update { it.copy(savedPlaces = rows) }
    }
}

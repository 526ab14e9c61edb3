/*
 * Stores each emitted parking spot in the model's state as parking, and a null emission clears it.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.domain.ParkingSpot

internal class SpotCollector(private val model: NavViewModel) : FlowCollector<ParkingSpot?> {
    override suspend fun emit(spot: ParkingSpot?) {
        model.mutable.update { it.copy(parking = spot) }
    }
}

/*
 * Any failure of the parking spot flow is reported as the storage error through the model's fail
 * method.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector

import ro.priledex.app.R
import ro.priledex.domain.ParkingSpot

internal class SpotErrorHandler(private val model: NavViewModel) {
    suspend operator fun invoke(collector: FlowCollector<ParkingSpot?>, e: Throwable) {
        model.fail(R.string.storage_error)
    }
}

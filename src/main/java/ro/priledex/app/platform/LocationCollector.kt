/*
 * Flow collector that hands each emitted location observation to the service's update method.
 */
package ro.priledex.app.platform

import kotlinx.coroutines.flow.FlowCollector
import ro.priledex.domain.LocationObservation

internal class LocationCollector(
    private val service: NavigationService
) : FlowCollector<LocationObservation> {

    override suspend fun emit(value: LocationObservation) {
        service.update(value)
    }
}

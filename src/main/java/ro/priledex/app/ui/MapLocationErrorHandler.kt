/*
 * Fits the shape of a Flow catch handler: any error from a location flow sets the location issue
 * to the origin_wait_help text and is not rethrown.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.app.R
import ro.priledex.domain.LocationObservation

internal class MapLocationErrorHandler(private val model: NavViewModel) {
    suspend operator fun invoke(collector: FlowCollector<LocationObservation>, e: Throwable) {
        model.mutable.update { it.copy(locationIssue = model.text(R.string.origin_wait_help)) }
    }
}

/*
 * Waits on the default location flow for the first fix QuickStartPredicate accepts, then returns
 * that fix.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.first

import ro.priledex.domain.LocationObservation

internal class QuickStartObservation(private val model: NavViewModel) {
    suspend fun invoke(): LocationObservation {
        val predicate = QuickStartPredicate(model)
        return model.locations.observations().first { predicate(it) }
    }
}

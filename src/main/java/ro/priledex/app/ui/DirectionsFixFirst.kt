/*
 * Suspends until the location flow opened with false yields a fix that DirectionsFixPredicate
 * accepts, then returns that fix.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.first

import ro.priledex.domain.LocationObservation

internal class DirectionsFixFirst(private val model: NavViewModel) {
    suspend fun invoke(): LocationObservation {
        val predicate = DirectionsFixPredicate(model)
        return model.locations.observations(false).first { predicate(it) }
    }
}

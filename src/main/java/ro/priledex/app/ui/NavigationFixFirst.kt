/*
 * Suspends until the default location flow yields a fix that NavigationFixPredicate accepts, then
 * returns that first match.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.first

import ro.priledex.domain.LocationObservation

internal class NavigationFixFirst(private val model: NavViewModel) {
    suspend fun invoke(): LocationObservation {
        val predicate = NavigationFixPredicate(model)
        return model.locations.observations().first { predicate(it) }
    }
}

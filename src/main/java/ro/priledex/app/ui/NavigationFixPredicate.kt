/*
 * Accepts a fix when canNavigateFrom passes for it and the current model.locations.now() reading.
 */
package ro.priledex.app.ui

import ro.priledex.domain.LocationObservation
import ro.priledex.domain.canNavigateFrom

internal class NavigationFixPredicate(private val model: NavViewModel) {
    suspend operator fun invoke(fix: LocationObservation) = canNavigateFrom(fix, model.locations.now())
}

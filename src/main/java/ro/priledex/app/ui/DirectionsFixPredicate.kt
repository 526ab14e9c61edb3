/*
 * Accepts a fix when canPreviewFrom passes for it and the current model.locations.now() reading.
 */
package ro.priledex.app.ui

import ro.priledex.domain.LocationObservation
import ro.priledex.domain.canPreviewFrom

internal class DirectionsFixPredicate(private val model: NavViewModel) {
    suspend operator fun invoke(fix: LocationObservation) = canPreviewFrom(fix, model.locations.now())
}

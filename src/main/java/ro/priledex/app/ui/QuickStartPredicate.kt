/*
 * Accepts fixes under 10,000 ms old by now() with accuracy from 0.1 to 40 meters; 45 m fails.
 */
package ro.priledex.app.ui

import ro.priledex.domain.LocationObservation

internal class QuickStartPredicate(private val model: NavViewModel) {
    suspend operator fun invoke(fix: LocationObservation) =
        model.locations.now() - fix.elapsedMillis < 10_000L &&
            fix.accuracyMeters in 0.1f..40f
}

package ro.priledex.app.ui

import ro.priledex.domain.LocationObservation

internal class QuickStartPredicate(private val model: NavViewModel) {
    /**
     * Fixes under 10 s old with accuracy 0.1–40 m pass, so zero accuracy fails.
     */
    suspend operator fun invoke(it: LocationObservation) =
        model.locations.now() - it.elapsedMillis < 10_000L &&
            it.accuracyMeters in 0.1f..40f
}

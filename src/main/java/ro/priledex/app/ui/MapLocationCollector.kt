package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.domain.LocationObservation
import ro.priledex.domain.canNavigateFrom
import ro.priledex.domain.canPreviewFrom

internal class MapLocationCollector(private val model: NavViewModel) : FlowCollector<LocationObservation> {
    /**
     * An older fix wins only below 60% of the current accuracy: a current 10 m fix needs an older
     * one under 6 m.
     */
    override suspend fun emit(o: LocationObservation) = model.mutable.update { state ->
        // Take newer fixes, or older ones that are clearly more accurate.
        if ((state.location == null || o.elapsedMillis >= state.location.elapsedMillis ||
                o.accuracyMeters < state.location.accuracyMeters * 0.6f)
        ) {
            // This never sets a new issue; it only keeps or clears it.
            state.copy(
                location = o,
                // The issue stays only while the fix is still unusable for what is on screen.
                locationIssue = if (!canNavigateFrom(o, model.locations.now()) &&
                    (state.routes.isNotEmpty() || !canPreviewFrom(o, model.locations.now()))
                ) state.locationIssue else null
            )
        } else state
    }
}

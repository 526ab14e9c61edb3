/*
 * Judges whether a location fix is recent and accurate enough to preview or navigate from, and
 * whether a new fix may replace the previous one.
 */
package ro.priledex.domain

fun canPreviewFrom(
    observation: LocationObservation?,
    now: Long,
): Boolean {
    return observation != null &&
        now - observation.elapsedMillis in 0..15 * 60_000L &&
        observation.accuracyMeters.isFinite() &&
        observation.accuracyMeters in 0.1f..5_000f
}

fun canNavigateFrom(
    observation: LocationObservation?,
    now: Long,
): Boolean {
    // A fix 20 s old or at 50 m fails here but still passes preview; negative ages fail both.
    return observation != null &&
        now - observation.elapsedMillis in 0..15_000L &&
        observation.accuracyMeters.isFinite() &&
        observation.accuracyMeters in 0.1f..40f
}

// Keeps a navigable previous fix unless the candidate is navigable as well.
fun shouldUseLocation(
    previous: LocationObservation?,
    candidate: LocationObservation,
    now: Long,
): Boolean = !canNavigateFrom(previous, now) || canNavigateFrom(candidate, now)

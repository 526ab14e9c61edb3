package ro.priledex.domain

// A live-share position is produced only for a non-simulated session whose raw
// fix passes canNavigateFrom; otherwise null.
fun liveSharePosition(
    progress: NavigationProgress?,
    simulation: Boolean,
    now: Long,
): LiveSharePosition? {
    if (simulation) return null
    if (!canNavigateFrom(progress?.raw, now)) return null
    // These assertions rely on canNavigateFrom rejecting a missing fix.
    val fix = progress!!.raw!!
    // Example: now 10_000, elapsedMillis 9_200 gives fixAgeMillis 800; both must share one clock.
    return LiveSharePosition(
        coordinate = fix.coordinate,
        accuracyMeters = fix.accuracyMeters,
        fixAgeMillis = now - fix.elapsedMillis,
    )
}

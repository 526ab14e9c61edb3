/*
 * Pure trip rules for reordering stops, suggesting a faster route and deciding on automatic
 * rerouting.
 */
package ro.priledex.domain

fun reorderStops(stops: List<TripStop>, from: Int, to: Int): List<TripStop> {
    require(from in stops.indices && to in stops.indices)
    // Moving from 0 to 2 turns [A,B,C] into [B,C,A], because the stop is removed before it is
    // inserted.
    return stops.toMutableList().apply { add(to, removeAt(from)) }
}

/**
 * With a 5-minute threshold, 900 s against 600 s saves 300 s and qualifies.
 */
fun shouldSuggestAlternative(
    currentSeconds: Double,
    alternativeSeconds: Double,
    thresholdMinutes: Int,
): Boolean = currentSeconds - alternativeSeconds >= thresholdMinutes * 60 && alternativeSeconds < currentSeconds

fun canAutomaticallyRecover(
    status: RouteStatus,
    preferences: RoutingPreferences,
): Boolean = status == RouteStatus.OFF_ROUTE && !preferences.routeLock && preferences.automaticRerouting

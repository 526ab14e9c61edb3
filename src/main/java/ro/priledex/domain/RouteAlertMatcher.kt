/*
 * Turns incident reports into alerts ahead on the current leg of a route. Cumulative lengths per
 * leg are built once at construction. ahead filters reports by expiry and straight-line distance,
 * keeps the nearest 100, matches each onto the leg, and drops those off the road, behind, or
 * facing away.
 */
package ro.priledex.domain

import kotlin.math.abs

/**
 * Route matcher.  Cumulative geometry lengths are precomputed and each report is matched
 * inside a bounded slice of the current leg instead of repeatedly scanning every route vertex.
 */
class RouteAlertMatcher(private val route: RoutePlan) {
    private val lengths = route.legs.map { leg -> Geometry.cumulative(leg.geometry) }

    /** Returns active, route-ahead alerts sorted by distance along the route. */
    fun ahead(reports: List<IncidentReport>, p: NavigationProgress, now: Long): List<RouteAlert> {
        if (p.status !in listOf(RouteStatus.ACTIVE, RouteStatus.AT_STOP)) return emptyList()
        val leg = route.legs.getOrNull(p.legIndex) ?: return emptyList()
        val legStart = route.legs.take(p.legIndex).sumOf { it.distanceMeters }
        val legLengths = lengths[p.legIndex]
        // Scales meters traveled within the leg onto the geometry length. For example, traveled
        // 1,200, leg start 1,000, leg 400 and geometry 500 give 250. The floor of 1 avoids
        // dividing by zero.
        val position = ((p.traveledMeters - legStart) / leg.distanceMeters.coerceAtLeast(1.0) * legLengths.last())
            .coerceIn(0.0, legLengths.last())
        val current = p.raw?.coordinate ?: p.snapped ?: leg.geometry.first()
        return reports
            .asSequence()
            .filter { it.expiresAtMillis > now && Geometry.distance(current, it.coordinate) <= 1_700.0 }
            .sortedBy { Geometry.distance(current, it.coordinate) }
            .take(100)
            .mapNotNull { report ->
                val candidate = Geometry.match(report.coordinate, leg.geometry, legLengths, position, 1_500 + position) ?: return@mapNotNull null
                // Rejects reports more than 30 m off the line or less than 15 m ahead, which
                // includes any behind.
                if (candidate.distance > 30.0 || candidate.along - position < 15.0) return@mapNotNull null
                val roadBearing = roadBearing(leg.geometry[candidate.segmentIndex], leg.geometry[candidate.segmentIndex + 1])
                // Folds the heading difference into 0 to 180, so a heading of 350 against a
                // bearing of 10 gives 20.
                val orientationError = report.headingDegrees?.let { abs(((it - roadBearing + 540.0) % 360.0) - 180.0) }
                if (orientationError != null && orientationError > 65.0) null else RouteAlert(report, candidate.along - position)
            }.sortedBy { it.distanceMeters }.toList()
    }
}

/*
 * Checks that RouteAlertMatcher keeps only the live reports lying ahead on the current leg, close
 * to its line and facing the direction of travel, nearest first.
 */
package ro.priledex.domain

import org.junit.Assert.*
import org.junit.Test

class RouteAlertMatcherTest {
    private fun report(id: String, along: Double, east: Double = 0.0, heading: Double? = null, expires: Long = 10_000) =
        IncidentReport(id, "police", pt(along, east), 0, expires, "active", 0, heading)

    @Test fun keepsReportsAheadOnTheLegFacingTheRoad() {
        // 100 m into the second leg: positions are taken within the leg.
        val p = NavigationProgress(legIndex = 1, traveledMeters = 500.0, status = RouteStatus.ACTIVE, raw = fix(500.0, 0))
        val reports = listOf(
            report("far", 750.0, heading = 300.0), report("near", 600.0, east = 20.0, heading = 350.0), report("behind", 450.0),
            report("too-close", 510.0), report("off-leg", 650.0, east = 40.0), report("expired", 650.0, expires = 5_000),
            report("opposed", 650.0, heading = 180.0), report("skewed", 650.0, heading = 66.0),
        )
        val alerts = RouteAlertMatcher(twoLegs).ahead(reports, p, 5_000)
        // From 500 m, near (20 m aside, 10° off north) and far (60° off) are 100 and 250 m ahead.
        // Dropped are the report 10 m ahead, the one 40 m aside, the one expiring at the current
        // time, the one behind, and those facing south or 66° off.
        assertEquals(listOf("near", "far"), alerts.map { it.report.id })
        assertEquals(100.0, alerts[0].distanceMeters, 0.5); assertEquals(250.0, alerts[1].distanceMeters, 0.5)
        assertEquals(emptyList<RouteAlert>(), RouteAlertMatcher(twoLegs).ahead(reports, p.copy(status = RouteStatus.POOR_GPS), 5_000))
    }
}

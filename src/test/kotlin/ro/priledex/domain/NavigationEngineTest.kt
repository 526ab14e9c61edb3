/*
 * Holds the fixtures that the domain tests share: pt places a point a given number of metres north
 * and east of a fixed origin, fix wraps it as a location fix, and twoLegs is an 800 m route of two
 * north-bound legs. The tests feed NavigationEngine fixes with chosen timestamps and check how it
 * matches them to the line. They also check when it reports poor GPS, off-route, a stop or stale
 * data, and that progress never goes backward.
 */
package ro.priledex.domain

import org.junit.Assert.*
import org.junit.Test
import ro.priledex.domain.RouteStatus.*

// Shared fixture: two 400 m legs due north along a Bucharest street, a vertex every 100 m.
internal fun pt(along: Double, east: Double = 0.0) = GeoCoordinate(44.43 + along / 111_194.93, 26.10 + east / 111_194.93 / Math.cos(Math.toRadians(44.43)))
internal fun fix(along: Double, t: Long, east: Double = 0.0, acc: Float = 5f, speed: Float = 10f) = LocationObservation(pt(along, east), acc, speed, 0f, t)
/**
 * Leg n runs from n·400 m to n·400 + 400 m over five vertices in 40 s, with maneuvers at vertices
 * 0, 2 and 4, and limits of 50 km/h up to vertex 2 and 30 km/h after it.
 */
private fun leg(n: Int) = RouteLeg("s$n", "s${n + 1}", (0..4).map { pt(n * 400.0 + it * 100) }, 400.0, 40.0,
    listOf(0, 2, 4).map { RouteManeuver("m$it", "m$it", 0, it, it, 0.0, 0.0) }, listOf(SpeedLimitSpan(0, 2, 50), SpeedLimitSpan(2, 4, 30)))
internal val twoLegs = RoutePlan("r", listOf("car"), emptyList(), listOf(leg(0), leg(1)), 800.0, 80.0, 0, emptyList(), 0, false)

class NavigationEngineTest {
    private fun NavigationEngine.at(along: Double, t: Long, east: Double = 0.0, acc: Float = 5f, speed: Float = 10f) = update(fix(along, t, east, acc, speed), t).status

    @Test fun progressAlongLegNeverMovesBackward() {
        val e = NavigationEngine(twoLegs)
        var p = e.update(fix(120.0, 1000, east = 10.0), 1000)
        assertEquals(ACTIVE, p.status)
        // 120 of 800 m done leaves 680 m, which at the route's 10 m/s is 68 s.
        assertEquals(120.0, p.traveledMeters, 0.5); assertEquals(680.0, p.remainingMeters, 0.5); assertEquals(68.0, p.remainingSeconds, 0.1)
        assertEquals(10.0, p.matchDistanceMeters!!, 0.5); assertEquals(0.0, Geometry.distance(p.snapped!!, pt(120.0)), 0.5)
        assertEquals(0, p.maneuverIndex); assertEquals(80.0, p.maneuverDistanceMeters, 0.5); assertEquals(50, p.speedLimitKph); assertEquals(0f, p.courseDegrees!!, 0.1f)
        assertEquals(POOR_GPS, e.at(350.0, 1500)) // beyond the 150 m search window
        // 197 m is 3 m short of the 200 m vertex, inside the 5 m margin, so the next maneuver is
        // the one at 400 m, 203 m ahead.
        p = e.update(fix(197.0, 2000), 2000) // a maneuver within 5 m ahead is current
        assertEquals(1, p.maneuverIndex); assertEquals(203.0, p.maneuverDistanceMeters, 0.5); assertEquals(50, p.speedLimitKph)
        assertEquals(30, e.update(fix(200.0, 3000), 3000).speedLimitKph) // on a vertex: the span starting there
        // A fix behind the last match, at 180 m, leaves progress at 200 m.
        p = e.update(fix(180.0, 4000), 4000)
        assertEquals(200.0, p.traveledMeters, 0.5)
        // Fixes dated no later than the last one, here 4000 and then 3500, return the very same
        // progress object.
        assertSame(p, e.update(fix(300.0, 4000), 5000)); assertSame(p, e.update(fix(300.0, 3500), 5000))
    }

    @Test fun offRouteNeedsThreeMissesOverFiveSeconds() {
        val e = NavigationEngine(twoLegs)
        // Fixes 200 m east are misses: the first two, 5.5 s apart, still give only poor GPS, and
        // the third, at 8000, makes three misses over 6 s.
        assertEquals(ACTIVE, e.at(50.0, 1000))
        assertEquals(POOR_GPS, e.at(60.0, 2000, east = 200.0))
        assertEquals(POOR_GPS, e.at(60.0, 7500, east = 200.0)) // two misses over 5.5 s
        assertEquals(OFF_ROUTE, e.at(60.0, 8000, east = 200.0))
        assertEquals(0f, e.progress.courseDegrees!!, 0.1f)
        assertEquals(ACTIVE, e.at(60.0, 9000))
        e.at(60.0, 10000, east = 200.0); e.at(60.0, 11000, east = 200.0)
        assertEquals(POOR_GPS, e.at(60.0, 12000, east = 200.0)) // three misses over 2 s
        assertEquals(ACTIVE, e.at(60.0, 13000, east = 50.0, acc = 40f)) // 40 m accuracy widens to 60 m
        e.at(60.0, 14000, east = 200.0); e.at(60.0, 16000, east = 200.0)
        val poor = e.update(fix(60.0, 17000, acc = 41f), 17000)
        assertEquals(POOR_GPS, poor.status); assertNull(poor.snapped); assertNull(poor.speedLimitKph)
        assertEquals(POOR_GPS, e.at(60.0, 19000, east = 200.0)) // the poor fix restarted the streak
        assertEquals(POOR_GPS, e.at(60.0, 30000, east = 200.0)) // so did the gap over 10 s
        assertEquals(POOR_GPS, e.at(60.0, 31000, east = 200.0))
    }

    @Test fun arrivalNeedsSlowNearFixesAndStopsAdvanceLegs() {
        val e = NavigationEngine(twoLegs)
        e.at(120.0, 1000); e.at(260.0, 2000)
        // The first leg ends at 400 m, so these fixes lie within 10 m of the stop; 2 m/s counts as
        // slow and 8 m/s does not.
        assertEquals(ACTIVE, e.at(390.0, 3000, speed = 2f)); e.at(392.0, 5000, speed = 2f)
        assertEquals(ACTIVE, e.at(392.0, 6000, speed = 8f)) // too fast: streak restarts
        assertEquals(ACTIVE, e.at(392.0, 8000, speed = 1f)); e.at(395.0, 10000, speed = 1f)
        assertEquals(ACTIVE, e.at(395.0, 12000, speed = 1f)) // three near fixes over 4 s
        // The fourth slow fix stretches the streak to 5 s (8000 to 13000), which is enough for
        // AT_STOP; three fixes spanning 5 s also suffice, as the last-leg engine shows.
        assertEquals(AT_STOP, e.at(395.0, 13000, speed = 1f))
        var p = e.confirmStop()
        assertEquals(1, p.legIndex); assertEquals(0, p.maneuverIndex); assertEquals(WAITING_FOR_GPS, p.status); assertNull(p.speedLimitKph)
        p = e.update(fix(450.0, 14000), 14000)
        // Traveled and remaining are totals over the whole route: 450 m done leaves 350 m and 35
        // s.
        assertEquals(ACTIVE, p.status); assertEquals(450.0, p.traveledMeters, 0.5); assertEquals(350.0, p.remainingMeters, 0.5); assertEquals(35.0, p.remainingSeconds, 0.1)

        val last = NavigationEngine(twoLegs, initialLeg = 7, initialAlong = 385.0) // clamped to the last leg
        assertEquals(ACTIVE, last.at(790.0, 1000, speed = 0f)); assertEquals(ACTIVE, last.at(790.0, 3500, speed = 0f))
        assertEquals(AT_STOP, last.at(790.0, 6000, speed = 0f))
        p = last.confirmStop()
        assertEquals(ARRIVED, p.status); assertEquals(0.0, p.remainingMeters, 0.0); assertEquals(0.0, p.remainingSeconds, 0.0)
        assertSame(p, last.update(fix(500.0, 7000), 7000)); assertSame(p, last.markStale(60000))
    }

    @Test fun staleFixesOnlyFlagStaleGps() {
        val e = NavigationEngine(twoLegs)
        assertEquals(STALE_GPS, e.markStale(0).status) // no fix yet
        assertEquals(ACTIVE, e.at(100.0, 1000))
        // At 17001 the fix is 15,001 ms old, just past the limit; at 15,000 ms, as below, it is
        // still accepted.
        assertEquals(STALE_GPS, e.update(fix(150.0, 2000), 17001).status)
        assertNull(e.progress.speedLimitKph)
        assertEquals(STALE_GPS, e.update(fix(150.0, 20000), 19000).status) // future-dated
        val p = e.update(fix(150.0, 2000), 17000) // neither moved the last timestamp
        assertEquals(ACTIVE, p.status); assertEquals(150.0, p.traveledMeters, 0.5)
        // markStale measures from the last accepted fix at 2000, so 17000 is still fresh.
        assertEquals(ACTIVE, e.markStale(17000).status); assertEquals(STALE_GPS, e.markStale(17001).status)
    }

    @Test fun geometryMatchWindow() {
        val line = (0..3).map { pt(it * 100.0) }; val lens = Geometry.cumulative(line)
        val m = Geometry.match(pt(50.0, 5.0), line, lens, minAlong = 150.0)!!
        // minAlong forces the match onto 150 m, on the second segment, about √(100² + 5²) ≈ 100.1
        // m from the point.
        assertEquals(150.0, m.along, 0.5); assertEquals(1, m.segmentIndex); assertEquals(100.1, m.distance, 0.5)
        assertEquals(20.0, Geometry.match(pt(50.0), line, lens, maxAlong = 20.0)!!.along, 0.5)
        assertNull(Geometry.match(pt(0.0), line.take(1), lens.take(1)))
        assertEquals(111_195.0, Geometry.distance(GeoCoordinate(44.0, 26.1), GeoCoordinate(45.0, 26.1)), 1.0)
    }
}

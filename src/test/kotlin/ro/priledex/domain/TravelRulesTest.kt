/*
 * Pins the pure travel rule functions with fixed numbers, usually at a limit and just past it,
 * such as a fix 15,001 ms old or 41 m accuracy, so that a changed threshold fails here. pt and fix
 * come from NavigationEngineTest.
 */
package ro.priledex.domain

import org.junit.Assert.*
import org.junit.Test

class TravelRulesTest {
    private val stop = { n: String -> TripStop(Waypoint(n, n, pt(0.0))) }

    @Test fun offlineSegmentTiles() {
        // Coordinates are floored to 5° tiles, so 26.10 gives E25 and 44.43 gives N40; negatives
        // floor away from zero, so -3.2 gives W5.
        assertEquals("E25_N40.rd5", offlineSegment(GeoCoordinate(44.43, 26.10)))
        assertEquals("W5_N40.rd5", offlineSegment(GeoCoordinate(44.4, -3.2)))
        assertEquals("E150_S35.rd5", offlineSegment(GeoCoordinate(-33.9, 151.2)))
        // The pole and the 180° meridian fall into the last tile, E175_N85, rather than opening
        // one of their own.
        assertEquals("E175_N85.rd5", offlineSegment(GeoCoordinate(90.0, 180.0)))
        assertEquals("W180_S90.rd5", offlineSegment(GeoCoordinate(-90.0, -180.0)))
    }

    @Test fun departureAndEvRange() {
        // Arriving 60 min after 1000 with a 30 min drive gives a departure 20 min after 1000, so
        // 10 more minutes are taken off; arriving after 40 min would mean leaving at 1000 itself,
        // which is refused.
        assertEquals(1_000L + 1_200_000, plannedDeparture(1_000L + 3_600_000, 1_800.0, 1_000))
        assertTrue(assertThrows(IllegalArgumentException::class.java) { plannedDeparture(1_000L + 2_400_000, 1_800.0, 1_000) }.message!!.contains("too soon"))
        assertThrows(IllegalArgumentException::class.java) { plannedDeparture(1_000, 0.0, 1_000) }
        // (80 − 10) % of 60 kWh is 42 kWh, and at 15 kWh per 100 km that is 280 km; a reserve
        // above the charge gives 0 rather than a negative range.
        assertEquals(280.0, usableEvRangeKm(VehicleSettings(60.0, 80.0, 10.0), 15.0), 1e-9)
        assertEquals(0.0, usableEvRangeKm(VehicleSettings(60.0, 20.0, 30.0), 15.0), 0.0)
        // Each setting here is rejected: a 4 kWh battery, charge over 100 %, reserve over 50 %,
        // and 0.5 kWh per 100 km.
        listOf(VehicleSettings(batteryKwh = 4.0) to 15.0, VehicleSettings(chargePercent = 101.0) to 15.0, VehicleSettings(reservePercent = 51.0) to 15.0, VehicleSettings() to 0.5)
            .forEach { (v, c) -> assertThrows(IllegalArgumentException::class.java) { usableEvRangeKm(v, c) } }
    }

    @Test fun voiceCommandsInEnglishAndRomanian() {
        val expected = mapOf(
            " Mute " to VoiceAction.Mute, "pornește vocea" to VoiceAction.Unmute, "Acasă" to VoiceAction.Home, "go" to VoiceAction.Go,
            "alege primul" to VoiceAction.FirstResult, "report police ahead" to VoiceAction.Report("police"),
            "raportează accident" to VoiceAction.Report("crash"), "report" to VoiceAction.Report(null),
            "add charging stop" to VoiceAction.AlongRoute("charging"), "adaugă parcare" to VoiceAction.AlongRoute("parking"),
            "add a stop" to VoiceAction.AlongRoute("fuel"), "Navigate to Piața Romană" to VoiceAction.Search("Piața Romană"),
            "navighează la Gara de Nord" to VoiceAction.Search("Gara de Nord"),
        )
        // The input text is the failure message, so a failing phrase names itself; padding and
        // capitals are ignored, as " Mute " and "Acasă" show.
        expected.forEach { (text, action) -> assertEquals(text, action, parseVoiceAction(text)) }
    }

    @Test fun mappedHazardsStopsAndRerouting() {
        val hazard = { dir: String -> mappedHazardReport(MappedPlace("7", "Radar", pt(0.0), "speed_camera", mapOf("direction" to dir))) }
        // The mapped direction tag becomes the heading, and such hazards never expire; a
        // non-numeric or 400° direction leaves it null.
        assertEquals(90.0, hazard("90").headingDegrees); assertEquals(Long.MAX_VALUE, hazard("90").expiresAtMillis)
        assertNull(hazard("NE").headingDegrees); assertNull(hazard("400").headingDegrees)
        val (a, b, c) = listOf("A", "B", "C").map(stop)
        // reorderStops moves the stop at the first index to the second, so moving A to the end
        // gives B, C, A.
        assertEquals(listOf(b, c, a), reorderStops(listOf(a, b, c), 0, 2)); assertEquals(listOf(c, a, b), reorderStops(listOf(a, b, c), 2, 0))
        assertThrows(IllegalArgumentException::class.java) { reorderStops(listOf(a, b), 0, 2) }
        // 700 s against 1,000 s saves exactly 30 % and is suggested; 700.5 s is not.
        assertTrue(shouldSuggestAlternative(1_000.0, 700.0, 5)); assertFalse(shouldSuggestAlternative(1_000.0, 700.5, 5))
        assertFalse(shouldSuggestAlternative(1_000.0, 1_000.0, 0))
        val free = RoutingPreferences(routeLock = false, automaticRerouting = true)
        // Only an off-route status recovers on its own, and only with the route lock off and
        // automatic rerouting on.
        assertTrue(canAutomaticallyRecover(RouteStatus.OFF_ROUTE, free)); assertFalse(canAutomaticallyRecover(RouteStatus.POOR_GPS, free))
        assertFalse(canAutomaticallyRecover(RouteStatus.OFF_ROUTE, free.copy(routeLock = true)))
        assertFalse(canAutomaticallyRecover(RouteStatus.OFF_ROUTE, free.copy(automaticRerouting = false)))
    }

    @Test fun locationLimitsAndLiveSharing() {
        val now = 20 * 60_000L
        val fresh = fix(0.0, now - 10_000, acc = 40f); val old = fix(0.0, now - 10 * 60_000, acc = 5_000f)
        // Navigating needs a fix at most 15 s old and 40 m accurate; previewing allows 15 min and
        // 5,000 m; a future-dated fix passes neither, and no fix cannot preview.
        assertTrue(canNavigateFrom(fresh, now)); assertTrue(canPreviewFrom(old, now)); assertFalse(canNavigateFrom(old, now))
        assertFalse(canNavigateFrom(fix(0.0, now - 15_001), now)); assertFalse(canNavigateFrom(fix(0.0, now, acc = 41f), now))
        assertFalse(canPreviewFrom(fix(0.0, now - 15 * 60_000 - 1), now)); assertFalse(canPreviewFrom(fix(0.0, now, acc = 5_001f), now))
        assertFalse(canPreviewFrom(fix(0.0, now + 1), now)); assertFalse(canNavigateFrom(fix(0.0, now + 1), now)); assertFalse(canPreviewFrom(null, now))
        assertFalse(shouldUseLocation(fresh, old, now)); assertTrue(shouldUseLocation(fresh, fresh.copy(elapsedMillis = now), now))
        assertTrue(shouldUseLocation(old, old, now))
        val p = NavigationProgress(raw = fix(0.0, 9_200), speedLimitKph = 50)
        // A fix 800 ms old is shared with its 5 m accuracy and its age; true as the second
        // argument, or a fix 20.8 s old, gives null.
        assertEquals(LiveSharePosition(pt(0.0), 5f, 800), liveSharePosition(p, false, 10_000))
        assertNull(liveSharePosition(p, true, 10_000)); assertNull(liveSharePosition(p, false, 30_000)); assertNull(liveSharePosition(null, false, 0))
    }

    @Test fun speedPanelAndReportingRules() {
        assertEquals(0f, roadBearing(pt(0.0), pt(100.0)), 0.01f); assertEquals(90f, roadBearing(pt(0.0), pt(0.0, 100.0)), 0.01f)
        assertEquals(180f, roadBearing(pt(100.0), pt(0.0)), 0.01f)
        // Bearings blend the short way round north: halfway from 350° to 10° is 0°, and three
        // quarters of the way from 10° to 350° is 355°.
        assertEquals(0f, interpolateBearing(350f, 10f, 0.5f), 1e-3f); assertEquals(355f, interpolateBearing(10f, 350f, 0.75f), 1e-3f)
        val p = NavigationProgress(raw = fix(0.0, 9_200), speedLimitKph = 50)
        // 10 m/s is 36 km/h; once the fix is 20.8 s old, neither speed nor limit is shown, and
        // speed is not shown without hasSpeed either.
        assertEquals(36, currentSpeedKph(p, 10_000)); assertNull(currentSpeedKph(p, 30_000))
        assertNull(currentSpeedKph(p.copy(raw = p.raw!!.copy(hasSpeed = false)), 10_000))
        assertEquals(50, displayedSpeedLimit(p, 10_000)); assertNull(displayedSpeedLimit(p, 30_000))
        val anchor = ReportAnchor(pt(0.0), p.raw!!, 9_200, false)
        assertTrue(canSubmitReport(anchor, 10_000)); assertFalse(canSubmitReport(anchor.copy(simulation = true), 10_000))
        assertFalse(canSubmitReport(null, 10_000)); assertFalse(canSubmitReport(anchor, 30_000))
        val arrow = drivingArrow(pt(0.0), 90f)
        // The arrow is a closed ring whose first point lies 14 m from the position along the given
        // bearing.
        assertEquals(arrow.first(), arrow.last()); assertEquals(14.0, Geometry.distance(pt(0.0), arrow[0]), 0.1)
        assertEquals(90f, roadBearing(pt(0.0), arrow[0]), 0.1f)
    }
}

/*
 * Checks OfflineRouter's estimate built from segment files. It refuses a request until the segment
 * file covering the stops exists in its directory. It then builds direct legs between consecutive
 * stops, with times set by the travel mode's speed. The test writes a one-byte file and the route
 * is still built, so here only the file's presence counts.
 */
package ro.priledex.app.data

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.RoutingPreferences
import ro.priledex.domain.Waypoint

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfflineRouterTest {
    private val router = OfflineRouter(ApplicationProvider.getApplicationContext())
    private val stops = listOf(
        Waypoint("a", "Gara de Nord", GeoCoordinate(44.4466, 26.0726), 60),
        Waypoint("b", "Piata Victoriei", GeoCoordinate(44.4522, 26.0857)),
        Waypoint("c", "Piata Unirii", GeoCoordinate(44.4268, 26.1025)),
    )

    /**
     * Runs a route request and returns what it threw, or null when it succeeded.
     */
    private fun failure(request: RouteRequest) = runCatching { runBlocking { router.route(request) } }.exceptionOrNull()

    @Test
    fun routesOverPresentSegmentsOnly() = runBlocking {
        // The refusal is an IllegalArgumentException whose message names the file the stops need.
        val missing = failure(RouteRequest(stops))
        assertTrue(missing is IllegalArgumentException && missing.message!!.contains("E25_N40.rd5"))
        File(router.directory, "E25_N40.rd5").writeBytes(byteArrayOf(1))

        val plan = router.route(RouteRequest(stops, RoutingPreferences(consumptionPer100Km = 6.0), "ro-RO")).routes.single()
        assertEquals(2, plan.legs.size)
        val first = plan.legs[0]
        // Each leg's distance is the direct distance between its two stops, to within a metre.
        assertEquals(Geometry.distance(stops[0].coordinate, stops[1].coordinate), first.distanceMeters, 1.0)
        // car-fast profile: 50 km/h
        assertEquals(first.distanceMeters / (50 / 3.6), first.durationSeconds, 1.0)
        assertEquals(stops[0].coordinate, first.geometry.first())
        assertEquals(4, first.maneuvers.last().type)
        assertEquals("Ați ajuns la destinație", first.maneuvers.last().instruction)
        // The shared point between legs appears once in the route geometry
        assertEquals(plan.legs.sumOf { it.geometry.size } - 1, plan.geometry.size)
        assertEquals(listOf("a", "b", "c"), plan.waypointOrder)
        // Only stop a sets a dwell time, so stopSeconds is its 60 s.
        assertEquals(60, plan.stopSeconds)
        assertEquals("L", plan.energyEstimate!!.unit)
        // At 6 L per 100 km, a 3,000 m route uses 3 × 6 / 100 = 0.18 L.
        assertEquals(plan.distanceMeters / 1000 * 6.0 / 100, plan.energyEstimate!!.amount, 1e-9)

        val walk = router.route(RouteRequest(stops.take(2), RoutingPreferences(travelMode = "walk"))).routes.single()
        // Walking at 5 km/h, about 1.39 m/s, makes the same leg take ten times as long as by car.
        assertEquals(first.distanceMeters / (5 / 3.6), walk.durationSeconds, 1.0)
        // The walking route carries no energy estimate.
        assertEquals(null, walk.energyEstimate)

        val ferry = failure(RouteRequest(stops, RoutingPreferences(avoidFerries = true)))
        // avoidFerries is refused outright, with a message that mentions ferries.
        assertTrue(ferry is IllegalArgumentException && ferry.message!!.contains("ferry"))
    }
}

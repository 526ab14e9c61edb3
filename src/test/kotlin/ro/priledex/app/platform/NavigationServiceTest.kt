/*
 * Runs NavigationService directly under Robolectric against the stub backend. GPS positions come
 * through the shadow LocationManager, and the main looper is advanced by hand. start() saves a
 * session built from a backend route and sends a start command. fix() simulates one position and
 * waits until the runtime state shows it, and drive() moves along a leg in 14 m steps. The service
 * is built lazily, so location permission and a validated network are in place before create().
 * Tests cover guidance with alerts, sharing and traffic probes through to arrival, simulated
 * drives, off-route recovery and connectivity loss and return.
 */
package ro.priledex.app.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ro.priledex.app.data.Backend
import ro.priledex.app.data.ReportRequest
import ro.priledex.app.data.TrafficProbe
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.RouteStatus
import ro.priledex.domain.Trip
import ro.priledex.domain.TripStop
import ro.priledex.domain.Waypoint

@RunWith(RobolectricTestRunner::class)
class NavigationServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = Backend.server
    private val connectivity get() = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    private val network get() = context.getSystemService(ConnectivityManager::class.java).activeNetwork!!
    /**
     * Replaces the active network's capabilities. VALIDATED is added only when validated is true,
     * so online(false) leaves a network present but unvalidated.
     */
    private fun online(validated: Boolean) = connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
        if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    private val service by lazy {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        online(true)
        Robolectric.buildService(NavigationService::class.java).create().get()
    }
    private val state get() = service.runtime.state.value

    // Runs the main looper, giving network calls on other threads the time to answer.
    private fun settle(tries: Int = 15, until: () -> Boolean = { false }) {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
    }

    private fun second() {
        // Advances the shadow clock by one second and lets the service react. In a simulated
        // session, each call is one step of the simulated drive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
    }

    private fun fix(point: GeoCoordinate, speed: Float) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Speed is in meters per second, as Location defines it. Bearing 0 is used for every
            // position.
            latitude = point.lat; longitude = point.lon; accuracy = 5f; this.speed = speed; bearing = 0f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Each position also moves the clock one second, so consecutive positions are a second
        // apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Waits until the service has taken this fix
        settle(300) { state.progress?.raw?.elapsedMillis == location.elapsedRealtimeNanos / 1_000_000 }
    }

    // Starts the service on a session over the backend replacement's route through the given stops.
    private fun start(stops: List<GeoCoordinate>, simulation: Boolean = false): NavigationSession {
        // Waypoints get the ids "w0", "w1" and so on and the names "Stop 0", "Stop 1" and so on.
        // The share page check later looks for "Stop 2".
        val waypoints = stops.mapIndexed { i, p -> Waypoint("w$i", "Stop $i", p) }
        val session = runBlocking {
            val route = service.api.routes("preview", RouteRequest(waypoints)).routes.first()
            NavigationSession(route, Trip(name = "Test", stops = waypoints.map { TripStop(it) }), simulation = simulation)
                .also { service.store.saveSession(it) }
        }
        // An intent with no action makes the service take up the saved session. start id 1 is used
        // here, while action() uses 2.
        service.onStartCommand(Intent(), 0, 1)
        settle(200) { state.session != null }
        return session
    }

    private fun action(name: String) = service.onStartCommand(Intent().setAction(name), 0, 2)

    /**
     * Fetches the public share page with a separate OkHttp client, at apiBase + "share/" + token.
     */
    private fun sharePage(token: String) = OkHttpClient().newCall(Request.Builder().url(server.apiBase + "share/" + token).build()).execute()

    // Drives along a leg's geometry at 14 m/s, then waits at its end until the stop is confirmed.
    private fun drive(leg: List<GeoCoordinate>, seen: MutableList<RuntimeState>) {
        // Cumulative distance to each vertex, so lengths.last() is the length of the leg.
        val lengths = Geometry.cumulative(leg)
        var along = 0.0
        while (along < lengths.last()) {
            // Picks the segment that contains along: the last vertex not past it, clamped so that
            // i + 1 always exists. With lengths [0, 100, 250] and along 112, i is 1 and t is 12 /
            // 150 = 0.08 of the way to the next vertex.
            val i = lengths.indexOfLast { it <= along }.coerceAtMost(leg.lastIndex - 1)
            val t = (along - lengths[i]) / (lengths[i + 1] - lengths[i])
            fix(GeoCoordinate(leg[i].lat + (leg[i + 1].lat - leg[i].lat) * t, leg[i].lon + (leg[i + 1].lon - leg[i].lon) * t), 14f)
            seen += state
            // A 14 m step with one second between positions matches the speed of 14 m/s that is
            // reported.
            along += 14.0
        }
        // Eight positions at the end of the leg with speed 0 give the service enough time standing
        // still to confirm the stop.
        repeat(8) { fix(leg.last(), 0f); seen += state }
    }

    @Test
    fun guidesARealSessionWithAlertsSharingAndProbesToArrival() {
        val a = GeoCoordinate(44.4370, 26.0900); val b = GeoCoordinate(44.4397, 26.0900); val c = GeoCoordinate(44.4397, 26.0938)
        runBlocking {
            // Two other devices report probes at b. With this drive's own probe, the observation
            // at b should count three contributors.
            listOf("other-1", "other-2").forEach { service.api.trafficProbe(TrafficProbe(it, b, 30.0, 0.0, 5f, 100)) }
        }
        // A police report placed between a and b on the first leg, so the drive passes it and an
        // alert should name it.
        val ahead = runBlocking { service.api.report(ReportRequest("police", GeoCoordinate(44.4385, 26.0900), 0.0)) }
        // Traffic contribution is switched on so that the service sends probes during the drive.
        runBlocking { service.store.updateSettings { it.copy(trafficContribution = true) } }
        val session = start(listOf(a, b, c))
        action("START_SHARE")
        val seen = mutableListOf<RuntimeState>()
        drive(session.route.legs[0].geometry, seen)
        assertTrue(seen.any { it.alert?.report?.id == ahead.id })
        // Remaining distance must have fallen between the first sample and the sixth.
        assertTrue(seen.first().progress!!.remainingMeters > seen[5].progress!!.remainingMeters)
        // After the first stop is confirmed, progress moves to leg 1, and the stored session
        // follows.
        assertEquals(1, state.progress!!.legIndex)
        assertEquals(1, runBlocking { service.store.session() }!!.legIndex)
        val share = state.sharing!!
        // Created at the first fix, then updated with later positions
        val page = sharePage(share.readToken).body!!.string()
        // The page must name the final stop and must not show the start position a written with
        // five decimals.
        assertTrue(page.contains("Stop 2") && !page.contains("44.43700, 26.09000"))
        assertEquals(3, runBlocking { service.api.traffic(b.lat, b.lon) }.observations.single().contributors)

        drive(session.route.legs[1].geometry, seen)
        assertEquals(RouteStatus.ARRIVED, state.progress!!.status)
        action("STOP")
        settle(200) { state.session == null }
        assertNull(state.session)
        assertNull(runBlocking { service.store.session() })
        // After STOP the share page answers 410 Gone.
        assertEquals(410, sharePage(share.readToken).code)
    }

    @Test
    fun simulatesTheDriveWithoutSharingOrProbes() {
        val a = GeoCoordinate(44.4100, 26.1300); val b = GeoCoordinate(44.4118, 26.1300); val c = GeoCoordinate(44.4118, 26.1325)
        runBlocking {
            listOf("other-3", "other-4").forEach { service.api.trafficProbe(TrafficProbe(it, b, 30.0, 0.0, 5f, 100)) }
            service.store.updateSettings { it.copy(trafficContribution = true) }
        }
        start(listOf(a, b, c), simulation = true)
        action("START_SHARE")
        val legs = mutableSetOf<Int>()
        // Gives the simulation up to 120 simulated seconds. Once the session ends, the remaining
        // rounds do nothing, because return@repeat only skips the current round.
        repeat(120) {
            if (state.session == null) return@repeat
            legs += state.progress?.legIndex ?: 0
            assertNull(state.sharing)
            second()
        }
        // Both legs were visited, and the session ended without any STOP action.
        assertEquals(setOf(0, 1), legs)
        assertNull(state.session)
        // The same two outside probes are sent as in the real drive, but no observation appears
        // near b, so the simulated drive added no probe of its own.
        assertTrue(runBlocking { service.api.traffic(b.lat, b.lon) }.observations.none { Geometry.distance(it.coordinate, b) < 1_500.0 })
    }

    @Test
    fun recoversOffRouteOnlyWhenAllowed() {
        val a = GeoCoordinate(44.4600, 26.1000); val b = GeoCoordinate(44.4640, 26.1000)
        val session = start(listOf(a, b))
        val away = GeoCoordinate(44.4610, 26.1050)
        // Two positions at the route start come first, so the service has on-route progress before
        // the car leaves the route.
        repeat(2) { fix(session.route.legs[0].geometry.first(), 10f) }
        // Seven positions away from the route make the status OFF_ROUTE, but with default settings
        // no replacement route is made.
        repeat(7) { fix(away, 10f) }
        assertEquals(RouteStatus.OFF_ROUTE, state.progress!!.status)
        assertNull(service.runtime.replacement)

        // Switching route lock off and automatic rerouting on allows recovery at the next
        // off-route position.
        runBlocking { service.store.updateSettings { it.copy(preferences = it.preferences.copy(routeLock = false, automaticRerouting = true)) } }
        fix(away, 10f)
        // Waits until the session is on a new route. That route must start at the off-route
        // position and keep the old session as replacementOriginal.
        settle(300) { state.session!!.route.id != session.route.id }
        assertEquals(session.route.id, service.runtime.replacementOriginal!!.route.id)
        assertTrue(Geometry.distance(away, state.session!!.route.geometry.first()) < 1.0)
        assertEquals(context.getString(ro.priledex.app.R.string.route_recalculated), state.message)
    }

    @Test
    fun followsConnectivityLossAndReturn() {
        val a = GeoCoordinate(44.4200, 26.0500); val b = GeoCoordinate(44.4240, 26.0500)
        start(listOf(a, b))
        online(false)
        // Each registered callback is called directly with the same network, as on a real loss.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        settle(200) { !state.connected }
        assertTrue(!state.connected && !service.connected)
        // lastReports is set to a nonzero value so the test can see that reconnecting resets it to
        // 0.
        service.lastReports = 5L
        online(true)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        settle(200) { state.connected }
        assertTrue(state.connected)
        assertEquals(0L, service.lastReports)
        assertNotNull(state.session)
    }
}

/*
 * Runs the app's API layer from AppModule against the stub backend from Backend, covering search,
 * routing, reports, live shares, traffic and transit. The second test wraps a Retrofit client
 * whose connection fails in an OfflineAwareApi, so every answer must come from the downloaded
 * place index or the offline router. It then turns on offlineRouting to show the configured api
 * using the offline sources while the server is reachable. The offline files go into the same
 * directories the router and places objects read.
 */
package ro.priledex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.RoutingPreferences
import ro.priledex.domain.Waypoint

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnlineApiTest {
    /**
     * Declared first so that Backend sets the address properties before api is built below, since
     * field initializers run in order.
     */
    private val server = Backend.server
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val json = AppModule.json()
    private val store = LocalStore(context, AppModule.dao(AppModule.database(context)), json)
    private val router = OfflineRouter(context)
    private val places = OfflinePlaces(context, json)
    private val api = AppModule.api(json, router, store, places, context)
    private val gara = GeoCoordinate(44.4466, 26.0726)
    private val unirii = GeoCoordinate(44.4268, 26.1025)
    private val victoriei = GeoCoordinate(44.4522, 26.0857)
    private val trip = listOf(Waypoint("a", "Gara", gara), Waypoint("b", "Unirii", unirii), Waypoint("c", "Victoriei", victoriei))

    private fun downloadIndex() {
        // The index download sits beside the API path: the api/ suffix is stripped from the base
        // URL to reach downloads/.
        val body = OkHttpClient().newCall(Request.Builder().url(server.apiBase.removeSuffix("api/") + "downloads/romania.sqlite.gz").build()).execute().body!!
        places.file.parentFile!!.mkdirs()
        // The download is gunzipped straight into the file OfflinePlaces reads.
        GZIPInputStream(body.byteStream()).use { input -> places.file.outputStream().use { input.copyTo(it) } }
    }

    @Test
    fun searchDetailsAndRoutesOnline() = runBlocking {
        val found = api.search("gara", "en", gara.lat, gara.lon).places
        assertEquals("Gara de Nord", found.first().name)
        assertTrue(api.details(found.first().id, gara.lat, gara.lon).place!!.tags.isNotEmpty())
        // Reverse geocoding must return a place within 300 m of the queried point.
        assertTrue(Geometry.distance(gara, api.reverse(gara.lat, gara.lon).places.first().coordinate) < 300)

        // preview returns alternatives: at least two, the second longer than the first.
        val routes = api.routes("preview", RouteRequest(trip.take(2), RoutingPreferences(vehicleType = "electric", consumptionPer100Km = 18.0))).routes
        assertTrue(routes.size >= 2 && routes[1].distanceMeters > routes[0].distanceMeters)
        val leg = routes[0].legs.single()
        assertEquals(gara, leg.geometry.first())
        assertEquals(4, leg.maneuvers.last().type)
        // An electric vehicle's estimate comes in kWh.
        assertEquals("kWh", routes[0].energyEstimate!!.unit)
        // Nearest-first: from Gara de Nord, Piata Victoriei comes before Piata Unirii
        val optimized = api.routes("optimized", RouteRequest(trip + Waypoint("d", "Tineretului", GeoCoordinate(44.4110, 26.1060)))).routes.first()
        assertEquals(listOf("a", "c", "b", "d"), optimized.waypointOrder)
    }

    @Test
    fun fallsBackOfflineWhenTheConnectionFails() = runBlocking {
        // Aimed at a local port where the test relies on no server answering, so every call fails
        // to connect.
        val dead = Retrofit.Builder().baseUrl("http://127.0.0.1:9/api/").client(OkHttpClient())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build().create(NavApi::class.java)
        // It shares router, store and places with api, so the files written here serve both.
        val offlineAware = OfflineAwareApi(dead, router, store, places)
        downloadIndex()
        File(router.directory, "E25_N40.rd5").writeBytes(byteArrayOf(1))

        val found = offlineAware.search("gara", "en", gara.lat, gara.lon).places
        assertEquals("offline_osm", found.first().provider)
        assertEquals(found.first().name, offlineAware.details(found.first().id, gara.lat, gara.lon).place!!.name)
        assertTrue(offlineAware.hazards(gara.lat, gara.lon).hazards.all { it.category in setOf("speed_camera", "speed_bump") })
        // The offline route names its source in influences.
        assertEquals("offline_brouter", offlineAware.routes("preview", RouteRequest(trip)).routes.single().influences.first())
        // For optimized routes the connection failure itself comes through as an IOException
        // instead of an offline answer.
        assertTrue(runCatching { offlineAware.routes("optimized", RouteRequest(trip)) }.exceptionOrNull() is IOException)
        // Forced offline: the offline sources answer even while the server is up
        store.updateSettings { it.copy(offlineRouting = true) }
        assertEquals("offline_osm", api.search("gara", "en", null, null).places.first().provider)
        // When forced offline, optimized routing fails with IllegalArgumentException instead of
        // reaching the server.
        assertTrue(runCatching { api.routes("optimized", RouteRequest(trip)) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun reportsSharesTrafficAndTransit() = runBlocking {
        val report = api.report(ReportRequest("police", victoriei, 90.0))
        assertTrue(api.reports(victoriei.lat, victoriei.lon).reports.any { it.id == report.id })
        // The first there vote counts as one confirmation.
        assertEquals(1, api.vote(report.id, ReportVote("client-1", "there", victoriei)).confirmations)
        api.vote(report.id, ReportVote("client-2", "gone", victoriei))
        // A single gone vote is enough to take this report off the list.
        assertTrue(api.reports(victoriei.lat, victoriei.lon).reports.none { it.id == report.id })

        val snapshot = ShareSnapshot(gara, "Piata Unirii", unirii, 600.0, listOf(gara, unirii))
        val share = api.createShare(snapshot)
        // Updates need the write token, while the read token names the share in the path.
        api.updateShare(share.readToken, ShareUpdate(share.writeToken, snapshot.copy(remainingSeconds = 300.0)))
        // A wrong write token is refused with HTTP 403, which Retrofit surfaces as an
        // HttpException.
        assertEquals(403, (runCatching { api.updateShare(share.readToken, ShareUpdate("wrong", snapshot)) }.exceptionOrNull() as HttpException).code())
        // The share page is fetched by URL outside the Retrofit interface and must show the
        // destination name.
        val page = OkHttpClient().newCall(Request.Builder().url(server.apiBase + "share/" + share.readToken).build()).execute()
        assertTrue(page.body!!.string().contains("Piata Unirii"))
        api.stopShare(share.readToken, share.writeToken)
        // Once stopped, the same page answers 410.
        assertEquals(410, OkHttpClient().newCall(Request.Builder().url(server.apiBase + "share/" + share.readToken).build()).execute().code)

        // Area observations appear only once three contributors were seen
        val area = GeoCoordinate(44.5600, 26.2800)
        // Only observations within 1,500 m of the probed point count, so traffic data elsewhere on
        // the server does not affect the check.
        suspend fun seen() = api.traffic(area.lat, area.lon).observations.filter { Geometry.distance(it.coordinate, area) < 1_500.0 }
        // Two distinct probe ids are not enough to publish an observation.
        listOf("p1", "p2").forEach { api.trafficProbe(TrafficProbe(it, area, 20.0, 90.0, 5f, 500)) }
        assertEquals(emptyList<Any>(), seen())
        api.trafficProbe(TrafficProbe("p3", area, 26.0, 90.0, 5f, 500))
        // The third contributor makes exactly one observation appear, counting all three.
        assertEquals(3, seen().single().contributors)

        val transit = api.transit(TransitRequest(gara, unirii, System.currentTimeMillis()))
        // Within each journey, every leg departs no earlier than the previous leg arrives.
        transit.journeys.forEach { journey -> assertTrue(journey.legs.zipWithNext().all { (a, b) -> a.arrivalAtMillis <= b.departureAtMillis }) }
        // health only has to return without throwing.
        api.health()
    }
}

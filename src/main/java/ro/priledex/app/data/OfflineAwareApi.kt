/*
 * Routes navigation calls to a network NavApi or to local offline sources. Routing, hazards,
 * search and place details read the offlineRouting setting from the first value of store.settings
 * on every call. When that setting is on, they go straight to the local source. Otherwise they try
 * the network and fall back locally on IOException. Every other endpoint forwards to online with
 * no fallback, so connection failures reach the caller.
 */
package ro.priledex.app.data

import java.io.IOException

import kotlinx.coroutines.flow.first

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import ro.priledex.domain.IncidentReport
import ro.priledex.domain.RouteRequest

/**
 * Prefers the network, but degrades gracefully when connectivity is lost or when
 * the user has forced offline mode.
 */
class OfflineAwareApi(
    private val online: NavApi,
    private val offline: OfflineRouter,
    private val store: LocalStore,
    private val places: OfflinePlaces,
) : NavApi {
    /**
     * The action string only selects the online endpoint; offline.route receives just the request,
     * so any action other than "optimized" gives the same offline route.
     */
    override suspend fun routes(action: String, request: RouteRequest): RouteResponse {
        val forceOffline = store.settings.first().offlineRouting
        return if (forceOffline) {
            // The require throws IllegalArgumentException before any routing is attempted, so
            // forced offline mode never silently returns an unoptimized route.
            require(action != "optimized") { "Stop optimization requires a connection; offline routing preserves stop order." }
            offline.route(request)
        } else {
            // Only IOException triggers the fallback; any other exception from the online call
            // propagates unchanged.
            try {
                online.routes(action, request)
            } catch (error: IOException) {
                // The original IOException is rethrown rather than wrapped, because the offline
                // router cannot reorder stops.
                if (action == "optimized") throw error
                offline.route(request)
            }
        }
    }

    /**
     * Sharing, reports, charging, traffic, health, voting, transit and reverse lookup have no
     * local source, so they fail while offline.
     */
    @DELETE("shares/{token}")
    override suspend fun stopShare(@Path("token") token: String, @Header("x-share-key") key: String): Unit =
        online.stopShare(token, key)
    @POST("places/along-route")
    override suspend fun alongRoute(@Body request: StopSearchRequest): StopSearchResponse = online.alongRoute(request)

    @GET("reports")
    override suspend fun reports(@Query("lat") lat: Double, @Query("lon") lon: Double): ReportsResponse =
        online.reports(lat, lon)
    @POST("reports")
    override suspend fun report(@Body request: ReportRequest): IncidentReport = online.report(request)
    /**
     * Follows the same setting-then-fallback order as routes but has no action restriction, so
     * hazards always resolve locally when the network is unavailable.
     */
    override suspend fun hazards(lat: Double, lon: Double): HazardsResponse =
        if (store.settings.first().offlineRouting) places.hazards(lat, lon)
        else try { online.hazards(lat, lon) } catch (_: IOException) { places.hazards(lat, lon) }
    @GET("charging")
    override suspend fun charging(@Query("lat") lat: Double, @Query("lon") lon: Double, @Query("connector") connector: String?): ChargingResponse =
        online.charging(lat, lon, connector)
    @GET("traffic")
    override suspend fun traffic(@Query("lat") lat: Double, @Query("lon") lon: Double): TrafficResponse =
        online.traffic(lat, lon)
    @POST("traffic/probes")
    override suspend fun trafficProbe(@Body probe: TrafficProbe): Unit = online.trafficProbe(probe)
    @GET("health")
    override suspend fun health(): Unit = online.health()
    @POST("reports/{id}/vote")
    override suspend fun vote(@Path("id") id: String, @Body request: ReportVote): IncidentReport =
        online.vote(id, request)

    @POST("transit/journeys")
    override suspend fun transit(@Body request: TransitRequest): TransitResponse =
        online.transit(request)

    /**
     * The language argument reaches only the online search; offline results ignore it.
     */
    override suspend fun search(query: String, language: String, lat: Double?, lon: Double?): PlacesResponse =
        if (store.settings.first().offlineRouting) places.search(query, lat, lon)
        else try { online.search(query, language, lat, lon) } catch (_: IOException) { places.search(query, lat, lon) }

    @GET("places/reverse")
    override suspend fun reverse(@Query("lat") lat: Double, @Query("lon") lon: Double): PlacesResponse =
        online.reverse(lat, lon)

    /**
     * The offline lookup uses only the id, so lat and lon are ignored.
     */
    override suspend fun details(id: String, lat: Double, lon: Double): PlaceDetailsResponse =
        if (store.settings.first().offlineRouting) places.details(id)
        else try { online.details(id, lat, lon) } catch (_: IOException) { places.details(id) }

    /**
     * Creating a share needs the network; the returned DriveShare comes only from the online call.
     */
    @POST("shares")
    override suspend fun createShare(@Body snapshot: ShareSnapshot): DriveShare = online.createShare(snapshot)
    @PUT("shares/{token}")
    override suspend fun updateShare(@Path("token") token: String, @Body request: ShareUpdate): Unit =
        online.updateShare(token, request)
}

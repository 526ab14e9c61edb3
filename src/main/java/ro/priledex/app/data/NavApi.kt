package ro.priledex.app.data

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

interface NavApi {
    /**
     * Retrofit URL-encodes action by default, so a value containing a slash stays one path
     * segment.
     */
    @POST("routes/{action}")
    suspend fun routes(@Path("action") action: String, @Body request: RouteRequest): RouteResponse

    /** Cautare de locuri – cu coordonate optionale. */
    @GET("places/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("language") language: String,
        @Query("lat") lat: Double? = null,
        @Query("lon") lon: Double? = null,
    ): PlacesResponse

    /** Geocoding invers pentru un punct. */
    @GET("places/reverse")
    suspend fun reverse(@Query("lat") lat: Double, @Query("lon") lon: Double): PlacesResponse

    /** Detalii ale unui loc. */
    @GET("places/details")
    suspend fun details(
        @Query("id") id: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
    ): PlaceDetailsResponse

    /** Posturi de incarcare langa un punct, optional filtrate dupa conector. */
    @GET("charging")
    suspend fun charging(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("connector") connector: String? = null,
    ): ChargingResponse

    /** Cautare de locuri de-a lungul rutei. */
    @POST("places/along-route")
    suspend fun alongRoute(@Body request: StopSearchRequest): StopSearchResponse

    /** Calatorii cu transportul public. */
    @POST("transit/journeys")
    suspend fun transit(@Body request: TransitRequest): TransitResponse

    /** Trimite o proba de trafic. */
    @POST("traffic/probes")
    suspend fun trafficProbe(@Body probe: TrafficProbe)

    /** Starea traficului in jurul unui punct. */
    @GET("traffic")
    suspend fun traffic(@Query("lat") lat: Double, @Query("lon") lon: Double): TrafficResponse

    /** Pericole in jurul unui punct. */
    @GET("hazards")
    suspend fun hazards(@Query("lat") lat: Double, @Query("lon") lon: Double): HazardsResponse

    /** Rapoarte in jurul unui punct. */
    @GET("reports")
    suspend fun reports(@Query("lat") lat: Double, @Query("lon") lon: Double): ReportsResponse

    /** Publica un raport. */
    @POST("reports")
    suspend fun report(@Body request: ReportRequest): IncidentReport

    /** Voteaza un raport. */
    @POST("reports/{id}/vote")
    suspend fun vote(@Path("id") id: String, @Body request: ReportVote): IncidentReport

    /** Porneste distribuirea cursei. */
    @POST("shares")
    suspend fun createShare(@Body snapshot: ShareSnapshot): DriveShare

    /** Actualizeaza cursa distribuita. */
    @PUT("shares/{token}")
    suspend fun updateShare(@Path("token") token: String, @Body request: ShareUpdate)

    /** Opreste cursa distribuita (cheia in antetul x-share-key). */
    @DELETE("shares/{token}")
    suspend fun stopShare(@Path("token") token: String, @Header("x-share-key") key: String)

    /**
     * Returns nothing, so completing without an exception only means the server answered with a
     * 2xx status.
     */
    @GET("health")
    suspend fun health()
}

/*
 * Holds the phone app's screen state in one MutableStateFlow and turns user, voice and background
 * events into updates of it. At creation it starts coroutines that collect the store's settings,
 * trips, places, recents and parking, the navigation runtime's state and the connection. It also
 * offers a stored session for restore and looks for a faster route every two minutes. Route
 * previews, stop optimization and the navigation start share routeJob, so a newer request cancels
 * the one before. Drive-tool searches run through tools(), which keeps their own busy and error
 * fields. A drive begins by storing a NavigationSession and starting NavigationService, and a
 * reroute keeps the first replaced session in runtime.replacementOriginal so it can be put back.
 */
package ro.priledex.app.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException
import ro.priledex.app.R
import ro.priledex.app.data.AppSettings
import ro.priledex.app.data.LocalStore
import ro.priledex.app.data.NavApi
import ro.priledex.app.data.OfflinePlaces
import ro.priledex.app.data.OfflineRouter
import ro.priledex.app.data.ReportVote
import ro.priledex.app.data.StopSearchRequest
import ro.priledex.app.platform.ConnectionSource
import ro.priledex.app.platform.LocationSource
import ro.priledex.app.platform.NavigationRuntime
import ro.priledex.app.platform.NavigationService
import ro.priledex.app.platform.OfflineMaps
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.LocationObservation
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.ParkingSpot
import ro.priledex.domain.Place
import ro.priledex.domain.ReportAnchor
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.RoutingPreferences
import ro.priledex.domain.Trip
import ro.priledex.domain.TripStop
import ro.priledex.domain.VoiceAction
import ro.priledex.domain.Waypoint
import ro.priledex.domain.canSubmitReport
import ro.priledex.domain.mappedHazardReport
import ro.priledex.domain.parseVoiceAction
import ro.priledex.domain.reorderStops
import ro.priledex.domain.shouldSuggestAlternative

/**
 * Reads text as two comma-separated numbers and passes them to GeoCoordinate in the order written.
 * Each part is trimmed and parsed. Because map is inline, the return inside its lambda leaves the
 * whole function with null at the first part that is not a number. Example: " 44.43 , 26.10" gives
 * GeoCoordinate(44.43, 26.10), while "44.43,x" gives null.
 */
fun parseCoordinate(value: String): GeoCoordinate? {
    val parts = value.split(',').map(String::trim).map { it.toDoubleOrNull() ?: return null }
    // Only exactly two numbers pass: "1,2,3" parses but has three parts, and "5" has one, so both
    // give null.
    if (parts.size != 2) return null
    return runCatching {
        // Any exception the constructor throws becomes null.
        GeoCoordinate(parts[0], parts[1])
    }.getOrNull()
}

/**
 * The phone app's state holder: runs the collectors, queries and fix waits on the store's,
 * runtime's, connection's and map location's flows, and hands navigation to NavigationService.
 */
@HiltViewModel
class NavViewModel @Inject constructor(
    application: Application,
    val api: NavApi,
    val store: LocalStore,
    val offlineRouter: OfflineRouter,
    val offlinePlaces: OfflinePlaces,
    val offlineMaps: OfflineMaps,
    val locations: LocationSource,
    val connection: ConnectionSource,
    val runtime: NavigationRuntime,
) : AndroidViewModel(application) {
    /**
     * Every state change goes through update on this flow, whose read-copy-set is atomic. This
     * lets the many coroutines below change different fields without losing each other's writes.
     */
    val mutable = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutable.asStateFlow()
    /**
     * Read by checkAlternative, which asks for no route while this is false; it starts as true.
     */
    var networkAvailable = true
    var mapVisible = false
    var mapLocation: Job? = null
    private var searchJob: Job? = null
    /**
     * Shared by optimize, directions and startNavigation. Each cancels the job held here before
     * starting its own, so only the latest of these routing actions writes its result.
     */
    private var routeJob: Job? = null

    init {
        // Each store flow runs in its own coroutine, and catch hands an upstream failure to that
        // flow's handler. A failure therefore ends only that flow's collection.
        viewModelScope.launch { store.settings.catch { SettingsErrorHandler(this@NavViewModel)(this, it) }.collect(SettingsCollector(this@NavViewModel)) }
        viewModelScope.launch { store.trips.catch { TripsErrorHandler(this@NavViewModel)(this, it) }.collect(TripsCollector(this@NavViewModel)) }
        viewModelScope.launch { store.places.catch { PlacesErrorHandler(this@NavViewModel)(this, it) }.collect(PlacesCollector(this@NavViewModel)) }
        viewModelScope.launch { store.recents.catch { StorageErrorHandler(this@NavViewModel)(this, it) }.collect(RecentsCollector(this@NavViewModel)) }
        viewModelScope.launch { store.parking.catch { SpotErrorHandler(this@NavViewModel)(this, it) }.collect(SpotCollector(this@NavViewModel)) }
        viewModelScope.launch {
            val sessions = SessionCollector(this@NavViewModel)
            // For each runtime state, a non-null replacementOriginal is copied into
            // recoveryOriginal before the state goes to SessionCollector. A null one leaves the
            // screen's copy as it was; it is cleared only by startNavigation, navigateHome,
            // originalRoute and resetDrive.
            runtime.state.collect { r ->
                // The service's recovery original is held here, so it can be kept or restored during the drive.
                runtime.replacementOriginal?.let { original -> mutable.update { it.copy(recoveryOriginal = original) } }
                sessions.emit(r)
            }
        }
        viewModelScope.launch {
            val network = NetworkCollector(this@NavViewModel)
            connection.connected().collect { value ->
                network.emit(value)
                // The raw value goes to NetworkCollector first. The screen shows connected only
                // when a connection is reported and HealthCheck.run() returns without throwing;
                // the && skips the check entirely while offline.
                mutable.update { it.copy(connected = value && runCatching { HealthCheck(this@NavViewModel).run() }.isSuccess) }
            }
        }
        viewModelScope.launch {
            val saved = runCatching { store.session() }.getOrNull()
            // The prompt appears only when the runtime has no session, so a drive the service
            // already runs is not offered again. A failed read of the stored session counts as
            // none.
            if (saved != null && runtime.state.value.session == null) mutable.update { it.copy(restore = saved) }
        }
        viewModelScope.launch {
            // Runs for the view model's whole life. The first check comes two minutes after
            // creation, and each later one two minutes after the previous check ends.
            while (true) {
                delay(ALTERNATIVE_CHECK_MILLIS)
                checkAlternative()
            }
        }
    }

    fun text(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    fun fail(id: Int) = error(text(id))

    /**
     * Setting any error, even null, also clears busy, locatingOrigin and startingNavigation, so a
     * failed action does not leave a spinner on. currentFix calls error(null) just for that.
     */
    fun error(message: String?) = mutable.update { it.copy(error = message, busy = false, locatingOrigin = false, startingNavigation = false) }

    /**
     * SocketTimeoutException is tested first because it is itself an IOException. An HTTP 404
     * gives the invalid-request text, while a 503 gives the network text. Any other exception
     * shows its own message, or the network text when it has none.
     */
    fun errorText(e: Throwable): String = when (e) {
        is SocketTimeoutException -> text(R.string.timeout)
        is IOException -> text(R.string.network_error)
        is HttpException -> if (e.code() in 400..499) text(R.string.invalid_request) else text(R.string.network_error)
        else -> e.message ?: text(R.string.network_error)
    }

    /**
     * Clears the screen's error and info and the runtime's published message, so one dismissal
     * hides both.
     */
    fun dismissMessage() {
        mutable.update { it.copy(error = null, info = null) }
        runtime.publish(runtime.state.value.copy(message = null))
    }

    fun section(name: String) = mutable.update { it.copy(section = name) }

    fun settings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { runCatching { store.updateSettings(transform) }.onFailure { fail(R.string.storage_error) } }
    }

    /** Permission, precision and the location switch are read again; the map's fixes follow while no session runs. */
    fun startMapLocation() {
        mutable.update { it.copy(permission = locations.allowed(), precise = locations.precise(), locationEnabled = locations.enabled()) }
        // No second collector starts while one is active, none starts during a session, and none
        // starts without permission.
        if (mapLocation?.isActive == true || runtime.state.value.session != null || !locations.allowed()) return
        mapLocation = viewModelScope.launch {
            locations.observations(false).catch { MapLocationErrorHandler(this@NavViewModel)(this, it) }.collect(MapLocationCollector(this@NavViewModel))
        }
    }

    fun query(value: String) {
        mutable.update { it.copy(query = value) }
        // The previous search is cancelled first, so only the search for the latest text keeps
        // running.
        searchJob?.cancel()
        searchJob = viewModelScope.launch { SearchQuery(this@NavViewModel).run(value) }
    }

    fun select(place: Place) {
        // While the start is being chosen, the picked place becomes the start instead of the
        // destination.
        if (state.value.choosingOrigin) return setStart(place)
        mutable.update { it.copy(selectedPlace = place, routes = emptyList(), selectedRoute = 0, error = null) }
        viewModelScope.launch { runCatching { store.recent(place) } }
    }

    fun savePlace(place: Place) = viewModelScope.launch {
        runCatching { store.savePlace(place) }.onSuccess { mutable.update { it.copy(info = text(R.string.saved)) } }.onFailure { fail(R.string.storage_error) }
    }

    fun deletePlace(place: Place) = viewModelScope.launch { runCatching { store.delete("place", place.id) } }

    fun chooseStart(choosing: Boolean = true) = mutable.update { it.copy(choosingOrigin = choosing) }

    fun setStart(place: Place) {
        // The first stop is replaced, or added when there are none: [A, B, C] becomes [D, B, C],
        // and [] becomes [D]. The selection is dropped when it equals the new start, so a place is
        // not routed to itself.
        mutable.update { it.copy(stops = listOf(stop(place)) + it.stops.drop(1), choosingOrigin = false, routes = emptyList(), selectedPlace = it.selectedPlace?.takeIf { p -> p != place }) }
        // Reads the state just updated, and asks for a preview only when there is something to
        // reach.
        if (state.value.selectedPlace != null || state.value.stops.size >= 2) directions()
    }

    /** Appends a stop; without a start yet, the trip begins at the current location. */
    fun addStop(place: Place) {
        val origin = state.value.location?.let { here(it) }
        // Without stops, the current location becomes the start, so a fix is needed then. Example:
        // with no stops the result is [current location, place], and with [A] it is [A, place].
        if (state.value.stops.isEmpty() && origin == null) return fail(R.string.origin_wait_help)
        mutable.update { s -> s.copy(stops = s.stops.ifEmpty { listOf(origin!!) } + stop(place), routes = emptyList()) }
    }

    /**
     * An index outside the list matches nothing, so the stops stay unchanged; routes are cleared
     * either way.
     */
    fun removeStop(index: Int) = mutable.update { it.copy(stops = it.stops.filterIndexed { i, _ -> i != index }, routes = emptyList()) }

    fun moveStop(from: Int, to: Int) = mutable.update { it.copy(stops = reorderStops(it.stops, from, to), routes = emptyList()) }

    fun editTrip(name: String, recurring: Boolean) = mutable.update { it.copy(tripName = name, recurring = recurring) }

    fun openTrip(trip: Trip) {
        // The drive is reset first so the last selection, routes and tool results do not carry
        // over. The opened trip's id then replaces the random one.
        resetDrive()
        mutable.update { it.copy(stops = trip.stops, tripId = trip.id, tripName = trip.name, recurring = trip.recurring, section = "map") }
        directions()
    }

    fun deleteTrip(trip: Trip) = viewModelScope.launch { runCatching { store.delete("trip", trip.id) } }

    fun saveTrip() = viewModelScope.launch {
        val s = state.value
        // A blank name becomes the untitled text, and the trip takes the preferences stored at
        // this moment.
        if (s.stops.size < 2) return@launch fail(R.string.need_two_stops)
        val trip = Trip(s.tripId, s.tripName.ifBlank { text(R.string.untitled_trip) }, s.stops, store.settings.first().preferences, s.recurring)
        runCatching { store.saveTrip(trip) }.onSuccess { mutable.update { it.copy(info = text(R.string.saved_success)) } }.onFailure { fail(R.string.storage_error) }
    }

    /** Stop optimization needs the server; the order is kept when the optimized route saves nothing. */
    fun optimize() {
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            val stops = state.value.stops
            mutable.update { it.copy(busy = true, error = null) }
            try {
                val route = api.routes("optimized", request(stops)).routes.first()
                // The server's order comes back as waypoint ids, and each id is mapped to the
                // current stop that has it. An unmatched id is dropped, and the size check then
                // keeps the old order. Example: ids [A, C, B] reorder stops [A, B, C], while [A,
                // B, C] only shows the note.
                val ordered = route.waypointOrder.mapNotNull { id -> stops.firstOrNull { it.waypoint.id == id } }
                if (ordered == stops || ordered.size != stops.size) {
                    mutable.update { it.copy(busy = false, info = text(R.string.optimization_small)) }
                } else {
                    mutable.update { it.copy(busy = false, stops = ordered, routes = listOf(route), selectedRoute = 0) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error(errorText(e))
            }
        }
    }

    /** Route preview from the chosen start or, without one, from a fix good enough to preview from. */
    fun directions() {
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            val s = state.value
            mutable.update { it.copy(busy = true, error = null, locationIssue = null) }
            try {
                var stops = s.stops
                // A trip of more stops keeps them; otherwise the selected place is reached from the chosen start or a fresh fix.
                if (s.selectedPlace != null && stops.size <= 2) {
                    // The first stop stays the origin unless it is the current-location marker,
                    // which is replaced by a fix passing DirectionsFixPredicate. When currentFix
                    // gives null, it has already shown the reason and cleared busy, so the preview
                    // just ends. Example: stops [current location, X] with Y selected become
                    // [fresh fix, Y].
                    val origin = stops.firstOrNull()?.takeIf { it.waypoint.id != CURRENT_LOCATION }
                        ?: here(currentFix(DirectionsFixPredicate(this@NavViewModel)::invoke) { DirectionsFixFirst(this@NavViewModel).invoke() } ?: return@launch)
                    stops = listOf(origin, stop(s.selectedPlace))
                }
                // This happens only when nothing is selected and at most one stop is planned.
                if (stops.size < 2) return@launch fail(R.string.need_two_stops)
                val routes = api.routes("preview", request(stops)).routes
                if (routes.isEmpty()) return@launch fail(R.string.no_route)
                mutable.update { it.copy(busy = false, stops = stops, routes = routes, selectedRoute = 0) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error(errorText(e))
            }
        }
    }

    /**
     * startNavigation reads this index with getOrNull and does nothing when it is out of range.
     */
    fun chooseRoute(index: Int) = mutable.update { it.copy(selectedRoute = index) }

    fun changeTravelMode(mode: String) = routeOptions { it.copy(travelMode = mode) }

    /** Saves the route preferences, then asks for the previewed route again with them. */
    fun routeOptions(transform: (RoutingPreferences) -> RoutingPreferences) = viewModelScope.launch {
        store.updateSettings { it.copy(preferences = transform(it.preferences)) }
        // The preview is asked for only when routes are shown, and after the update finishes,
        // because request() reads the preferences from the store.
        if (state.value.routes.isNotEmpty()) directions()
    }

    /** Saves the session and starts the service; a real drive from the current location waits for a fix good enough to navigate from. */
    fun startNavigation(simulation: Boolean) {
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            val s = state.value
            val route = s.routes.getOrNull(s.selectedRoute) ?: return@launch
            var stops = s.stops
            try {
                // Only a real drive whose start is the current-location marker waits for a fix. A
                // simulation, or a chosen start, uses the stops as planned.
                if (!simulation && stops.first().waypoint.id == CURRENT_LOCATION) {
                    mutable.update { it.copy(startingNavigation = true, error = null) }
                    val fix = currentFix(NavigationFixPredicate(this@NavViewModel)::invoke) { NavigationFixFirst(this@NavViewModel).invoke() } ?: return@launch
                    stops = listOf(here(fix)) + stops.drop(1)
                }
                // A blank trip name falls back to the name of the last stop.
                val trip = Trip(s.tripId, s.tripName.ifBlank { stops.last().waypoint.name }, stops, store.settings.first().preferences, s.recurring)
                // A new drive has no original to go back to, so any original left from an earlier
                // reroute is dropped before the session begins.
                runtime.replacementOriginal = null
                begin(NavigationSession(route, trip, simulation = simulation))
                mutable.update { it.copy(restore = null, recoveryOriginal = null) }
            } finally {
                // Also when another action cancels the wait for a fix, so Start is offered again.
                mutable.update { it.copy(startingNavigation = false, locatingOrigin = false) }
            }
        }
    }

    /** Voice or quick "home": a route from a recent fix straight into navigation. */
    fun navigateHome() = viewModelScope.launch {
        val home = store.settings.first().home ?: return@launch fail(R.string.set_home_first)
        mutable.update { it.copy(startingNavigation = true, error = null) }
        try {
            // Waits at most FIX_WAIT_MILLIS for QuickStartObservation. On timeout, the help text
            // is shown and no route is asked for.
            val fix = withTimeoutOrNull(FIX_WAIT_MILLIS) { QuickStartObservation(this@NavViewModel).invoke() } ?: return@launch fail(R.string.navigation_fix_help)
            val stops = listOf(here(fix), stop(home))
            val route = api.routes("preview", request(stops)).routes.firstOrNull() ?: return@launch fail(R.string.no_route)
            runtime.replacementOriginal = null
            begin(NavigationSession(route, Trip(name = home.name, stops = stops, preferences = store.settings.first().preferences)))
            mutable.update { it.copy(startingNavigation = false, selectedPlace = home, stops = stops, routes = listOf(route), recoveryOriginal = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error(errorText(e))
        }
    }

    fun endNavigation() = serviceAction("STOP")

    fun serviceAction(action: String) {
        // The string becomes the intent's action for NavigationService, and endNavigation sends
        // STOP this way.
        getApplication<Application>().startService(Intent(getApplication(), NavigationService::class.java).setAction(action))
    }

    /** Resumes the interrupted session that the store still holds, or drops it. */
    fun restore(resume: Boolean) = viewModelScope.launch {
        val saved = state.value.restore ?: return@launch
        // The prompt is cleared before resuming or dropping, so it cannot be answered twice.
        mutable.update { it.copy(restore = null) }
        if (resume) begin(saved) else store.clearSession()
    }

    /** A manual reroute from the current position through the remaining stops, handed to the running service. */
    fun recalculate() = viewModelScope.launch {
        val session = runtime.state.value.session ?: return@launch
        try {
            val replacement = fromHere(session, remaining(session)) ?: return@launch fail(R.string.reroute_failed)
            // Only the first replaced session is kept. On a second reroute replacementOriginal is
            // already set, so restoring returns to the route before any reroute rather than an
            // intermediate one.
            runtime.replacementOriginal = runtime.replacementOriginal ?: session
            begin(replacement)
            mutable.update { it.copy(info = text(R.string.route_recalculated)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error(errorText(e))
        }
    }

    /** Offers a faster route as a preview when route lock is off and the saving reaches the threshold. */
    suspend fun checkAlternative() {
        val r = runtime.state.value
        val session = r.session ?: return
        val preferences = store.settings.first().preferences
        // Nothing is asked while route lock is on, while offline, or while a preview is already
        // open, so an open preview is not replaced.
        if (preferences.routeLock || !networkAvailable || state.value.stopPreview != null) return
        val current = r.progress?.remainingSeconds ?: return
        // A failed request skips only this round; the loop tries again two minutes later.
        val alternative = runCatching { fromHere(session, remaining(session)) }.getOrNull() ?: return
        if (shouldSuggestAlternative(current, alternative.route.durationSeconds, preferences.rerouteMinutes)) {
            mutable.update { it.copy(stopPreview = alternative) }
        }
    }

    /** Keeps the replacement route, or puts the original back. */
    fun originalRoute(restore: Boolean) = viewModelScope.launch {
        // Both copies of the original are cleared first, so the prompt closes whichever choice is
        // made.
        val original = state.value.recoveryOriginal ?: return@launch
        runtime.replacementOriginal = null
        mutable.update { it.copy(recoveryOriginal = null) }
        if (restore) begin(original)
    }

    /**
     * A fresh random tripId means a later save does not reuse the id of the trip that was open.
     */
    fun resetDrive() = mutable.update {
        it.copy(
            selectedPlace = null, stops = emptyList(), tripName = "", tripId = UUID.randomUUID().toString(), recurring = false,
            routes = emptyList(), selectedRoute = 0, busy = false, startingNavigation = false, choosingOrigin = false,
            stopSuggestions = emptyList(), stopPreview = null, arrivalPlaces = emptyList(), recoveryOriginal = null,
        )
    }

    fun searchAlongRoute(category: String) = tools {
        mutable.update { it.copy(stopPreview = null) }
        val session = runtime.state.value.session
        // During a drive the search follows the remaining stops from the current fix; otherwise it
        // follows the planned stops.
        val stops = session?.let { remaining(it) } ?: state.value.stops
        val suggestions = api.alongRoute(StopSearchRequest(request(stops), category)).suggestions
        mutable.update { it.copy(stopSuggestions = suggestions, toolsError = if (suggestions.isEmpty()) text(R.string.no_results) else null) }
    }

    fun findArrivalPlaces(kind: String) = tools {
        // The destination is the last stop of the running session, else of the planned trip, else
        // the selected place; with none, nothing is searched.
        val destination = (runtime.state.value.session?.trip?.stops ?: state.value.stops).lastOrNull()?.waypoint?.coordinate
            ?: state.value.selectedPlace?.coordinate ?: return@tools
        // Results farther than 1.5 km from the destination are dropped by the filter below.
        val places = api.search(kind, language(), destination.lat, destination.lon).places
            .filter { Geometry.distance(it.coordinate, destination) <= ARRIVAL_RADIUS_METERS }
        mutable.update { it.copy(arrivalPlaces = places, toolsError = if (places.isEmpty()) text(R.string.no_arrival_places) else null) }
    }

    /** A new route through the place: before the destination, or in its place for an arrival place. */
    fun previewStop(place: Place, arrival: Boolean = false) = tools {
        val session = runtime.state.value.session
        val stops = session?.let { remaining(it) } ?: state.value.stops.ifEmpty { return@tools fail(R.string.need_two_stops) }
        // For stops [A, B, C] and place P, a stop gives [A, B, P, C] and an arrival place gives
        // [A, B, P].
        val changed = if (arrival) stops.dropLast(1) + stop(place) else stops.dropLast(1) + stop(place) + stops.last()
        // During a drive the preview starts from the current fix and keeps the trip and simulation
        // flag; otherwise it uses the planned trip's id and name. No route leaves the preview
        // null.
        val preview = if (session != null) fromHere(session, changed) else
            api.routes("preview", request(changed)).routes.firstOrNull()?.let { NavigationSession(it, Trip(state.value.tripId, state.value.tripName, changed)) }
        mutable.update { it.copy(stopPreview = preview, toolsError = if (preview == null) text(R.string.no_route_stops) else null) }
    }

    /** Applies the preview: to the running service, or to the planned trip when none runs. */
    fun applyStopPreview(): Boolean {
        val preview = state.value.stopPreview ?: return false
        val session = runtime.state.value.session
        // The preview and both result lists are cleared before applying, so the tools close either
        // way.
        mutable.update { it.copy(stopPreview = null, stopSuggestions = emptyList(), arrivalPlaces = emptyList()) }
        if (session != null) {
            viewModelScope.launch { begin(preview) }
        } else {
            mutable.update { it.copy(stops = preview.trip.stops, routes = listOf(preview.route), selectedRoute = 0) }
        }
        return true
    }

    fun clearToolPreview() = mutable.update { it.copy(stopPreview = null, toolsError = null) }

    fun saveParking(note: String) = viewModelScope.launch {
        // The position comes from navigation progress during a drive, else from the map location.
        val fix = runtime.state.value.progress?.raw ?: state.value.location ?: return@launch fail(R.string.location_failed)
        runCatching { store.saveParking(ParkingSpot(fix.coordinate, System.currentTimeMillis(), note)) }
            .onSuccess { mutable.update { it.copy(info = text(R.string.parking_saved)) } }.onFailure { fail(R.string.storage_error) }
    }

    /** Anchors a report to the fix of this moment, before the sheet opens. */
    fun openReport() {
        val r = runtime.state.value
        val fix = r.progress?.raw ?: state.value.location
        // The anchor holds the fix, the time from locations.now() and whether the drive is
        // simulated. Without a fix it is null.
        mutable.update { it.copy(reportAnchor = fix?.let { f -> ReportAnchor(f.coordinate, f, locations.now(), r.session?.simulation == true) }, reportError = null) }
    }

    fun submitReport(category: String, anchor: ReportAnchor?, onClose: () -> Unit) = viewModelScope.launch {
        mutable.update { it.copy(reporting = true, reportError = null) }
        try {
            val report = reportIncident(category, anchor)
            // A report with the same id is replaced by the new one, so resending does not
            // duplicate it.
            mutable.update { it.copy(reporting = false, reports = it.reports.filter { r -> r.id != report.id } + report, reportAnchor = null, info = text(R.string.report_sent)) }
            onClose()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // reportIncident dereferences the anchor with !!, so a missing anchor arrives here as
            // a NullPointerException and shows the fix-needed text. Any other failure is shown as
            // a failed send.
            mutable.update { it.copy(reporting = false, reportError = if (e is NullPointerException) text(R.string.report_fix_needed) else text(R.string.report_failed)) }
        }
    }

    fun voteReport(report: IncidentReport, vote: String) = viewModelScope.launch {
        // Without any fix the vote is dropped silently.
        val fix = runtime.state.value.progress?.raw ?: state.value.location ?: return@launch
        try {
            val updated = api.vote(report.id, ReportVote(store.clientId(), vote, fix.coordinate))
            mutable.update { s -> s.copy(reports = s.reports.map { if (it.id == updated.id) updated else it }, info = text(R.string.vote_thanks)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error(errorText(e))
        }
    }

    /** Community reports and, when enabled, mapped hazards around the current position. */
    fun refreshReports() = viewModelScope.launch {
        val at = state.value.location?.coordinate ?: return@launch
        runCatching {
            // Mapped hazards are requested only when that setting is on, and are appended after
            // the community reports. Any failure keeps the previous list.
            val hazards = if (store.settings.first().mappedHazards) api.hazards(at.lat, at.lon).hazards.map(::mappedHazardReport) else emptyList()
            api.reports(at.lat, at.lon).reports + hazards
        }.onSuccess { reports -> mutable.update { it.copy(reports = reports) } }
    }

    fun handleVoice(input: String) {
        when (val action = parseVoiceAction(input)) {
            is VoiceAction.Search -> if (runtime.state.value.session == null) query(action.query) else tools {
                // During a drive the places go to the drive tools' arrival list, where a preview replaces the destination.
                val at = (runtime.state.value.progress?.raw ?: state.value.location)?.coordinate
                val places = api.search(action.query, language(), at?.lat, at?.lon).places
                mutable.update { it.copy(arrivalPlaces = places, stopPreview = null, toolsError = if (places.isEmpty()) text(R.string.no_results) else null) }
            }
            is VoiceAction.AlongRoute -> searchAlongRoute(action.category)
            // Clearing the query also cancels its running search; the first result is then
            // selected as if tapped.
            VoiceAction.FirstResult -> state.value.results.firstOrNull()?.let { query(""); select(it) }
            // Does nothing during a drive, starts a real drive when routes are shown, and
            // otherwise asks for a preview of the selected place.
            VoiceAction.Go -> when {
                runtime.state.value.session != null -> Unit
                state.value.routes.isNotEmpty() -> startNavigation(false)
                state.value.selectedPlace != null -> directions()
            }
            is VoiceAction.Report -> action.category?.let {
                openReport()
                // The anchor just set by openReport is checked with canSubmitReport against the
                // current time. Submission gets a callback that does nothing.
                if (canSubmitReport(state.value.reportAnchor, locations.now())) submitReport(it, state.value.reportAnchor) {} else fail(R.string.report_fix_needed)
            }
            VoiceAction.Mute, VoiceAction.Unmute -> {
                val voice = action == VoiceAction.Unmute
                settings { it.copy(voice = voice) }
                // The choice is persisted and also published to the runtime state at once.
                runtime.publish(runtime.state.value.copy(voice = voice))
            }
            VoiceAction.Home -> navigateHome()
        }
    }

    /** Ends any session, then removes every stored record and setting. */
    fun deleteAll() = viewModelScope.launch {
        if (runtime.state.value.session != null) endNavigation()
        // Screen state is reset only when clearing succeeded.
        runCatching { store.clearAll() }.onSuccess { resetDrive(); mutable.update { it.copy(reports = emptyList()) } }.onFailure { fail(R.string.storage_error) }
    }

    private suspend fun begin(session: NavigationSession) {
        // The session is stored before the service starts. The intent carries no extras, so the
        // store is the only way the session is passed here.
        store.saveSession(session)
        ContextCompat.startForegroundService(getApplication(), Intent(getApplication(), NavigationService::class.java))
    }

    /**
     * Runs a drive-tool action with its own busy flag and error text, separate from the main error
     * field. toolsBusy is reset in finally, also on cancellation.
     */
    private fun tools(block: suspend () -> Unit) = viewModelScope.launch {
        mutable.update { it.copy(toolsBusy = true, toolsError = null) }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutable.update { it.copy(toolsError = errorText(e)) }
        } finally {
            mutable.update { it.copy(toolsBusy = false) }
        }
    }

    /** The last fix if it already passes, else the first one that does; null (with the reason shown) when none can come. */
    private suspend fun currentFix(good: suspend (LocationObservation) -> Boolean, wait: suspend () -> LocationObservation): LocationObservation? {
        state.value.location?.let { if (good(it)) return it }
        // Missing permission is reported before a disabled location switch. Either one ends the
        // call at once with the reason in locationIssue.
        val issue = when {
            !locations.allowed() -> R.string.origin_permission
            !locations.enabled() -> R.string.origin_location_off
            else -> null
        }
        if (issue != null) {
            mutable.update { it.copy(busy = false, startingNavigation = false, locationIssue = text(issue)) }
            return null
        }
        mutable.update { it.copy(locatingOrigin = true) }
        // Waits up to 30 s for the caller's wait function while locatingOrigin is shown.
        val fix = withTimeoutOrNull(FIX_WAIT_MILLIS) { wait() }
        mutable.update { it.copy(locatingOrigin = false, locationIssue = if (fix == null) text(R.string.origin_wait_help) else null) }
        // On timeout, error(null) clears busy and startingNavigation without showing any error
        // text.
        if (fix == null) error(null)
        return fix
    }

    private fun remaining(session: NavigationSession): List<TripStop> {
        val progress = runtime.state.value.progress
        val fix = progress?.raw ?: state.value.location
        // drop(legIndex + 1) removes that many stops from the front, and the runtime's leg index
        // wins over the session's stored one. Example: legIndex 1 turns [S, A, B, D] into [B, D],
        // and with a fix the result is [current location, B, D].
        val ahead = session.trip.stops.drop((progress?.legIndex ?: session.legIndex) + 1)
        return listOfNotNull(fix?.let { here(it) }) + ahead
    }

    /**
     * Keeps the session's trip with the new stops and its simulation flag; it is null when the
     * server returns no route.
     */
    private suspend fun fromHere(session: NavigationSession, stops: List<TripStop>): NavigationSession? =
        api.routes("preview", request(stops)).routes.firstOrNull()?.let { NavigationSession(it, session.trip.copy(stops = stops), simulation = session.simulation) }

    private suspend fun request(stops: List<TripStop>): RouteRequest {
        val settings = store.settings.first()
        return RouteRequest(stops.map { it.waypoint }, settings.preferences, settings.voiceLanguage)
    }

    private fun language() = if (Locale.getDefault().language == "ro") "ro" else "en"

    /**
     * The CURRENT_LOCATION id marks a stop as the device position; directions and startNavigation
     * check for it to swap in a fresh fix.
     */
    private fun here(fix: LocationObservation) = TripStop(Waypoint(CURRENT_LOCATION, text(R.string.current_location), fix.coordinate))

    private fun stop(place: Place) = TripStop(Waypoint(name = place.name, coordinate = place.coordinate), place.address)

    private companion object {
        const val CURRENT_LOCATION = "current-location"
        const val FIX_WAIT_MILLIS = 30_000L
        const val ALTERNATIVE_CHECK_MILLIS = 120_000L
        const val ARRIVAL_RADIUS_METERS = 1_500.0
    }
}

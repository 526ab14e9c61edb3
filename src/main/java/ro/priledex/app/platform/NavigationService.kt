/*
 * Foreground service that runs the active drive. update() takes each location observation and
 * advances a NavigationEngine. It refreshes reports and hazards, picks the alert ahead, shares the
 * drive, sends traffic probes, saves progress, and calls maybeRecover() to replace the route when
 * off route. Everything the screens see is published as copies of runtime.state. Engine, matcher
 * and reports hold one session's working state; begin() sets them and stopNavigation() clears
 * them. All coroutines run in one scope on the main thread, and start() keeps at most one session
 * job alive.
 */
package ro.priledex.app.platform

import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ro.priledex.app.R
import ro.priledex.app.data.LocalStore
import ro.priledex.app.data.NavApi
import ro.priledex.app.data.ShareSnapshot
import ro.priledex.app.data.TrafficProbe
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.LocationObservation
import ro.priledex.domain.NavigationEngine
import ro.priledex.domain.NavigationProgress
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.RouteAlertMatcher
import ro.priledex.domain.RoutePlan
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.RouteStatus
import ro.priledex.domain.TripStop
import ro.priledex.domain.Waypoint
import ro.priledex.domain.canAutomaticallyRecover
import ro.priledex.domain.canNavigateFrom
import ro.priledex.domain.liveSharePosition
import ro.priledex.domain.mappedHazardReport
import ro.priledex.domain.roadBearing

/**
 * Foreground service that guides the saved session (LocalStore.session()) and publishes its state
 * through NavigationRuntime. Actions: none starts or restarts the saved session, "STOP" ends it,
 * "START_SHARE" and "STOP_SHARE" start and stop sharing the drive.
 */
@AndroidEntryPoint
class NavigationService : Hilt_NavigationService() {
    /**
     * Field-injected by the base class before super.onCreate(), so they are ready in every method
     * below.
     */
    @Inject lateinit var api: NavApi
    @Inject lateinit var locations: LocationSource
    @Inject lateinit var store: LocalStore
    @Inject lateinit var runtime: NavigationRuntime
    @Inject lateinit var connection: ConnectionSource

    // Set by the collectors; the elapsed times of the last reports fetch and share update are
    // zeroed on reconnect so both happen on the next fix.
    var connected = true
    var lastReports = 0L
    var lastShare = 0L
    var alertSound = true
    var mappedHazards = true
    var contributeTraffic = false

    /**
     * SupervisorJob keeps one failing child, such as a collector, from cancelling the others.
     * Main.immediate resumes every coroutine on the main thread, so the plain fields below are
     * read and written from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The running session coroutine from start(); null when none is active.
     */
    private var session: Job? = null
    private var engine: NavigationEngine? = null
    private var matcher: RouteAlertMatcher? = null
    /**
     * Last fetched user reports plus mapped hazards, kept between fetches and emptied when
     * navigation stops.
     */
    private var reports: List<IncidentReport> = emptyList()
    /**
     * Set by START_SHARE and cleared by stopShare(); share() runs only while it is true.
     */
    private var shareAsked = false
    /**
     * Elapsed-realtime milliseconds of the last traffic probe and the last session save, for the
     * 15 s and 10 s spacing in update().
     */
    private var lastProbe = 0L
    private var lastSaved = 0L
    /**
     * Created on the first alert beep and released in onDestroy().
     */
    private var tone: ToneGenerator? = null

    /**
     * Binding is refused; the service is driven only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both collectors live as long as the scope, which onDestroy() cancels.
        scope.launch { connection.connected().collect(ConnectivityCollector(this@NavigationService)) }
        scope.launch { store.settings.collect(SettingsCollector(this@NavigationService)) }
        // Without fixes the engine reports stale GPS after 15 s.
        scope.launch {
            while (true) {
                delay(5_000)
                // Runs only while an engine exists, and lets progress age even when no fix arrives
                // to call update().
                engine?.let { runtime.publish(runtime.state.value.copy(progress = it.markStale(SystemClock.elapsedRealtime()))) }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every command before the action is handled, since a service started in the
        // foreground must post its notification promptly. The location type matches the GPS use.
        ServiceCompat.startForeground(
            this, 1, travelNotification(getString(R.string.app_name), getString(R.string.navigation)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        // A null intent, as after a START_STICKY restart, falls to start() and resumes the saved
        // session. START_SHARE zeroes lastShare so the first share goes out on the next fix.
        when (intent?.action) {
            "STOP" -> scope.launch { stopNavigation() }
            "START_SHARE" -> { shareAsked = true; lastShare = 0L }
            "STOP_SHARE" -> scope.launch { stopShare() }
            else -> start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the collectors, the stale ticker and any session job before
        // the tone is freed.
        scope.cancel()
        tone?.release()
        super.onDestroy()
    }

    // Starts, or restarts after a change, the saved session.
    private fun start() {
        // Cancelling the previous job first keeps a single session loop, so a restart never leaves
        // two loops driving the engine field.
        session?.cancel()
        session = scope.launch {
            // With no saved session there is nothing to guide, so the service stops itself.
            val saved = store.session() ?: return@launch stopNavigation()
            begin(saved)
            // The new session and the engine's starting progress are published, and any message,
            // alert or rerouting flag left from a previous drive is cleared.
            runtime.publish(runtime.state.value.copy(session = saved, progress = engine?.progress, voice = store.settings.first().voice, message = null, alert = null, rerouting = false))
            try {
                runSession(saved)
                stopOnDone()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled or replaced session is never shown
                // as an error.
                throw e
            } catch (e: Exception) {
                // Any other failure shows its message before stopOnError() runs.
                runtime.publish(runtime.state.value.copy(message = e.message))
                stopOnError()
            }
        }
    }

    private fun begin(saved: NavigationSession) {
        // The engine resumes at the saved leg and at the distance along it, which legAlong()
        // stores in geometry meters.
        engine = NavigationEngine(saved.route, saved.legIndex, saved.legProgressMeters)
        matcher = RouteAlertMatcher(saved.route)
        // Starting the save timer here keeps update() from saving straight after a new or replaced
        // route.
        lastSaved = SystemClock.elapsedRealtime()
    }

    suspend fun update(o: LocationObservation) {
        // Fixes arriving before begin() or after stopNavigation() are ignored.
        val engine = engine ?: return
        val saved = runtime.state.value.session ?: return
        val now = SystemClock.elapsedRealtime()
        // Remembered to spot a leg change, which forces a save below.
        val previousLeg = engine.progress.legIndex
        var progress = engine.update(o, now)
        // A stop is confirmed once the engine has seen the vehicle wait at it.
        if (progress.status == RouteStatus.AT_STOP) progress = engine.confirmStop()
        // A zero lastReports, as after a reconnect, forces a fetch; otherwise there is at most one
        // fetch a minute.
        if (connected && (lastReports == 0L || now - lastReports >= 60_000L)) {
            lastReports = now
            try {
                // Hazards are requested only while mapped hazards are on. A failure in either
                // request keeps the whole old list.
                val hazards = if (mappedHazards) api.hazards(o.coordinate.lat, o.coordinate.lon).hazards.map(::mappedHazardReport) else emptyList()
                reports = fetchReports(o) + hazards
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The reports already held stay until the next fetch.
            }
        }
        // Filtering again here hides mapped hazards already held as soon as the setting is turned
        // off, without waiting for the next fetch.
        val shown = reports.filter { mappedHazards || it.source != "openstreetmap" }
        // Only the first report that matcher.ahead returns becomes the alert.
        val alert = matcher?.ahead(shown, progress, System.currentTimeMillis())?.firstOrNull()
        // Comparing with the alert still published beeps once per new report rather than on every
        // fix. The ToneGenerator at volume 80 is created on first use.
        if (alert != null && alertSound && alert.report.id != runtime.state.value.alert?.report?.id) {
            (tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { tone = it }).startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
        }
        runtime.publish(runtime.state.value.copy(progress = progress, reports = shown, alert = alert))
        // While sharing is asked, an update goes out at most every 10 s; a zero lastShare sends it
        // on this fix.
        if (shareAsked && (lastShare == 0L || now - lastShare >= 10_000L)) share(saved, progress, now)
        // Traffic contribution is opt-in and only from real car navigation, about every 15 s.
        if (contributeTraffic && connected && !saved.simulation && saved.trip.preferences.travelMode == "drive" &&
            now - lastProbe >= 15_000L && canNavigateFrom(o, now)
        ) {
            lastProbe = now
            // Speed goes from m/s to km/h, so 13.9 m/s gives about 50 km/h, and the fix age is now
            // minus the fix's elapsed time. A failed send is dropped.
            runCatching { api.trafficProbe(TrafficProbe(store.clientId(), o.coordinate, o.speedMps * 3.6, o.bearing.toDouble(), o.accuracyMeters, now - o.elapsedMillis)) }
        }
        // Progress is saved so that an interrupted session can be restored where it was.
        if (progress.legIndex != previousLeg || now - lastSaved >= 10_000L) {
            // A leg change saves at once; otherwise the session is saved at most every 10 s.
            lastSaved = now
            store.saveSession(saved.copy(legIndex = progress.legIndex, legProgressMeters = legAlong(saved.route, progress)))
        }
        // Recovery is tried on every off-route fix; maybeRecover() itself returns early while
        // offline or already rerouting.
        if (progress.status == RouteStatus.OFF_ROUTE) maybeRecover()
    }

    // Progress within the current leg on the geometry's own length, as NavigationEngine starts from.
    private fun legAlong(route: RoutePlan, progress: NavigationProgress): Double {
        val leg = route.legs[progress.legIndex]
        // Traveled meters span the whole route, so the earlier legs' distances are subtracted.
        // With legs of 1000 and 2000 m and 1500 m traveled on leg 1, done is 500 and the fraction
        // is 0.25. A geometry 1980 m long then gives 495.
        val done = progress.traveledMeters - route.legs.take(progress.legIndex).sumOf { it.distanceMeters }
        // The fraction is clamped to 0..1 and the leg distance to at least 1 m, so an overshoot or
        // a zero-length leg cannot point past the geometry.
        return (done / leg.distanceMeters.coerceAtLeast(1.0)).coerceIn(0.0, 1.0) * Geometry.cumulative(leg.geometry).last()
    }

    private suspend fun share(saved: NavigationSession, progress: NavigationProgress, now: Long) {
        // Without a position to share, this returns before lastShare is set, so the next fix tries
        // again.
        val position = liveSharePosition(progress, saved.simulation, now) ?: return
        lastShare = now
        val destination = saved.trip.stops.last().waypoint
        val snapshot = ShareSnapshot(position.coordinate, destination.name, destination.coordinate, progress.remainingSeconds, saved.route.geometry, position.accuracyMeters, position.fixAgeMillis)
        try {
            val current = runtime.state.value.sharing
            // The first update creates the share; later ones push to the existing share, whose
            // tokens stay in the runtime state.
            val share = current ?: createDriveShare(snapshot)
            if (current != null) pushShareUpdate(current, snapshot)
            runtime.publish(runtime.state.value.copy(sharing = share, shareError = false))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed create or push only raises shareError. Sharing stays asked, and because
            // lastShare was already set it retries after 10 s.
            runtime.publish(runtime.state.value.copy(shareError = true))
        }
    }

    private suspend fun stopShare() {
        // Cleared first so update() stops sharing even if nothing was shared yet.
        shareAsked = false
        val share = runtime.state.value.sharing ?: return
        // The share leaves the screens before the stop request is sent; a failed request is
        // ignored.
        runtime.publish(runtime.state.value.copy(sharing = null, shareError = false))
        runCatching { api.stopShare(share.readToken, share.writeToken) }
    }

    // Drives the route at 50 km/h with one fix a second, waiting at each stop until it is confirmed.
    suspend fun simulate(saved: NavigationSession) {
        var legIndex = saved.legIndex
        var along = saved.legProgressMeters
        while (true) {
            val leg = saved.route.legs[legIndex]
            val lengths = Geometry.cumulative(leg.geometry)
            // Finds the segment that holds along: the index before the first cumulative length
            // beyond it. With lengths 0, 100, 250 and along 120 that is segment 1. Past the end,
            // indexOfFirst gives -1, so the last segment is used.
            val i = (lengths.indexOfFirst { it > along } - 1).let { if (it < 0) leg.geometry.lastIndex - 1 else it }
            // t is the fraction along the segment, clamped to 0..1. A tiny floor on the segment
            // length keeps repeated points from dividing by zero.
            val t = ((along - lengths[i]) / (lengths[i + 1] - lengths[i]).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)
            val a = leg.geometry[i]; val b = leg.geometry[i + 1]
            val point = GeoCoordinate(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
            // At the end of the leg the speed sent is 0, so the vehicle is seen waiting at the
            // stop until it is confirmed.
            val moving = along < lengths.last()
            update(LocationObservation(point, 5f, if (moving) 13.9f else 0f, roadBearing(a, b), SystemClock.elapsedRealtime()))
            // The loop reads back the published progress and ends when navigation stopped or the
            // trip arrived.
            val progress = runtime.state.value.progress ?: return
            if (engine == null || progress.status == RouteStatus.ARRIVED) return
            // A new leg starts from its beginning; otherwise the point advances 13.9 m, one second
            // at 50 km/h, stopping at the leg's end.
            if (progress.legIndex != legIndex) { legIndex = progress.legIndex; along = 0.0 } else along = (along + 13.9).coerceAtMost(lengths.last())
            delay(1_000)
        }
    }

    // Replaces the route from the current position to the remaining stops when the settings allow it.
    suspend fun maybeRecover() {
        val state = runtime.state.value
        val saved = state.session ?: return
        val progress = state.progress ?: return
        val fix = progress.raw ?: return
        // Offline, or with a reroute already running, the call does nothing, so repeated off-route
        // fixes start only one request.
        if (!connected || state.rerouting) return
        val settings = store.settings.first()
        // The settings' preferences, together with the status, decide whether this drive may be
        // rerouted.
        if (!canAutomaticallyRecover(progress.status, settings.preferences)) return
        runtime.publish(state.copy(rerouting = true))
        try {
            // The new trip starts at the raw fix and keeps the stops not yet reached: on leg 0 of
            // stops A, B, C it becomes current location, B, C.
            val stops = listOf(TripStop(Waypoint(name = getString(R.string.current_location), coordinate = fix.coordinate))) + saved.trip.stops.drop(progress.legIndex + 1)
            // An empty route list throws from first() and ends in the failure branch like any
            // request error.
            val route = api.routes("preview", RouteRequest(stops.map { it.waypoint }, saved.trip.preferences, settings.voiceLanguage)).routes.first()
            val replacement = NavigationSession(route, saved.trip.copy(stops = stops), simulation = saved.simulation)
            store.saveSession(replacement)
            begin(replacement)
            // Only the first replaced session is kept as the original, so after several reroutes
            // it still holds the route from before the first recovery.
            runtime.replacementOriginal = runtime.replacementOriginal ?: saved
            runtime.replacement = replacement
            // Built from the state read after the request, not the copy taken at entry, so changes
            // published in the meantime are kept.
            runtime.publish(runtime.state.value.copy(session = replacement, progress = engine?.progress, alert = null, rerouting = false, message = getString(R.string.route_recalculated)))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            runtime.publish(runtime.state.value.copy(rerouting = false, message = getString(R.string.reroute_failed)))
        }
    }

    suspend fun stopNavigation() {
        // Read first; only its voice flag carries into the fresh state, together with the current
        // connection flag.
        val state = runtime.state.value
        stopShare()
        engine?.end()
        engine = null
        matcher = null
        reports = emptyList()
        store.clearSession()
        runtime.replacement = null
        runtime.replacementOriginal = null
        // Everything else in the runtime state goes back to its defaults.
        runtime.publish(RuntimeState(voice = state.voice, connected = connected))
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        // The job is cancelled last because this can run inside it, as from start() with no saved
        // session. Cancelling earlier would end this coroutine at its next suspension.
        val current = session
        session = null
        current?.cancel()
    }
}

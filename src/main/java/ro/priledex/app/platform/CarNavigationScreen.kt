/*
 * Drives the in-car navigation UI as one screen that shows either live guidance or a launcher list
 * of search, up to five saved places and a location-permission prompt. Two coroutines feed it: one
 * caches saved places from the store, and the other sends each runtime state to the map surface
 * renderer and to the host's NavigationManager as trip updates, then invalidates the screen.
 * onGetTemplate reads the current runtime state synchronously and picks the template, using step
 * and estimate to build maneuver and arrival models. A stop from the host or from the action strip
 * is sent to NavigationService as a STOP intent.
 */
package ro.priledex.app.platform

import android.Manifest
import android.content.Intent

import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Distance
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ro.priledex.app.R
import ro.priledex.app.data.LocalStore
import ro.priledex.app.data.NavApi
import ro.priledex.domain.Place

class CarNavigationScreen(context: CarContext, private val runtime: NavigationRuntime, private val store: LocalStore, private val api: NavApi, private val locations: LocationSource) : Screen(context) {
    /**
     * Main.immediate runs both collectors on the main thread alongside the screen and car
     * services. SupervisorJob keeps a failure in one collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val renderer = CarMapSurface(context)
    /**
     * Records whether navigationStarted has been reported, so the host gets one started call when
     * a session appears and one ended call when it disappears.
     */
    private var started = false
    private var saved: List<Place> = emptyList()
    init {
        context.getCarService(AppManager::class.java).setSurfaceCallback(renderer)
        context.getCarService(NavigationManager::class.java).setNavigationManagerCallback(object : NavigationManagerCallback {
            override fun onStopNavigation() { context.startService(Intent(context, NavigationService::class.java).setAction("STOP")) }
            override fun onAutoDriveEnabled() {}
        })
        // Caches the latest places because onGetTemplate has to build its list synchronously.
        scope.launch { store.places.collect { saved = it; invalidate() } }
        scope.launch { runtime.state.collect { state ->
            renderer.update(state)
            val manager = context.getCarService(NavigationManager::class.java)
            // Any exception from the host calls or from building the trip is dropped here, so the
            // collector keeps running and invalidate below still runs.
            runCatching {
                val session = state.session
                if (session != null) {
                    if (!started) { manager.navigationStarted(); started = true }
                    val progress = state.progress
                    if (progress != null) {
                        // The step's time is the remaining time scaled by the maneuver's share of
                        // the remaining distance. For example, 600 s left over 3000 m, with the
                        // maneuver 500 m away, gives 100 s. The coerceAtLeast(1.0) keeps a zero
                        // distance from dividing by zero.
                        manager.updateTrip(Trip.Builder()
                            .addDestination(Destination.Builder().setName(session.trip.stops.last().waypoint.name).build(), estimate(progress.remainingMeters, progress.remainingSeconds))
                            .addStep(step(state), estimate(progress.maneuverDistanceMeters, progress.remainingSeconds * progress.maneuverDistanceMeters / progress.remainingMeters.coerceAtLeast(1.0)))
                            .build())
                    }
                } else if (started) { manager.navigationEnded(); started = false }
            }
            invalidate()
        } }
        // Destroying the screen stops both collectors and releases the map surface.
        lifecycle.addObserver(object : DefaultLifecycleObserver { override fun onDestroy(owner: LifecycleOwner) { scope.cancel(); renderer.close() } })
    }

    override fun onGetTemplate(): Template {
        // Reads the StateFlow value directly, since the template must be returned without
        // suspending.
        val navigating = runtime.state.value
        if (navigating.session != null) {
            val progress = navigating.progress
            return NavigationTemplate.Builder().apply {
                setActionStrip(ActionStrip.Builder().addAction(Action.Builder().setTitle(carContext.getString(R.string.end_navigation)).setOnClickListener { carContext.startService(Intent(carContext, NavigationService::class.java).setAction("STOP")) }.build()).build())
                // A session without progress yet shows a loading routing panel instead of a step.
                if (progress == null) setNavigationInfo(RoutingInfo.Builder().setLoading(true).build())
                else {
                    setNavigationInfo(RoutingInfo.Builder().setCurrentStep(step(navigating), Distance.create(progress.maneuverDistanceMeters.coerceAtLeast(0.0), Distance.UNIT_METERS)).build())
                    setDestinationTravelEstimate(estimate(progress.remainingMeters, progress.remainingSeconds))
                }
            }.build()
        }
        val items = ItemList.Builder().addItem(Row.Builder().setTitle(carContext.getString(R.string.search_maps)).setOnClickListener { screenManager.push(CarSearchScreen(carContext, api) { openRoute(it) }) }.build())
        // Saved places follow the search row, with at most five shown.
        saved.take(5).forEach { place -> items.addItem(Row.Builder().setTitle(place.name).setOnClickListener { openRoute(place) }.build()) }
        // The permission row appears only while precise location is unavailable. The result
        // callback invalidates so the list is rebuilt, which drops the row once precise location
        // is reported.
        if (!locations.precise()) items.addItem(Row.Builder().setTitle(carContext.getString(R.string.enable_location)).setOnClickListener { carContext.requestPermissions(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) { _, _ -> invalidate() } }.build())
        return ListTemplate.Builder().setTitle("PrileDex").setHeaderAction(Action.APP_ICON).setSingleList(items.build()).build()
    }

    private fun openRoute(place: Place) { screenManager.push(CarRouteScreen(carContext, place, api, store, locations)) }
    private fun step(state: RuntimeState): Step {
        val progress = state.progress
        // Without progress this falls back to leg 0, and the maneuver lookup below falls back to
        // index 1.
        val leg = state.session?.route?.legs?.getOrNull(progress?.legIndex ?: 0)
        // Next maneuver of the current leg, falling back to the leg's last one
        val maneuver = leg?.maneuvers?.getOrNull((progress?.maneuverIndex ?: 0) + 1) ?: leg?.maneuvers?.lastOrNull()
        // Only three numeric type codes map to specific host maneuvers, and every other code, or
        // no maneuver, shows as straight. With no maneuver the text falls back to the
        // waiting-for-GPS string.
        return Step.Builder(maneuver?.instruction ?: carContext.getString(R.string.waiting_gps)).setManeuver(Maneuver.Builder(when (maneuver?.type) {10 -> Maneuver.TYPE_TURN_NORMAL_RIGHT; 15 -> Maneuver.TYPE_TURN_NORMAL_LEFT; 4 -> Maneuver.TYPE_DESTINATION; else -> Maneuver.TYPE_STRAIGHT }).build()).build()
    }
    /**
     * Negative distances and times are clamped to zero. The arrival time is now plus the remaining
     * seconds, truncated to whole seconds.
     */
    private fun estimate(meters: Double, seconds: Double) = TravelEstimate.Builder(Distance.create(meters.coerceAtLeast(0.0), Distance.UNIT_METERS), ZonedDateTime.now().plusSeconds(seconds.toLong().coerceAtLeast(0))).setRemainingTimeSeconds(seconds.toLong().coerceAtLeast(0)).build()
}

/*
 * Shows a car-screen preview of a driving route from the current location to one place, and lets
 * the driver start navigation from it. On creation a coroutine waits for a usable location fix,
 * loads settings, requests a route, then invalidates so onGetTemplate redraws with the route
 * summary or an error. The Go action checks the position again against the route's start before
 * saving a session and starting the navigation service. All work runs on a main-thread scope that
 * is cancelled when the screen is destroyed.
 */
package ro.priledex.app.platform

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import ro.priledex.app.R
import ro.priledex.app.data.LocalStore
import ro.priledex.app.data.NavApi
import ro.priledex.domain.Geometry
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.Place
import ro.priledex.domain.RoutePlan
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.Trip
import ro.priledex.domain.TripStop
import ro.priledex.domain.Waypoint
import ro.priledex.domain.canNavigateFrom

// Route preview in Android Auto.
internal class CarRouteScreen(
    context: CarContext, private val place: Place, private val api: NavApi,
    private val store: LocalStore, private val locations: LocationSource
) : Screen(context) {
    /**
     * Written only by coroutines on the main dispatcher; route and trip are set together on
     * success, and error holds the message of any failure.
     */
    private var route: RoutePlan? = null
    private var trip: Trip? = null
    private var error: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    init {
        scope.launch {
            try {
                // Waits up to 20 s for the first fix that canNavigateFrom accepts at the current
                // time; a timeout throws and its message is shown.
                val fix = withTimeout(20_000) { locations.observations().first { canNavigateFrom(it, locations.now()) } }
                val settings = store.settings.first()
                val stops = listOf(
                    Waypoint(name = carContext.getString(R.string.current_location), coordinate = fix.coordinate),
                    Waypoint(name = place.name, coordinate = place.coordinate)
                )
                // Forces drive mode whatever mode the saved preferences hold.
                val preferences = settings.preferences.copy(travelMode = "drive")
                val request = RouteRequest(stops, preferences, settings.voiceLanguage)
                // Throws if the response has no routes, which ends in the catch.
                route = api.routes("preview", request).routes.first()
                trip = Trip(name = place.name, stops = stops.map { TripStop(it) }, preferences = preferences)
            } catch (e: Exception) { error = e.message ?: "Route unavailable" }
            // Runs after success and failure alike, so the screen always redraws.
            invalidate()
        }
        // Cancels pending work when the screen is destroyed.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) { scope.cancel() }
        })
    }
    override fun onGetTemplate(): Template {
        val route = route
        val pane = Pane.Builder().addRow(Row.Builder().setTitle(place.name).addText(
            error ?: route?.let { "${(it.distanceMeters / 1000).toInt()} km · ${(it.durationSeconds / 60).toInt()} min" }
                ?: carContext.getString(R.string.waiting_gps)
        ).build())
        route?.let { usableRoute ->
            pane.addAction(Action.Builder().setTitle(carContext.getString(R.string.go)).setOnClickListener {
                scope.launch {
                    try {
                        val fix = withTimeout(15_000) { locations.observations().first { canNavigateFrom(it, locations.now()) } }
                        // Fails if the new fix lies 150 or more from the route's first point, so a
                        // stale route is not started.
                        require(Geometry.distance(fix.coordinate, usableRoute.geometry.first()) < 150.0) { "Position changed. Request a new route." }
                        // trip is assigned right after route in the same block, so it is set
                        // whenever route is.
                        store.saveSession(NavigationSession(usableRoute, trip!!))
                        ContextCompat.startForegroundService(carContext, Intent(carContext, NavigationService::class.java))
                        screenManager.popToRoot()
                    } catch (e: Exception) { error = e.message; invalidate() }
                }
            }.build())
        }
        return PaneTemplate.Builder(pane.build()).setTitle("PrileDex").setHeaderAction(Action.BACK).build()
    }
}

/*
 * Checks the car screens through CarHost against the stub backend. It covers the home list, the
 * debounced search, the route preview and its Go action, guidance with the trip and map it feeds,
 * and ending navigation from the car and from the host. Each test opens a session, waits in settle
 * for a template state, and taps row or action click delegates as a driver would. navigate() saves
 * a session to the station through the app's store and starts NavigationService on it. The CarHost
 * initializer resets settings, because the store keeps them from earlier tests in the same JVM.
 */
package ro.priledex.app.platform

import android.Manifest
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ro.priledex.app.R
import ro.priledex.app.data.AppSettings
import ro.priledex.app.data.Backend
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.Place
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.Trip
import ro.priledex.domain.TripStop
import ro.priledex.domain.Waypoint

@RunWith(RobolectricTestRunner::class)
class CarScreensTest {
    // Before anything loads BuildConfig
    private val server = Backend.server
    private val host = CarHost().also {
        // Settings outlive a test in the JVM (offline routing, say), so each starts from the defaults.
        runBlocking { it.service.store.updateSettings { AppSettings() } }
    }
    private val here = GeoCoordinate(44.4465, 26.0972)
    /**
     * Destination of every session used here. Trips and coordinates read back from the app are
     * compared against it.
     */
    private val station = Place("station-gara-de-nord", "Gara de Nord", coordinate = GeoCoordinate(44.4467, 26.0753))
    /**
     * Computed again from the host's current rows on every read, so conditions passed to settle
     * always see the latest template.
     */
    private val titles get() = host.rows.map { it.title.toString() }
    private val pane get() = (host.top as PaneTemplate).pane
    private val guidance get() = host.top as NavigationTemplate

    private fun string(id: Int) = host.app.getString(id)
    private fun grant() = shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    // Saves a session to the station and starts the navigation service on it, as the phone does.
    private fun navigate(): ServiceController<NavigationService> {
        // Builds a two-stop trip from here to the station and asks the backend for a "preview"
        // route, then saves the first route it returns as the session.
        val stops = listOf(Waypoint(name = "Here", coordinate = here), Waypoint(name = station.name, coordinate = station.coordinate))
        runBlocking {
            val route = host.service.api.routes("preview", RouteRequest(stops)).routes.first()
            host.service.store.saveSession(NavigationSession(route, Trip(name = station.name, stops = stops.map { TripStop(it) })))
        }
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1. The call returns
        // only after the car shows guidance, and the controller lets a test send later commands to
        // the same instance.
        return Robolectric.buildService(NavigationService::class.java).create().startCommand(0, 1).also { host.settle { host.top is NavigationTemplate } }
    }

    @Test
    fun homeListShowsSearchFiveSavedPlacesAndAsksForLocation() = with(host) {
        open()
        // Six places are saved to test the cap. The list should show search, five places and the
        // location row, which makes seven rows.
        runBlocking { (1..6).forEach { service.store.savePlace(Place("p$it", "Place $it", coordinate = here)) } }
        settle { titles.size == 7 }
        assertEquals(string(R.string.search_maps), titles.first())
        assertEquals(5, titles.count { it.startsWith("Place ") })
        assertEquals(string(R.string.enable_location), titles.last())

        tap(rows.last().onClickDelegate)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in car.lastPermissionRequestInfo!!.permissionsRequested)
        grant()
        car.lastPermissionRequestInfo!!.listener.onRequestPermissionsResult(listOf(Manifest.permission.ACCESS_FINE_LOCATION), emptyList())
        // After the grant the location row disappears, so six rows remain.
        settle { titles.size == 6 }
        assertTrue(string(R.string.enable_location) !in titles)
    }

    @Test
    fun searchWaitsForTypingToPauseThenListsResults() = with(host) {
        open()
        settle { top is ListTemplate }
        tap(rows.first().onClickDelegate)
        settle { top is SearchTemplate }
        var typed = screens.templatesReturned.size
        // True when any template returned after index typed is a loading search, which is how a
        // started search shows on the car.
        val searched = { screens.templatesReturned.drop(typed).any { (it.second as? SearchTemplate)?.isLoading == true } }
        type("gar")
        // Each 300 ms pause is shorter than the debounce, so neither "gar" nor "gara" has searched
        // yet. The next 100 ms brings the time since the last key to 400 ms.
        pause(300)
        type("gara")
        pause(300)
        settle { true }
        assertTrue(!searched())
        pause(100)
        settle { rows.isNotEmpty() }
        assertTrue(searched())
        // The stub answers "gara" with six results, and every title must contain the query's stem.
        assertEquals(6, titles.size)
        assertTrue(titles.all { it.contains("Gara") })

        // Text shorter than two characters searches nothing and keeps the results.
        typed = screens.templatesReturned.size
        type("g")
        // 500 ms is longer than the debounce. If no search shows after it, the one-letter text was
        // skipped, not just delayed.
        pause(500)
        settle { true }
        assertTrue(!searched())
        assertEquals(6, titles.size)
    }

    @Test
    fun previewAndGoStartNavigationOnTheSavedSession() = with(host) {
        grant()
        fix(here)
        open()
        runBlocking { service.store.savePlace(station) }
        settle { titles.size == 2 }
        tap(rows[1].onClickDelegate)
        settle { top is PaneTemplate && pane.actions.isNotEmpty() }
        assertEquals(station.name, pane.rows.single().title.toString())
        // The preview's only row shows distance and duration in whole numbers, for example "3 km ·
        // 7 min".
        assertTrue(pane.rows.single().texts.single().toString().matches(Regex("\\d+ km · \\d+ min")))

        // Go from a fix 500 m away from the route's start is refused.
        fix(GeoCoordinate(44.4510, 26.0972))
        tap(pane.actions.single().onClickDelegate)
        settle { pane.rows.single().texts.single().toString() == "Position changed. Request a new route." }
        // After the refusal no session is stored, so nothing can start navigating.
        assertNull(runBlocking { service.store.session() })

        fix(here)
        tap(pane.actions.single().onClickDelegate)
        settle { top is ListTemplate }
        val saved = runBlocking { service.store.session() }!!
        assertEquals(station.coordinate, saved.trip.stops.last().waypoint.coordinate)
        // Go only records a start of NavigationService on the shadow application. startService()
        // then runs it.
        assertEquals(NavigationService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        startService()
        settle { top is NavigationTemplate }
        // The running service must be on the very route that the preview saved.
        assertEquals(saved.route.id, state.session!!.route.id)
    }

    @Test
    fun navigationTemplateTripAndMapFollowTheSession() = with(host) {
        grant()
        open()
        val surface = surface()
        navigate()
        val leg = state.session!!.route.legs.single()
        // Takes the first two points of the leg geometry. Their midpoint lies on the first
        // segment, so progress stays on the route.
        val (a, b) = leg.geometry
        fix(a, 14f)
        // Moves the clock one second between the two positions, both given at speed 14.
        pause(1_000)
        val halfway = GeoCoordinate((a.lat + b.lat) / 2, (a.lon + b.lon) / 2)
        fix(halfway, 14f)
        // Waits until the service has taken the halfway position itself, not just any later one.
        settle { state.progress?.raw?.coordinate == halfway }
        val info = guidance.navigationInfo as RoutingInfo
        // Halfway along the first segment, the upcoming step is maneuvers[1], because maneuvers[0]
        // sits at the start.
        assertEquals(leg.maneuvers[1].instruction, info.currentStep!!.cue.toString())
        assertEquals(state.progress!!.maneuverDistanceMeters, info.currentDistance!!.displayDistance, 0.01)
        assertEquals(state.progress!!.remainingMeters, guidance.destinationTravelEstimate!!.remainingDistance!!.displayDistance, 0.01)

        assertEquals(1, navigation.navigationStartedCount)
        val trips = navigation.tripsSent
        assertEquals(station.name, trips.last().destinations.single().name.toString())
        // The remaining distance sent to the host must fall between the first trip and the last
        // one.
        assertTrue(trips.last().destinationTravelEstimates.single().remainingDistance!!.displayDistance < trips.first().destinationTravelEstimates.single().remainingDistance!!.displayDistance)
        val camera = surface.map!!.cameraPosition.target!!
        // The map camera must follow the position to within 5 of the halfway point, as
        // Geometry.distance measures it.
        assertTrue(Geometry.distance(GeoCoordinate(camera.latitude, camera.longitude), halfway) < 5.0)
    }

    @Test
    fun endsNavigationFromTheCarAndFromTheHost() = with(host) {
        grant()
        open()
        val first = navigate()
        // The strip's only action is End. Its command is then delivered to the same service
        // through startService(first).
        tap(guidance.actionStrip!!.actions.single().onClickDelegate)
        startService(first)
        settle { top is ListTemplate }
        assertNull(runBlocking { service.store.session() })
        assertEquals(1, navigation.navigationEndedCount)

        val second = navigate()
        // This time the host stops navigation through the navigation manager callback, which
        // counts as the second end.
        navigation.navigationManagerCallback!!.onStopNavigation()
        startService(second)
        settle { top is ListTemplate }
        assertNull(state.session)
        assertEquals(2, navigation.navigationEndedCount)
    }
}

/*
 * Tests NavViewModel as MainActivity gets it, against the stub backend, with Robolectric's main
 * looper advanced by hand and positions given through the shadow LocationManager. vm is built
 * lazily: it makes sure the stub runs, grants location, sets up the activity, clears stored data
 * and waits for a first position at universitate. Navigation goes through NavigationService. The
 * view model starts it with an intent, and deliver() passes that intent to a single service
 * created here, while tests watch vm.runtime's state as nav. Most steps call one view model method
 * and then settle until the state shows the result.
 */
package ro.priledex.app.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ro.priledex.app.MainActivity
import ro.priledex.app.R
import ro.priledex.app.data.Backend
import ro.priledex.app.platform.NavigationService
import ro.priledex.app.platform.RuntimeState
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Place

@RunWith(RobolectricTestRunner::class)
class NavViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val universitate = GeoCoordinate(44.4355, 26.1015)
    private val romana = Place("square-romana", "Piața Romană", coordinate = GeoCoordinate(44.4465, 26.0972))
    private val unirii = Place("square-unirii", "Piața Unirii", coordinate = GeoCoordinate(44.4275, 26.103))
    private val gara = Place("station-gara-de-nord", "Gara de Nord", coordinate = GeoCoordinate(44.4467, 26.0753))

    // The view model as MainActivity gets it from Hilt, with the map's location running from one fix.
    private val vm: NavViewModel by lazy {
        // Backend.server is read before the activity and its view model are built.
        Backend.server
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ViewModelProvider(activity)[NavViewModel::class.java].also {
            // DataStore keeps one instance per process, so settings of an earlier test are cleared first.
            runBlocking { it.store.clearAll() }
            it.startMapLocation()
            // Every test starts with the view model holding a position at universitate. Directions
            // start from it, and parking is saved at it.
            fix(universitate, it)
        }
    }
    private val s get() = vm.state.value
    private val nav get() = vm.runtime.state.value
    /**
     * One service instance per test, so every intent that is delivered reaches the same runtime.
     */
    private val service by lazy { Robolectric.buildService(NavigationService::class.java).create().get() }

    // Runs the main looper until the condition holds, giving the backend's answers time to arrive.
    private fun settle(until: () -> Boolean) {
        // Allows 30 s of real time. Each round advances the shadow clock by 20 ms and then sleeps
        // 10 ms so that network threads can answer. The timeout message includes error, toolsError
        // and whether a session exists.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out: error=${s.error} toolsError=${s.toolsError} session=${nav.session != null}")
    }

    // The map registers for fixes on a background thread and takes one at most every 3 s, so a new
    // fix is offered every 3 s of the clock until one is taken.
    private fun fix(point: GeoCoordinate, model: NavViewModel = vm) {
        settle {
            // Each attempt first moves the clock 3 s so the map's throttle accepts another
            // position. The 20 short rounds after it give the background registration time to take
            // the position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val location = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = point.lat; longitude = point.lon; accuracy = 5f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
            }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
            // The position counts as taken when the model's location has the same elapsed time in
            // milliseconds.
            model.state.value.location?.elapsedMillis == location.elapsedRealtimeNanos / 1_000_000
        }
    }

    // Hands the service the intent the view model started it with, as Android would.
    private fun deliver() {
        settle { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService removes the intent from the queue, so the next deliver() waits for a
        // fresh start.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    }

    private fun directionsTo(place: Place) {
        vm.select(place)
        vm.directions()
        // Waits for busy to clear as well, so the routes are the finished answer and not from a
        // request still running.
        settle { s.routes.isNotEmpty() && !s.busy }
    }

    @Test
    fun searchesTextAndCoordinatesClearsShortQueriesAndShowsAFailedNetwork() {
        vm.query("gara")
        settle { s.searched }
        assertEquals("Gara de Nord", s.results.first().name)
        // Text shaped as "lat, lon" gives a single result at exactly that coordinate.
        vm.query("44.4268, 26.1025")
        settle { s.searched }
        assertEquals(GeoCoordinate(44.4268, 26.1025), s.results.single().coordinate)
        vm.query("g")
        // A one-letter query clears results and flags at once, with no settle needed.
        assertTrue(s.results.isEmpty() && !s.searched && !s.searching)
        Backend.down {
            vm.query("gara")
            // Inside Backend.down the same query still ends as searched, but with no results and
            // an error set.
            settle { s.searched }
            assertTrue(s.results.isEmpty())
            assertNotNull(s.error)
        }
    }

    @Test
    fun directionsFromTheCurrentFixWithAlternativesFollowTheTravelMode() {
        directionsTo(gara)
        // The first stop is the current position, named by the current_location string.
        assertEquals(app.getString(R.string.current_location), s.stops.first().waypoint.name)
        assertEquals(2, s.routes.size)
        vm.chooseRoute(1)
        vm.changeTravelMode("walk")
        // Changing the travel mode recomputes the routes, which then carry "walk" in their
        // influences, and resets the selection from 1 back to 0.
        settle { s.routes.firstOrNull()?.influences?.contains("walk") == true && !s.busy }
        assertEquals(0, s.selectedRoute)
        vm.routeOptions { it.copy(avoidTolls = true) }
        settle { s.routes.firstOrNull()?.influences?.contains("avoidTolls") == true && !s.busy }
    }

    @Test
    fun aReroutedDriveOffersTheOriginalAndAFasterRouteAndAnInterruptedOneIsRestored() {
        // The faster route is only looked for online and with route lock off.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network validated so that networkAvailable can become true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Route lock is switched off and rerouteMinutes is set to 0 before directions are
        // requested.
        vm.settings { it.copy(preferences = it.preferences.copy(routeLock = false, rerouteMinutes = 0)) }
        directionsTo(gara)
        vm.chooseRoute(1)
        vm.startNavigation(true)
        deliver()
        settle { nav.progress != null && vm.networkAvailable && !s.settings.preferences.routeLock }
        // checkAlternative suspends, so it runs in viewModelScope while settle drives the looper.
        vm.viewModelScope.launch { vm.checkAlternative() }
        settle { s.stopPreview != null }
        assertTrue(s.stopPreview!!.route.durationSeconds < nav.session!!.route.durationSeconds)
        val original = nav.session!!
        vm.recalculate()
        deliver()
        // Recalculating moves the running session into recoveryOriginal and starts the service on
        // a new route.
        settle { s.recoveryOriginal == original && nav.session != original }
        // originalRoute(true) sends the saved original back to the service.
        vm.originalRoute(true)
        deliver()
        settle { nav.session?.route == original.route }
        // A new activity's view model finds the saved session while no service runs it.
        vm.runtime.publish(RuntimeState())
        val again = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[NavViewModel::class.java]
        // The second view model reads the stored session and offers it as restore.
        settle { again.state.value.restore?.route == original.route }
        again.restore(true)
        deliver()
        settle { nav.session?.route == original.route }
        // A rerouted drive that ends leaves no original behind for the next one.
        vm.recalculate()
        deliver()
        settle { s.recoveryOriginal != null }
        vm.endNavigation()
        deliver()
        // Ending the drive clears recoveryOriginal as well as the session.
        settle { nav.session == null && s.recoveryOriginal == null }
    }

    @Test
    fun navigationTakesAStopPreviewDuringTheDriveAndEnds() {
        directionsTo(gara)
        vm.startNavigation(true)
        deliver()
        settle { nav.session != null }
        // Previewing a stop during the drive fills stopPreview, and applying it restarts the
        // service with that stop inserted before the destination.
        vm.previewStop(romana)
        settle { s.stopPreview != null && !s.toolsBusy }
        // applyStopPreview returns true when the preview was taken.
        assertTrue(vm.applyStopPreview())
        deliver()
        settle { nav.session?.trip?.stops?.map { it.waypoint.name } == listOf(app.getString(R.string.current_location), romana.name, gara.name) }
        vm.endNavigation()
        deliver()
        settle { nav.session == null && s.routes.isEmpty() }
    }

    @Test
    fun aReportIsSentAndVotedFromTheCurrentFix() {
        vm.openReport()
        var closed = false
        vm.submitReport("closure", s.reportAnchor) { closed = true }
        settle { closed }
        // The map also loads the reports that other tests left on the shared backend.
        val report = s.reports.single { it.category == "closure" }
        val vote = vm.voteReport(report, "there")
        // voteReport returns a job, and its completion is what is waited on.
        settle { vote.isCompleted }
        // Read back from the backend: the map's own refresh may land on either side of the vote.
        assertEquals(1, runBlocking { vm.api.reports(report.coordinate.lat, report.coordinate.lon) }.reports.single { it.id == report.id }.confirmations)
    }

    @Test
    fun driveToolsFindStopsAlongTheRouteAndArrivalPlacesAndSaveTheParking() {
        directionsTo(gara)
        vm.searchAlongRoute("fuel")
        settle { !s.toolsBusy }
        assertTrue(s.stopSuggestions.isNotEmpty())
        vm.findArrivalPlaces("parking")
        settle { !s.toolsBusy }
        // Arrival places are searched around the destination, so a parking place there comes
        // first.
        assertEquals("Parcare Gara de Nord", s.arrivalPlaces.first().name)
        vm.saveParking("level 2")
        settle { s.parking?.note == "level 2" }
        // Parking is saved at the current position, not at the destination.
        assertEquals(universitate, s.parking!!.coordinate)
    }

    @Test
    fun voiceActionsSearchChooseGoMuteReportAndHome() {
        // Voice commands build on the current state. "first result" picks from the last search,
        // the first "go" asks for directions to the selection, and the last "go", with routes
        // present, starts the service.
        vm.handleVoice("navigate to gara")
        settle { s.searched }
        vm.handleVoice("first result")
        assertEquals("Gara de Nord", s.selectedPlace?.name)
        vm.handleVoice("go")
        settle { s.routes.isNotEmpty() && !s.busy }
        vm.handleVoice("add parking")
        settle { !s.toolsBusy && s.stopSuggestions.isNotEmpty() }
        fix(universitate)
        vm.handleVoice("report police")
        settle { s.info == app.getString(R.string.report_sent) }
        vm.handleVoice("mute")
        settle { !s.settings.voice }
        // Muting also switches off voice in the navigation runtime, not only in settings.
        assertFalse(nav.voice)
        vm.handleVoice("go home")
        // With no home set, "go home" only sets an error.
        settle { s.error == app.getString(R.string.set_home_first) }
        fix(universitate)
        vm.handleVoice("go")
        settle { shadowOf(app).peekNextStartedService() != null }
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun aTripOfSeveralStopsIsReorderedOptimizedAndSaved() {
        listOf(unirii, romana, gara).forEach(vm::addStop)
        // The stops are the current position, unirii, romana and gara. moveStop(1, 2) puts romana
        // before unirii.
        vm.moveStop(1, 2)
        assertEquals(listOf(romana.name, unirii.name), s.stops.subList(1, 3).map { it.waypoint.name })
        vm.optimize()
        settle { !s.busy && s.routes.isNotEmpty() }
        // Optimizing restores the order unirii, romana, gara and computes routes for it.
        assertEquals(listOf(unirii.name, romana.name, gara.name), s.stops.drop(1).map { it.waypoint.name })
        vm.editTrip("Errands", true)
        vm.saveTrip()
        // The trip is saved under its new name, marked recurring, with four stops including the
        // start.
        settle { s.savedTrips.any { it.name == "Errands" && it.recurring && it.stops.size == 4 } }
    }

    @Test
    fun placesAreSavedSetAsHomeAndRemembered() {
        vm.savePlace(gara)
        vm.settings { it.copy(home = romana) }
        vm.select(unirii)
        // Selecting a place records it in recents.
        settle { s.savedPlaces == listOf(gara) && s.settings.home == romana && s.recents == listOf(unirii) }
    }

    @Test
    fun settingsChangeAndDeletingAllDataClearsThem() {
        vm.settings { it.copy(theme = "dark", onboardingDone = true) }
        vm.savePlace(gara)
        settle { s.settings.theme == "dark" && s.savedPlaces.isNotEmpty() }
        vm.deleteAll()
        // After deleteAll the settings are back to their defaults, with theme "system" and
        // onboarding not done, and there are no saved places.
        settle { s.settings.theme == "system" && !s.settings.onboardingDone && s.savedPlaces.isEmpty() && s.settingsLoaded }
    }
}

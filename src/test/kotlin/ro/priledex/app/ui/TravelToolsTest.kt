/*
 * Drives the travel tools screen of a launched MainActivity under Robolectric by tapping Compose
 * nodes, then checks the outcome in the NavViewModel's state, its store, the offline managers and
 * WorkManager's unique work. Each test begins with a synchronous WorkManager, default settings and
 * the travel section open. The helpers stops and route build a trip on the UI thread as the place
 * card would and ask for directions. settle then polls until a condition holds, so backend answers
 * and workers have time to finish.
 */
package ro.priledex.app.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.priledex.app.MainActivity
import ro.priledex.app.data.AppSettings
import ro.priledex.app.data.Backend
import ro.priledex.app.data.TrafficProbe
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Place

/** Each tab of the travel tools screen, used by tapping it, over the view model and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class TravelToolsTest {
    // Started before MainActivity's graph loads BuildConfig, which reads the backend's address.
    private val server = Backend.server
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gara = GeoCoordinate(44.4466, 26.0726)
    private val unirii = GeoCoordinate(44.4268, 26.1025)

    // The view model as MainActivity gets it from Hilt.
    private val vm: NavViewModel by lazy { ViewModelProvider(compose.activity)[NavViewModel::class.java] }
    /**
     * A getter, not a stored value, so each read inside a settle condition sees the latest state.
     */
    private val s get() = vm.state.value

    // The settings file outlives a test, so each one starts from the defaults and leaves them behind.
    private fun defaults() = runBlocking { vm.store.updateSettings { AppSettings(onboardingDone = true) } }

    @Before
    fun start() {
        // Runs enqueued work on the calling thread as soon as its constraints are met, and has to
        // be set before anything enqueues work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        defaults()
        // The menu's travel tools section, as the map screen opens it.
        compose.runOnUiThread { vm.section("travel") }
    }

    @After
    fun finish() = defaults()

    // Runs the screen's coroutines and the main looper until the condition holds, giving the backend and
    // the workers time to answer.
    private fun settle(until: () -> Boolean) {
        // Gives up after 30 seconds, failing with the current state in the message.
        val end = System.currentTimeMillis() + 30_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "Timed out: $s" }
            // Each round waits for Compose to go idle, then advances the main looper's clock by 20
            // ms so delayed tasks run, then sleeps briefly so background threads can progress.
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * A substring match, so a prefix such as "Leave: " finds a longer label; true when any node
     * matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(node: SemanticsNodeInteraction) {
        // Scrolls first so that nodes below the fold of a scrolling list can be clicked.
        node.performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * onNodeWithText fails unless exactly one node carries the text, which is why duplicated
     * labels are tapped through onAll… with an index.
     */
    private fun tap(text: String) = tap(compose.onNodeWithText(text))

    // The trip as the place card builds it: a start, then the stops added after it.
    private fun stops(vararg stops: Pair<String, GeoCoordinate>) {
        val places = stops.map { (name, at) -> Place(name, name, coordinate = at) }
        // The first pair becomes the start and the rest are added in order as stops; calling with
        // no pairs throws from first().
        compose.runOnUiThread { vm.setStart(places.first()); places.drop(1).forEach(vm::addStop) }
    }

    private fun route(vararg stops: Pair<String, GeoCoordinate>) {
        stops(*stops)
        vm.directions()
        settle { s.routes.isNotEmpty() && !s.busy }
    }

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test
    fun roadPackDownloadsThroughTheWorkerAndRoutesOffline() {
        // The rows list the four Romanian packs from the west; the second is Bucharest's.
        tap(compose.onAllNodesWithContentDescription("Download")[1])
        // The unique work is named after the tile file, and E25_N40 is the tile that
        // offlineSegment gives for central Bucharest; single() fails if the tap enqueued none or
        // several.
        val download = work("roads:E25_N40.rd5").single()
        assertEquals(NetworkType.UNMETERED, download.constraints.requiredNetworkType)
        // The worker waits for an unmetered network; the test driver marks its constraints met so
        // the synchronous executor runs the download.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(download.id)
        settle { shown("Roads ready") }

        // The Wi-Fi box comes first, then the offline routing switch.
        tap(compose.onAllNodes(isToggleable())[1])
        settle { s.settings.offlineRouting }
        route("Gara de Nord" to gara, "Piața Unirii" to unirii)
        // The route's first influence marks it as computed by the offline router rather than by
        // the backend.
        assertEquals("offline_brouter", s.routes.single().influences.first())

        tap(compose.onNodeWithContentDescription("Delete"))
        settle { shown("Not downloaded") }
        assertTrue(!File(vm.offlineRouter.directory, "E25_N40.rd5").exists())
    }

    @Test
    fun placeIndexDownloadsThenSearchesOffline() {
        tap("Download Romania place search")
        settle { shown("Download complete") }
        // Offline mode is switched on directly, so the query below is answered from the downloaded
        // index.
        vm.settings { it.copy(offlineRouting = true) }
        settle { s.settings.offlineRouting }
        vm.query("gara")
        settle { s.searched }
        assertEquals("offline_osm", s.results.first().provider)
        assertTrue(s.results.any { it.name == "Gara de Nord" })
    }

    @Test
    fun offlineMapAreaDownloadsAndIsDeleted() {
        vm.select(Place("gara", "Gara de Nord", coordinate = gara))
        tap("Caption 1")
        settle { shown("Ready") }
        // The area is named from "Light" and the selected place rounded to three decimals: 44.4466
        // gives 44.447 and 26.0726 gives 26.073.
        assertEquals("Light · 44.447, 26.073", vm.offlineMaps.state.value.items.single().name)
        tap("×")
        settle { vm.offlineMaps.state.value.items.isEmpty() }
    }

    @Test
    fun plannedDriveSchedulesItsReminderAndIsCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        route("Gara de Nord" to gara, "Piața Unirii" to unirii)
        tap("Plan a drive")
        tap("Set reminder")
        settle { shown("Leave: ") }
        // Reads the stored drives once; single() fails unless exactly one drive was saved.
        val drive = runBlocking { vm.store.plannedDrives.first().single() }
        assertEquals("Piața Unirii", drive.destination.name)
        // The reminder is unique work named after the drive's id and waits in the queue until due.
        assertEquals(WorkInfo.State.ENQUEUED, work("planned:${drive.id}").single().state)

        tap("×")
        settle { runBlocking { vm.store.plannedDrives.first() }.isEmpty() }
        assertEquals(WorkInfo.State.CANCELLED, work("planned:${drive.id}").single().state)
    }

    @Test
    fun aBatteryOutOfRangeIsRefusedThenChargersNearbyAndAChargingStopAddedToTheTrip() {
        route("Gara de Nord" to gara, "Piața Unirii" to unirii)
        tap("Vehicle")
        tap("electric")
        settle { shown("Find chargers") }
        // 2 kWh is below the 4 kWh that usableEvRangeKm already refuses in TravelRulesTest, so
        // saving shows the warning waited for below.
        compose.onNodeWithText("Battery kWh").performScrollTo().performTextReplacement("2")
        tap("Save car")
        settle { shown("Check consumption, battery capacity and charge.") }
        tap("Find chargers")
        settle { shown("Încărcare rapidă Otopeni") }
        // The chargers found are kept as places too.
        settle { s.savedPlaces.any { it.name == "Încărcare rapidă Otopeni" } }

        tap("Charging stops")
        // The charger's second row is the planned stop, below the chargers nearby.
        settle { compose.onAllNodesWithText("Încărcare Piața Victoriei").fetchSemanticsNodes().size == 2 }
        tap(compose.onAllNodesWithText("Încărcare Piața Victoriei")[1])
        settle { s.stopPreview != null }
        tap("Apply")
        settle { s.stops.size == 3 }
        assertEquals(listOf("Gara de Nord", "Încărcare Piața Victoriei", "Piața Unirii"), s.stops.map { it.waypoint.name })
    }

    @Test
    fun areaTrafficShowsTheObservationsAround() {
        // Far from the other tests' probes: the backend replacement keeps them for two minutes.
        val at = GeoCoordinate(44.5704, 26.0843)
        // Three probes with distinct ids at one point are what make "3 contributors"; they go
        // straight through the api, not through the screen.
        runBlocking { listOf("a", "b", "c").forEach { vm.api.trafficProbe(TrafficProbe("traffic-$it", at, 36.0, 90.0, 5f, 1_000)) } }
        vm.select(Place("airport", "Aeroport Henri Coandă", coordinate = at))
        tap("Traffic")
        tap("Share observations")
        settle { shown("36 km/h · 3 contributors") }
    }

    @Test
    fun transitFindsJourneys() {
        // Only a start and one stop are set and no directions are asked for, since the transit tab
        // needs just the two places.
        stops("Universitate" to GeoCoordinate(44.4355, 26.1015), "Piața Romană" to GeoCoordinate(44.4465, 26.0972))
        tap("Transit")
        tap("Find departures now")
        settle { shown("Universitate → Piața Romană") }
    }
}

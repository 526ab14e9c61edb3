/*
 * Drives MainActivity end to end under Robolectric and the Compose test rule, against the shared
 * backend replacement. Every test but the worker test calls launch first, which grants location,
 * resets settings past onboarding, injects a fix and stores the activity and view model the other
 * helpers use. Waiting goes through until, which advances the main looper's clock in 50 ms steps
 * for up to 30 s, since timers and location callbacks only run when that clock moves. Tests act
 * through the visible UI and then check NavViewModel's state or the intents the app recorded.
 */
package ro.priledex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import java.time.Duration
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.priledex.app.data.AppSettings
import ro.priledex.app.data.Backend
import ro.priledex.app.platform.DriveReminderWorker
import ro.priledex.app.platform.NavigationService
import ro.priledex.app.ui.NavViewModel

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule attaches to whatever Compose content the activity started by ActivityScenario
     * sets, instead of setting content itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set inside launch; reading them before launch throws.
     */
    private lateinit var vm: NavViewModel
    private lateinit var activity: MainActivity

    /**
     * Assertions resolve resources, so they follow the app's strings rather than copies of them.
     */
    private fun text(id: Int) = app.getString(id)

    // Lets the main looper's clock run too, so the search's pause and the location updates pass.
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    // Starts the screen as the launcher does, past onboarding, with a fix in Bucharest when location is allowed.
    private fun launch(located: Boolean = true, intent: Intent = Intent(app, MainActivity::class.java)) {
        // Starts the shared backend before anything injects the API and loads its address.
        Backend.server
        // Code that schedules reminders needs an initialized WorkManager in tests.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Without this grant the screen asks for location instead, as the first test expects.
        if (located) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A provider on the activity returns the same view model the screen uses, so tests read
        // the state it renders.
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it; vm = ViewModelProvider(it)[NavViewModel::class.java] }
        // Settings outlive a test in the JVM, so each starts from the defaults, past onboarding.
        runBlocking { vm.store.updateSettings { AppSettings(onboardingDone = true) } }
        // Both conditions are needed: the loaded flag alone could be left over, and the settings
        // check proves the reset was observed.
        until { vm.state.value.settingsLoaded && vm.state.value.settings == AppSettings(onboardingDone = true) }
        // With no permission, nothing listens for fixes, so none is offered.
        if (located) fix()
    }

    // The map (or the drive) registers for fixes on a background thread, so a fix is offered every 3 s of the clock until one is taken.
    private fun fix(taken: () -> Boolean = { vm.state.value.location != null }) = until {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Each round gets fresh realtime and wall-clock stamps and 5 m accuracy, so the fix passes
        // as recent and precise.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.4355; longitude = 26.1015; accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
        })
        // Lets recomposition and state collection catch up before the condition is read.
        compose.waitForIdle()
        taken()
    }

    // Taps a microphone and answers its speech request as the phone's recognizer does.
    private fun say(words: String) {
        // When several microphones are composed, as during a drive, the last one in the tree is
        // tapped.
        compose.onAllNodesWithContentDescription("Voice command").onLast().performClick()
        // Popping the recorded request means each call consumes exactly the request its own tap
        // started.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
        // The recognizer answers with a list of candidate phrases; here it holds just the spoken
        // words.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)))
        compose.waitForIdle()
    }

    // Hands the navigation service the intent it was started with, as Android would.
    private fun deliver(service: NavigationService) {
        // The start is recorded asynchronously, so this waits for it before taking it.
        until { shadowOf(app).peekNextStartedService() != null }
        // The service was built by the test, so the recorded intent is passed in by hand, and
        // taking it lets a later deliver wait for a fresh start.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    }

    @Test
    fun opensOnTheMapWithTheSearchBarAndAsksForLocationAndShowsTheConnection() {
        launch(located = false)
        // The search bar shows even without a location.
        compose.onNodeWithText(text(R.string.search_maps)).assertExists()
        compose.onNodeWithText(text(R.string.enable_location)).assertExists()
        // Robolectric's network is not validated, so the screen says the connection is lost.
        compose.onNodeWithText(text(R.string.connection_lost)).assertExists()
    }

    @Test
    fun aSearchedPlaceGetsDirectionsOnTheChosenProfileAndNavigationStarts() {
        launch()
        // The search field is the node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("gara")
        until { vm.state.value.searched }
        compose.onNodeWithText("Gara de Nord").performClick()
        // The directions button may sit below the visible part of the sheet, hence the scroll.
        compose.onNodeWithText(text(R.string.directions)).performScrollTo().performClick()
        until { vm.state.value.routes.isNotEmpty() }
        // The route preview stays below the search bar, so Menu opens the menu; a profile chosen in settings asks for the preview again.
        compose.onNodeWithContentDescription(text(R.string.menu)).performClick()
        compose.onNodeWithText(text(R.string.settings)).performClick()
        compose.onNodeWithText(text(R.string.eco_route)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.back_to_map)).performScrollTo().performClick()
        // Waits for routes fetched again with only the eco profile, and for the request to finish.
        until { vm.state.value.routes.firstOrNull()?.profiles == listOf("eco") && !vm.state.value.busy }
        compose.onNodeWithText(text(R.string.simulate)).performScrollTo().performClick()
        until { shadowOf(app).peekNextStartedService() != null }
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The stored session records the chosen place as its final stop.
        assertEquals("Gara de Nord", runBlocking { vm.store.session() }?.trip?.stops?.last()?.waypoint?.name)
    }

    @Test
    fun theReportSheetSendsAReport() {
        launch()
        compose.onNodeWithContentDescription(text(R.string.report_event)).performClick()
        compose.onNodeWithText(text(R.string.report_crash)).performClick()
        compose.onNodeWithText(text(R.string.send_report)).performClick()
        // Waits until the state holds a report in the crash category.
        until { vm.state.value.reports.any { it.category == "crash" } }
        compose.onNodeWithText(text(R.string.report_sent)).assertExists()
    }

    @Test
    fun voiceCommandsOnTheMapAndDuringADriveFromEitherMicrophone() {
        launch()
        // The sent check compares the info message with the sent text, so the message is dismissed
        // before it is used again.
        val sent = { vm.state.value.info == text(R.string.report_sent) }
        say("navigate to gara")
        until { vm.state.value.searched }
        // Speech searches like typing does, listing a second station for the same query.
        compose.onNodeWithText("Gara Basarab").assertExists()
        say("first result")
        compose.onNodeWithText(text(R.string.directions)).assertExists()
        say("go")
        until { vm.state.value.routes.isNotEmpty() && !vm.state.value.busy }
        // A report without a category opens the sheet to pick one.
        say("report")
        compose.onNodeWithText(text(R.string.report_crash)).assertExists()
        compose.onNodeWithText(text(R.string.cancel)).performClick()

        // Built here so deliver can hand it the start that the spoken go triggers.
        val service = Robolectric.buildService(NavigationService::class.java).create().get()
        say("go")
        deliver(service)
        // Waits until the drive's runtime has taken a raw fix of its own, which a report during
        // the drive needs.
        fix { vm.runtime.state.value.progress?.raw != null }
        say("report crash")
        until(sent)
        // Clearing the message keeps the next sent check from passing on this report.
        vm.dismissMessage()
        // A spoken search during the drive lists its places in the drive tools, where one replaces the destination.
        say("navigate to vatra")
        // Waits for the drive tools' list of places and for their loading to end.
        until { vm.state.value.arrivalPlaces.isNotEmpty() && !vm.state.value.toolsBusy }
        compose.onNodeWithText("Vatra").performClick()
        until { vm.state.value.stopPreview != null && !vm.state.value.toolsBusy }
        // More than one matching button may exist; the last is taken.
        compose.onAllNodesWithText(text(R.string.use_new_route)).onLast().performScrollTo().performClick()
        deliver(service)
        // The restarted service carries the trip whose last stop is now Vatra.
        until { vm.runtime.state.value.session?.trip?.stops?.last()?.waypoint?.name == "Vatra" }
        // The drive tools' own microphone reports too.
        fix { vm.runtime.state.value.progress?.raw?.let { SystemClock.elapsedRealtime() - it.elapsedMillis < 1_000 } == true }
        // The fix just taken is under a second old by the realtime clock, so the report's anchor
        // still counts as recent.
        compose.onNodeWithText(text(R.string.drive_tools)).performClick()
        say("report crash")
        until(sent)
    }

    @Test
    fun theMenuOpensTravelToolsTripsAndSettings() {
        launch()
        // Each menu item is paired with a text only its section shows, and each round reopens the
        // menu and returns to the map.
        listOf(R.string.travel_tools to "Plan a drive", R.string.trips to text(R.string.trip_planner), R.string.settings to text(R.string.delete_all)).forEach { (item, shown) ->
            compose.onNodeWithContentDescription(text(R.string.menu)).performClick()
            compose.onNodeWithText(text(item)).performClick()
            compose.onNodeWithText(shown).assertExists()
            compose.onNodeWithText(text(R.string.back_to_map)).performClick()
        }
    }

    @Test
    fun aReminderOpensTheAppOrTheMapOnItsDestination() {
        // The extras match the ones the reminder's notification puts on its intent.
        launch(intent = Intent(app, MainActivity::class.java).putExtra("destinationName", "Gara de Nord")
            .putExtra("destinationLat", 44.4467).putExtra("destinationLon", 26.0753))
        // The destination from the launch intent becomes the selected place.
        assertEquals("Gara de Nord", vm.state.value.selectedPlace?.name)
        compose.onNodeWithText("Gara de Nord").assertExists()
        // A reminder delivered to the running app shows the map with its destination, whatever section is open.
        compose.onNodeWithContentDescription(text(R.string.menu)).performClick()
        compose.onNodeWithText(text(R.string.travel_tools)).performClick()
        // Delivers the intent to the already running activity, as a tapped reminder would while
        // the travel tools are open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(app, MainActivity::class.java)
            .putExtra("destinationName", "Piața Unirii").putExtra("destinationLat", 44.4275).putExtra("destinationLon", 26.103))
        compose.onNodeWithText("Piața Unirii").assertExists()
        // The place comes up on the map, ready for directions.
        compose.onNodeWithText(text(R.string.directions)).assertExists()
    }

    @Test
    fun theReminderWorkerPostsItsNotification() {
        // The worker is built directly, so no launch or WorkManager setup is needed.
        val worker = TestListenableWorkerBuilder<DriveReminderWorker>(app)
            .setInputData(workDataOf("name" to "Gara de Nord", "lat" to 44.4467, "lon" to 26.0753)).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == text(R.string.time_to_leave) }
        // The shadow exposes the intent wrapped in the notification's content intent.
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // A delta of 0 requires the exact coordinate to pass through.
        assertEquals(44.4467, opened.getDoubleExtra("destinationLat", 0.0), 0.0)
        assertNotNull(opened.getStringExtra("destinationName"))
    }
}

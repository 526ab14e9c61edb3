/*
 * Drives the car app from end to end under Robolectric and prints what the host sees instead of
 * asserting on it. run() follows one fixed script: open the session, allow location, give a
 * position, search, preview the first result, tap Go, then End navigation. Each step waits in
 * show(), which blocks until the host's latest template meets a condition and then prints the
 * templates returned since the previous call. text(), items() and estimate() turn templates into
 * short readable summaries. main() starts the stub backend only when port 8787 is free, runs this
 * class through JUnitCore and ends the process with the result.
 */
package ro.priledex.app.platform

import android.Manifest
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.TravelEstimate
import java.net.Socket
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.priledex.domain.GeoCoordinate
import ro.priledex.stubs.server.StubServer

/**
 * The car start command (README), not a test: NavCarService with its real graph under Robolectric, the car
 * host played by app-testing (CarHost). It opens the session, allows location when the car asks, gives a GPS
 * fix, searches, previews the first result, taps Go and End navigation, and prints each template as the host
 * gets it, the trip sent to the host and what the map drew.
 */
@RunWith(RobolectricTestRunner::class)
class CarLauncher {
    private val host = CarHost()
    private val here = GeoCoordinate(44.4465, 26.0972)
    /**
     * Number of host templates already printed. show() prints only the ones past it, so across
     * calls each template is printed at most once.
     */
    private var printed = 0

    @Test
    fun run() = with(host) {
        open()
        val surface = surface()
        show { it is ListTemplate }
        // The driver taps the location row and allows it on the phone.
        tap(rows.last().onClickDelegate)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The listener the car registered with its last request receives the granted list,
        // standing in for the host's reply. The shadow grant comes first, so a permission check
        // made from the callback already passes.
        car.lastPermissionRequestInfo!!.listener.onRequestPermissionsResult(listOf(Manifest.permission.ACCESS_FINE_LOCATION), emptyList())
        // Once location is allowed the location row goes away, which leaves only the search row.
        show { rows.size == 1 }
        fix(here)
        tap(rows.first().onClickDelegate)
        show { it is SearchTemplate }
        // A key every 150 ms, then the search screen's 400 ms debounce
        "gara".indices.forEach { type("gara".take(it + 1)); pause(150) }
        pause(400)
        show { rows.isNotEmpty() }
        tap(rows.first().onClickDelegate)
        // The preview counts as ready only when it has actions. Go is the first of them.
        show { it is PaneTemplate && it.pane.actions.isNotEmpty() }
        tap((top as PaneTemplate).pane.actions.first().onClickDelegate)
        show { it is ListTemplate }
        // The controller is kept so that End navigation's command later reaches this same service.
        val navigationService = startService()
        show { it is NavigationTemplate }
        fix(here)
        // Guidance is printed only after the session has taken a raw position, so the step and the
        // estimate are filled in rather than still loading.
        show { state.progress?.raw != null }
        // Prints the last trip sent through the navigation manager. single() throws if that trip
        // holds more than one destination, step or estimate.
        println("[trip sent to the host] " + navigation.tripsSent.last().let { "${it.destinations.single().name}: ${it.steps.single().cue} | ${estimate(it.destinationTravelEstimates.single())}" })
        val map = surface.map!!
        // Reads the line drawn in the style's "car-route" GeoJSON source. The source must hold
        // exactly one feature with LineString geometry, or this line throws.
        val route = map.style!!.getSourceAs<GeoJsonSource>("car-route")!!.features.single().geometry() as LineString
        println("[map ${map.style!!.uri}] route of ${route.coordinates().size} points, camera ${map.cameraPosition}")
        // End navigation is the first action in the strip. The startService call after it hands
        // the resulting command to the running service, and then the home list returns.
        tap((top as NavigationTemplate).actionStrip!!.actions.first().onClickDelegate)
        startService(navigationService)
        show { it is ListTemplate }
    }

    // Waits for the condition on the host's last template, then prints each new template unlike the one before.
    private fun show(until: (Template) -> Boolean) {
        // The size check stops a template that already matched and was printed from ending the
        // wait. Only a template returned after the last print can end it.
        host.settle { host.screens.templatesReturned.size > printed && until(host.top!!) }
        val templates = host.screens.templatesReturned.map { text(it.second) }
        // Keeps each new template whose text differs from the one just before it. With printed = 2
        // and texts [A, B, B, C], index 0 compares B with templates[1] = B and drops it, and index
        // 1 compares C with B and keeps it. When printed is 0, getOrNull(-1) is null, so the first
        // template is always printed.
        templates.drop(printed).filterIndexed { i, t -> t != templates.getOrNull(printed + i - 1) }.forEach(::println)
        printed = templates.size
    }

    @Suppress("DEPRECATION") // The screens set their titles through the deprecated setTitle.
    private fun text(t: Template): String = when (t) {
        is ListTemplate -> "[list] ${t.title}" + items(t.singleList!!)
        is SearchTemplate -> "[search]" + (t.itemList?.let(::items) ?: " loading")
        is PaneTemplate -> "[route preview] ${t.title}" + t.pane.rows.joinToString("") { "\n  ${it.title} | ${it.texts.joinToString(" | ")}" } + t.pane.actions.joinToString("") { "\n  [${it.title}]" }
        is NavigationTemplate -> "[navigation]" + (t.navigationInfo as RoutingInfo).let { info ->
            if (info.isLoading) " loading" else "\n  step: ${info.currentStep!!.cue} in ${"%.0f m".format(info.currentDistance!!.displayDistance)}" } +
            (t.destinationTravelEstimate?.let { "\n  estimate: ${estimate(it)}" } ?: "") + t.actionStrip!!.actions.joinToString("") { "\n  [${it.title}]" }
        else -> t.toString()
    }

    /**
     * Remaining distance is rounded to whole meters, and the time becomes whole minutes by integer
     * division, so 150 s prints as 2 min.
     */
    private fun estimate(e: TravelEstimate) = "%.0f m, %d min".format(e.remainingDistance!!.displayDistance, e.remainingTimeSeconds / 60)

    /**
     * Prints each row as its title followed by " | text" for each text line. An item that is not a
     * Row throws a ClassCastException.
     */
    private fun items(list: ItemList) = list.items.joinToString("") { row -> (row as Row).let { "\n  ${it.title}" + it.texts.joinToString("") { " | $it" } } }

    companion object {
        /** Starts the backend replacement on 127.0.0.1:8787 unless one runs there, then the car app. */
        @JvmStatic
        fun main(args: Array<String>) {
            // If the connect succeeds, something already listens on the port, so no stub is
            // started and server stays null. Otherwise a stub is started here and stopped after
            // the run.
            val server = if (runCatching { Socket("127.0.0.1", 8787).close() }.isSuccess) null else StubServer.start(8787)
            val result = JUnitCore().run(CarLauncher::class.java)
            // JUnitCore.run reports failures only inside the Result, so their traces are written
            // to stderr here.
            result.failures.forEach { System.err.println(it.trace) }
            server?.stop()
            // Robolectric's main thread never ends by itself.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

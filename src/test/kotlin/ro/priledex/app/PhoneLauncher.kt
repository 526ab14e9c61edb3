/*
 * Runs the phone UI inside Robolectric as a standalone program rather than as a test. main starts
 * or reuses a stub backend, runs the single run method through JUnitCore and exits with its
 * result. run prepares the shadowed platform: location permissions, a validated network and the
 * startup provider. It then launches MainActivity and steps through the screen by watching
 * NavViewModel state, calling settle after each step because the compose rule only waits for idle
 * UI, not for the view model's background work. It ends by printing the semantics tree's text
 * through lines and saving a screenshot of the decor view.
 */
package ro.priledex.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.net.Socket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import ro.priledex.app.ui.NavViewModel
import ro.priledex.stubs.server.StubServer

/**
 * The phone's host, played by Robolectric for the README's start command (not one of the tests):
 * starts PrileDexApplication, its startup provider and MainActivity on a working network, grants location, feeds one fix, then prints the
 * screen's text and writes target/phone.png. -Dlat/-Dlon move the fix; -Dsearch types a search and
 * opens the first result before printing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PhoneLauncher {
    /**
     * An empty compose rule creates no activity of its own; it finds nodes in whatever activity
     * ActivityScenario launches below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted before launch, so the app's permission checks pass from its first screen onward.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A fresh ShadowNetworkCapabilities carries no capabilities, so VALIDATED is added to make
        // the active network look like a working connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Android runs the manifest's startup provider (WorkManager's initializer) before the activity.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        // Everything after launch runs inside onActivity on the main thread, and the view model is
        // taken from the activity's own provider, so it is the instance the screen uses.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val vm = ViewModelProvider(activity)[NavViewModel::class.java]
            // Waits until the view model reports its settings loaded before looking at what the
            // screen shows.
            settle { vm.state.value.settingsLoaded }
            // A first start shows the welcome: the user taps Get started.
            compose.onAllNodesWithText(app.getString(R.string.get_started)).fetchSemanticsNodes().forEach { _ ->
                compose.onNodeWithText(app.getString(R.string.get_started)).performClick()
            }
            // The device's GPS: one fix, offered again every 3 s until the map has registered for it.
            settle {
                // idleFor moves the main looper's fake clock on by 3 s, so delayed work on it runs
                // before the fix is offered again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                // simulateLocation reaches only listeners already registered with the shadow
                // LocationManager, so a fix sent before the map registers is lost; that is why it
                // is resent every round.
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = System.getProperty("lat", "44.4355").toDouble(); longitude = System.getProperty("lon", "26.1015").toDouble()
                    // The timestamps come from the shadowed clocks, so the fix looks current to
                    // code that compares it with now.
                    accuracy = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
                })
                compose.waitForIdle()
                // The loop ends once the view model holds a location; after 200 rounds settle
                // returns anyway and the run goes on without one.
                vm.state.value.location != null
            }
            // A missing or blank -Dsearch skips the whole search step.
            System.getProperty("search")?.takeIf { it.isNotBlank() }?.let { query ->
                compose.onNode(hasSetTextAction()).performTextInput(query)
                settle { vm.state.value.searched }
                // onNodeWithText expects exactly one node, so the click fails if two nodes show
                // the first result's name; an empty result list clicks nothing.
                vm.state.value.results.firstOrNull()?.let { compose.onNodeWithText(it.name).performClick() }
                // An empty result list also ends the wait, since there is then nothing to open.
                settle { vm.state.value.selectedPlace != null || vm.state.value.results.isEmpty() }
            }
            // A condition that never holds makes settle run all 200 rounds, about 4 s of sleeps
            // plus idling, so late work finishes before the capture.
            settle { false }
            // The unmerged tree keeps each child's text as its own line instead of folding it into
            // its clickable parent.
            println(lines(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, set by the w411dp-h891dp
            // qualifiers; NATIVE graphics mode makes draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The target directory must already exist, because outputStream does not create parent
            // directories.
            File("target/phone.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/phone.png")
        }
    }

    /**
     * Polls up to 200 times: it waits for compose to go idle, checks the condition and sleeps 20
     * ms. When the condition never holds it returns without failing.
     */
    private fun settle(until: () -> Boolean) {
        repeat(200) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    // Each node's text, field text and description, in screen order.
    private fun lines(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        ) + node.children.flatMap(::lines)

    companion object {
        // @JvmStatic gives the class a real static main, so it can be started as a program.
        @JvmStatic
        fun main(args: Array<String>) {
            // The server replacement answers on 127.0.0.1:8787 (BuildConfig's default) unless one runs there already.
            val server = if (runCatching { Socket("127.0.0.1", 8787).close() }.isSuccess) null else StubServer.start(8787)
            // JUnitCore honours @RunWith, so run executes under the Robolectric runner with the
            // class's Config and GraphicsMode.
            val result = JUnitCore.runClasses(PhoneLauncher::class.java)
            // runClasses attaches no console listener, so failures are printed here as stack
            // traces.
            result.failures.forEach { println(it.trace) }
            // Only a server this launcher started is stopped; one that was already running is left
            // alone.
            server?.stop()
            // The exit code is 0 only for a passing run, and System.exit also ends any threads the
            // app or server left behind.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/*
 * Plays the car host for NavCarService, using the androidx car app testing classes on Robolectric.
 * One object holds the test car context, its app and navigation managers and a created
 * NavCarService. open starts a session, and the template getters read what the app last sent to
 * the host. tap, type, fix and pause act as the driver, the GPS and the clock. settle is the wait
 * between those actions, and startService does Android's job of delivering the service intents the
 * app sent.
 */
package ro.priledex.app.platform

import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ro.priledex.domain.GeoCoordinate

/**
 * The car host's part, played by app-testing, for the car start command and the car tests: it opens a
 * NavCarService session, taps and types as the driver, hands the map a surface and feeds GPS fixes. It also
 * does what Robolectric leaves out: Android starting the services the app asks for.
 */
class CarHost {
    val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The car services below come from this context, so screens and navigation are the instances
     * the session talks to.
     */
    val car = TestCarContext.createCarContext(app)
    val screens = car.getCarService(TestAppManager::class.java)
    val navigation = car.getCarService(TestNavigationManager::class.java)
    /**
     * The service is created but never started; state reads its runtime's current value.
     */
    val service = Robolectric.buildService(NavCarService::class.java).create().get()
    val state get() = service.runtime.state.value
    /**
     * The last template the app returned to the host, or null before any screen has been shown.
     */
    val top get() = screens.templatesReturned.lastOrNull()?.second
    /**
     * Rows of a list or search template; any other template gives no rows. A ListTemplate is
     * expected to hold a single list and every item to be a Row.
     */
    val rows get() = when (val t = top) {
        is ListTemplate -> t.singleList!!.items
        is SearchTemplate -> t.itemList?.items.orEmpty()
        else -> emptyList()
    }.map { it as Row }
    /**
     * Keeps only the default callback methods, so the outcome of a click or search is ignored.
     */
    private val done = object : OnDoneCallback {}

    fun open() {
        // Driving the controller to RESUMED creates the session and its first screen.
        SessionController(service.onCreateSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        // app-testing 1.7.0 moves the session's public lifecycle only; the screens follow the car context's.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
    }

    /**
     * The cast expects the app to have registered a CarMapSurface as the surface callback, which
     * then receives an 800 by 480 surface at 160 dpi.
     */
    internal fun surface() = (screens.surfaceCallback as CarMapSurface).also {
        it.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 800, 480, 160))
    }

    /**
     * Throws when the row or action has no click delegate.
     */
    fun tap(click: OnClickDelegate?) = click!!.sendClick(done)

    /**
     * Works only while the top template is a search; otherwise the cast throws.
     */
    fun type(text: String) = (top as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged(text, done)

    /**
     * speed defaults to 0, a standing car, and the timestamps come from the shadowed clocks so
     * each fix looks current.
     */
    fun fix(point: GeoCoordinate, speed: Float = 0f) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = point.lat; longitude = point.lon; accuracy = 5f; this.speed = speed
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
    })

    /**
     * Moves the main looper's clock on by the given time, running delayed tasks that fall due
     * within it.
     */
    fun pause(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, giving network calls on other threads the time to answer. */
    fun settle(until: () -> Boolean) {
        // Up to 3,000 rounds of idling and 10 ms sleeps, about 30 s, before failing with the last
        // template in the message.
        repeat(3_000) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(10) }
        error("Timed out; the host's last template: $top")
    }

    /** Android's part: the next service intent the app sent, to a new navigation service or to the one given. */
    fun startService(running: ServiceController<NavigationService>? = null): ServiceController<NavigationService> {
        // nextStartedService takes the intent off the shadow's queue, so each call uses up one
        // start request, and it is null when none was sent.
        val intent = shadowOf(app).nextStartedService
        // A running controller gets the intent as a new start; otherwise a new service is built
        // and created. Either way onStartCommand runs with flags 0 and start id 1.
        return (running?.withIntent(intent) ?: Robolectric.buildService(NavigationService::class.java, intent).create()).startCommand(0, 1)
    }
}

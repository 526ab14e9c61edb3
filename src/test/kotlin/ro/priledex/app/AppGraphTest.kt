/*
 * Checks the Hilt graph under Robolectric: the application is PrileDexApplication, its generated
 * singleton component is the one services get their component builder from, and two different
 * services receive the very same injected instances.
 */
package ro.priledex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.EntryPoints
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ro.priledex.app.data.Backend
import ro.priledex.app.data.OfflineAwareApi
import ro.priledex.app.platform.NavCarService
import ro.priledex.app.platform.NavigationService

@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    @Test
    fun servicesGetTheApplicationSingletons() {
        // BuildConfig reads the backend address once per test JVM, and injecting NavApi loads it:
        // start the shared backend replacement first so the online tests that follow find it.
        Backend.server
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is PrileDexApplication)
        val component = (app as GeneratedComponentManagerHolder).generatedComponent()
        // The entry point found on the application is the generated component itself, so service
        // components hang off that one singleton component.
        assertSame(component, EntryPoints.get(app, ServiceComponentManager.ServiceComponentBuilderEntryPoint::class.java))

        // Only injection is checked here: each service's fields come from one singleton component.
        val service = Robolectric.buildService(NavigationService::class.java).create().get()
        val car = Robolectric.buildService(NavCarService::class.java).create().get()
        // The API handed out is the offline-aware wrapper.
        assertTrue(service.api is OfflineAwareApi)
        // assertSame compares identity, so a second instance of any field fails even when it is
        // equal.
        assertSame(service.api, car.api)
        assertSame(service.runtime, car.runtime)
        assertSame(service.store, car.store)
        assertSame(service.locations, car.locations)
    }
}

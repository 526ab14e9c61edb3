/*
 * Exercises LocalStore end to end against a real database built by AppModule under Robolectric, in
 * one test that writes each kind of record and reads it back through its flow. The checks follow
 * the store's rules: settings updates build on each other, and saving a trip or parking spot again
 * replaces the earlier one. Saved places and recents are kept apart, and clearAll resets
 * everything and issues a new client id.
 */
package ro.priledex.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.ParkingSpot
import ro.priledex.domain.Place
import ro.priledex.domain.PlannedDrive
import ro.priledex.domain.RoutePlan
import ro.priledex.domain.Trip
import ro.priledex.domain.TripStop
import ro.priledex.domain.Waypoint

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val json = AppModule.json()
    private val store = LocalStore(context, AppModule.dao(AppModule.database(context)), json)
    private val place = Place("p1", "Gara de Nord", "Piata Garii", GeoCoordinate(44.4466, 26.0726))

    @Test
    fun keepsSettingsRecordsSessionAndClearsAll() = runBlocking {
        // Each update gets the current settings, so the second call keeps voice and offlineRouting
        // from the first and changes only theme.
        store.updateSettings { it.copy(voice = false, offlineRouting = true) }
        store.updateSettings { it.copy(theme = "dark") }
        val settings = store.settings.first()
        assertEquals(Triple(false, true, "dark"), Triple(settings.voice, settings.offlineRouting, settings.theme))

        val trip = Trip(name = "Work", stops = listOf(TripStop(Waypoint(name = "A", coordinate = place.coordinate))))
        store.saveTrip(trip)
        // The copy keeps the trip's identity, so the list holds one trip with the newer name
        // rather than two.
        store.saveTrip(trip.copy(name = "Work 2"))
        assertEquals(listOf("Work 2"), store.trips.first().map { it.name })
        store.savePlace(place)
        // recent stores p2 apart from saved places, so places still returns only p1.
        store.recent(place.copy(id = "p2", name = "Piata Unirii"))
        assertEquals(listOf(place), store.places.first())
        assertEquals(listOf("Piata Unirii"), store.recents.first().map { it.name })
        store.saveParking(ParkingSpot(place.coordinate, 1L))
        // A second parking spot replaces the first; parking holds at most one spot.
        store.saveParking(ParkingSpot(place.coordinate, 2L, "level -1"))
        assertEquals("level -1", store.parking.first()?.note)
        store.savePlanned(PlannedDrive("d1", place, 10_000L, 5_000L, 1_800.0))
        assertEquals(listOf("d1"), store.plannedDrives.first().map { it.id })
        // Planned drives are removed by a kind name plus id, after which the list is empty.
        store.delete("planned", "d1")
        assertEquals(emptyList<PlannedDrive>(), store.plannedDrives.first())

        val route = RoutePlan("r", listOf("balanced"), emptyList(), emptyList(), 0.0, 0.0, 0, emptyList(), 0, false)
        // The session keeps its trip, leg index and progress, and session() returns null once it
        // is cleared.
        store.saveSession(NavigationSession(route, trip, legIndex = 1, legProgressMeters = 120.0))
        assertEquals(120.0, store.session()!!.legProgressMeters, 0.0)
        store.clearSession()
        assertNull(store.session())

        // clientId stays the same between calls until clearAll, after which a different one is
        // produced.
        val id = store.clientId()
        assertEquals(id, store.clientId())
        store.clearAll()
        assertEquals(AppSettings(), store.settings.first())
        assertEquals(emptyList<Trip>(), store.trips.first())
        assertNull(store.parking.first())
        assertNotEquals(id, store.clientId())
    }
}

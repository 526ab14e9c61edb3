/*
 * Persists the app's data in two stores: settings live as one JSON string in a preferences
 * DataStore, and each domain record is serialized to JSON and handed to the DAO with a kind tag,
 * an id and the current time. The public flows observe one kind each and decode its rows back into
 * domain objects. Navigation sessions and the install id are read on demand rather than observed.
 */
package ro.priledex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.ParkingSpot
import ro.priledex.domain.Place
import ro.priledex.domain.PlannedDrive
import ro.priledex.domain.Trip

@Singleton
class LocalStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: RecordDao,
    private val json: Json
) {
    private val settingsKey = stringPreferencesKey("settings_v1")

    /**
     * A missing key decodes to a default AppSettings(), so collectors get defaults before any
     * settings have been saved.
     */
    val settings: Flow<AppSettings> = context.settingsStore.data.map { raw ->
        raw[settingsKey]?.let { json.decodeFromString<AppSettings>(it) } ?: AppSettings()
    }

    val trips: Flow<List<Trip>> = dao.observe("trip").map { rows -> rows.map { json.decodeFromString(it.json) } }
    val plannedDrives: Flow<List<PlannedDrive>> = dao.observe("planned").map { rows -> rows.map { json.decodeFromString(it.json) } }
    val places: Flow<List<Place>> = dao.observe("place").map { rows -> rows.map { json.decodeFromString(it.json) } }
    val recents: Flow<List<Place>> = dao.observe("recent").map { rows -> rows.map { json.decodeFromString(it.json) } }
    /**
     * Only the first row is decoded; saveParking always writes under the single id "car", so one
     * key holds the spot.
     */
    val parking: Flow<ParkingSpot?> = dao.observe("parking").map { rows -> rows.firstOrNull()?.let { json.decodeFromString<ParkingSpot>(it.json) } }

    suspend fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // The transform runs on the decoded current value inside DataStore's atomic edit, so
        // callers change only the fields they need and the rest are kept.
        context.settingsStore.edit { raw ->
            val old = raw[settingsKey]?.let { json.decodeFromString<AppSettings>(it) } ?: AppSettings()
            raw[settingsKey] = json.encodeToString(transform(old))
        }
    }

    suspend fun savePlanned(drive: PlannedDrive) {
        dao.put(
            StoredRecord("planned", drive.id, json.encodeToString(drive), System.currentTimeMillis())
        )
    }

    suspend fun saveTrip(trip: Trip) {
        dao.put(
            StoredRecord("trip", trip.id, json.encodeToString(trip), System.currentTimeMillis())
        )
    }

    suspend fun savePlace(place: Place) {
        dao.put(
            StoredRecord("place", place.id, json.encodeToString(place), System.currentTimeMillis())
        )
    }

    /**
     * Recents use their own kind, so a place saved both here and in savePlace becomes two separate
     * rows under the same id.
     */
    suspend fun recent(place: Place) {
        dao.put(
            StoredRecord("recent", place.id, json.encodeToString(place), System.currentTimeMillis())
        )
    }

    suspend fun saveParking(spot: ParkingSpot) {
        dao.put(
            StoredRecord("parking", "car", json.encodeToString(spot), System.currentTimeMillis())
        )
    }

    // Returns the stored install id, generating and persisting one on first use.
    suspend fun clientId(): String {
        // The UUID is stored as a raw string in the json column, not JSON-encoded, so it is
        // returned without decoding.
        val existing = dao.get("install", "id")?.json
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        dao.put(StoredRecord("install", "id", generated, System.currentTimeMillis()))
        return generated
    }

    suspend fun saveSession(session: NavigationSession) {
        dao.put(
            StoredRecord("session", "active", json.encodeToString(session), System.currentTimeMillis())
        )
    }

    suspend fun session(): NavigationSession? = dao.get("session", "active")
        ?.let { json.decodeFromString<NavigationSession?>(it.json) }

    suspend fun clearSession() {
        dao.delete("session", "active")
    }

    /**
     * The kind must match one of the tags used above, such as "trip", "planned", "place", "recent"
     * or "parking".
     */
    suspend fun delete(kind: String, id: String) {
        dao.delete(kind, id)
    }

    /**
     * This also deletes the install id row, so the next clientId call generates a new one, and
     * settings fall back to defaults.
     */
    suspend fun clearAll() {
        dao.deleteAll()
        context.settingsStore.edit { it.clear() }
    }
}

/*
 * Turns the view model's current state into stored records: a planned drive built from the
 * selected route and its last stop, with its reminder, and found places saved under prefixed ids.
 * Any failure inside becomes a message rather than a crash.
 */
package ro.priledex.app.ui

import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import ro.priledex.app.R
import ro.priledex.app.platform.DriveReminderWorker
import ro.priledex.domain.MappedPlace
import ro.priledex.domain.Place
import ro.priledex.domain.PlannedDrive
import ro.priledex.domain.plannedDeparture

/**
 * Plans the selected route's drive to arrive at the epoch millis given: the drive is stored and its
 * reminder scheduled. An arrival too soon for the route and its buffer shows plannedDeparture's message.
 */
internal fun NavViewModel.planDrive(arrival: Long) = viewModelScope.launch {
    val s = state.value
    // Without a selected route or a destination, nothing is planned and no message appears.
    val route = s.routes.getOrNull(s.selectedRoute) ?: return@launch
    val destination = s.stops.lastOrNull() ?: return@launch
    runCatching {
        val departure = plannedDeparture(arrival, route.durationSeconds, System.currentTimeMillis())
        val place = Place(destination.waypoint.id, destination.waypoint.name, destination.address, destination.waypoint.coordinate)
        val drive = PlannedDrive(UUID.randomUUID().toString(), place, arrival, departure, route.durationSeconds)
        // Saving comes first, so a failed save schedules no reminder for a drive that was never
        // stored.
        store.savePlanned(drive)
        DriveReminderWorker.schedule(getApplication(), drive)
    }.onFailure { error(errorText(it)) }
}

/** Stores mapped places (the chargers found) as places; a place already stored under its id is replaced. */
internal suspend fun NavViewModel.upsertPlaces(places: List<MappedPlace>) {
    runCatching {
        // Ids gain the photon: prefix, and one failing save stops the rest while the places
        // already saved stay stored.
        places.forEach { store.savePlace(Place("photon:${it.id}", it.name, coordinate = it.coordinate, category = it.category)) }
    }.onFailure { fail(R.string.storage_error) }
}

/*
 * Holds everything the screen shows in one immutable value: settings, search, trip stops and
 * routes, location and permission flags, saved and recent places, incident reports, tool status,
 * navigation recovery data, connectivity and messages. Every field has a default, so ScreenState()
 * is a valid starting state, and updates are made by copying it with changed fields.
 */
package ro.priledex.app.ui

import java.util.UUID
import ro.priledex.app.data.AppSettings
import ro.priledex.app.data.StopSuggestion
import ro.priledex.domain.AreaTrafficObservation
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.LocationObservation
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.ParkingSpot
import ro.priledex.domain.Place
import ro.priledex.domain.ReportAnchor
import ro.priledex.domain.RoutePlan
import ro.priledex.domain.Trip
import ro.priledex.domain.TripStop

/**
 * The tripId default runs UUID.randomUUID() each time a ScreenState is built without one, so two
 * fresh states get different ids. copy() keeps the current id unless a new one is passed. Nullable
 * fields such as error, info, parking and restore use null to mean nothing is present.
 * selectedRoute starts at 0 even while routes is empty.
 */
data class ScreenState(
    val settings: AppSettings = AppSettings(), val settingsLoaded: Boolean = false,
    val section: String = "map", val query: String = "", val searching: Boolean = false,
    val results: List<Place> = emptyList(), val searched: Boolean = false,
    val selectedPlace: Place? = null, val stops: List<TripStop> = emptyList(), val tripName: String = "",
    val tripId: String = UUID.randomUUID().toString(), val recurring: Boolean = false,
    val routes: List<RoutePlan> = emptyList(), val selectedRoute: Int = 0, val busy: Boolean = false,
    val location: LocationObservation? = null, val permission: Boolean = false,
    val precise: Boolean = false, val locationEnabled: Boolean = true,
    val locationIssue: String? = null, val locatingOrigin: Boolean = false,
    val startingNavigation: Boolean = false,
    val choosingOrigin: Boolean = false, val planningSelection: Boolean = false,
    val savedTrips: List<Trip> = emptyList(), val savedPlaces: List<Place> = emptyList(),
    val recents: List<Place> = emptyList(), val reports: List<IncidentReport> = emptyList(),
    val trafficObservations: List<AreaTrafficObservation> = emptyList(),
    val reporting: Boolean = false, val reportError: String? = null,
    val reportAnchor: ReportAnchor? = null, val undoReport: Boolean = false,
    val toolsBusy: Boolean = false, val toolsError: String? = null,
    val stopSuggestions: List<StopSuggestion> = emptyList(),
    val stopPreview: NavigationSession? = null,
    val arrivalPlaces: List<Place> = emptyList(),
    val parking: ParkingSpot? = null, val restore: NavigationSession? = null,
    val recoveryOriginal: NavigationSession? = null,
    val connected: Boolean = true, val error: String? = null, val info: String? = null,
)

/*
 * Finds charging stops along a route that offer the vehicle's connector and lie within the given
 * range, then publishes them to Compose state. It asks the API for charging suggestions along the
 * route and fetches details for each one. It keeps those with a matching socket tag, then previews
 * a route to each and keeps those close enough. The stops, a note and the loading flag are written
 * to the passed states, and loading is cleared on every exit.
 */
package ro.priledex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ro.priledex.app.R
import ro.priledex.app.data.StopSearchRequest
import ro.priledex.app.data.StopSuggestion
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.Waypoint

internal suspend fun chargingStopSearch(
    points: List<Waypoint>,
    s: ScreenState,
    vm: NavViewModel,
    context: Context,
    range: Double,
    chargingStops: MutableState<List<StopSuggestion>>,
    note: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        val request = RouteRequest(points, s.settings.preferences, s.settings.voiceLanguage)
        val response = vm.api.alongRoute(StopSearchRequest(request, "charging"))
        val stops = ArrayList<StopSuggestion>()
        for (suggestion in response.suggestions) {
            val details = vm.api.details(
                suggestion.place.id,
                suggestion.place.coordinate.lat,
                suggestion.place.coordinate.lon
            )
            val place = details.place
            // The tag key joins "socket:" with the vehicle's connector, and a missing place or tag
            // map gives null.
            val socket = place?.tags?.get("socket:" + s.settings.vehicle.connector)
            // The connector counts as available when tagged "yes" or with a positive socket count.
            val hasSocket = socket == "yes" || (socket?.toIntOrNull() ?: 0) > 0
            if (!hasSocket) continue
            // The preview runs from the first waypoint straight to the stop, so any later
            // waypoints are ignored.
            val routeRequest = request.copy(listOf(points.first(), Waypoint(name = suggestion.place.name, coordinate = suggestion.place.coordinate)))
            val plan = vm.api.routes("preview", routeRequest).routes.firstOrNull()
            // Range is treated as kilometres, so range 250 allows up to 250000 m, and a missing
            // plan becomes Double.MAX_VALUE and is dropped.
            if ((plan?.distanceMeters ?: Double.MAX_VALUE) <= range * 1000) {
                stops.add(suggestion)
            }
        }
        chargingStops.value = stops
        note.value = if (chargingStops.value.isEmpty()) context.getString(R.string.no_compatible_chargers) else null
    } catch (e: Exception) {
        // On failure the stop list keeps its previous value and the note shows the error message.
        note.value = e.message
    } finally {
        loading.value = false
    }
}

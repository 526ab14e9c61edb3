/*
 * Lets the user request scheduled public-transport journeys and lists the results. Origin and
 * destination are worked out from the screen state on each recomposition. The button sends them,
 * with the current time, to vm.api.transit inside a coroutine. Three remembered values carry the
 * outcome from that coroutine to the layout: busy disables the button and shows progress, error
 * shows a message, and response draws one card per journey.
 */
package ro.priledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

import ro.priledex.app.data.TransitRequest
import ro.priledex.app.data.TransitResponse

/**
 * A single top-level lambda, so the Button gets the same content instance on every recomposition.
 */
private val transitPanelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(travelText("Find departures now", "Caută plecări acum"))
}

@Composable
fun TransitPanel(s: ScreenState, vm: NavViewModel) {
    val scope = rememberCoroutineScope()
    // Unkeyed remember keeps these values across recomposition. A click clears only error, so the
    // previous journeys stay on screen until the next call returns.
    var response by remember { mutableStateOf<TransitResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val stop = s.stops.firstOrNull()
    // The first stop's coordinate takes priority over the device location. If neither exists,
    // origin is null and the button stays disabled.
    val origin = stop?.waypoint?.coordinate ?: s.location?.coordinate
    // The selected place takes priority over the last stop. With one stop and no selected place,
    // origin and destination are the same coordinate, which also disables the button.
    val destination = s.selectedPlace?.coordinate ?: s.stops.lastOrNull()?.waypoint?.coordinate

    Text(travelText("Bucharest–Ilfov public transport", "Transport public București–Ilfov"), style = MaterialTheme.typography.titleMedium)
    Text(
        travelText(
            "Uses the official TPBI timetable. Depart now, up to two transfers at the same stop. Walking access is estimated within 1 km; live delays and walking directions between stops are not included.",
            "Folosește orarul oficial TPBI. Plecare acum, până la două schimbări în aceeași stație. Accesul pe jos este estimat în limita a 1 km; întârzierile în timp real și indicațiile pietonale dintre stații nu sunt incluse."
        )
    )
    Text(s.selectedPlace?.name ?: s.stops.lastOrNull()?.waypoint?.name ?: travelText("Select a destination on the map first.", "Selectează mai întâi o destinație pe hartă."))
    Button(
        enabled = origin != null && destination != null && origin != destination && !busy,
        onClick = {
            busy = true
            error = null
            scope.launch {
                try {
                    // The non-null assertions rely on the enabled check, which requires both
                    // coordinates. Departure is the current wall-clock time in epoch milliseconds.
                    response = vm.api.transit(TransitRequest(origin!!, destination!!, System.currentTimeMillis()))
                    // A successful call with no journeys becomes an error. The reason
                    // "outside_coverage" gets the coverage message; any other reason gets the
                    // no-journey message.
                    if (response!!.journeys.isEmpty()) error = if (response!!.reason == "outside_coverage") "Outside timetable coverage or no stop within 1 km." else "No scheduled journey found in the next six hours."
                } catch (e: Exception) {
                    // Shows the exception's message, or a fixed fallback when it has none.
                    error = e.message ?: "Transit unavailable"
                } finally {
                    // Runs in finally, so the button is re-enabled after success and failure
                    // alike.
                    busy = false
                }
            }
        },
        content = transitPanelButtonLabel,
    )
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    response?.journeys?.forEach { journey ->
        OutlinedCard {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Duration is shown in whole minutes, truncated: 1830 seconds shows "30 min".
                Text("${(journey.durationSeconds / 60).toInt()} min · ${travelText("Arrive ", "Sosire ")}${time(journey.arrivalAtMillis)}", style = MaterialTheme.typography.titleMedium)
                // Walk legs show the minutes in their millisecond span, at least 1: a 45,000 ms
                // walk divides to 0 and shows 1 min. Other legs show their departure clock time
                // and line.
                journey.legs.forEach { leg ->
                    val line = if (leg.mode == "walk") {
                        "${travelText("Walk ≈ ", "Pe jos ≈ ")}${ ((leg.arrivalAtMillis - leg.departureAtMillis) / 60_000).coerceAtLeast(1L) } min · ${leg.fromName} → ${leg.toName}"
                    } else {
                        "${time(leg.departureAtMillis)} · ${leg.line} · ${leg.fromName} → ${leg.toName}"
                    }
                    Text(line)
                }
            }
        }
    }
    // Shown only when the response has dataAt, and only its first ten characters are appended.
    response?.dataAt?.let { Text(travelText("Source: TPBI GTFS · imported ", "Sursă: TPBI GTFS · importat ") + it.take(10), style = MaterialTheme.typography.bodySmall) }
}

/**
 * Formats epoch milliseconds as 24-hour HH:mm in the device's default time zone.
 */
private fun time(value: Long): String =
    Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

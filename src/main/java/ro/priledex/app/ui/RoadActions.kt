/*
 * Provides the road-incident UI: a shareable text for a destination, lookups from a report
 * category string to its label and icon resources, a bottom sheet for filing a new report, and a
 * dialog for reading and voting on an existing one. The sheet and the dialog read ScreenState and
 * RuntimeState. They enable their buttons only when the position fix passes canSubmitReport or
 * canNavigateFrom and the session is not simulated. Actual work is handed to
 * NavViewModel.submitReport and voteReport. Category strings chosen in the sheet go through
 * reportLabel and reportIcon, so those two lookups must agree on the set of categories.
 */
package ro.priledex.app.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ro.priledex.app.R
import ro.priledex.app.platform.RuntimeState
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.canNavigateFrom
import ro.priledex.domain.canSubmitReport
import java.util.Locale

/**
 * Returns three lines: the name, a web search URL and a geo: URI, both built from the same
 * six-decimal "lat,lon" label. For example, lat 44.4268 and lon 26.1025 give
 * "44.426800,26.102500".
 */
internal fun destinationShareText(name: String, coordinate: GeoCoordinate): String {
    // Locale.US forces a dot as the decimal separator. Under a locale that uses a comma, the comma
    // between latitude and longitude would become ambiguous.
    val geoLabel = "%.6f,%.6f".format(Locale.US, coordinate.lat, coordinate.lon)
    val browserUrl = "https://www.google.com/maps/search/?api=1&query=$geoLabel"
    val intentUri = "geo:$geoLabel"
    return "$name\n$browserUrl\n$intentUri"
}

/**
 * Wraps a plain-text ACTION_SEND in a chooser so the user picks the target app each time; the name
 * doubles as the subject line.
 */
internal fun shareDestination(context: Context, name: String, coordinate: GeoCoordinate) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, destinationShareText(name, coordinate))
        .putExtra(Intent.EXTRA_SUBJECT, name)
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_destination)))
}

/**
 * Any string not listed, including "hazard" itself, falls through to the hazard label. A
 * misspelled category therefore shows as a hazard instead of failing.
 */
internal fun reportLabel(category: String): Int = when (category) {
    "police" -> R.string.report_police
    "traffic" -> R.string.report_traffic
    "crash" -> R.string.report_crash
    "closure" -> R.string.report_closure
    "speed_camera" -> R.string.speed_camera
    "speed_bump" -> R.string.speed_bump
    else -> R.string.report_hazard
}

/**
 * Mirrors reportLabel case for case; a category added to one should be added to the other so the
 * icon and the label match.
 */
internal fun reportIcon(category: String): Int = when (category) {
    "police" -> R.drawable.alert_police
    "traffic" -> R.drawable.alert_traffic
    "crash" -> R.drawable.alert_crash
    "closure" -> R.drawable.alert_closure
    "speed_camera" -> R.drawable.alert_camera
    "speed_bump" -> R.drawable.alert_bump
    else -> R.drawable.alert_hazard
}

@Composable
internal fun RoadReportSheet(
    s: ScreenState,
    nav: RuntimeState,
    vm: NavViewModel,
    onClose: () -> Unit,
) {
    // Holds the chosen category. It is null until a chip is tapped, and it starts over whenever
    // the sheet re-enters composition.
    var category by remember { mutableStateOf<String?>(null) }
    val anchor = s.reportAnchor
    val session = nav.session
    // A null session counts as not simulated. The fix check uses elapsedRealtime at composition
    // time, so ready is re-evaluated only when the sheet recomposes.
    val ready = session?.simulation != true &&
        canSubmitReport(anchor, SystemClock.elapsedRealtime())

    // Swiping or tapping outside the sheet is ignored while a submission is in flight, so the
    // sheet stays open until submitReport finishes.
    ModalBottomSheet(onDismissRequest = { if (!s.reporting) onClose() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.report_event), style = MaterialTheme.typography.headlineSmall)
            Text(
                stringResource(if (ready) R.string.report_location_help else R.string.report_fix_needed),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Two category chips per row; an odd last row is padded with a spacer.
            listOf("traffic", "crash", "hazard", "police", "closure").chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each chip takes weight 1f, so two chips split the row evenly and a lone chip
                    // shares the row with the spacer below.
                    row.forEach { value ->
                        FilterChip(
                            selected = category == value,
                            onClick = { category = value },
                            label = { Text(stringResource(reportLabel(value))) },
                            enabled = !s.reporting,
                            leadingIcon = {
                                Icon(
                                    painterResource(reportIcon(value)),
                                    null,
                                    Modifier.size(28.dp),
                                    tint = Color.Unspecified,
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp),
                        )
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // Shows whatever error text the view model left in ScreenState; the sheet itself never
            // clears it.
            s.reportError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                TextButton(onClose, enabled = !s.reporting, content = { Text(stringResource(R.string.cancel)) })
                // The !! on category relies on enabled requiring a non-null category. onClose is
                // passed along so the view model decides when the sheet closes.
                Button(
                    onClick = { vm.submitReport(category!!, anchor, onClose) },
                    enabled = ready && category != null && !s.reporting,
                ) {
                    // While reporting, a small spinner replaces the label so the button keeps
                    // roughly its size.
                    if (s.reporting) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.send_report))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
internal fun ReportDetails(report: IncidentReport, s: ScreenState, nav: RuntimeState, vm: NavViewModel, onClose: () -> Unit) {
    // Prefers the raw fix from active navigation progress and falls back to the screen's last
    // known location; either may be null.
    val location = nav.progress?.raw ?: s.location
    val session = nav.session
    // Voting is only possible on a live community report within 300 m of a usable, non-simulated fix.
    val nearby = report.source == "community" &&
        session?.simulation != true &&
        canNavigateFrom(location, SystemClock.elapsedRealtime()) &&
        Geometry.distance(location!!.coordinate, report.coordinate) <= 300.0 &&
        report.expiresAtMillis > System.currentTimeMillis()

    // Both vote buttons use the same nearby flag, so they are either both enabled or both
    // disabled.
    AlertDialog(
        onDismissRequest = onClose,
        icon = {
            Icon(painterResource(reportIcon(report.category)), null, Modifier.size(42.dp), tint = Color.Unspecified)
        },
        title = { Text(stringResource(reportLabel(report.category))) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // OpenStreetMap entries show only the mapped-hazard help. They have no status, age
                // or vote hint, and their vote buttons stay disabled because nearby needs the
                // community source.
                if (report.source == "openstreetmap") {
                    Text(stringResource(R.string.mapped_hazard_help))
                }
                if (report.source == "community") {
                    Text(
                        stringResource(
                            if (report.status == "community-confirmed") R.string.report_confirmed else R.string.report_unverified,
                        ),
                    )
                    // The age is in whole minutes, truncated: 150,000 ms gives 2. A creation time
                    // ahead of the device clock would give a negative value, which is clamped to
                    // 0.
                    val age = ((System.currentTimeMillis() - report.createdAtMillis) / 60_000).toInt().coerceAtLeast(0)
                    Text(stringResource(R.string.report_age, age))
                    Text(stringResource(R.string.report_confirmations, report.confirmations))
                }
                // The hint explains why voting is disabled, but only for community reports, since
                // other sources can never be voted on here.
                if (!nearby && report.source == "community") {
                    Text(stringResource(R.string.vote_nearby), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.voteReport(report, "there"); onClose() },
                enabled = nearby,
                content = { Text(stringResource(R.string.report_there)) },
            )
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start) {
                // Each vote closes the dialog straight after calling voteReport, without waiting
                // for any result.
                TextButton(
                    onClick = { vm.voteReport(report, "gone"); onClose() },
                    enabled = nearby,
                    content = { Text(stringResource(R.string.report_gone)) },
                )
                // Close stays enabled in every state, so the dialog can always be dismissed.
                TextButton(onClose, content = { Text(stringResource(R.string.close)) })
            }
        },
    )
}

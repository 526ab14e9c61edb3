/*
 * Shows a bottom sheet of driving tools in three tabs: stops along the route, arrival help with a
 * parking note, and sharing the drive. Screen data comes from ScreenState and live session data
 * from RuntimeState. Every action goes to NavViewModel, which fills in the suggestions, arrival
 * places, busy flag, error and stop preview that the sheet then draws. Picking a suggestion or
 * arrival place asks the view model for a route preview, shown in a card under any tab. Applying
 * that preview closes the sheet only when the view model reports success, and dismissing the sheet
 * or switching tabs clears the preview first.
 */
package ro.priledex.app.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ro.priledex.app.BuildConfig
import ro.priledex.app.R
import ro.priledex.app.platform.RuntimeState

/**
 * initialTab picks the starting tab (0 add stop, 1 arrival, 2 share). onReport is handed on to
 * VoiceCommandButton, and onClose runs on dismiss and after a preview is applied.
 */
@Composable
fun DriveToolsSheet(
    s: ScreenState,
    nav: RuntimeState,
    vm: NavViewModel,
    initialTab: Int,
    onReport: (String?) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered without a key, so initialTab is read only on first composition and a later change
    // to the argument does not move the selected tab.
    var tab by remember { mutableIntStateOf(initialTab) }
    // The note lives only in this sheet and reaches the view model only when the save button is
    // pressed.
    var note by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Dismissing clears any stop preview in the view model before the caller is told to close.
    ModalBottomSheet(
        onDismissRequest = {
            vm.clearToolPreview()
            onClose()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The column scrolls because suggestion lists plus the preview card can exceed 88% of the
        // height, and navigationBarsPadding keeps the last items above the system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.drive_tools), style = MaterialTheme.typography.headlineSmall)
            // The tab setter is passed in so a voice command can switch tabs here.
            VoiceCommandButton(vm, { tab = it }, onReport)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip's index must match the numbers in the when below (add_stop 0,
                // arrival_tools 1, share_drive 2). Switching clears the preview because it came
                // from the previous tool.
                listOf(R.string.add_stop, R.string.arrival_tools, R.string.share_drive).forEachIndexed { index, labelRes ->
                    FilterChip(
                        selected = tab == index,
                        onClick = {
                            tab = index
                            vm.clearToolPreview()
                        },
                        label = { Text(stringResource(labelRes)) },
                    )
                }
            }
            when (tab) {
                0 -> {
                    Text(stringResource(R.string.along_route_help))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The mode strings go to searchAlongRoute as written, and the chips are
                        // disabled while toolsBusy so this sheet starts no second search
                        // meanwhile.
                        listOf(
                            "fuel" to R.string.stop_fuel,
                            "parking" to R.string.stop_parking,
                            "restaurant" to R.string.stop_food,
                            "charging" to R.string.stop_charging,
                        ).forEach { (mode, labelRes) ->
                            AssistChip(
                                onClick = { vm.searchAlongRoute(mode) },
                                label = { Text(stringResource(labelRes)) },
                                enabled = !s.toolsBusy,
                            )
                        }
                    }
                    // Detour minutes are rounded up, so 130 extra seconds gives 130/60 ≈ 2.17,
                    // shown as "+3 min". The test tag uses the place id so UI tests can pick one
                    // row.
                    s.stopSuggestions.forEach { suggestion ->
                        ListItem(
                            headlineContent = { Text(suggestion.place.name) },
                            supportingContent = {
                                Text("+${kotlin.math.ceil(suggestion.extraSeconds / 60).toInt()} min · +${distance(suggestion.extraMeters)}\n${suggestion.place.address}")
                            },
                            trailingContent = {
                                Icon(Icons.Default.AddLocationAlt, contentDescription = null)
                            },
                            modifier = Modifier
                                .testTag("stop-suggestion:${suggestion.place.id}")
                                .clickable(enabled = !s.toolsBusy) { vm.previewStop(suggestion.place) },
                        )
                    }
                }
                1 -> {
                    Text(stringResource(R.string.arrival_tools_help))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // "parking" and "entrance" are passed to findArrivalPlaces as the search
                        // kind.
                        AssistChip(onClick = { vm.findArrivalPlaces("parking") }, label = { Text(stringResource(R.string.find_parking)) }, enabled = !s.toolsBusy)
                        AssistChip(onClick = { vm.findArrivalPlaces("entrance") }, label = { Text(stringResource(R.string.building_entrance)) }, enabled = !s.toolsBusy)
                    }
                    // Arrival places call previewStop with true as a second argument, unlike the
                    // stop tab, which passes only the place.
                    s.arrivalPlaces.forEach { place ->
                        ListItem(
                            headlineContent = { Text(place.name) },
                            supportingContent = { Text(place.address) },
                            trailingContent = { Icon(Icons.Default.Place, contentDescription = null) },
                            modifier = Modifier.clickable(enabled = !s.toolsBusy) { vm.previewStop(place, true) },
                        )
                    }
                    HorizontalDivider()
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.parking_note)) },
                        maxLines = 2,
                    )
                    // nav.session?.simulation != true is also true when there is no session, so
                    // saving is blocked only during a simulated drive.
                    FilledTonalButton(
                        onClick = { vm.saveParking(note) },
                        enabled = nav.session?.simulation != true,
                    ) { Text(stringResource(R.string.save_parking)) }
                    // The note is appended after " · " only when it is not blank.
                    s.parking?.let {
                        Text(
                            "${stringResource(R.string.parking_saved)}${if (it.note.isBlank()) "" else " · ${it.note}"}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                2 -> {
                    Text(stringResource(R.string.share_drive_help))
                    // Share links only work for others when the backend is not a local address.
                    if (BuildConfig.API_BASE_URL.contains("192.168.") || BuildConfig.API_BASE_URL.contains("127.0.0.1") || BuildConfig.API_BASE_URL.contains("10.0.2.2")) {
                        Text(stringResource(R.string.share_local_only), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Copied into a local val so the null check smart-casts and the click lambda
                    // reads the readToken from this composition.
                    val sharing = nav.sharing
                    if (sharing == null) {
                        // Starting and stopping sharing are sent as the service action names
                        // "START_SHARE" and "STOP_SHARE".
                        Button(
                            onClick = { vm.serviceAction("START_SHARE") },
                            enabled = nav.session?.simulation != true,
                        ) { Text(stringResource(R.string.start_sharing)) }
                    } else {
                        Text(stringResource(R.string.sharing_active), style = MaterialTheme.typography.titleMedium)
                        Button(
                            onClick = {
                                val link = "${BuildConfig.API_BASE_URL}share/${sharing.readToken}"
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND)
                                            .setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT, "${context.getString(R.string.drive_share_message)}\n$link"),
                                        context.getString(R.string.share_drive),
                                    ),
                                )
                            },
                        ) { Text(stringResource(R.string.share_drive)) }
                        TextButton(onClick = { vm.serviceAction("STOP_SHARE") }) {
                            Text(stringResource(R.string.stop_sharing))
                        }
                    }
                    // The delay warning depends only on shareError, so it can appear whether or
                    // not sharing is active.
                    if (nav.shareError) {
                        Text(stringResource(R.string.sharing_delayed), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // The progress bar and error sit below the tab content, so they show for whichever
            // tool is busy or failed.
            if (s.toolsBusy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            s.toolsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The preview is drawn under every tab, not only the one that requested it.
            s.stopPreview?.let { preview ->
                Card(Modifier.fillMaxWidth().testTag("stop-preview")) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(stringResource(R.string.new_route_preview), style = MaterialTheme.typography.titleMedium)
                        // Every stop after the first is listed, so stops [A, fuel, B] show as
                        // "fuel → B".
                        Text(preview.trip.stops.drop(1).joinToString(" → ") { it.waypoint.name })
                        Text("${duration(preview.route.durationSeconds)} · ${distance(preview.route.distanceMeters)}")
                        // The sheet stays open when applyStopPreview returns false, so the preview
                        // and any error stay visible.
                        Button(
                            onClick = {
                                if (vm.applyStopPreview()) onClose()
                            },
                        ) { Text(stringResource(R.string.use_new_route)) }
                    }
                }
            }
            // This explains the save and share buttons that are disabled while a simulation runs.
            if (nav.session?.simulation == true) {
                Text(stringResource(R.string.tools_simulation), style = MaterialTheme.typography.bodySmall)
            }
            // Leaves room below the last item when scrolled to the end.
            Spacer(Modifier.height(20.dp))
        }
    }
}

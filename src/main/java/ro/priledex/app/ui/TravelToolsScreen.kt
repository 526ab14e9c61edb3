/*
 * Builds the Compose travel-tools screen with five tabs: offline road packs and map areas,
 * arrive-by reminders, vehicle and EV charging, area traffic, and transit. TravelToolsScreen keeps
 * its UI state in remembered MutableState holders and passes those holders to small top-level
 * helpers. The helpers set the shared busy flag and note, start coroutines on the screen's scope
 * and call NavViewModel. Lasting changes go through vm.settings, while road downloads and
 * planned-drive reminders are watched or cancelled through WorkManager unique work names such as
 * "roads:<segment>" and "planned:<id>". travelText picks every visible label between English and
 * Romanian from the device's first locale.
 */
package ro.priledex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.priledex.app.data.StopSuggestion
import ro.priledex.app.platform.OfflineMapState
import ro.priledex.app.platform.RoadDownloadWorker
import ro.priledex.app.platform.RuntimeState
import ro.priledex.domain.AreaTrafficObservation
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.MappedPlace
import ro.priledex.domain.Place
import ro.priledex.domain.PlannedDrive
import ro.priledex.domain.Waypoint
import ro.priledex.domain.offlineSegment
import ro.priledex.domain.usableEvRangeKm

// Download buttons are disabled while no center is known or a download is running.
@Composable
private fun FlowRowScope.offlineMapDownloadButtons(
    center: GeoCoordinate?,
    vm: NavViewModel,
    maps: OfflineMapState,
) {
    // Both buttons start vm.offlineMaps.download for the same center and differ only in the
    // Boolean argument. The null check in onClick repeats the enabled condition, so a click with
    // no center does nothing.
    OutlinedButton(
        enabled = center != null && maps.progress == null,
        onClick = { center?.let { vm.offlineMaps.download(it, false) } },
    ) { Text("Caption 1") }
    OutlinedButton(
        enabled = center != null && maps.progress == null,
        onClick = { center?.let { vm.offlineMaps.download(it, true) } },
    ) { Text("Caption 2") }
}

/**
 * Switching tabs also clears the shared note, so a message left by one tab does not show under
 * another.
 */
internal fun tabSelected(
    i: Int,
    tab: MutableIntState,
    note: MutableState<String?>,
) {
    tab.intValue = i
    note.value = null
}

/**
 * Runs when the notification permission request returns. The pending arrival is read and cleared
 * before deciding, so a later result never reuses an old time. A denial, or a grant with nothing
 * pending, ends in the error message instead of a planned drive.
 */
internal fun reminderPermissionResult(
    vm: NavViewModel,
    pendingReminder: MutableState<Long?>,
    granted: Boolean,
) {
    val arrival = pendingReminder.value
    pendingReminder.value = null
    if (granted && arrival != null) {
        vm.planDrive(arrival)
    } else {
        vm.error("Enable notifications to receive planned-drive reminders.")
    }
}

/**
 * loading is set before the launch so the progress bar shows at once. On success the note becomes
 * null, which clears any earlier message; on failure it becomes the exception's message.
 * runCatching keeps the exception inside the coroutine, so loading is cleared after either
 * outcome.
 */
private fun refreshOfflineMaps(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    vm: NavViewModel,
    note: MutableState<String?>,
) {
    loading.value = true
    scope.launch {
        note.value = runCatching { vm.offlineMaps.refresh() }.exceptionOrNull()?.message
        loading.value = false
    }
}

// The reminder is only scheduled right away when notifications may be posted;
// otherwise the arrival time waits for the permission result.
private fun planDriveClicked(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    vm: NavViewModel,
    date: MutableState<LocalDate>,
    hour: MutableIntState,
    minute: MutableIntState,
    pendingReminder: MutableState<Long?>,
) {
    // The arrival is the picked date and time in the device's zone, as epoch milliseconds; for
    // example, hour 8 and minute 30 give 08:30 local time on the chosen date.
    val arrival = LocalDateTime.of(date.value, LocalTime.of(hour.intValue, minute.intValue))
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Only Android 13 (TIRAMISU) and later have a runtime POST_NOTIFICATIONS grant, so older
    // versions go straight to planning.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // The arrival is stored before the request starts, because the launcher callback
        // (reminderPermissionResult) has no other way to learn the time.
        pendingReminder.value = arrival
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        vm.planDrive(arrival)
    }
}

/**
 * Cancels the reminder work named "planned:<id>" right away, then removes the stored drive in a
 * coroutine, so the list changes only once deletePlannedDrive has finished.
 */
private fun cancelPlannedDrive(
    context: Context,
    drive: PlannedDrive,
    scope: CoroutineScope,
    vm: NavViewModel,
) {
    WorkManager.getInstance(context).cancelUniqueWork("planned:" + drive.id)
    scope.launch { deletePlannedDrive(vm, drive) }
}

private fun searchChargers(
    c: GeoCoordinate?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    vm: NavViewModel,
    s: ScreenState,
    context: Context,
    chargers: MutableState<List<MappedPlace>>,
    note: MutableState<String?>,
) {
    // With no center nothing starts and loading stays untouched; the button that calls this is
    // also disabled in that case.
    val center = c ?: return
    loading.value = true
    scope.launch {
        // loading, chargers and note are handed to fetchChargers, and nothing here clears loading.
        // The upsert runs only after the fetch returns, so chargers.value already holds the new
        // list.
        fetchChargers(vm, center, s, context, chargers, note, loading)
        vm.upsertPlaces(chargers.value)
    }
}

private fun planChargingStops(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    points: List<Waypoint>,
    s: ScreenState,
    vm: NavViewModel,
    context: Context,
    range: Double,
    chargingStops: MutableState<List<StopSuggestion>>,
    note: MutableState<String?>,
) {
    // range is the usable EV range in kilometres from the vehicle tab. loading is set here and
    // handed to chargingStopSearch together with the result and note holders.
    loading.value = true
    scope.launch {
        chargingStopSearch(points, s, vm, context, range, chargingStops, note, loading)
    }
}

internal fun addChargingStop(vm: NavViewModel, stop: StopSuggestion) {
    // A suggestion is only previewed here. It joins the trip when the preview card's Apply button
    // succeeds.
    vm.previewStop(stop.place)
}

private fun loadTrafficObservations(
    c: GeoCoordinate?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    vm: NavViewModel,
    context: Context,
    observations: MutableState<List<AreaTrafficObservation>>,
    note: MutableState<String?>,
) {
    // Like searchChargers, this returns early without a center. After trafficLookup, the local
    // list is copied into the view model's screen state, so the observations outlive this screen's
    // remembered state.
    val center = c ?: return
    loading.value = true
    scope.launch { trafficLookup(vm, center, context, observations, note, loading); vm.mutable.update { it.copy(trafficObservations = observations.value) } }
}

@Composable
fun travelText(en: String, ro: String): String {
    // Reading LocalConfiguration makes callers recompose when the locale changes. Only the first
    // locale counts, so a device that lists Romanian second still gets English.
    val languages = androidx.compose.ui.platform.LocalConfiguration.current.locales
    return if (languages[0].language == "ro") ro else en
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TravelToolsScreen(
    s: ScreenState,
    nav: RuntimeState,
    vm: NavViewModel,
) {
    // Each state below is a remembered holder plus a delegated variable. The holder goes to the
    // helpers that write it, and the variable is read during composition. busy and note are shared
    // by all tabs and are shown under whichever tab is open.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tabState = remember { mutableIntStateOf(0) }
    val tab by tabState
    val offlineMaps by vm.offlineMaps.state.collectAsStateWithLifecycle()
    val activePlannedDrives by vm.store.plannedDrives.collectAsStateWithLifecycle(emptyList())
    // The point the tools act on: the selected place first, then the current location, then the
    // last stop. When it is null, the download, charger and traffic buttons are disabled.
    val focus = s.selectedPlace?.coordinate ?: s.location?.coordinate ?: s.stops.lastOrNull()?.waypoint?.coordinate
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var downloadOnWifi by remember { mutableStateOf(true) }
    val chargersState = remember { mutableStateOf(listOf<MappedPlace>()) }
    val chargers by chargersState
    val areaTrafficState = remember { mutableStateOf(listOf<AreaTrafficObservation>()) }
    val areaTraffic by areaTrafficState
    val chargingPlanState = remember { mutableStateOf(listOf<StopSuggestion>()) }
    val chargingPlan by chargingPlanState
    val pendingReminder = remember { mutableStateOf<Long?>(null) }
    // The callback only forwards the result. The arrival time it plans waits in pendingReminder,
    // which planDriveClicked fills.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        reminderPermissionResult(vm, pendingReminder, granted)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(travelText("Travel tools", "Instrumente de călătorie"), style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip's index is the tab number matched by the when below, so the list order must
            // follow branches 0 to 4.
            listOf(
                travelText("Offline", "Offline"),
                travelText("Plan a drive", "Planifică"),
                travelText("Vehicle", "Vehicul"),
                travelText("Traffic", "Trafic"),
                travelText("Transit", "Transport public"),
            ).forEachIndexed { index, label -> FilterChip(tab == index, { tabSelected(index, tabState, noteState) }, { Text(label) }) }
        }

        when (tab) {
            0 -> {
                // It is keyed on Unit but placed inside the branch, so it runs each time the
                // Offline tab enters composition, not only on the first visit.
                LaunchedEffect(Unit) { refreshOfflineMaps(scope, busyState, vm, noteState) }
                Text(travelText("Offline routing & search", "Rute și căutare offline"), style = MaterialTheme.typography.titleMedium)
                Text(
                    travelText(
                        "Road packs cover 5° × 5° areas and can be hundreds of MB. Romania spans four packs. Download over Wi-Fi before travelling.",
                        "Pachetele de drumuri acoperă zone de 5° × 5° și pot avea sute de MB. România ocupă patru pachete. Descarcă prin Wi-Fi înainte de plecare.",
                    ),
                )
                // The Wi-Fi choice is read only when RoadPackRow starts a new download, so
                // changing it does not alter work already queued.
                Row { Checkbox(downloadOnWifi, { downloadOnWifi = it }); Text(travelText("Download roads over Wi-Fi only", "Descarcă drumurile doar prin Wi-Fi"), Modifier.padding(top = 12.dp)) }
                // The pack around the focus comes first, then the four fixed packs. distinct drops
                // the focus pack when it is one of the four, so no row appears twice. The list is
                // recomputed only when the focus changes, and deleting is locked while the app is
                // busy or a navigation session runs.
                remember(focus) { listOfNotNull(focus?.let(::offlineSegment)).plus(listOf("E20_N40.rd5", "E25_N40.rd5", "E20_N45.rd5", "E25_N45.rd5")).distinct() }.forEach { pack ->
                    RoadPackRow(pack, downloadOnWifi, vm, locked = s.busy || nav.session != null)
                }
                Row {
                    // Each settings switch writes to settings at once through vm.settings. The
                    // shown state comes back from s.settings.
                    Switch(s.settings.offlineRouting, { enabled -> vm.settings { it.copy(offlineRouting = enabled) } })
                    Text(travelText("Prefer offline routing & search", "Preferă rute și căutare offline"), Modifier.padding(start = 8.dp, top = 12.dp))
                }
                Text(
                    travelText(
                        "Online routing falls back to downloaded roads if the connection fails. Offline routing preserves stop order; map areas and place search are separate downloads.",
                        "La pierderea conexiunii, ruta folosește drumurile descărcate. Offline păstrează ordinea opririlor. Harta și căutarea locurilor se descarcă separat.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(onClick = {
                    scope.launch {
                        busy = true
                        note = null
                        // Success and failure both end up as a note; busy is cleared either way.
                        downloadRomaniaPlaces(context, vm, noteState, busyState)
                    }
                }, enabled = !busy) {
                    // File existence is checked during composition, so the label changes to
                    // "Update" on the next recomposition after the file appears.
                    Text(
                        travelText(
                            if (vm.offlinePlaces.file.exists()) "Update Romania place search" else "Download Romania place search",
                            if (vm.offlinePlaces.file.exists()) "Actualizează căutarea în România" else "Descarcă locurile din România",
                        ),
                    )
                }
                HorizontalDivider()
                Text(travelText("Offline map areas", "Zone de hartă offline"), style = MaterialTheme.typography.titleMedium)
                Text(
                    travelText(
                        "Save a roughly 10 km area around your location or selected destination, through zoom 15. Keep the app open for the map download. Roads outside the saved map can still be routed when their road pack is installed.",
                        "Salvează o zonă de aproximativ 10 km în jurul locației sau destinației selectate, până la zoom 15. Păstrează aplicația deschisă în timpul descărcării hărții. Rutele pot continua în afara hărții salvate dacă pachetul de drumuri este instalat.",
                    ),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    offlineMapDownloadButtons(focus, vm, offlineMaps)
                }
                // A non-null progress shows this bar and also disables both map-area download
                // buttons in offlineMapDownloadButtons.
                offlineMaps.progress?.let {
                    Text(it)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                offlineMaps.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Sizes are whole megabytes by integer division, so 2_600_000 bytes shows "2 MB".
                offlineMaps.items.forEach { item ->
                    ListItem(
                        headlineContent = { Text(item.name) },
                        supportingContent = { Text("${item.bytes / 1_000_000} MB · ${travelText(if (item.complete) "Ready" else "Incomplete", if (item.complete) "Pregătit" else "Incomplet")}") },
                        trailingContent = { IconButton({ vm.offlineMaps.delete(item.id) }) { Text("×") } },
                    )
                }
                Text("© OpenStreetMap contributors · OpenMapTiles · OpenFreeMap · BRouter", style = MaterialTheme.typography.bodySmall)
            }
            1 -> {
                // With no selected route the reminder button below is disabled.
                val activeRoute = s.routes.getOrNull(s.selectedRoute)
                Text(travelText("Arrive by", "Sosește la"), style = MaterialTheme.typography.titleMedium)
                // These are remembered inside the tab branch, so leaving the tab and returning
                // resets them to the defaults derived from the current time.
                // The date is the one an hour from now, so after 23:00 the default arrival is tomorrow.
                val dateState = remember { mutableStateOf(LocalDateTime.now().plusHours(1).toLocalDate()) }
                var date by dateState
                // plusHours wraps past midnight, so at 23:40 the default hour is 0, which matches
                // the next-day date above. The minute is taken from now unchanged.
                val hourState = remember { mutableIntStateOf(LocalTime.now().plusHours(1).hour) }
                var hour by hourState
                val minuteState = remember { mutableIntStateOf(LocalTime.now().minute) }
                var minute by minuteState
                var showDate by remember { mutableStateOf(false) }
                var showTime by remember { mutableStateOf(false) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ showDate = true }) { Text(date.toString()) }
                    OutlinedButton({ showTime = true }) { Text("%02d:%02d".format(hour, minute)) }
                }
                if (showDate) {
                    // The DatePicker works in UTC milliseconds. The date therefore goes in at UTC
                    // midnight and comes back out through UTC, so the calendar day stays the same
                    // in any device zone.
                    val state = rememberDatePickerState(date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli())
                    DatePickerDialog(
                        onDismissRequest = { showDate = false },
                        confirmButton = { TextButton({ state.selectedDateMillis?.let { date = java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).toLocalDate() }; showDate = false }) { Text(travelText("OK", "OK")) } },
                    ) { DatePicker(state) }
                }
                if (showTime) {
                    // The picker starts from the current choice in 24-hour mode. The choice
                    // changes only on OK; dismissing keeps the old time.
                    val state = rememberTimePickerState(hour, minute, true)
                    AlertDialog(
                        onDismissRequest = { showTime = false },
                        confirmButton = { TextButton({ hour = state.hour; minute = state.minute; showTime = false }) { Text(travelText("OK", "OK")) } },
                        text = { TimePicker(state) },
                    )
                }
                // Shows the last stop's name as the destination, or a hint when there are no stops
                // yet.
                Text(s.stops.lastOrNull()?.waypoint?.name ?: travelText("Request directions to a destination first.", "Cere mai întâi indicații către o destinație."))
                Text(
                    travelText(
                        "Reminder uses the current route estimate plus a 10 minute buffer, without live traffic. Android may delay delivery in battery-saving modes.",
                        "Notificarea folosește estimarea rutei plus 10 minute rezervă, fără trafic în timp real. Android poate întârzia notificarea în modul de economisire.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Without notification permission, ask first; the launcher callback plans the drive.
                Button(onClick = {
                    planDriveClicked(context, notificationPermission, vm, dateState, hourState, minuteState, pendingReminder)
                }, enabled = activeRoute != null) { Text(travelText("Set reminder", "Setează memento")) }
                // Each stored drive shows its departure in the device zone as day, short month
                // name and 24-hour time. The × button cancels its reminder work and deletes it.
                activePlannedDrives.forEach { drive ->
                    ListItem(
                        headlineContent = { Text(drive.destination.name) },
                        supportingContent = { Text(travelText("Leave: ", "Plecare: ") + java.time.Instant.ofEpochMilli(drive.departureAtMillis).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("dd MMM HH:mm"))) },
                        trailingContent = { IconButton({ cancelPlannedDrive(context, drive, scope, vm) }) { Text("×") } },
                    )
                }
            }
            2 -> {
                VehicleEditor(s, vm)
                // Uses the selected on-screen route first and falls back to the active navigation
                // route, so the estimate and range check also work while navigating.
                val route = s.routes.getOrNull(s.selectedRoute) ?: nav.session?.route
                route?.energyEstimate?.let {
                    Text(travelText("Estimated consumption: ", "Consum estimat: ") + "%.1f %s".format(it.amount, it.unit))
                }
                Text(
                    travelText(
                        "Consumption is an estimate from distance and your settings, not vehicle telemetry. Eco preference changes route selection; savings are not guaranteed.",
                        "Consumul este estimat din distanță și setările tale, nu din telemetria mașinii. Preferința Eco schimbă selecția rutei; economiile nu sunt garantate.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (s.settings.preferences.vehicleType == "electric") {
                    // If usableEvRangeKm throws, range becomes 0. Then any route longer than 0 m
                    // shows the charging warning below.
                    val range = runCatching { usableEvRangeKm(s.settings.vehicle, s.settings.preferences.consumptionPer100Km) }.getOrDefault(0.0)
                    Text(travelText("Range above reserve: ", "Autonomie peste rezervă: ") + "%.0f km".format(range))
                    // The range is in km and the distance is in metres; for example, a 250 km
                    // range is 250_000 m, so a 310 km route shows the warning.
                    if (route != null && route.distanceMeters > range * 1000) {
                        Text(travelText("Charging is needed before arrival.", "Este necesară încărcarea înainte de sosire."), color = MaterialTheme.colorScheme.error)
                    }
                    OutlinedButton(onClick = {
                        searchChargers(focus, scope, busyState, vm, s, context, chargersState, noteState)
                    }, enabled = focus != null && !busy) { Text(travelText("Find chargers", "Caută încărcătoare")) }
                    // The summary is built from socket:* tags. A tag "socket:type2" with value "2"
                    // shows as "type2: 2", and the entries are joined by " · ".
                    chargers.forEach { charger ->
                        ListItem(
                            headlineContent = { Text(charger.name) },
                            supportingContent = { Text(charger.tags.filterKeys { it.startsWith("socket:") }.map { "${it.key.removePrefix("socket:")}: ${it.value}" }.joinToString(" · ")) },
                            modifier = Modifier.clickable {
                                // While navigating, a tapped charger becomes a previewed stop on
                                // the current trip. Otherwise it becomes the selected place and
                                // directions to it are requested.
                                if (nav.session != null) {
                                    vm.previewStop(Place("photon:${charger.id}", charger.name, coordinate = charger.coordinate, category = charger.category))
                                } else {
                                    vm.select(Place("photon:${charger.id}", charger.name, coordinate = charger.coordinate, category = charger.category))
                                    vm.directions()
                                }
                            },
                        )
                    }
                    // While navigating, plan from the current position over the stops still ahead.
                    val waypoints = nav.session?.let { session ->
                        val current = nav.progress?.raw?.coordinate
                        // Dropping legIndex + 1 stops keeps the ones ahead: stops [A, B, C] on leg
                        // 0 leave [B, C], and the current position is put in front. With no known
                        // position the result is empty, so the button stays disabled.
                        val remaining = session.trip.stops.drop((nav.progress?.legIndex ?: 0) + 1).map { it.waypoint }
                        if (current != null) listOf(Waypoint(name = "Current location", coordinate = current)) + remaining else emptyList()
                    } ?: s.stops.map { it.waypoint }
                    // Planning needs at least two waypoints, meaning a start and a destination,
                    // and no other task running.
                    OutlinedButton(onClick = {
                        planChargingStops(scope, busyState, waypoints, s, vm, context, range, chargingPlanState, noteState)
                    }, enabled = waypoints.size >= 2 && !busy) { Text(travelText("Charging stops", "Opriri de încărcare")) }
                    // Extra time is shown in whole minutes, truncated toward zero: 150 s shows "+2
                    // min".
                    chargingPlan.forEach { stop ->
                        ListItem(
                            headlineContent = { Text(stop.place.name) },
                            supportingContent = { Text("+${(stop.extraSeconds / 60).toInt()} min · ${travelText("Mapped connector; live availability unknown", "Conector cartografiat; disponibilitate necunoscută")}") },
                            modifier = Modifier.clickable { addChargingStop(vm, stop) },
                        )
                    }
                    // The card appears whenever a stop preview exists, whether it came from a
                    // charger tap or a charging-stop tap.
                    s.stopPreview?.let { preview ->
                        OutlinedCard {
                            Column(Modifier.padding(12.dp)) {
                                // drop(1) leaves out the first stop, so [origin, charger,
                                // destination] reads "charger → destination".
                                Text(preview.trip.stops.drop(1).joinToString(" → ") { it.waypoint.name })
                                Text(duration(preview.route.durationSeconds))
                                // The app switches to the map section only when applyStopPreview
                                // reports success; otherwise the tab stays open with the preview.
                                Button({ if (vm.applyStopPreview()) vm.section("map") }) { Text("Apply") }
                            }
                        }
                    }
                }
            }
            3 -> {
                Row {
                    Switch(s.settings.mappedHazards, { enabled -> vm.settings { it.copy(mappedHazards = enabled) } })
                    Text(travelText("Mapped camera & speed-bump alerts", "Alerte camere și limitatoare cartografiate"), Modifier.padding(start = 8.dp, top = 12.dp))
                }
                Text(travelText("Live traffic coverage", "Acoperirea traficului"), style = MaterialTheme.typography.titleMedium)
                Text(
                    travelText(
                        "No commercial live-traffic feed is connected. Sparse community speed observations are shown only after at least three contributors in two minutes. These are area observations, not road-matched congestion or traffic-adjusted ETAs.",
                        "Nu este conectat un flux comercial de trafic. Observațiile comunității apar doar după cel puțin trei participanți în două minute. Sunt observații pe zone, nu congestie asociată unui drum sau estimări ETA ajustate după trafic.",
                    ),
                )
                Row {
                    Switch(s.settings.trafficContribution, { enabled -> vm.settings { it.copy(trafficContribution = enabled) } })
                    Text(travelText("Contribute driving speeds", "Contribuie cu viteze de deplasare"), Modifier.padding(start = 8.dp, top = 12.dp))
                }
                Text(
                    travelText(
                        "Optional: during real car navigation, send precise location, direction and speed about every 15 seconds. Observations expire after two minutes. Turning this off stops new uploads.",
                        "Opțional: în navigarea reală cu mașina, trimite locația precisă, direcția și viteza aproximativ la fiecare 15 secunde. Observațiile expiră în două minute. Dezactivarea oprește transmisiile noi.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Results go into areaTrafficState and the screen state; busy blocks a second
                // request while one runs.
                OutlinedButton(onClick = {
                    loadTrafficObservations(focus, scope, busyState, vm, context, areaTrafficState, noteState)
                }, enabled = focus != null && !busy) { Text(travelText("Share observations", "Trimite observații")) }
                // Speed is rounded to whole km/h: 42.6 km/h from 3 contributors shows "43 km/h · 3
                // contributors".
                areaTraffic.forEach { area ->
                    Text("%.0f km/h · %d".format(area.speedKph, area.contributors) + travelText(" contributors", " participanți"))
                }
            }
            4 -> TransitPanel(s, vm)
        }

        // This bar and the note below are shared by all tabs, so a task started on one tab still
        // shows here after switching.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        note?.let { Text(it) }
        Spacer(Modifier.height(24.dp))
    }
}

// One offline road segment: shows its download state and offers cancel, delete or download.
@Composable
private fun RoadPackRow(segment: String, wifiOnly: Boolean, vm: NavViewModel, locked: Boolean) {
    val context = LocalContext.current
    // Watches the unique work "roads:<segment>", and the first WorkInfo is treated as the current
    // download. Before anything is emitted the list is empty and work is null.
    val info by WorkManager.getInstance(context)
        .getWorkInfosForUniqueWorkFlow("roads:$segment")
        .collectAsStateWithLifecycle(emptyList())
    val work = info.firstOrNull()
    // Enqueued, blocked and running all count as in progress, so a job that is still waiting, for
    // example for Wi-Fi, shows the cancel button.
    val running = work?.state in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
    // installed comes from the file on disk. Keying it on the work state re-checks the file when a
    // download finishes or fails, because nothing else here watches the directory.
    var installed by remember(segment, work?.state) { mutableStateOf(File(vm.offlineRouter.directory, segment).exists()) }
    ListItem(
        headlineContent = { Text(when (segment) {
            "E25_N40.rd5" -> travelText("Bucharest & south-east", "București și sud-est")
            "E25_N45.rd5" -> travelText("Iași, Brașov & north-east", "Iași, Brașov și nord-est")
            "E20_N40.rd5" -> travelText("Craiova & south-west", "Craiova și sud-vest")
            "E20_N45.rd5" -> travelText("Cluj & north-west", "Cluj și nord-vest")
            else -> travelText("Around selected location", "În jurul locației selectate")
        }) },
        supportingContent = { Text(when {
            // The order matters: an existing file wins over a failed or running job, and a failure
            // wins over progress.
            installed -> travelText("Roads ready", "Drumuri pregătite")
            // A failed job shows the worker's "error" output when it has one, and a generic
            // message when it does not.
            work?.state == WorkInfo.State.FAILED -> work.outputData.getString("error") ?: travelText("Download failed", "Descărcare eșuată")
            // Downloaded bytes are shown in whole megabytes by integer division: 150_400_000 bytes
            // shows "150 MB".
            running -> "${work?.progress?.getLong("bytes", 0)?.div(1_000_000)} MB · ${travelText("downloading / waiting for Wi-Fi", "descărcare / așteaptă Wi-Fi")}"
            else -> travelText("Not downloaded", "Nedescărcat")
        }) },
        trailingContent = { Row {
            // The row shows one action: cancel while in progress, delete when installed (disabled
            // while locked), otherwise download with the current Wi-Fi choice. Delete sets
            // installed to false directly, because removing the file changes no work state and so
            // would not trigger a re-check.
            if (running) IconButton({ WorkManager.getInstance(context).cancelUniqueWork("roads:$segment") }) { Icon(Icons.Outlined.Close, null) }
            else if (installed) IconButton({ File(vm.offlineRouter.directory, segment).delete(); installed = false }, enabled = !locked) { Icon(Icons.Outlined.Delete, travelText("Delete", "Șterge")) }
            else IconButton({ RoadDownloadWorker.download(context, segment, wifiOnly) }) { Icon(Icons.Outlined.CloudDownload, travelText("Download", "Descarcă")) }
        } }
    )
}

@Composable
private fun VehicleEditor(s: ScreenState, vm: NavViewModel) {
    // Type, connector and reserve are written at once. Consumption, battery and charge text stay
    // as drafts until Save car.
    val vehicle = s.settings.vehicle
    // Editable text copies of the stored values; they reset when the stored values change.
    val battery = remember(vehicle) { mutableStateOf(vehicle.batteryKwh.toString()) }
    // Like battery, the charge text is reset to the stored value whenever the stored vehicle
    // changes.
    val charge = remember(vehicle) { mutableStateOf(vehicle.chargePercent.toString()) }
    // Keyed on the stored consumption, so picking a vehicle type (which resets consumption to that
    // type's default) also refreshes this text.
    val consumption = remember(s.settings.preferences.consumptionPer100Km) { mutableStateOf(s.settings.preferences.consumptionPer100Km.toString()) }
    Text(travelText("Vehicle profile", "Profil vehicul"), style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip calls setVehicleType, which also replaces the stored consumption with that
        // type's default.
        val vehicleTypes = listOf("petrol", "diesel", "hybrid", "electric")
        for (t in vehicleTypes) {
            val selected = s.settings.preferences.vehicleType == t
            FilterChip(selected = selected, onClick = { setVehicleType(vm, t) }, label = { Text(t) })
        }
    }
    // Any text is accepted while typing. It is checked and saved only by Save car through
    // applyVehicle.
    OutlinedTextField(
        value = consumptionOf(consumption),
        onValueChange = { setConsumption(consumption, it) },
        label = { Text(travelText("Consumption L/100km", "Consum L/100km")) },
        singleLine = true,
    )
    // Battery, charge, reserve and connector appear only for electric vehicles. When they are
    // hidden, Save still checks the battery and charge text, which then holds the stored values.
    if (s.settings.preferences.vehicleType == "electric") {
        OutlinedTextField(value = batteryOf(battery), onValueChange = { battery.value = it }, label = { Text(travelText("Battery kWh", "Baterie kWh")) }, singleLine = true)
        OutlinedTextField(value = chargeOf(charge), onValueChange = { setCharge(charge, it) }, label = { Text(travelText("Charge %", "Încărcare %")) }, singleLine = true)
        Text(travelText("Keep 15% battery as reserve.", "Păstrează 15% din baterie ca rezervă."))
        // The reserve percent is saved on each edit that parses as a number, without waiting for
        // Save car.
        DoubleField(travelText("Reserve", "Rezervă") + " %", vehicle.reservePercent) { value -> vm.settings { it.copy(vehicle = it.vehicle.copy(reservePercent = value)) } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Connector ids are stored as written and shown with underscores as spaces, for
            // example "type2 combo".
            for (c in listOf("type2_combo", "type2", "chademo", "tesla_supercharger")) {
                val selected = s.settings.vehicle.connector == c
                FilterChip(selected = selected, onClick = { setConnector(vm, c) }, label = { Text(c.replace('_', ' ')) })
            }
        }
    }
    // Saves all three draft fields in one step, or shows an error and saves none.
    Button(onClick = { applyVehicle(vm, consumption, battery, charge) }) {
        Text(travelText("Save car", "Salvează mașina"))
    }
    // The chip only ever sets the profile to "eco", and it shows as selected while the profile
    // equals "eco".
    FilterChip(selected = s.settings.preferences.profile == "eco", onClick = {
        vm.settings { st -> st.copy(preferences = st.preferences.copy(profile = "eco")) }
    }, label = { Text(travelText("Eco mode", "Mod eco")) })
}

@Composable
private fun DoubleField(
    label: String,
    value: Double,
    changed: (Double) -> Unit,
) {
    // The text resets whenever the stored value changes. A comma is accepted as the decimal
    // separator, so "12,5" saves 12.5. Text that does not parse stays in the field and changes
    // nothing.
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { next ->
            text = next
            next.replace(',', '.').toDoubleOrNull()?.let(changed)
        },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

private fun batteryOf(battery: MutableState<String>): String = battery.value

private fun chargeOf(charge: MutableState<String>): String = charge.value
private fun setCharge(charge: MutableState<String>, value: String) { charge.value = value }

private fun consumptionOf(consumption: MutableState<String>): String = consumption.value
private fun setConsumption(consumption: MutableState<String>, value: String) { consumption.value = value }

/** Switch the vehicle type and reset the consumption to that type's default. */
private fun setVehicleType(vm: NavViewModel, type: String) {
    // Type and consumption change in one update: "electric" gets 18.0 and every other type gets
    // 7.0.
    vm.settings { it.copy(preferences = it.preferences.copy(vehicleType = type, consumptionPer100Km = if (type == "electric") 18.0 else 7.0)) }
}

private fun setConnector(vm: NavViewModel, connector: String) {
    vm.settings { it.copy(vehicle = it.vehicle.copy(connector = connector)) }
}

/** Save consumption, battery capacity and current charge together. */
private fun applyVehicle(
    vm: NavViewModel,
    consumption: MutableState<String>,
    battery: MutableState<String>,
    charge: MutableState<String>,
) {
    val c = consumptionOf(consumption).toDoubleOrNull()
    val b = batteryOf(battery).toDoubleOrNull()
    val p = chargeOf(charge).toDoubleOrNull()
    // All ranges are inclusive. Consumption 6.5, battery 60 and charge 80 pass; a 4 kWh battery
    // fails and nothing is saved.
    if (c != null && c in 1.0..100.0 && b != null && b in 5.0..250.0 && p != null && p in 0.0..100.0) {
        // A single settings update writes consumption, battery and charge together, so a partial
        // save never happens.
        vm.settings {
            it.copy(
                preferences = it.preferences.copy(consumptionPer100Km = c),
                vehicle = it.vehicle.copy(batteryKwh = b, chargePercent = p),
            )
        }
    } else vm.error("Check consumption, battery capacity and charge.")
}

/** Whole minutes below an hour, e.g. "25 min"; hours and minutes above, e.g. "1 h 5 min". */
internal fun duration(seconds: Double): String {
    // Rounding happens before the split: 89 s gives 1 min, 3570 s rounds to 60 and shows "1 h 0
    // min", and 3900 s shows "1 h 5 min".
    val minutes = (seconds / 60).roundToInt()
    return if (minutes < 60) "$minutes min" else "${minutes / 60} h ${minutes % 60} min"
}

/** Metres below a kilometre, e.g. "850 m"; kilometres with one decimal above, e.g. "12.4 km". */
internal fun distance(meters: Double): String =
    if (meters < 1000) "${meters.roundToInt()} m" else "%.1f km".format(meters / 1000)

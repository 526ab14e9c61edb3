package ro.priledex.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ro.priledex.app.BuildConfig
import ro.priledex.app.data.StopSuggestion
import ro.priledex.app.platform.RuntimeState
import ro.priledex.domain.AreaTrafficObservation
import ro.priledex.domain.MappedPlace
import ro.priledex.domain.Place
import ro.priledex.domain.Waypoint
import ro.priledex.domain.offlineSegment
import ro.priledex.domain.usableEvRangeKm
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

@Composable
fun travelText(en: String, ro: String): String {
    // Romanian is used only when the first configured locale's language is "ro". Every other
    // language, including a Romanian locale listed second, falls back to English.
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
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }
    val offlineMaps by vm.offlineMaps.state.collectAsStateWithLifecycle()
    val activePlannedDrives by vm.store.plannedDrives.collectAsStateWithLifecycle(emptyList())
    // Priority order: the selected place, then the current location, then the last stop. It is
    // null only when all three are missing, which disables the focus-based buttons.
    val focus = s.selectedPlace?.coordinate ?: s.location?.coordinate ?: s.stops.lastOrNull()?.waypoint?.coordinate
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var downloadOnWifi by remember { mutableStateOf(true) }
    var chargers by remember { mutableStateOf(listOf<MappedPlace>()) }
    var areaTraffic by remember { mutableStateOf(listOf<AreaTrafficObservation>()) }
    var chargingPlan by remember { mutableStateOf(listOf<StopSuggestion>()) }
    var pendingReminder by remember { mutableStateOf<LocalDateTime?>(null) }
    // The result is ignored, so the drive is planned whether the permission was granted or denied.
    // Clearing pendingReminder first means a later callback with nothing pending plans nothing.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        val arriveAt = pendingReminder ?: return@rememberLauncherForActivityResult
        pendingReminder = null
        vm.planDrive(arriveAt)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(travelText("Travel tools", "Instrumente de călătorie"), style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching tabs clears the note so a message from one tool does not appear under
            // another.
            listOf(
                travelText("Offline", "Offline"),
                travelText("Plan a drive", "Planifică"),
                travelText("Vehicle", "Vehicul"),
                travelText("Traffic", "Trafic"),
                travelText("Transit", "Transport public"),
            ).forEachIndexed { index, label -> FilterChip(tab == index, { tab = index; note = null }, { Text(label) }) }
        }

        when (tab) {
            0 -> {
                // This effect lives inside the tab-0 branch, so it runs again each time the
                // Offline tab is re-entered, refreshing the map list.
                LaunchedEffect(Unit) { vm.offlineMaps.refresh() }
                Text(travelText("Offline routing & search", "Rute și căutare offline"), style = MaterialTheme.typography.titleMedium)
                Text(
                    travelText(
                        "Road packs cover 5° × 5° areas and can be hundreds of MB. Romania spans four packs. Download over Wi-Fi before travelling.",
                        "Pachetele de drumuri acoperă zone de 5° × 5° și pot avea sute de MB. România ocupă patru pachete. Descarcă prin Wi-Fi înainte de plecare.",
                    ),
                )
                Row { Checkbox(downloadOnWifi, { downloadOnWifi = it }); Text(travelText("Download roads over Wi-Fi only", "Descarcă drumurile doar prin Wi-Fi"), Modifier.padding(top = 12.dp)) }
                // The pack for the focus coordinate comes first, followed by the four fixed packs.
                // distinct() drops the repeat when the focus falls inside one of them. The list is
                // recomputed only when focus changes.
                remember(focus) { listOfNotNull(focus?.let(::offlineSegment)).plus(listOf("E20_N40.rd5", "E25_N40.rd5", "E20_N45.rd5", "E25_N45.rd5")).distinct() }.forEach { pack ->
                    RoadPackRow(pack, downloadOnWifi, vm, busy = s.busy || nav.session != null)
                }
                Row {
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
                        // Success and failure both end up as a note. A failure with no message
                        // falls back to a generic text.
                        note = runCatching { vm.offlinePlaces.download() }
                            .fold({ "Place search downloaded." }, { it.message ?: "Download failed." })
                        busy = false
                    }
                }, enabled = !busy) {
                    // Checked on every recomposition. Clearing busy after a download recomposes
                    // the button, so the label switches to "Update".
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
                    // Disabled while a map download is reporting progress, so only one area
                    // downloads at a time.
                    OutlinedButton(onClick = { focus?.let { vm.offlineMaps.downloadAround(it, "Offline area") } }, enabled = focus != null && offlineMaps.progress == null) {
                        Text(travelText("Download around selected place", "Descarcă zona din jurul locației selectate"))
                    }
                }
                offlineMaps.progress?.let {
                    Text(it)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                offlineMaps.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Sizes are in decimal megabytes (10^6 bytes).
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
                // With no selected route, the reminder button is disabled.
                val activeRoute = s.routes.getOrNull(s.selectedRoute)
                Text(travelText("Arrive by", "Sosește la"), style = MaterialTheme.typography.titleMedium)
                // These are remembered inside the tab branch, so leaving the tab and returning
                // resets them to the defaults derived from the current time.
                var date by remember { mutableStateOf(LocalDate.now()) }
                var hour by remember { mutableIntStateOf(LocalTime.now().plusHours(1).hour) }
                var minute by remember { mutableIntStateOf(LocalTime.now().minute) }
                var showDate by remember { mutableStateOf(false) }
                var showTime by remember { mutableStateOf(false) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ showDate = true }) { Text(date.toString()) }
                    OutlinedButton({ showTime = true }) { Text("%02d:%02d".format(hour, minute)) }
                }
                if (showDate) {
                    // DatePicker works in UTC epoch millis. Converting at UTC start of day in both
                    // directions keeps the chosen calendar date from shifting by a day under a
                    // local offset.
                    val state = rememberDatePickerState(date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli())
                    DatePickerDialog(
                        onDismissRequest = { showDate = false },
                        confirmButton = { TextButton({ state.selectedDateMillis?.let { date = java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).toLocalDate() }; showDate = false }) { Text(travelText("OK", "OK")) } },
                    ) { DatePicker(state) }
                }
                if (showTime) {
                    // The final argument selects a 24-hour clock, matching the %02d:%02d label
                    // above.
                    val state = rememberTimePickerState(hour, minute, true)
                    AlertDialog(
                        onDismissRequest = { showTime = false },
                        confirmButton = { TextButton({ hour = state.hour; minute = state.minute; showTime = false }) { Text(travelText("OK", "OK")) } },
                        text = { TimePicker(state) },
                    )
                }
                Text(s.stops.lastOrNull()?.waypoint?.name ?: travelText("Request directions to a destination first.", "Cere mai întâi indicații către o destinație."))
                Text(
                    travelText(
                        "Reminder uses the current route estimate plus a 10 minute buffer, without live traffic. Android may delay delivery in battery-saving modes.",
                        "Notificarea folosește estimarea rutei plus 10 minute rezervă, fără trafic în timp real. Android poate întârzia notificarea în modul de economisire.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(onClick = {
                    val arriveAt = LocalDateTime.of(date, LocalTime.of(hour, minute))
                    // Without notification permission, ask first; the launcher callback plans the drive.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // This must be set before launching, because the launcher callback reads
                        // it to know which arrival time to plan.
                        pendingReminder = arriveAt
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        vm.planDrive(arriveAt)
                    }
                }, enabled = activeRoute != null) { Text(travelText("Set reminder", "Setează memento")) }
                // The departure time is stored in epoch millis and shown in the device's time
                // zone.
                activePlannedDrives.forEach { drive ->
                    ListItem(
                        headlineContent = { Text(drive.destination.name) },
                        supportingContent = { Text(travelText("Leave: ", "Plecare: ") + java.time.Instant.ofEpochMilli(drive.departureAtMillis).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("dd MMM HH:mm"))) },
                        trailingContent = { IconButton({ scope.launch { vm.store.deletePlannedDrive(drive.id); TravelReminders.cancel(context, drive.id) } }) { Text("×") } },
                    )
                }
            }
            2 -> {
                VehicleEditor(s, vm)
                // The selected route takes precedence. During navigation with no selected route,
                // the session's route is used.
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
                // The EV range, chargers and charging-stop tools appear only for the "electric"
                // vehicle type.
                if (s.settings.preferences.vehicleType == "electric") {
                    // Any exception from the range calculation shows 0 km. That makes the charging
                    // warning below appear for any route with a positive distance, and 0 is also
                    // what is passed to chargingStops.
                    val range = runCatching { usableEvRangeKm(s.settings.vehicle, s.settings.preferences.consumptionPer100Km) }.getOrDefault(0.0)
                    Text(travelText("Range above reserve: ", "Autonomie peste rezervă: ") + "%.0f km".format(range))
                    // The range is in km and the distance is in metres. For example, a 250 km
                    // range compares against 250,000 m.
                    if (route != null && route.distanceMeters > range * 1000) {
                        Text(travelText("Charging is needed before arrival.", "Este necesară încărcarea înainte de sosire."), color = MaterialTheme.colorScheme.error)
                    }
                    OutlinedButton(onClick = {
                        focus?.let { around ->
                            scope.launch {
                                busy = true
                                note = null
                                // A failure leaves the previous charger list on screen and only
                                // sets the note.
                                runCatching { vm.chargersNear(around) }
                                    .onSuccess { chargers = it; if (it.isEmpty()) note = "No mapped chargers nearby." }
                                    .onFailure { note = it.message }
                                busy = false
                            }
                        }
                    }, enabled = focus != null && !busy) { Text(travelText("Find chargers", "Caută încărcătoare")) }
                    chargers.forEach { charger ->
                        ListItem(
                            headlineContent = { Text(charger.name) },
                            supportingContent = { Text(charger.tags.filterKeys { it.startsWith("socket:") }.map { "${it.key.removePrefix("socket:")}: ${it.value}" }.joinToString(" · ")) },
                            modifier = Modifier.clickable {
                                // While navigating, the charger is offered as a stop preview
                                // instead of replacing the active trip. Otherwise it becomes the
                                // destination and directions are requested.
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
                        // This drops every stop up to and including legIndex, keeping the stop the
                        // current leg heads to. With stops [start, A, B] on leg 0, this gives [A,
                        // B]. Missing progress counts as leg 0.
                        val remaining = session.trip.stops.drop((nav.progress?.legIndex ?: 0) + 1).map { it.waypoint }
                        // Without a current fix, the list is empty, which keeps the charging-stops
                        // button disabled (it needs at least two waypoints).
                        if (current != null) listOf(Waypoint(name = "Current location", coordinate = current)) + remaining else emptyList()
                    } ?: s.stops.map { it.waypoint }
                    OutlinedButton(onClick = {
                        scope.launch {
                            busy = true
                            note = null
                            runCatching { vm.chargingStops(waypoints, range) }
                                .onSuccess { chargingPlan = it; if (it.isEmpty()) note = "No charging stops needed." }
                                .onFailure { note = it.message }
                            busy = false
                        }
                    }, enabled = waypoints.size >= 2 && !busy) { Text(travelText("Charging stops", "Opriri de încărcare")) }
                    // extraSeconds is truncated to whole minutes, so 150 s shows as "+2 min".
                    chargingPlan.forEach { stop ->
                        ListItem(
                            headlineContent = { Text(stop.place.name) },
                            supportingContent = { Text("+${(stop.extraSeconds / 60).toInt()} min · ${travelText("Mapped connector; live availability unknown", "Conector cartografiat; disponibilitate necunoscută")}") },
                            modifier = Modifier.clickable { vm.select(stop.place) },
                        )
                    }
                    s.stopPreview?.let { preview ->
                        OutlinedCard {
                            Column(Modifier.padding(12.dp)) {
                                // The first trip stop is skipped, so the card lists only the stops
                                // after the origin.
                                Text(preview.trip.stops.drop(1).joinToString(" → ") { it.waypoint.name })
                                Text(duration(preview.route.durationSeconds))
                                // The map is shown only when the preview was actually applied.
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
                OutlinedButton(onClick = {
                    focus?.let { around ->
                        scope.launch {
                            busy = true
                            note = null
                            runCatching { vm.areaTraffic(around) }
                                .onSuccess { areaTraffic = it; if (it.isEmpty()) note = "No recent observations nearby." }
                                .onFailure { note = it.message }
                            busy = false
                        }
                    }
                }, enabled = focus != null && !busy) { Text(travelText("Share observations", "Trimite observații")) }
                // One line per observed area, showing its speed and how many contributors it has.
                areaTraffic.forEach { area ->
                    Text("%.0f km/h · %d".format(area.speedKph, area.contributors) + travelText(" contributors", " participanți"))
                }
            }
            4 -> TransitPanel(s, vm)
        }

        // busy and note are shared by all tabs. The progress bar and message show below whichever
        // tab is open.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        note?.let { Text(it) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun RoadPackRow(
    pack: String,
    wifiOnly: Boolean,
    vm: NavViewModel,
    busy: Boolean,
) {
    ListItem(
        headlineContent = { Text(pack) },
        modifier = Modifier,
        trailingContent = {
            val online = wifiOnly && BuildConfig.ROUTE_ROAD_BASE_URL.isNotBlank() && BuildConfig.ROUTE_ROAD_BASE_URL.startsWith("https://")
            Button(onClick = { vm.installRoadPack(pack, online = online) }, enabled = !busy) { Text("OK") }
        },
    )
}

@Composable
private fun VehicleEditor(
    screen: ScreenState,
    vm: NavViewModel,
) {
    val settings = screen.settings
    Text(travelText("Vehicle profile", "Profil vehicul"), style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(settings.vehicle.name, { value -> vm.settings { it.copy(vehicle = it.vehicle.copy(name = value)) } }, label = { Text(travelText("Vehicle name", "Nume vehicul")) }, modifier = Modifier.fillMaxWidth())
    // The field value comes from settings, and only an exact match with one of
    // TravelModels.vehicleTypes is stored. Any other keystroke keeps the previous type, so the
    // field never shows a partial entry.
    OutlinedTextField(
        value = settings.preferences.vehicleType,
        onValueChange = { value -> vm.settings { it.copy(preferences = it.preferences.copy(vehicleType = TravelModels.vehicleTypes.firstOrNull { type -> type == value } ?: it.preferences.vehicleType)) } },
        label = { Text("Type: car, van, truck, or electric") },
        modifier = Modifier.fillMaxWidth(),
    )
    DoubleField(travelText("Battery total", "Capacitate baterie") + " (kWh)", settings.vehicle.batteryCapacityKwh) { value -> vm.settings { it.copy(vehicle = it.vehicle.copy(batteryCapacityKwh = value)) } }
    DoubleField(travelText("Usable battery", "Baterie utilă") + " (kWh)", settings.vehicle.usableBatteryKwh) { value -> vm.settings { it.copy(vehicle = it.vehicle.copy(usableBatteryKwh = value)) } }
    DoubleField(travelText("Reserve", "Rezervă") + " %", settings.vehicle.reservePercent) { value -> vm.settings { it.copy(vehicle = it.vehicle.copy(reservePercent = value)) } }
    DoubleField("Fuel L/100 km", settings.preferences.estimatedFuelPer100Km) { value -> vm.settings { it.copy(preferences = it.preferences.copy(estimatedFuelPer100Km = value)) } }
    DoubleField("EV kWh/100 km", settings.preferences.consumptionPer100Km) { value -> vm.settings { it.copy(preferences = it.preferences.copy(consumptionPer100Km = value)) } }
}

@Composable
private fun DoubleField(
    label: String,
    value: Double,
    changed: (Double) -> Unit,
) {
    // The text is keyed on value, so it resets whenever the stored number changes. Input that does
    // not parse stays in the field without updating settings.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // A comma is accepted as the decimal separator: "3,5" is stored as 3.5.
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

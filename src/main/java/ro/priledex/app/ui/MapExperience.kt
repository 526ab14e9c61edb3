/*
 * Compose screens of the phone app. PrileDexApp reads the view model's screen state and the
 * navigation runtime's state and applies the theme. It then shows either MapExperience or a menu
 * section, with the welcome dialog on top until onboarding is done. MapExperience stacks the route
 * map, a top column with search or the drive panel and status cards, and a bottom column with the
 * place and directions card. The two columns' measured heights keep the map camera and the bottom
 * card clear of the other content. Every action goes to NavViewModel; the composables hold only UI
 * flags such as open menus and sheets.
 */
package ro.priledex.app.ui

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.priledex.app.R
import ro.priledex.app.platform.RuntimeState
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.addStopIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.addStopText
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.cancelIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.changeStartButtonContent
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.chooseStartIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.chooseStartText
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.clearSearchIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.closeIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.enableLocationButtonContent
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.menuIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.moreIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.originalRouteButtonContent
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.recenterIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.reportEventIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.restoreButtonContent
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.savePlaceIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.searchLeadingIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.searchMapsPlaceholder
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.closePlaceIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.navigationMenuIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.setStartIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.setStartText
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.shareDestinationText
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.shareIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.turnOnLocationButtonContent
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.Place
import ro.priledex.domain.RouteStatus

/** The phone app: the theme the settings choose, the section the menu opens, and onboarding the first time. */
@Composable
fun PrileDexApp(vm: NavViewModel) {
    // Both flows are collected only while the lifecycle is at least started, so the UI stops
    // reading while the app is in the background.
    val s by vm.state.collectAsStateWithLifecycle()
    val nav by vm.runtime.state.collectAsStateWithLifecycle()
    // Only "dark" and "light" force a scheme; "system" and any other value follow the device
    // setting.
    val dark = when (s.settings.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // The section string picks the whole screen: "map" shows the map, and every other
            // value shows a menu section.
            if (s.section == "map") MapExperience(s, nav, vm, dark) else SectionScreen(s, nav, vm)
            // Waiting for settingsLoaded keeps the dialog from flashing before the stored settings
            // arrive. The empty dismiss handler means only the button closes it.
            if (s.settingsLoaded && !s.settings.onboardingDone) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text(stringResource(R.string.welcome)) },
                    text = { Text(stringResource(R.string.onboarding_text)) },
                    confirmButton = { Button({ vm.settings { it.copy(onboardingDone = true) } }) { Text(stringResource(R.string.get_started)) } },
                )
            }
        }
    }
}

/** The first screen: the map under the search bar, the selected place, directions and the drive. */
@Composable
internal fun MapExperience(s: ScreenState, nav: RuntimeState, vm: NavViewModel, dark: Boolean) {
    val context = LocalContext.current
    // menu is the main dropdown and more is the place card's overflow menu; both close on dismiss
    // or on a choice.
    var menu by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    // reportSheet, toolsTab and tappedReport decide which sheet or dialog is drawn after the Box.
    // A null toolsTab means the drive tools sheet is closed, and a number picks its tab.
    var reportSheet by remember { mutableStateOf(false) }
    var toolsTab by remember { mutableStateOf<Int?>(null) }
    var tappedReport by remember { mutableStateOf<IncidentReport?>(null) }
    // A counter rather than a flag: each recenter tap gives RouteMap a new value, even on two taps
    // in a row.
    var recenter by remember { mutableIntStateOf(0) }
    // The camera keeps the route clear of the bottom panel; its height reaches the map through the inset collector.
    var panelHeight by remember { mutableIntStateOf(0) }
    // The bottom panel stays below the search bar: its card scrolls in the height left under it.
    var topHeight by remember { mutableIntStateOf(0) }
    // Written through CameraBottomInsetCollector from panelHeight and passed to RouteMap as
    // bottomInset.
    val cameraBottomInset = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so one collector lives as long as the screen; snapshotFlow emits whenever
    // panelHeight takes a new value.
    LaunchedEffect(Unit) { snapshotFlow { panelHeight }.collect(CameraBottomInsetCollector(cameraBottomInset)) }
    // The callback ignores the grant result and calls startMapLocation() either way.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.startMapLocation() }
    // Location is read again on each return, e.g. after it was turned on in the system settings.
    LifecycleResumeEffect(Unit) {
        // mapVisible is true only between resume and pause, and the cleanup also clears it when
        // the screen leaves composition.
        vm.mapVisible = true
        vm.startMapLocation()
        onPauseOrDispose { vm.mapVisible = false }
    }
    // Keyed on whether a location is known, so reports refresh once at start and again when the
    // first fix arrives or the fix is lost, not on every move.
    LaunchedEffect(s.location == null) { vm.refreshReports() }
    val session = nav.session
    // A spoken report with a category is sent at once; a bare "report" opens the sheet to pick one.
    val voiceReport = { category: String? -> if (category != null) vm.handleVoice("report $category") else { toolsTab = null; vm.openReport(); reportSheet = true } }
    Box(Modifier.fillMaxSize()) {
        // During a drive the map shows the session's route and stops and the engine's raw
        // position. Otherwise it shows the selected preview route, the planned stops and the view
        // model's location. The service's reports are used whenever it has any.
        RouteMap(
            Modifier.fillMaxSize(), session?.route ?: s.routes.getOrNull(s.selectedRoute), session?.trip?.stops ?: s.stops,
            s.selectedPlace, nav.progress?.raw ?: s.location, session != null, s.settings.headingUp, recenter,
            onPoint = { vm.select(Place("map:${it.lat},${it.lon}", context.getString(R.string.selected_on_map), coordinate = it)) },
            onError = { vm.fail(R.string.map_failed) }, bottomInset = cameraBottomInset.intValue, navigationProgress = nav.progress, dark = dark,
            simulation = session?.simulation == true, reports = nav.reports.ifEmpty { s.reports }, onReport = { tappedReport = it },
            traffic = s.trafficObservations,
        )
        // onSizeChanged comes before the status-bar and 12 dp padding, so topHeight includes them;
        // the bottom column uses it as its top padding.
        Column(Modifier.fillMaxWidth().onSizeChanged { topHeight = it.height }.statusBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a session the top shows search; during a drive the menu button and
            // NavigationPanel take its place.
            if (session == null) {
                OutlinedTextField(
                    s.query, vm::query, Modifier.fillMaxWidth(), placeholder = searchMapsPlaceholder, leadingIcon = searchLeadingIcon,
                    trailingIcon = {
                        Row {
                            // The clear button appears only once there is text; the voice and menu
                            // buttons are always shown.
                            if (s.query.isNotEmpty()) IconButton({ vm.query("") }, content = clearSearchIcon)
                            VoiceCommandButton(vm, { toolsTab = it }, voiceReport)
                            IconButton({ menu = true }, content = menuIcon)
                        }
                    },
                    singleLine = true,
                )
                // Choosing a result clears the query first, then selects the place.
                s.results.forEach { place ->
                    ListItem({ Text(place.name) }, Modifier.clickable { vm.query(""); vm.select(place) }, supportingContent = { Text(place.address) })
                }
                // No results shows only once s.searched is set for a query of at least two
                // characters with no error, so short or failed queries stay silent.
                if (s.searched && s.results.isEmpty() && s.query.length >= 2 && s.error == null) Text(stringResource(R.string.no_results))
            } else {
                IconButton({ menu = true }, content = navigationMenuIcon)
                NavigationPanel(nav, s, vm, voiceReport) { toolsTab = it }
            }
            DropdownMenu(menu, { menu = false }) {
                // Each entry sets the section string that PrileDexApp reads, which replaces the
                // map screen.
                listOf("travel" to R.string.travel_tools, "places" to R.string.saved_places, "trips" to R.string.trips, "settings" to R.string.settings).forEach { (section, label) ->
                    DropdownMenuItem({ Text(stringResource(label)) }, { menu = false; vm.section(section) })
                }
            }
            // At most one prompt shows: a missing permission first, then location turned off in
            // the system, whose button opens the system settings page.
            if (!s.permission) {
                Button({ permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }, content = enableLocationButtonContent)
            } else if (!s.locationEnabled) {
                Button({ context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, content = turnOnLocationButtonContent)
            }
            // During a drive the service's connection flag is used; otherwise the view model's
            // flag is.
            if (!(if (session != null) nav.connected else s.connected)) Text(stringResource(R.string.connection_lost), color = MaterialTheme.colorScheme.error)
            s.locationIssue?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Shown while choosingOrigin is set; the cancel button calls chooseStart(false).
            if (s.choosingOrigin) {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        chooseStartIcon()
                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            chooseStartText()
                            Text(stringResource(R.string.choose_start_help), style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton({ vm.chooseStart(false) }, content = cancelIcon)
                    }
                }
            }
            // Offers the saved session, named by its last stop, to resume with restore(true) or to
            // discard with restore(false).
            s.restore?.let { saved ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.restore_help))
                        Text(saved.trip.stops.last().waypoint.name, style = MaterialTheme.typography.titleMedium)
                        Row {
                            Button({ vm.restore(true) }, content = restoreButtonContent)
                            TextButton({ vm.restore(false) }) { Text(stringResource(R.string.discard)) }
                        }
                    }
                }
            }
            // Shown while recoveryOriginal is set; originalRoute(true) goes back to the original
            // route and originalRoute(false) keeps the current one.
            s.recoveryOriginal?.let {
                Row {
                    OutlinedButton({ vm.originalRoute(true) }, content = originalRouteButtonContent)
                    TextButton({ vm.originalRoute(false) }) { Text(stringResource(R.string.keep_route)) }
                }
            }
        }
        // Top padding of topHeight keeps this column below the search area; during a drive it is
        // 0. onSizeChanged comes after that padding, so panelHeight covers the content, the
        // navigation-bar inset and 12 dp, but not the top padding.
        Column(Modifier.align(Alignment.BottomCenter).padding(top = with(LocalDensity.current) { if (session == null) topHeight.toDp() else 0.dp }).fillMaxWidth().onSizeChanged { panelHeight = it.height }.navigationBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.End) {
                // openReport() runs before the sheet opens, as on the voice path.
                IconButton({ vm.openReport(); reportSheet = true }, content = reportEventIcon)
                IconButton({ recenter++ }, content = recenterIcon)
            }
            MessageCard(s, nav, vm)
            val place = s.selectedPlace
            // The card appears for a selected place or for a trip of at least two stops, and never
            // during a drive.
            if (session == null && (place != null || s.stops.size >= 2)) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (place != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(place.name, style = MaterialTheme.typography.titleLarge)
                                    if (place.address.isNotBlank()) Text(place.address)
                                }
                                IconButton({ vm.savePlace(place) }, content = savePlaceIcon)
                                Box {
                                    IconButton({ more = true }, content = moreIcon)
                                    DropdownMenu(more, { more = false }) {
                                        // Each choice closes the overflow menu before it acts.
                                        DropdownMenuItem(shareDestinationText, { more = false; shareDestination(context, place.name, place.coordinate) }, leadingIcon = shareIcon)
                                        DropdownMenuItem(setStartText, { more = false; vm.setStart(place) }, leadingIcon = setStartIcon)
                                        DropdownMenuItem(addStopText, { more = false; vm.addStop(place) }, leadingIcon = addStopIcon)
                                    }
                                }
                                IconButton({ vm.resetDrive() }, content = closePlaceIcon)
                            }
                            MappedPlaceDetails(place, vm)
                        }
                        RoutePanel(s, vm)
                    }
                }
            }
        }
    }
    // Sheets and dialogs are drawn after the Box, so they sit above the map and both columns. Each
    // one gets a callback that resets its own flag.
    if (reportSheet) RoadReportSheet(s, nav, vm) { reportSheet = false }
    tappedReport?.let { ReportDetails(it, s, nav, vm) { tappedReport = null } }
    toolsTab?.let { DriveToolsSheet(s, nav, vm, it, voiceReport) { toolsTab = null } }
}

/** What the view model and the service report, until dismissed. */
@Composable
private fun MessageCard(s: ScreenState, nav: RuntimeState, vm: NavViewModel) {
    (s.error ?: s.info ?: nav.message)?.let { message ->
        Card(Modifier.fillMaxWidth()) {
            // Only one message shows: an error first, then info, then the service's message. Only
            // an error uses the error colour.
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f), color = if (s.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                // Whichever source the text came from, the close button calls dismissMessage().
                IconButton({ vm.dismissMessage() }, content = closeIcon)
            }
        }
    }
}

/** Directions: the start, route choices, travel mode, route options, the estimate and the start buttons. */
@Composable
private fun RoutePanel(s: ScreenState, vm: NavViewModel) {
    // Before any route exists, only the directions button shows; busy disables it and switches its
    // label.
    if (s.routes.isEmpty()) {
        Button({ vm.directions() }, enabled = !s.busy) { Text(stringResource(if (s.busy) R.string.finding_route else R.string.directions)) }
        return
    }
    // Reads the first and last stop names, so the route list is expected to come with a non-empty
    // stop list.
    Text(stringResource(R.string.from_to, s.stops.first().waypoint.name, s.stops.last().waypoint.name))
    OutlinedButton({ vm.chooseStart() }, content = changeStartButtonContent)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip shows one route's duration and distance, and the selected index marks the
        // chosen route.
        s.routes.forEachIndexed { index, route ->
            FilterChip(s.selectedRoute == index, { vm.chooseRoute(index) }, { Text("${duration(route.durationSeconds)} · ${distance(route.distanceMeters)}") })
        }
    }
    TravelModeChips(s, vm)
    val preferences = s.settings.preferences
    // The checkbox callback maps by position: 0 is tolls, 1 highways, 2 ferries and anything else
    // unpaved. This list's order must match the when below.
    listOf(
        R.string.avoid_tolls to preferences.avoidTolls, R.string.avoid_highways to preferences.avoidHighways,
        R.string.avoid_ferries to preferences.avoidFerries, R.string.avoid_unpaved to preferences.avoidUnpaved,
    ).forEachIndexed { index, (label, checked) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked, { on ->
                vm.routeOptions {
                    when (index) {
                        0 -> it.copy(avoidTolls = on)
                        1 -> it.copy(avoidHighways = on)
                        2 -> it.copy(avoidFerries = on)
                        else -> it.copy(avoidUnpaved = on)
                    }
                }
            })
            Text(stringResource(label))
        }
    }
    // Shown only when the selected route has an energy estimate. It uses one decimal in the device
    // locale, so an amount of 12.34 reads as 12.3 followed by its unit.
    s.routes.getOrNull(s.selectedRoute)?.energyEstimate?.let { Text("%.1f %s".format(it.amount, it.unit)) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Starting for real is disabled while a start is pending; simulate stays enabled.
        Button({ vm.startNavigation(false) }, enabled = !s.startingNavigation) { Text(stringResource(R.string.start_navigation)) }
        OutlinedButton({ vm.startNavigation(true) }) { Text(stringResource(R.string.simulate)) }
    }
    if (s.startingNavigation) Text(stringResource(R.string.navigation_fix_help))
}

/** During a drive: the maneuver, distances, speed, alerts ahead, arrival and the drive's controls. */
@Composable
private fun NavigationPanel(nav: RuntimeState, s: ScreenState, vm: NavViewModel, onReport: (String?) -> Unit, onDriveTools: (Int) -> Unit) {
    // Draws nothing without a session; progress may still be null before the first fix.
    val session = nav.session ?: return
    val progress = nav.progress
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The next maneuver, which maneuverDistanceMeters leads to.
            val leg = session.route.legs.getOrNull(progress?.legIndex ?: 0)
            // Shows the maneuver after maneuverIndex: at index 2 that is maneuvers[3]. Beyond the
            // end it falls back to the leg's last maneuver, and without progress index 0 gives
            // maneuvers[1].
            val maneuver = leg?.maneuvers?.getOrNull((progress?.maneuverIndex ?: 0) + 1) ?: leg?.maneuvers?.lastOrNull()
            // With no maneuver at all, the waiting-for-GPS text stands in.
            Text(maneuver?.instruction ?: stringResource(R.string.waiting_gps), style = MaterialTheme.typography.titleLarge)
            progress?.let {
                // Minutes are truncated, so 359 seconds remaining reads as 5 minutes.
                Text("${distance(it.maneuverDistanceMeters)} · ${stringResource(R.string.duration_minutes, (it.remainingSeconds / 60).toInt())} · ${distance(it.remainingMeters)}")
                when (it.status) {
                    // legIndex + 1 turns the zero-based leg into a count: leg 0 of a three-leg
                    // route shows 1 of 3.
                    RouteStatus.AT_STOP -> Text(stringResource(R.string.stop_progress, it.legIndex + 1, session.route.legs.size))
                    RouteStatus.ARRIVED -> Text(stringResource(R.string.arrived))
                    RouteStatus.OFF_ROUTE -> Text(stringResource(R.string.off_route_help))
                    RouteStatus.POOR_GPS -> Text(stringResource(R.string.poor_gps))
                    RouteStatus.STALE_GPS -> Text(stringResource(R.string.stale_gps))
                    RouteStatus.WAITING_FOR_GPS -> Text(stringResource(R.string.waiting_gps))
                    else -> Unit
                }
                DrivingSpeedPanel(it)
            }
            // The alert line shows the report's category label and its distance, in the error
            // colour.
            nav.alert?.let { Text("${stringResource(reportLabel(it.report.category))} · ${distance(it.distanceMeters)}", color = MaterialTheme.colorScheme.error) }
            if (nav.rerouting) Text(stringResource(R.string.rerouting))
            if (session.simulation) Text(stringResource(R.string.simulation))
            // Shown while a stop preview is held; its duration comes from the previewed route.
            s.stopPreview?.let {
                Text("${stringResource(R.string.new_route_preview)}: ${duration(it.route.durationSeconds)}")
                Button({ vm.applyStopPreview() }) { Text(stringResource(R.string.use_new_route)) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button({ vm.endNavigation() }) { Text(stringResource(R.string.end_navigation)) }
                OutlinedButton({ vm.recalculate() }) { Text(stringResource(R.string.recalculate)) }
                OutlinedButton({ onDriveTools(0) }) { Text(stringResource(R.string.drive_tools)) }
                // The voice button gets the drive tools opener and the report callback, like the
                // one in the search field.
                VoiceCommandButton(vm, onDriveTools, onReport)
            }
        }
    }
}

/** The sections the menu opens: travel tools, saved places, trips and settings. */
@Composable
private fun SectionScreen(s: ScreenState, nav: RuntimeState, vm: NavViewModel) {
    // System back in any section returns to the map.
    BackHandler { vm.section("map") }
    // Travel tools get a plain column, without the full-size scrolling layout used by the other
    // sections.
    if (s.section == "travel") return Column(Modifier.statusBarsPadding()) {
        TextButton({ vm.section("map") }) { Text(stringResource(R.string.back_to_map)) }
        MessageCard(s, nav, vm)
        TravelToolsScreen(s, nav, vm)
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton({ vm.section("map") }) { Text(stringResource(R.string.back_to_map)) }
        MessageCard(s, nav, vm)
        // Any section string other than places or trips shows settings.
        when (s.section) {
            "places" -> PlacesSection(s, vm)
            "trips" -> TripsSection(s, vm)
            else -> SettingsSection(s, vm)
        }
    }
}

@Composable
private fun PlacesSection(s: ScreenState, vm: NavViewModel) {
    // Opening a place switches to the map first, then selects it there.
    val open = { place: Place -> vm.section("map"); vm.select(place) }
    // Home is listed above the saved places only when one is set.
    s.settings.home?.let { home -> ListItem({ Text(home.name) }, Modifier.clickable { open(home) }, overlineContent = { Text(travelText("Home", "Acasă")) }) }
    Text(stringResource(R.string.saved_places), style = MaterialTheme.typography.titleLarge)
    if (s.savedPlaces.isEmpty()) Text(stringResource(R.string.empty_saved))
    s.savedPlaces.forEach { place ->
        ListItem({ Text(place.name) }, Modifier.clickable { open(place) }, trailingContent = { TextButton({ vm.deletePlace(place) }) { Text(stringResource(R.string.remove)) } })
    }
    Text(stringResource(R.string.recent), style = MaterialTheme.typography.titleLarge)
    s.recents.forEach { place -> ListItem({ Text(place.name) }, Modifier.clickable { open(place) }) }
}

@Composable
private fun TripsSection(s: ScreenState, vm: NavViewModel) {
    Text(stringResource(R.string.trip_planner), style = MaterialTheme.typography.titleLarge)
    // editTrip always takes both the name and the recurring flag, so each control passes the
    // other's current value.
    OutlinedTextField(s.tripName, { vm.editTrip(it, s.recurring) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.trip_name)) })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(s.recurring, { vm.editTrip(s.tripName, it) })
        Text(stringResource(R.string.recurring))
    }
    if (s.stops.isEmpty()) Text(stringResource(R.string.empty_trip))
    s.stops.forEachIndexed { index, stop ->
        ListItem({ Text(stop.waypoint.name) }, trailingContent = {
            Row {
                // Move buttons are hidden where a stop cannot move: there is no up for the first
                // stop and no down for the last.
                if (index > 0) TextButton({ vm.moveStop(index, index - 1) }) { Text(stringResource(R.string.move_up)) }
                if (index < s.stops.lastIndex) TextButton({ vm.moveStop(index, index + 1) }) { Text(stringResource(R.string.move_down)) }
                TextButton({ vm.removeStop(index) }) { Text(stringResource(R.string.remove)) }
            }
        })
    }
    Text(stringResource(R.string.find_add_stop))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Optimising needs at least three stops and no running request. Saving and previewing need
        // two, the fewest a route can join.
        Button({ vm.optimize() }, enabled = s.stops.size >= 3 && !s.busy) { Text(stringResource(R.string.optimize)) }
        Button({ vm.saveTrip() }, enabled = s.stops.size >= 2) { Text(stringResource(R.string.save_trip)) }
        // Preview switches to the map before asking for directions, so the result shows there.
        OutlinedButton({ vm.section("map"); vm.directions() }, enabled = s.stops.size >= 2) { Text(stringResource(R.string.preview)) }
        TextButton({ vm.resetDrive() }) { Text(stringResource(R.string.new_trip)) }
    }
    Text(stringResource(R.string.saved_trips), style = MaterialTheme.typography.titleLarge)
    s.savedTrips.forEach { trip ->
        ListItem({ Text(trip.name) }, Modifier.clickable { vm.openTrip(trip) }, supportingContent = { Text(stringResource(R.string.trip_stop_count, trip.stops.size)) },
            trailingContent = { TextButton({ vm.deleteTrip(trip) }) { Text(stringResource(R.string.remove)) } })
    }
}

@Composable
private fun SettingsSection(s: ScreenState, vm: NavViewModel) {
    // Held only in this composition; leaving the section drops an open confirmation.
    var confirmDelete by remember { mutableStateOf(false) }
    val settings = s.settings
    Text(stringResource(R.string.settings), style = MaterialTheme.typography.titleLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // These are the theme strings PrileDexApp checks; "system" falls through to the device
        // setting there.
        listOf("system" to R.string.system_theme, "light" to R.string.light_theme, "dark" to R.string.dark_theme).forEach { (theme, label) ->
            FilterChip(settings.theme == theme, { vm.settings { it.copy(theme = theme) } }, { Text(stringResource(label)) })
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chosen tag is also sent with the service's reroute requests as
        // settings.voiceLanguage.
        listOf("en-US" to R.string.english, "ro-RO" to R.string.romanian).forEach { (language, label) ->
            FilterChip(settings.voiceLanguage == language, { vm.settings { it.copy(voiceLanguage = language) } }, { Text(stringResource(label)) })
        }
    }
    val preferences = settings.preferences
    // As in RoutePanel, the switch maps by position: 0 is voice, 1 heading up, 2 alert sound, 3
    // route lock and anything else automatic rerouting. The list and the when must stay in the
    // same order.
    listOf(
        R.string.voice to settings.voice, R.string.heading_up to settings.headingUp, R.string.alert_sound to settings.alertSound,
        R.string.route_lock to preferences.routeLock, R.string.automatic_rerouting to preferences.automaticRerouting,
    ).forEachIndexed { index, (label, checked) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(label), Modifier.weight(1f))
            Switch(checked, { on ->
                vm.settings {
                    when (index) {
                        0 -> it.copy(voice = on)
                        1 -> it.copy(headingUp = on)
                        2 -> it.copy(alertSound = on)
                        3 -> it.copy(preferences = it.preferences.copy(routeLock = on))
                        else -> it.copy(preferences = it.preferences.copy(automaticRerouting = on))
                    }
                }
            })
        }
    }
    // With route lock on, the threshold text changes and the minute chips below are disabled.
    Text(stringResource(if (preferences.routeLock) R.string.threshold_unavailable else R.string.threshold_help))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(5, 10, 15).forEach { minutes ->
            FilterChip(preferences.rerouteMinutes == minutes, { vm.settings { it.copy(preferences = it.preferences.copy(rerouteMinutes = minutes)) } },
                { Text(stringResource(R.string.duration_minutes, minutes)) }, enabled = !preferences.routeLock)
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The route profile goes through routeOptions, like the avoid options, rather than through
        // settings.
        listOf("balanced" to R.string.balanced, "fastest" to R.string.fastest, "eco" to R.string.eco_route, "comfortable" to R.string.comfortable).forEach { (profile, label) ->
            FilterChip(preferences.profile == profile, { vm.routeOptions { it.copy(profile = profile) } }, { Text(stringResource(label)) })
        }
    }
    // Clearing onboardingDone brings back the welcome dialog that PrileDexApp shows.
    TextButton({ vm.settings { it.copy(onboardingDone = false) } }) { Text(stringResource(R.string.privacy_about)) }
    Button({ confirmDelete = true }) { Text(stringResource(R.string.delete_all)) }
    // deleteAll() runs only from the dialog's confirm button, and both buttons close the dialog
    // first.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.delete_all)) },
            text = { Text(stringResource(R.string.delete_help)) },
            confirmButton = { TextButton({ confirmDelete = false; vm.deleteAll() }) { Text(stringResource(R.string.delete_all)) } },
            dismissButton = { TextButton({ confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

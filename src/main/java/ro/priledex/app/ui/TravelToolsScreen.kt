package ro.priledex.app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ro.priledex.app.data.StopSuggestion
import ro.priledex.app.platform.OfflineMapState
import ro.priledex.domain.AreaTrafficObservation
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.MappedPlace
import ro.priledex.domain.PlannedDrive

internal const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

// Download buttons are disabled while no center is known or a download is running.
@Composable
private fun FlowRowScope.travelToolsScreenButtons(
    center: GeoCoordinate?,
    vm: NavViewModel,
    maps: OfflineMapState,
) {
    OutlinedButton(
        enabled = center != null && maps.progress == null,
        onClick = { center?.let { vm.offlineMaps.download(it, false) } },
    ) { Text("Caption 1") }
    OutlinedButton(
        enabled = center != null && maps.progress == null,
        onClick = { center?.let { vm.offlineMaps.download(it, true) } },
    ) { Text("Caption 2") }
}

internal fun tabSelected(
    i: Int,
    tab: MutableIntState,
    note: MutableState<String?>,
) {
    // Switching tabs drops any note left from the previous tab.
    tab.intValue = i
    note.value = null
}

internal fun reminderPermissionResult(
    vm: NavViewModel,
    pendingReminder: MutableState<Long?>,
    granted: Boolean,
) {
    val arrival = pendingReminder.value
    // The pending arrival is cleared before acting, so a later permission result cannot schedule
    // the same drive again.
    pendingReminder.value = null
    // A grant with no pending arrival still reports the error, because there is nothing to plan.
    if (granted && arrival != null) {
        vm.planDrive(arrival)
    } else {
        vm.error("Enable notifications to receive planned-drive reminders.")
    }
}

private fun refreshOfflineMaps(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    vm: NavViewModel,
    note: MutableState<String?>,
) {
    loading.value = true
    scope.launch {
        // A success clears the note, and a failure shows its message.
        note.value = vm.offlineMaps.refresh(context).exceptionOrNull()?.message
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
    // The picked date and time are read in the device zone. A time inside a daylight-saving gap is
    // moved forward by the gap, so 02:30 in a one-hour gap becomes 03:30.
    val arrival = LocalDateTime.of(date.value, LocalTime.of(hour.intValue, minute.intValue))
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Below API 33 notifications need no runtime grant, so the drive is planned at once.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        pendingReminder.value = arrival
        permission.launch(POST_NOTIFICATIONS)
    } else {
        vm.planDrive(arrival)
    }
}

private fun cancelPlannedDrive(
    context: Context,
    drive: PlannedDrive,
    scope: CoroutineScope,
    vm: NavViewModel,
) {
    // The reminder work is cancelled by its "planned:<id>" unique name before the stored drive is
    // deleted.
    WorkManager.getInstance(context).cancelUniqueWork("planned:" + drive.id)
    scope.launch { vm.deletePlannedDrive(drive) }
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
    // Without a known center nothing is searched and the loading flag is left unchanged.
    val center = c ?: return
    loading.value = true
    scope.launch {
        vm.nearbyChargers(center, s, context).onSuccess {
            chargers.value = it
            // Found chargers are also stored as places, not only shown.
            vm.upsertPlaces(it)
        }.onFailure { note.value = it.message }
        loading.value = false
    }
}

private fun planChargingStops(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    points: List<GeoCoordinate>,
    s: ScreenState,
    vm: NavViewModel,
    context: Context,
    range: Double,
    chargingStops: MutableState<List<StopSuggestion>>,
    note: MutableState<String?>,
) {
    loading.value = true
    scope.launch {
        vm.planChargingStops(points, s, context, range)
            .onSuccess {
                chargingStops.value = it
                // An empty result still counts as success, so a note explains it. On failure the
                // previous stops stay listed.
                note.value =
                    if (it.isEmpty()) "No charging stops are needed or found for this range." else null
            }.onFailure { note.value = "Charging planning failed: ${it.message}" }
        loading.value = false
    }
}

internal fun addChargingStop(vm: NavViewModel, stop: StopSuggestion) {
    vm.addChargingStop(stop.place)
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
    val center = c ?: return
    loading.value = true
    scope.launch {
        vm.defaultTrafficReport(center).onSuccess {
            observations.value = it
            note.value = null
        }.onFailure {
            note.value = "Traffic reports are unavailable: ${it.message}"
        }
        loading.value = false
    }
}

package ro.priledex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import ro.priledex.app.platform.RoadDownloadWorker

// One offline road segment: shows its download state and offers cancel, delete or download.
@Composable
private fun RoadPackRow(segment: String, wifiOnly: Boolean, vm: NavViewModel, locked: Boolean) {
    val context = LocalContext.current
    // Starts as an empty list, so the row shows "Not downloaded" until WorkManager reports. The
    // cancel button uses the same unique name.
    val info by WorkManager.getInstance(context)
        .getWorkInfosForUniqueWorkFlow("roads:$segment")
        .collectAsStateWithLifecycle(emptyList())
    // No record means nothing was queued, so the row counts as not running.
    val work = info.firstOrNull()
    // ENQUEUED and BLOCKED count as running, so a download waiting for Wi-Fi still offers cancel.
    val running = work?.state in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
    // Keyed on the work state, so the file is checked again when a download finishes.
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
            // A file on disk wins over an older FAILED record.
            installed -> travelText("Roads ready", "Drumuri pregătite")
            work?.state == WorkInfo.State.FAILED -> work.outputData.getString("error") ?: travelText("Download failed", "Descărcare eșuată")
            // Integer division, so 2_500_000 bytes shows as 2 MB. Missing progress shows 0.
            running -> "${work?.progress?.getLong("bytes", 0)?.div(1_000_000)} MB · ${travelText("downloading / waiting for Wi-Fi", "descărcare / așteaptă Wi-Fi")}"
            else -> travelText("Not downloaded", "Nedescărcat")
        }) },
        trailingContent = { Row {
            // Cancel stays enabled while locked; only delete is disabled.
            if (running) IconButton({ WorkManager.getInstance(context).cancelUniqueWork("roads:$segment") }) { Icon(Icons.Outlined.Close, null) }
            else if (installed) IconButton({ File(vm.offlineRouter.directory, segment).delete(); installed = false }, enabled = !locked) { Icon(Icons.Outlined.Delete, travelText("Delete", "Șterge")) }
            else IconButton({ RoadDownloadWorker.download(context, segment, wifiOnly) }) { Icon(Icons.Outlined.CloudDownload, travelText("Download", "Descarcă")) }
        } }
    )
}

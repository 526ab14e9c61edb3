/*
 * Tests RoadDownloadWorker in three ways. A segment download lands in OfflineRouter's directory
 * and reports byte progress. A failing segment returns Failure with its name in the error and
 * leaves no file. download() enqueues unique work that needs an unmetered network when wifiOnly is
 * set. run() builds the worker with TestListenableWorkerBuilder and calls doWork directly,
 * collecting every "bytes" progress value it reports.
 */
package ro.priledex.app.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.priledex.app.data.Backend
import ro.priledex.app.data.OfflineRouter

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RoadDownloadWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun run(segment: String, progress: MutableList<Long>): ListenableWorker.Result = runBlocking {
        // Backend.server is read only for its side effect, and this happens before the worker is
        // built.
        Backend.server
        TestListenableWorkerBuilder<RoadDownloadWorker>(context)
            .setInputData(workDataOf("segment" to segment))
            .setProgressUpdater { _, _, data -> progress += data.getLong("bytes", -1); Futures.immediateVoidFuture() }
            .build().doWork()
    }

    @Test
    fun downloadsIntoTheOfflineRouterFolderOrReportsTheError() {
        val progress = mutableListOf<Long>()
        assertEquals(ListenableWorker.Result.success(), run("E25_N40.rd5", progress))
        val file = File(OfflineRouter(context).directory, "E25_N40.rd5")
        assertTrue(file.length() > 0)
        // The last progress value equals the file size, so progress counts bytes written so far.
        assertEquals(file.length(), progress.last())

        val failed = run("W5_S10.rd5", mutableListOf())
        assertTrue(failed is ListenableWorker.Result.Failure && failed.outputData.getString("error")!!.contains("W5_S10.rd5"))
        // The failed download leaves no partial file behind.
        assertTrue(!File(OfflineRouter(context).directory, "W5_S10.rd5").exists())

        // Sets up the test WorkManager, which download() needs in order to enqueue.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        RoadDownloadWorker.download(context, "E20_N45.rd5", wifiOnly = true)
        // The work is unique under "roads:" followed by the segment name, so exactly one entry
        // exists.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("roads:E20_N45.rd5").get().single()
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
    }
}

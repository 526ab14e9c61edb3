/*
 * WorkManager job that fetches one road pack by name from the road base URL into the offline
 * router's directory. download() queues it under a unique name per pack, with a network
 * constraint. doWork() streams the body into a .part file, publishes byte counts as progress, and
 * renames the file into place only after the stream ends. Failures put their text in the output
 * data under error.
 */
package ro.priledex.app.platform

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ro.priledex.app.BuildConfig
import ro.priledex.app.data.OfflineRouter

/** Downloads one offline road pack into OfflineRouter.directory, reporting the bytes received. */
class RoadDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing input fails at once; a failure result is not retried.
        val segment = inputData.getString("segment") ?: return@withContext Result.failure(workDataOf("error" to "No road pack given"))
        val target = File(OfflineRouter(applicationContext).directory, segment)
        // The pack lands under its own name only once complete, so OfflineRouter never reads a part.
        val partial = File(target.path + ".part")
        try {
            // use closes the response on every path. A non-success code is thrown as IOException,
            // so it reaches the same branch that deletes the partial file.
            client.newCall(Request.Builder().url(BuildConfig.ROUTE_ROAD_BASE_URL + segment).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Road pack $segment unavailable (HTTP ${response.code})")
                response.body!!.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var reported = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            total += read
                            // The first chunk reports at once, then about every million bytes.
                            // With full 64 KiB reads, the next report comes at chunk 17, which is
                            // 1,114,112 bytes.
                            if (total - reported >= 1_000_000L || reported == 0L) { reported = total; setProgress(workDataOf("bytes" to total)) }
                        }
                        // A final report gives the exact total, even when the last step was under
                        // a million bytes.
                        setProgress(workDataOf("bytes" to total))
                    }
                }
            }
            // renameTo reports failure by returning false, which becomes an IOException here.
            if (!partial.renameTo(target)) throw IOException("Could not save $segment")
            Result.success()
        } catch (e: IOException) {
            // Only IOException is caught; removing the partial file leaves no fragment in the
            // directory.
            partial.delete()
            Result.failure(workDataOf("error" to (e.message ?: "Download failed")))
        }
    }

    companion object {
        /**
         * One client serves every worker in the process, so its connections and threads are
         * reused.
         */
        private val client = OkHttpClient()

        fun download(context: Context, segment: String, wifiOnly: Boolean) {
            // wifiOnly asks for an unmetered network; otherwise any connection will do.
            val request = OneTimeWorkRequestBuilder<RoadDownloadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED).build())
                .setInputData(workDataOf("segment" to segment))
                .build()
            // KEEP leaves a download that is already queued or running alone.
            WorkManager.getInstance(context).enqueueUniqueWork("roads:$segment", ExistingWorkPolicy.KEEP, request)
        }
    }
}

/*
 * Schedules and posts a departure reminder. schedule turns a drive into a delayed one-time
 * WorkManager request carrying the destination name and coordinates. doWork later reads them back
 * and posts a notification whose tap opens MainActivity with those values as extras. The input
 * keys written in schedule must match the ones doWork reads.
 */
package ro.priledex.app.platform

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import ro.priledex.app.MainActivity
import ro.priledex.app.R
import ro.priledex.domain.PlannedDrive

/** Posts the "time to leave" reminder for a planned drive. */
class DriveReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without a name the work fails and nothing is posted; missing coordinates instead default
        // to 0.0.
        val name = inputData.getString("name") ?: return Result.failure()
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra("destinationName", name)
            putExtra("destinationLat", inputData.getDouble("lat", 0.0))
            putExtra("destinationLon", inputData.getDouble("lon", 0.0))
        }
        // The worker id's hash serves as both the PendingIntent request code and the notification
        // id, so each request gets its own notification and intent.
        val notification = NotificationCompat.Builder(applicationContext, "travel")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(applicationContext.getString(R.string.time_to_leave))
            .setContentText(name)
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext,
                    id.hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
        applicationContext.travelNotification(name, name)
        // A SecurityException from notify turns into a failed result instead of escaping the
        // worker.
        return try {
            applicationContext.getSystemService(NotificationManager::class.java)
                .notify(id.hashCode(), notification.build())
            Result.success()
        } catch (_: SecurityException) {
            Result.failure()
        }
    }

    companion object {
        fun schedule(context: Context, drive: PlannedDrive) {
            // A departure already in the past gives a delay of 0, so the reminder runs at once; a
            // departure ten minutes ahead gives 600000 ms.
            val delay = (drive.departureAtMillis - System.currentTimeMillis()).coerceAtLeast(0)
            val request = OneTimeWorkRequestBuilder<DriveReminderWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(
                    workDataOf(
                        "name" to drive.destination.name,
                        "lat" to drive.destination.coordinate.lat,
                        "lon" to drive.destination.coordinate.lon,
                    ),
                )
                .build()
            // The unique name is per drive id and uses REPLACE, so scheduling the same drive again
            // cancels the earlier request and keeps only the new time.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("planned:${drive.id}", ExistingWorkPolicy.REPLACE, request)
        }
    }
}

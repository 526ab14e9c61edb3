/*
 * Builds notifications on the "travel" channel. It registers that channel before every build, so a
 * notification always has its channel before it is posted.
 */
package ro.priledex.app.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import ro.priledex.app.R

internal fun Context.travelNotification(title: String, text: String): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    // Creating a channel whose id already exists only refreshes its name, so calling this for
    // every notification keeps a single channel.
    manager.createNotificationChannel(
        NotificationChannel(
            "travel",
            getString(R.string.travel_tools),
            NotificationManager.IMPORTANCE_DEFAULT,
        ),
    )
    // This id must match the channel registered above, and setAutoCancel dismisses the
    // notification when it is tapped.
    return NotificationCompat.Builder(this, "travel")
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .build()
}

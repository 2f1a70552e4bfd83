/*
 * Creates the download progress channel on API 26 and newer with high importance and no sound. An
 * existing channel below high importance is deleted and recreated, since an app cannot raise the
 * importance of a channel that already exists.
 */
package com.obvoza.cmofficial

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object DownloadNotifications {
    const val CHANNEL_ID = "download_notification"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        if (existing != null) {
            // A channel at high importance or above, such as IMPORTANCE_MAX, is left as it is.
            if (existing.importance >= NotificationManager.IMPORTANCE_HIGH) {
                return
            }
            nm.deleteNotificationChannel(CHANNEL_ID)
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Download Notifications",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Shows download progress"
        channel.setSound(null, null)
        nm.createNotificationChannel(channel)
    }
}

/*
 * Keeps one silent, low-priority progress notification for each download, keyed by the download
 * id, while the download is queued, added, downloading or paused and has a usable file name.
 * postProgress decides whether to post, update or cancel the notification for one download.
 * refreshAllActive runs each download from DownloadQueryHelper through the same check in creation
 * order. Tapping a notification opens MainActivity with extras asking for the download list. Id 0
 * is never posted, and cancelling it does nothing.
 */
package com.obvoza.cmofficial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status

object OriginalDownloadNotifications {

    /** File name shown for [download], or null when none can be derived from its path or URL. */
    fun displayFileName(download: Download): String? {
        // The path's name is trimmed and rejected if it is blank, the text "null" in any case, "."
        // or "..".
        val fromPath = fileNameFromPath(download.file).trim()
        if (fromPath.isNotBlank() &&
            !fromPath.equals("null", ignoreCase = true) &&
            fromPath != "." &&
            fromPath != ".."
        ) {
            return fromPath
        }
        // Falls back to the URL: the parsed last path segment, or, if that is null, the text after
        // the last '/' and before any '?'. A URL ending in /a.zip?x=1 gives a.zip, and a parse
        // failure becomes null.
        val fromUrl = runCatching {
            Uri.parse(download.url).lastPathSegment ?: download.url.substringAfterLast('/').substringBefore('?').trim()
        }.getOrNull()
        if (fromUrl != null && fromUrl.isNotBlank() && fromUrl != "." && !fromUrl.equals("null", ignoreCase = true)) {
            return fromUrl
        }
        return null
    }

    /**
     * True only for a nonzero id with a derivable name whose status is one of the four listed.
     */
    fun shouldShow(download: Download): Boolean {
        if (download.id == 0) return false
        if (displayFileName(download) == null) return false
        return when (download.status) {
            Status.DOWNLOADING, Status.QUEUED, Status.ADDED, Status.PAUSED -> true
            else -> false
        }
    }

    fun postProgress(context: Context, download: Download) {
        val app = context.applicationContext
        // Finished, failed or unnamed downloads lose their notification instead of keeping a stale
        // one.
        if (!shouldShow(download)) {
            cancel(app, download.id)
            return
        }
        val name = displayFileName(download) ?: run {
            cancel(app, download.id)
            return
        }
        // Out-of-range values are clamped, so -1 shows as 0 and 150 as 100.
        val progress = download.progress.coerceIn(0, 100)
        val paused = download.status == Status.PAUSED
        // A running download at 100% is treated as complete and cancelled, but a paused one at
        // 100% stays visible.
        if (progress >= 100 && !paused) {
            cancel(app, download.id)
            return
        }

        val downloadId = download.id
        // Using the download id as the request code gives each download its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        val openAppIntent = PendingIntent.getActivity(
            app,
            downloadId,
            openAppFromNotification(app),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later, the notification shows only if the "download_notification"
        // channel is registered. Paused notifications can be swiped away and close on tap, but
        // running ones are ongoing.
        val builder = NotificationCompat.Builder(app, "download_notification")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (paused) "Paused: $name" else "Downloading $name")
            .setContentText("$progress${if (paused) "%" else "% completed"}")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setOngoing(!paused)
            .setAutoCancel(paused)
            .setWhen(download.created)
            .setSortKey(createSortKey(download.created))
            .setContentIntent(openAppIntent)
            .setProgress(100, progress, false)

        // Posting under the download id means each update replaces the previous one, and cancel
        // with the same id removes it.
        NotificationManagerCompat.from(app).notify(downloadId, builder.build())
    }

    /** Post/refresh notifications for every visible active/paused download. */
    fun refreshAllActive(context: Context) {
        val app = context.applicationContext
        // Sorting by creation time posts the notifications oldest first.
        val active = DownloadQueryHelper.queryActiveSync(app).sortedBy { it.created }
        for (download in active) {
            if (shouldShow(download)) {
                postProgress(app, download)
            } else {
                cancel(app, download.id)
            }
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of the task gets these
     * extras through onNewIntent instead of being recreated.
     */
    fun openAppFromNotification(context: Context): Intent =
        Intent(context.applicationContext, MainActivity::class.java).apply {
            setPackage(context.applicationContext.packageName)
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
            putExtra("open_download_list", true)
        }

    fun cancel(context: Context, downloadId: Int) {
        // Id 0 is never posted, so there is nothing to cancel.
        if (downloadId == 0) return
        NotificationManagerCompat.from(context.applicationContext).cancel(downloadId)
    }
}

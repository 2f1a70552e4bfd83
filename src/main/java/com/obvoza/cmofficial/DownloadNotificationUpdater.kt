/*
 * Keeps one system notification per download id in step with download state, posting only for
 * downloads with a usable file name whose status is downloading, queued or added, and cancelling
 * otherwise. Two in-memory maps keyed by download id hold the time of the last post attempt and
 * the last posted progress. postForDownload reads both maps to skip repeat posts;
 * cancelNotification, cancelStaleExcept and the stale pass in refreshAll remove an id from both.
 * refreshAll queries the active downloads, drops stale entries, re-posts each remaining download
 * in creation order with force set, then cancels any other listed notification except the service
 * placeholder and summary ids.
 */
package com.obvoza.cmofficial

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.tonyodev.fetch2.Status

/**
 * Posts, throttles and cancels per-download progress notifications.
 */
object DownloadNotificationUpdater {
    private const val TAG = "DownloadNotificationUpdater"
    /**
     * Throttle window: a post is skipped when less than 1200 ms have passed and progress is
     * unchanged, e.g. a post at 10,000 ms with 40% blocks a call at 10,900 ms with 40%, but not
     * one with 41% or one at 11,300 ms.
     */
    private const val MIN_UPDATE_INTERVAL_MS = 1200L

    /**
     * Wall-clock time of the last post attempt per download id, set even when the post that
     * follows throws.
     */
    private val lastUpdateMs = mutableMapOf<Int, Long>()
    /**
     * Last clamped progress that reached notify; a missing entry means the next call for that id
     * is never throttled.
     */
    private val lastPostedProgress = mutableMapOf<Int, Int>()

    fun postForDownload(
        context: Context,
        downloadId: Int,
        file: String,
        progress: Int,
        status: Status,
        created: Long,
        queueIndex: Int,
        queueSize: Int,
        force: Boolean = false,
        tag: String? = null,
    ) {
        // Id 0 is treated as no download, so nothing is posted or cancelled.
        if (downloadId == 0) return
        // Any status other than downloading, queued or added, or an unusable file name, turns the
        // call into a cancel, which also clears both maps.
        if (!hasNotificationContent(file, progress, status)) {
            cancelNotification(context, downloadId)
            return
        }

        val now = System.currentTimeMillis()
        val lastUpdate = lastUpdateMs[downloadId] ?: 0L
        // Out-of-range progress is clamped, e.g. -5 becomes 0 and 150 becomes 100, so the throttle
        // compares the same value that is shown.
        val clamped = progress.coerceIn(0, 100)
        val lastProgress = lastPostedProgress[downloadId]

        if (!force && status != Status.COMPLETED) {
            if (lastProgress != null &&
                now - lastUpdate < MIN_UPDATE_INTERVAL_MS &&
                lastProgress == clamped
            ) {
                return
            }
        }

        // Stamped before the try, so a post that throws still opens a new throttle window.
        lastUpdateMs[downloadId] = now
        try {
            val appContext = context.applicationContext
            // A non-blank tag wins as the display name; otherwise the trimmed name
            // fileNameFromPath gives for the path is used.
            val friendlyName = tag?.takeIf { it.isNotBlank() }
                ?: fileNameFromPath(file).trim()
            val notification = DownloadNotificationHelper.createDownloadNotification(
                appContext,
                downloadId,
                friendlyName,
                clamped,
                status,
                created,
                queueIndex,
                queueSize,
            )
            val manager = NotificationManagerCompat.from(appContext)
            // Enabled state and channel importance are gathered only for the debug log and never
            // block the post.
            val enabled = manager.areNotificationsEnabled()
            var channelImportance: Int? = null
            // Channels exist only from API 26, so importance stays null on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                channelImportance = nm.getNotificationChannel(DownloadNotifications.CHANNEL_ID)?.importance
            }
            Log.d(TAG, "Posting id=$downloadId areNotificationsEnabled=$enabled channelImportance=$channelImportance")
            manager.notify(downloadId, notification)
            // Recorded only after notify returns, so a failed notify leaves the earlier progress
            // in place.
            lastPostedProgress[downloadId] = clamped

            // Quick verification that the notification appears in the system active list
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The result is only logged; a missing entry does not trigger a retry.
            val active = nm.activeNotifications.any { it.id == downloadId }
            Log.d(TAG, "Posted id=$downloadId registeredActive=$active")
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so callers cannot tell that a post failed.
            Log.e(TAG, "postForDownload failed for $downloadId", e)
        }
    }

    /**
     * Rebuilds all per-download notifications from a synchronous query, posting with force so the
     * throttle cannot suppress any of them.
     */
    fun refreshAll(context: Context) {
        try {
            val appContext = context.applicationContext
            DownloadNotificationHelper.cancelSummaryNotification(appContext)
            // Sorting by creation time sets queue order, e.g. downloads created at 5, 2 and 9 get
            // positions 2/3, 1/3 and 3/3.
            val downloads = DownloadQueryHelper.queryActiveSync(appContext)
                .filter { download ->
                    download.id != 0 && hasNotificationContent(download.file, download.progress, download.status)
                }
                .sortedBy { it.created }
            val activeIds = downloads.map { it.id }.toSet()
            val manager = NotificationManagerCompat.from(appContext)
            // A tracked id missing from the query is cancelled only if a lookup by id also fails
            // to show it downloading, queued or added.
            val stale = lastPostedProgress.keys.filter { id ->
                id !in activeIds && !shouldKeepNotification(appContext, id)
            }
            for (id in stale) {
                manager.cancel(id)
                lastPostedProgress.remove(id)
                lastUpdateMs.remove(id)
            }
            downloads.forEachIndexed { index, download ->
                postForDownload(
                    context = appContext,
                    downloadId = download.id,
                    file = download.file,
                    progress = download.progress,
                    status = download.status,
                    created = download.created,
                    queueIndex = index + 1,
                    queueSize = downloads.size,
                    force = true,
                    tag = download.tag,
                )
            }

            // Sweeps every notification the system lists for the app and cancels any id outside
            // the re-posted set, without touching the maps.
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val active = nm.activeNotifications
            for (sbn in active) {
                val postedId = sbn.id
                // The service placeholder and the summary are never cancelled here
                if (postedId == DownloadNotificationHelper.SERVICE_PLACEHOLDER_NOTIFICATION_ID ||
                    postedId == DownloadNotificationHelper.SUMMARY_NOTIFICATION_ID
                ) {
                    continue
                }
                if (!activeIds.contains(postedId)) {
                    manager.cancel(postedId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "refreshAll failed", e)
        }
    }

    /**
     * Cancels one download's notification, forgets its throttle state, drops the summary and, when
     * the foreground service runs, asks it to refresh its own notification.
     */
    fun cancelNotification(context: Context, downloadId: Int) {
        try {
            NotificationManagerCompat.from(context.applicationContext).cancel(downloadId)
            lastPostedProgress.remove(downloadId)
            lastUpdateMs.remove(downloadId)
            DownloadNotificationHelper.cancelSummaryNotification(context)
            if (DownloadForegroundService.isRunning()) {
                DownloadForegroundService.refreshForegroundNotification(context)
            }
        } catch (e: Exception) {
            Log.e(TAG, "cancelNotification failed for $downloadId", e)
        }
    }

    /**
     * Same stale pass as refreshAll but with caller-supplied ids and no posting; unlike the other
     * public methods it does not catch exceptions.
     */
    fun cancelStaleExcept(context: Context, activeIds: Set<Int>) {
        val appContext = context.applicationContext
        val manager = NotificationManagerCompat.from(appContext)
        val stale = lastPostedProgress.keys.filter { id ->
            id !in activeIds && !shouldKeepNotification(appContext, id)
        }
        for (id in stale) {
            manager.cancel(id)
            lastPostedProgress.remove(id)
            lastUpdateMs.remove(id)
        }
    }

    /**
     * A download the lookup cannot find counts as not worth keeping.
     */
    private fun shouldKeepNotification(context: Context, downloadId: Int): Boolean {
        val download = DownloadQueryHelper.findByIdSync(context, downloadId) ?: return false
        return download.status == Status.DOWNLOADING ||
            download.status == Status.QUEUED ||
            download.status == Status.ADDED
    }

    /**
     * Rejects blank paths, the literal text "null" in any case, and names that trim to blank, "."
     * or "..", e.g. "/data/dl/.." fails; only downloading, queued and added statuses pass.
     */
    internal fun hasNotificationContent(file: String, progress: Int, status: Status): Boolean {
        if (file.isBlank() || file.equals("null", ignoreCase = true)) {
            return false
        }
        val name = fileNameFromPath(file).trim()
        if (name.isBlank() || name.equals("null", ignoreCase = true) || name == "." || name == "..") {
            return false
        }
        return when (status) {
            Status.DOWNLOADING,
            Status.QUEUED,
            Status.ADDED,
            -> true
            else -> false
        }
    }
}

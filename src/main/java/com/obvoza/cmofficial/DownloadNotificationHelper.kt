/*
 * Builds the Android notifications for a Fetch download queue: a group summary that lists every
 * download oldest first, a notification per download, a low-priority "preparing" notice, and a
 * silent hidden placeholder for a foreground service on its own channel.
 * createForegroundNotificationForDownloads filters and sorts the rows, then passes the first one
 * to createDownloadNotification and pairs it with that download's id. Tapping any of them opens
 * MainActivity through openDownloadListIntent. Top-level suspend extensions turn Fetch's callback
 * queries into coroutine calls, and small helpers derive display names and zero-padded sort keys.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Builds the download notifications.
 *
 * Rows are ordered by start (`created`, oldest first).
 */
object DownloadNotificationHelper {

    /**
     * Serves both as the summary's notification id and as its PendingIntent request code;
     * cancelSummaryNotification cancels by this id.
     */
    const val SUMMARY_NOTIFICATION_ID = 9001

    /** Silent placeholder notification id. */
    const val SERVICE_PLACEHOLDER_NOTIFICATION_ID = 9002
    /**
     * The placeholder channel is created on demand by ensureServiceChannel, never up front.
     */
    const val SERVICE_CHANNEL_ID = "download_service_silent"

    /**
     * Channels only exist on API 26 and later, so older versions return at once, and an existing
     * channel is left untouched.
     */
    fun ensureServiceChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(SERVICE_CHANNEL_ID) != null) return

        // IMPORTANCE_NONE together with no badge, no sound and secret lockscreen visibility keeps
        // anything posted here out of sight.
        manager.createNotificationChannel(
            NotificationChannel(
                SERVICE_CHANNEL_ID,
                "Download service",
                NotificationManager.IMPORTANCE_NONE
            ).apply {
                description = "Internal download service"
                setShowBadge(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
        )
    }

    fun cancelSummaryNotification(context: Context) {
        NotificationManagerCompat.from(context.applicationContext)
            .cancel(SUMMARY_NOTIFICATION_ID)
    }

    /** Open download queue when the notification is tapped. */
    fun openDownloadListIntent(context: Context): Intent =
        Intent(context.applicationContext, MainActivity::class.java).apply {
            setPackage(context.applicationContext.packageName)
            // If MainActivity is already running, CLEAR_TOP with SINGLE_TOP removes the activities
            // above it and delivers this intent to the existing instance instead of creating a new
            // one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
            putExtra("open_download_list", true)
        }

    /**
     * Rows are sorted by `created` ascending; the oldest drives the progress bar.
     */
    fun createSummaryNotification(
        context: Context,
        downloads: List<Download>
    ): Notification {
        // The request code keeps this PendingIntent separate from the per-download ones, which use
        // the download id; FLAG_UPDATE_CURRENT refreshes the extras of a matching intent.
        val contentIntent = PendingIntent.getActivity(
            context,
            SUMMARY_NOTIFICATION_ID,
            openDownloadListIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // sortedBy returns a new list and is stable, so downloads with equal created times keep
        // their input order.
        val active = downloads.sortedBy { it.created }

        val title: String
        val contentText: String
        val progressCurrent: Int

        // Three cases. No rows gives placeholder text at 0%. One row shows its name and percent.
        // For three rows at 40, 10 and 75 percent created in that order, the text is "#1 a (40%) ·
        // #2 b (10%) · #3 c (75%)" and the bar shows 40.
        when {
            active.isEmpty() -> {
                title = "Preparing download"
                contentText = "Starting..."
                progressCurrent = 0
            }
            active.size == 1 -> {
                val download = active.first()
                title = "Downloading ${displayNameFor(download)}"
                // Clamping to 0..100 turns negative or overshooting progress values into a valid
                // percentage.
                contentText = "${download.progress.coerceIn(0, 100)}% completed"
                progressCurrent = download.progress.coerceIn(0, 100)
            }
            else -> {
                val lines = active.mapIndexed { index, download ->
                    val name = displayNameFor(download)
                    val percent = download.progress.coerceIn(0, 100)
                    "#${index + 1} $name ($percent%)"
                }
                val oldest = active.first()
                title = "Downloading ${active.size} files (oldest first)"
                // The collapsed text holds at most three rows; the BigTextStyle below lists every
                // row.
                contentText = lines.take(3).joinToString(" · ")
                progressCurrent = oldest.progress.coerceIn(0, 100)
            }
        }

        val builder = NotificationCompat.Builder(
            context,
            "download_notification"
        )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setGroup("download_notification")
            .setGroupSummary(true)
            .setSortKey("0000000000000000000")
            .setWhen(active.firstOrNull()?.created ?: System.currentTimeMillis())
            .setShowWhen(false)
            .setProgress(100, progressCurrent.coerceIn(0, 100), false)

        // The expanded view is only added when there are several rows; a single row already fits
        // in the content text.
        if (active.size > 1) {
            builder.setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    active.mapIndexed { index, download ->
                        val name = displayNameFor(download)
                        val percent = download.progress.coerceIn(0, 100)
                        "#${index + 1} $name — $percent%"
                    }.joinToString("\n")
                )
            )
        }

        return builder.build()
    }

    /**
     * Low-priority indeterminate notification shown while a download is starting.
     */
    fun createPreparingForegroundNotification(context: Context): Notification {
        // The request code is the placeholder id, which keeps this PendingIntent separate from the
        // summary's.
        val contentIntent = PendingIntent.getActivity(
            context,
            SERVICE_PLACEHOLDER_NOTIFICATION_ID,
            openDownloadListIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The final true in setProgress makes the bar indeterminate, because no percentage is
        // known yet.
        return NotificationCompat.Builder(context, "download_notification")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Preparing download")
            .setContentText("Starting...")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .setProgress(100, 0, true)
            .build()
    }

    fun createServicePlaceholderNotification(context: Context): Notification {
        // The channel must exist before a notification on it is posted on API 26 and later, so it
        // is ensured here first.
        ensureServiceChannel(context)
        val builder = NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(" ")
            .setContentText(" ")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setLocalOnly(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        // On API 34 and later, FOREGROUND_SERVICE_DEFERRED lets the system hold back showing the
        // notification briefly after the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder.setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_DEFERRED
            )
        }
        return builder.build()
    }

    fun cancelServicePlaceholder(context: Context) {
        NotificationManagerCompat.from(context.applicationContext)
            .cancel(SERVICE_PLACEHOLDER_NOTIFICATION_ID)
    }

    /**
     * Picks the oldest active qualifying download (or the oldest qualifying one if none is active)
     * and builds its notification.
     */
    fun createForegroundNotificationForDownloads(
        context: Context,
        downloads: List<Download>
    ): Pair<Int, Notification>? {
        // Keeps only rows that DownloadNotificationUpdater.hasNotificationContent accepts, then
        // orders them oldest first.
        val qualifying = downloads.filter { download ->
            DownloadNotificationUpdater.hasNotificationContent(
                download.file,
                download.progress.coerceIn(0, 100),
                download.status
            )
        }.sortedBy { it.created }
        // null tells the caller there is nothing worth posting.
        if (qualifying.isEmpty()) return null

        val active = qualifying.filter {
            it.status == Status.ADDED || it.status == Status.QUEUED || it.status == Status.DOWNLOADING
        }
        // Added, queued or downloading rows take priority; if none qualify, the whole qualifying
        // list is used, so a paused or finished row can still be chosen.
        val chain = active.ifEmpty { qualifying }

        val primary = chain.first()
        // primary is the chain's first element, so the index found is 0 and queuePosition is 1;
        // the fallback only covers a result of -1.
        val chainIndex = chain.indexOfFirst { it.id == primary.id }
        val queuePosition = if (chainIndex >= 0) chainIndex + 1 else 1

        val notification = createDownloadNotification(
            context = context,
            downloadId = primary.id,
            fileName = displayNameFor(primary),
            progress = primary.progress.coerceIn(0, 100),
            status = primary.status,
            created = primary.created,
            queueIndex = queuePosition,
            queueSize = chain.size
        )
        // Pairs the chosen download's id with its notification.
        return primary.id to notification
    }

    /** Builds a per-download progress notification. */
    fun createDownloadNotification(
        context: Context,
        downloadId: Int,
        fileName: String,
        progress: Int,
        status: Status,
        created: Long,
        queueIndex: Int = 1,
        queueSize: Int = 1
    ): Notification {
        // Using the download id as the request code gives each download its own PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            context,
            downloadId,
            openDownloadListIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val name = fileName.trim()
        // A COMPLETED status or progress of 100 or more counts as done, so a row still marked
        // DOWNLOADING at 100% shows as complete.
        val isDone = status == Status.COMPLETED || progress >= 100
        val percent = progress.coerceIn(0, 100)
        val title = if (isDone) "Download complete" else "Downloading $name"
        val body = if (isDone) name else "$percent% completed"

        val builder = NotificationCompat.Builder(
            context,
            "download_notification"
        )
            .setSmallIcon(R.drawable.ic_stat_name)
            .setColor(0xFFCA0825.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(!isDone)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setSortKey(createSortKey(created))
            .setWhen(created)
            .setShowWhen(false)

        if (!isDone) {
            // A percent of 0 shows an indeterminate bar; 35 shows 35 of 100.
            builder.setProgress(100, percent, percent <= 0)
        } else {
            // A max of 0 removes the progress bar from the finished notification.
            builder.setProgress(0, 0, false)
        }

        return builder.build()
    }
}

val ACTIVE_DOWNLOAD_STATUSES =
    listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING)

/**
 * Wider than ACTIVE_DOWNLOAD_STATUSES: paused and failed rows also count as pending work.
 */
val PENDING_WORK_STATUSES =
    listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED, Status.FAILED)

/** Pending-work rows, excluding downloads the user paused. */
internal suspend fun Fetch.getPendingWorkDownloadsSuspend(context: Context): List<Download> =
    suspendCoroutine { continuation ->
        getDownloadsWithStatus(
            PENDING_WORK_STATUSES,
            Func { downloads ->
                val pending = downloads.filter { download ->
                    when (download.status) {
                        // Paused rows stay only when UserPausedTracker does not mark them as
                        // user-paused; rows in every other status are kept.
                        Status.PAUSED ->
                            !UserPausedTracker.isUserPaused(context, download.id)
                        else -> true
                    }
                }
                // Hands the filtered list from Fetch's callback back to the suspended caller.
                continuation.resume(pending)
            }
        )
    }

/** Downloads in an active status (added, queued, downloading). */
internal suspend fun Fetch.getActiveDownloadsSuspend(): List<Download> =
    suspendCoroutine { continuation ->
        getDownloadsWithStatus(ACTIVE_DOWNLOAD_STATUSES, Func { downloads ->
            continuation.resume(downloads)
        })
    }

internal fun fileNameFromPath(path: String): String {
    // With no slash, the whole path is returned. For example, "/a/b.mp4" gives "b.mp4", and a
    // trailing slash gives an empty string.
    return path.substringAfterLast('/')
}

/**
 * A non-blank tag wins; a null or blank tag falls back to the file name taken from the path.
 */
internal fun displayNameFor(download: Download): String =
    download.tag?.takeIf { it.isNotBlank() } ?: fileNameFromPath(download.file)

/**
 * %019d pads to 19 digits, the width of Long.MAX_VALUE. For example, 1234 becomes
 * "0000000000000001234", so for non-negative values string order matches numeric order.
 */
internal fun createSortKey(created: Long): String =
    String.format("%019d", created)

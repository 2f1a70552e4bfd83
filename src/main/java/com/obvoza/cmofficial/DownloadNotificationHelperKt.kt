@file:JvmName("DownloadNotificationHelperKt")

package com.obvoza.cmofficial

import android.content.Context

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

val ACTIVE_DOWNLOAD_STATUSES =
    listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING)

/**
 * PAUSED and FAILED count as pending work here, unlike in ACTIVE_DOWNLOAD_STATUSES.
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
                        // Paused rows stay in the list unless the user paused them.
                        Status.PAUSED ->
                            !UserPausedTracker.isUserPaused(context, download.id)
                        else -> true
                    }
                }
                // A continuation must be resumed exactly once, and a second resume throws.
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
    // A path with no '/' is returned whole, and a trailing '/' gives "".
    return path.substringAfterLast('/')
}

internal fun displayNameFor(download: Download): String =
    download.tag?.takeIf { it.isNotBlank() } ?: fileNameFromPath(download.file)

/**
 * Zero-padding to 19 digits makes string order match numeric order for non-negative values, for
 * example 42 becomes "0000000000000000042".
 */
internal fun createSortKey(created: Long): String =
    String.format("%019d", created)

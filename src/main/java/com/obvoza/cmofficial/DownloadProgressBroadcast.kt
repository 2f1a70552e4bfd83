/*
 * Turns a fetch2 Download into a broadcast limited to this app's package, carrying id, status
 * name, numeric status code, clamped progress, file path, creation time and queue position.
 * sendAllActive sends one per active download in creation order, so each receiver sees position i
 * of n, and statusToCallbackCode supplies the integer code that receivers dispatch on.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.content.Intent
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status

/**
 * Sends download callback updates as explicit in-app broadcasts.
 */
object DownloadProgressBroadcast {
    const val ACTION = "com.obvoza.cmofficial.action.DOWNLOAD_PROGRESS"

    const val EXTRA_ID = "download_id"
    const val EXTRA_STATUS = "status"
    const val EXTRA_STATUS_CODE = "status_code"
    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_FILE = "file"
    const val EXTRA_CREATED = "created"
    const val EXTRA_QUEUE_INDEX = "queue_index"
    const val EXTRA_QUEUE_SIZE = "queue_size"

    fun send(
        context: Context,
        download: Download,
        queueIndex: Int = 1,
        queueSize: Int = 1,
    ) {
        val appContext = context.applicationContext
        val intent = Intent(ACTION).apply {
            // Setting the package keeps the broadcast from reaching other apps.
            setPackage(appContext.packageName)
            putExtra(EXTRA_ID, download.id)
            putExtra(EXTRA_STATUS, download.status.name)
            putExtra(EXTRA_STATUS_CODE, statusToCallbackCode(download.status))
            putExtra(EXTRA_PROGRESS, download.progress.coerceIn(0, 100))
            putExtra(EXTRA_FILE, download.file)
            putExtra(EXTRA_CREATED, download.created)
            putExtra(EXTRA_QUEUE_INDEX, queueIndex)
            putExtra(EXTRA_QUEUE_SIZE, queueSize)
        }
        appContext.sendBroadcast(intent)
    }

    fun sendAllActive(context: Context) {
        val downloads = DownloadQueryHelper.queryActiveSync(context.applicationContext)
            .filter { it.id != 0 && it.file.isNotBlank() }
            .sortedBy { it.created }
        downloads.forEachIndexed { index, download ->
            send(context, download, index + 1, downloads.size)
        }
    }

    /**
     * Added, queued and none share code 1, code 2 is never produced, and any unlisted status maps
     * to 0.
     */
    fun statusToCallbackCode(status: Status): Int {
        return when (status) {
            Status.ADDED, Status.QUEUED, Status.NONE -> 1
            Status.DOWNLOADING -> 3
            Status.COMPLETED -> 4
            Status.FAILED -> 5
            Status.CANCELLED -> 6
            Status.PAUSED -> 7
            else -> 0
        }
    }
}

// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. Value types: statuses, requests, download snapshots, errors and the listener.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

enum class Status { NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED }

/**
 * The library also has GLOBAL_OFF and UNMETERED; a null global type here plays the role of
 * GLOBAL_OFF.
 */
enum class NetworkType { ALL, WIFI_ONLY }

/** Declared lowest first: a higher ordinal starts earlier. */
enum class Priority { LOW, NORMAL, HIGH }

/** Why a download failed; [throwable] carries the cause. */
class Error(val message: String, val throwable: Throwable? = null) {
    /**
     * The library's Error is an enum of fixed codes; this class carries any message and cause
     * instead.
     */
    override fun toString(): String = "Error($message)"
}

/** What to download and where. Its [id] comes from url and file, so it is stable and never 0. */
class Request(val url: String, val file: String) {
    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    /** -1 (the default) means: use the configuration's autoRetryMaxAttempts. */
    var autoRetryMaxAttempts: Int = -1
    var tag: String? = null
    val id: Int get() = idFor(url, file)

    companion object {
        fun idFor(url: String, file: String): Int {
            // The library adds url hash times 31 and file hash with no mask, so ids here can
            // differ from its ids.
            val h = (url.hashCode() * 31 + file.hashCode()) and 0x7fffffff
            return if (h == 0) 1 else h
        }
    }
}

/** An immutable snapshot of one download. */
data class Download(
    val id: Int,
    val url: String,
    val file: String,
    val status: Status = Status.NONE,
    val downloaded: Long = 0L,
    /** -1 while the size is unknown. */
    val total: Long = -1L,
    val created: Long = System.currentTimeMillis(),
    val tag: String? = null,
    val networkType: NetworkType = NetworkType.ALL,
    val priority: Priority = Priority.NORMAL,
    val autoRetryMaxAttempts: Int = 0,
    val downloadedBytesPerSecond: Long = 0L,
    /** -1 while unknown. */
    val etaInMilliSeconds: Long = -1L,
    val error: Error? = null,
) {
    /** 0..100, or -1 while the total is unknown; always 100 once COMPLETED. */
    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt().coerceIn(0, 100)
            else -> -1
        }
}

/** Notification data holder; this project only creates empty subclasses of it. */
open class DownloadNotification

/** Download events, delivered on the main looper. */
interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}

/*
 * Validates a download request, then on one background thread makes sure Fetch is initialised,
 * sets its global network type, clears out stale downloads that share the URL or target path, and
 * enqueues the request. removeConflictingDownloads decides whether the enqueue goes ahead at all.
 * deleteAndAwait turns each asynchronous Fetch delete into a bounded blocking wait, so the new
 * request is added only after old records are handled. After a successful enqueue the helper wakes
 * the download machinery and posts onSuccess to the main thread.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Enqueues a new [Request] with Fetch after deleting any inactive download that targets the same
 * local path or the same URL. If an active (DOWNLOADING, QUEUED or ADDED) download already targets
 * it, the enqueue is skipped and treated as a success.
 */
object DownloadEnqueueHelper {
    private const val TAG = "DownloadEnqueueHelper"
    private const val DELETE_TIMEOUT_SEC = 12L
    private const val ENQUEUE_TIMEOUT_SEC = 20L
    /**
     * One worker thread runs every enqueue in order, so the conflict scan and enqueue for one
     * request finish before the next request's scan starts.
     */
    private val enqueueExecutor = Executors.newSingleThreadExecutor()

    fun enqueueAsync(
        context: Context,
        url: String,
        fileName: String,
        absolutePath: String,
        wifiOnly: Boolean,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val app = context.applicationContext
        val u = url.trim()
        val path = absolutePath.trim()
        // Returns an empty string for blank input, so a name made only of spaces fails the check
        // below.
        val safeName = sanitizeFileName(fileName)
        if (u.isBlank() || safeName.isBlank()) {
            onError("URL or file name is empty")
            return
        }
        enqueueExecutor.execute {
            try {
                if (!FetchHolder.init(app)) {
                    onError("Download engine not ready")
                    return@execute
                }
                val fetch = FetchHolder.get()
                FetchHolder.unfreezeNow(app)
                fetch.setGlobalNetworkType(if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL)
                // A true result means an active download already covers this URL or path; the
                // caller still gets onSuccess and no second request is added.
                if (removeConflictingDownloads(app, fetch, u, path)) {
                    Log.w(
                        TAG,
                        "Skipping enqueue for $safeName — treated as already active. url=$u path=$path",
                    )
                    runOnMain(app) { onSuccess() }
                    return@execute
                }
                val request = Request(u, path).apply {
                    priority = Priority.HIGH
                    networkType = if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL
                    autoRetryMaxAttempts = 14
                    tag = safeName
                }
                // Fetch reports the result through callbacks, so the latch blocks this worker
                // until either callback fires or 20 seconds pass. enqueueError is set before
                // countDown, and the return from await makes that write visible here.
                val latch = CountDownLatch(1)
                var enqueueError: String? = null
                fetch.enqueue(
                    request,
                    { _ ->
                        Log.d(TAG, "Enqueued $safeName")
                        latch.countDown()
                    },
                    { err ->
                        enqueueError = err.throwable?.message ?: err.toString()
                        Log.e(TAG, "Enqueue failed for $safeName: $enqueueError")
                        latch.countDown()
                    },
                )
                if (!latch.await(ENQUEUE_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    onError("Enqueue timed out")
                    return@execute
                }
                enqueueError?.let {
                    onError(it)
                    return@execute
                }
                FetchHolder.ensureDownloadsRunning(app)
                DownloadForegroundService.startImmediately(app)
                FetchHolder.refreshActiveNotifications(app)
                runOnMain(app) { onSuccess() }
            } catch (e: Exception) {
                Log.e(TAG, "enqueueAsync failed", e)
                onError(e.message ?: "Enqueue failed")
            }
        }
    }

    private fun removeConflictingDownloads(
        context: Context,
        fetch: Fetch,
        url: String,
        absolutePath: String,
    ): Boolean {
        // Ids found in both lists are kept once, using the copy from the active list because it is
        // iterated first; for example, id 7 present in both lists is checked only once.
        val (active, queued) = DownloadQueryHelper.queryAllForUiSync(context)
        val seenIds = HashSet<Int>()
        val merged = ArrayList<Download>()
        for (d in active + queued) {
            if (seenIds.add(d.id)) {
                merged.add(d)
            }
        }
        val toDelete = LinkedHashSet<Int>()
        var blocked = false
        // Example: a COMPLETED or FAILED download with the same path is marked for deletion, a
        // QUEUED one with the same URL sets blocked, and a download matching neither is ignored.
        for (d in merged) {
            val samePath = d.file == absolutePath
            val sameUrl = d.url == url
            if (!samePath && !sameUrl) continue
            when (d.status) {
                Status.DOWNLOADING,
                Status.QUEUED,
                Status.ADDED,
                -> {
                    if (samePath || sameUrl) {
                        blocked = true
                        Log.w(
                            TAG,
                            "Conflict: new request url=$url path=$absolutePath collides with existing " +
                                "id=${d.id} status=${d.status} url=${d.url} path=${d.file} " +
                                "(samePath=$samePath sameUrl=$sameUrl)",
                        )
                    }
                }
                else -> toDelete.add(d.id)
            }
        }
        // Deletions run even when blocked is true, so stale records are cleared alongside an
        // active duplicate; both kinds of notification are cancelled before the Fetch record is
        // removed.
        for (id in toDelete) {
            OriginalDownloadNotifications.cancel(context, id)
            DownloadNotificationUpdater.cancelNotification(context, id)
            deleteAndAwait(fetch, id)
        }
        return blocked
    }

    /**
     * Both callbacks and a thrown exception release the latch; if 12 seconds pass, the wait simply
     * ends and the caller carries on.
     */
    private fun deleteAndAwait(fetch: Fetch, id: Int) {
        val latch = CountDownLatch(1)
        try {
            fetch.delete(
                id,
                { _ -> latch.countDown() },
                { _ -> latch.countDown() },
            )
        } catch (e: Exception) {
            Log.w(TAG, "delete($id) failed", e)
            latch.countDown()
        }
        latch.await(DELETE_TIMEOUT_SEC, TimeUnit.SECONDS)
    }

    /**
     * Trims the name, replaces each of \ / : * ? " < > | with an underscore and keeps at most 180
     * characters; for example " a/b:c.mp4 " becomes "a_b_c.mp4".
     */
    fun sanitizeFileName(name: String): String {
        val t = name.trim()
        if (t.isEmpty()) return ""
        return t.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(180)
    }

    private fun runOnMain(context: Context, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }
}

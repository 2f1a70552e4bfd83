/*
 * Answers download-list queries against a Fetch instance from FetchHolder, either by blocking on a
 * worker thread or asynchronously with results posted to the main thread. Each sync query refuses
 * to run on the main thread and initialises and unfreezes Fetch. It then reads every download
 * through a latch-bounded callback and falls back to a query by every status when that read is
 * empty. Finally it drops rows with id 0 or a blank file and applies its own filter. The async
 * variants run the sync ones on one shared executor, so queries never overlap, and they report an
 * empty result when an exception is thrown. toMaps flattens results into string-keyed maps.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Timeout-protected download queries; the sync variants must run off the main thread.
 */
object DownloadQueryHelper {
    private const val TAG = "DownloadQueryHelper"
    /**
     * Each blocking Fetch read waits at most this long for its callback, and then returns whatever
     * it holds so far.
     */
    private const val QUERY_TIMEOUT_SEC = 8L

    /**
     * One worker thread, so queued async queries run strictly in submission order.
     */
    private val queryExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every async result is delivered through this handler on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Passed to the fallback status query so that it can return rows in any state.
     */
    private val ALL_STATUSES: List<Status> = listOf(
        Status.NONE,
        Status.ADDED,
        Status.QUEUED,
        Status.DOWNLOADING,
        Status.PAUSED,
        Status.COMPLETED,
        Status.CANCELLED,
        Status.FAILED,
        Status.REMOVED,
        Status.DELETED,
    )

    fun queryActiveAsync(context: Context, onResult: (List<Download>) -> Unit) {
        queryAsync(context, onResult) { ctx -> queryActiveSync(ctx) }
    }

    fun queryOnlyActiveAsync(context: Context, onResult: (List<Download>) -> Unit) {
        queryAsync(context, onResult) { ctx -> queryOnlyActiveSync(ctx) }
    }

    fun queryCompletedAsync(context: Context, onResult: (List<Download>) -> Unit) {
        queryAsync(context, onResult) { ctx -> queryCompletedSync(ctx) }
    }

    fun queryAllForUiAsync(context: Context, onResult: (active: List<Download>, completed: List<Download>) -> Unit) {
        // The queued task captures the application context rather than the caller's context.
        val app = context.applicationContext
        queryExecutor.execute {
            val (active, completed) = try {
                queryAllForUiSync(app)
            } catch (e: Exception) {
                Log.e(TAG, "queryAllForUi failed", e)
                // On an exception the callback still fires, with two empty lists.
                Pair(emptyList(), emptyList())
            }
            mainHandler.post { onResult(active, completed) }
        }
    }

    /**
     * Returns (active, completed) for the download manager UI.
     * Must be called off the main thread.
     */
    fun queryAllForUiSync(context: Context): Pair<List<Download>, List<Download>> {
        // Running on the main thread could block it for up to two latch waits (2 × 8 s = 16 s), so
        // empty lists are returned instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "queryAllForUiSync called on main thread")
            return Pair(emptyList(), emptyList())
        }
        if (!FetchHolder.init(context.applicationContext)) {
            return Pair(emptyList(), emptyList())
        }
        val fetch = FetchHolder.get()
        try {
            fetch.unfreeze()
        } catch (e: Exception) {
            Log.w(TAG, "unfreeze failed", e)
        }
        val raw = fetchAllDownloads(fetch)
        val rows = if (raw.isEmpty()) fetchByStatus(fetch, ALL_STATUSES) else raw
        val valid = rows.filter { isValid(it) }
        // Active means any non-terminal state, so PAUSED and FAILED rows appear here, oldest
        // first. Completed rows are newest first.
        val active = valid
            .filter {
                when (it.status) {
                    Status.COMPLETED, Status.CANCELLED, Status.DELETED, Status.REMOVED -> false
                    else -> true
                }
            }
            .sortedBy { it.created }
        val completed = valid
            .filter { it.status == Status.COMPLETED }
            .sortedByDescending { it.created }
        Log.d(TAG, "queryAllForUi active=${active.size} completed=${completed.size}")
        return Pair(active, completed)
    }

    fun queryActiveSync(context: Context): List<Download> =
        querySync(context) { d ->
            when (d.status) {
                // Only terminal states are excluded, so PAUSED, FAILED and NONE count as active,
                // unlike in queryOnlyActiveSync.
                Status.COMPLETED, Status.CANCELLED, Status.DELETED, Status.REMOVED -> false
                else -> true
            }
        }

    /**
     * This is narrower than queryActiveSync: only downloading, queued or added rows are kept.
     */
    fun queryOnlyActiveSync(context: Context): List<Download> =
        querySync(context) { d ->
            d.status == Status.DOWNLOADING || d.status == Status.QUEUED || d.status == Status.ADDED
        }

    fun queryCompletedSync(context: Context): List<Download> =
        querySync(context) { d -> d.status == Status.COMPLETED }

    fun findByIdSync(context: Context, id: Int): Download? {
        // Id 0 is treated as no download, and isValid would drop such rows anyway.
        if (id == 0) return null
        // Scans the full list. If several rows matched, the oldest by created would be returned.
        return querySync(context) { d -> d.id == id }.firstOrNull()
    }

    fun findByFilePathSync(context: Context, filePath: String): Download? {
        if (filePath.isBlank()) return null
        // Matches by exact string equality with the stored path.
        return querySync(context) { d -> d.file == filePath }.firstOrNull()
    }

    private fun queryAsync(
        context: Context,
        onResult: (List<Download>) -> Unit,
        block: (Context) -> List<Download>,
    ) {
        val app = context.applicationContext
        queryExecutor.execute {
            val result = try {
                block(app)
            } catch (e: Exception) {
                Log.e(TAG, "Async query failed", e)
                emptyList()
            }
            // Posting on both success and failure means onResult runs once for each call.
            mainHandler.post { onResult(result) }
        }
    }

    private fun querySync(context: Context, predicate: (Download) -> Boolean): List<Download> {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "querySync called on main thread — returning empty to avoid deadlock")
            return emptyList()
        }
        if (!FetchHolder.init(context.applicationContext)) {
            Log.w(TAG, "Fetch not initialized")
            return emptyList()
        }
        val fetch = FetchHolder.get()
        try {
            fetch.unfreeze()
        } catch (e: Exception) {
            Log.w(TAG, "unfreeze failed", e)
        }

        // An empty first read can come from a timeout, an exception or a truly empty store. In
        // each case the same data is asked for again by status.
        var raw = fetchAllDownloads(fetch)
        if (raw.isEmpty()) {
            Log.w(TAG, "getDownloads returned 0 — retrying with status query")
            raw = fetchByStatus(fetch, ALL_STATUSES)
        }

        // The sort is ascending by created, so callers get the oldest first.
        val rows = raw
            .filter { isValid(it) && predicate(it) }
            .sortedBy { it.created }

        Log.d(TAG, "Query raw=${raw.size} filtered=${rows.size}")
        return rows
    }

    private fun fetchAllDownloads(fetch: Fetch): List<Download> {
        // Turns Fetch's callback API into a blocking call. The latch opens when the callback fires
        // or the call throws.
        val latch = CountDownLatch(1)
        var rows: List<Download> = emptyList()
        try {
            fetch.getDownloads { result ->
                rows = result
                latch.countDown()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getDownloads failed", e)
            latch.countDown()
        }
        // The await result is ignored. On timeout, rows is still the empty initial list unless the
        // callback has already set it.
        latch.await(QUERY_TIMEOUT_SEC, TimeUnit.SECONDS)
        return rows
    }

    private fun fetchByStatus(
        fetch: Fetch,
        statuses: List<Status>,
    ): List<Download> {
        val latch = CountDownLatch(1)
        var rows: List<Download> = emptyList()
        try {
            fetch.getDownloadsWithStatus(statuses) { result ->
                rows = result
                latch.countDown()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getDownloadsWithStatus failed", e)
            latch.countDown()
        }
        latch.await(QUERY_TIMEOUT_SEC, TimeUnit.SECONDS)
        return rows
    }

    /**
     * Every sync query drops rows with id 0 or a blank file path.
     */
    private fun isValid(d: Download): Boolean =
        d.id != 0 && d.file.isNotBlank()

    /**
     * displayName uses the tag when it is not blank, and otherwise fileNameFromPath(file). status
     * is the enum's name string.
     */
    fun toMaps(downloads: List<Download>): ArrayList<HashMap<String, Any?>> =
        ArrayList<HashMap<String, Any?>>(downloads.size).apply {
            for (d in downloads) {
                add(
                    hashMapOf(
                        "id" to d.id,
                        "file" to d.file,
                        "displayName" to (d.tag?.takeIf { it.isNotBlank() } ?: fileNameFromPath(d.file)),
                        "url" to d.url,
                        "status" to d.status.name,
                        "progress" to d.progress,
                        "bytesPerSecond" to d.downloadedBytesPerSecond,
                        "etaPerSecond" to d.etaInMilliSeconds,
                        "downloaded" to d.downloaded,
                        "total" to d.total,
                        "created" to d.created,
                    ),
                )
            }
        }
}

/*
 * Keeps one process-wide Fetch download client and turns its events into notification updates,
 * progress callbacks and a set of ids that still need work. The client is built on the first
 * successful init call, and most public entry points call init first, then unfreeze the client,
 * resume paused downloads and retry failed ones unless UserPausedTracker marks them as paused by
 * the user. Two single-thread executors share the work: broadcastExecutor runs notification and
 * callback posts in event order, and resumeExecutor runs resume passes one at a time. Shared state
 * includes the active-id set, per-download byte snapshots for stall detection and debounce
 * timestamps.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.util.Log
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import kotlinx.coroutines.delay
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the shared Fetch instance and recovers paused, failed or stalled downloads.
 */
object FetchHolder {
    /**
     * Stays null until init builds the client; get() throws while it is null.
     */
    private var fetch: Fetch? = null
    private const val TAG = "FetchHolder"
    /**
     * Set in init before the client is built, so it can be non-null even when the build failed.
     * Listener handlers and recoverPendingDownloads do nothing while it is null.
     */
    private var appContext: Context? = null
    /**
     * With a single thread, posts run in submission order, so a cancel queued after a progress
     * post runs after it.
     */
    private val broadcastExecutor = Executors.newSingleThreadExecutor()
    /**
     * With a single thread, resume passes never overlap; resumeAllPendingBlocking waits on a task
     * queued here.
     */
    private val resumeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Time of the last foreground resume pass, read by onAppForegrounding's debounce.
     */
    private val lastForegroundRecoveryMs = AtomicLong(0L)
    private val lastBackgroundRecoveryMs = AtomicLong(0L)
    /**
     * Time of the last full ensureDownloadsRunning pass.
     */
    private val lastEnsureMs = AtomicLong(0L)
    /**
     * Status filter for the queries in ensureDownloadsRunning and ensureWorkerIfNeeded; terminal
     * statuses are left out.
     */
    private val pendingWorkerStatuses = listOf(
        Status.ADDED,
        Status.QUEUED,
        Status.DOWNLOADING,
        Status.PAUSED,
        Status.FAILED,
    )
    /**
     * Foreground resume passes closer together than 2000 ms are skipped unless forced.
     */
    private const val RECOVERY_DEBOUNCE_MS = 2_000L
    /**
     * ensureDownloadsRunning calls within 2000 ms of the last full pass only unfreeze.
     */
    private const val ENSURE_DEBOUNCE_MS = 2_000L
    /**
     * A download must show the same byte count for 15000 ms before it counts as stalled.
     */
    private const val STALL_THRESHOLD_MS = 15_000L
    /**
     * At least 20000 ms must pass between two pause/resume kicks of one download.
     */
    private const val STALL_KICK_COOLDOWN_MS = 20_000L

    /**
     * Concurrent set of ids that were last seen needing work; hasKnownActiveWork and
     * hasPendingWork read it without querying Fetch.
     */
    private val activeDownloadIds = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Last byte count seen per download id and when that count was first seen.
     */
    private val progressSnapshots = ConcurrentHashMap<Int, ProgressSnapshot>()
    /**
     * Time of the last stall kick per download id; missing means never.
     */
    private val lastStallKickMs = ConcurrentHashMap<Int, Long>()

    /**
     * Byte count and the wall-clock millisecond it was recorded.
     */
    private data class ProgressSnapshot(val bytes: Long, val atMs: Long)

    /**
     * Registered on the client once, in init. Start and progress events track activity, post a
     * notification and send a progress callback; cancel, remove and delete events drop the id and
     * clear its notifications.
     */
    private val backgroundListener = object : FetchListener {
        override fun onAdded(download: Download) {
            Log.d(
                TAG,
                "onAdded id=${download.id} file=${download.file} url=${download.url} status=${download.status}",
            )
            trackActivity(download)
            // Queries Fetch asynchronously and schedules the watchdog if any download still needs
            // work.
            ensureWorkerIfNeeded()
            notifyDownload(download)
        }

        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            trackActivity(download)
            ensureWorkerIfNeeded()
            notifyDownload(download)
            dispatchProgressCallback(download)
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            Log.d(
                TAG,
                "onQueued id=${download.id} file=${download.file} url=${download.url} waitingOnNetwork=$waitingOnNetwork",
            )
            trackActivity(download)
            ensureWorkerIfNeeded()
            notifyDownload(download)
            dispatchProgressCallback(download)
        }

        override fun onResumed(download: Download) {
            trackActivity(download)
            ensureWorkerIfNeeded()
            notifyDownload(download)
            dispatchProgressCallback(download)
        }

        override fun onProgress(
            download: Download,
            etaInMilliSeconds: Long,
            downloadedBytesPerSecond: Long,
        ) {
            // Unlike the start events, no worker query runs here, so the configured 2000 ms
            // progress ticks don't each trigger a query.
            trackActivity(download)
            notifyDownload(download)
            dispatchProgressCallback(download)
        }

        override fun onPaused(download: Download) {
            trackActivity(download)
            val ctx = appContext
            // The pause is still recorded by trackActivity above, but no notification or
            // auto-resume happens without a context.
            if (ctx == null) return
            notifyDownload(download)
            // Only pauses not made by the user trigger recovery; a user pause stays in place.
            if (!UserPausedTracker.isUserPaused(ctx, download.id)) {
                Log.d(TAG, "Download ${download.id} paused by system — auto-resuming all")
                // Queued on resumeExecutor so the callback returns at once. The steps are
                // unfreeze, resume pass, foreground service, then an immediate and a periodic
                // watchdog run.
                resumeExecutor.execute {
                    try {
                        fetch?.unfreeze()
                        resumeAllPendingSync(ctx)
                        DownloadForegroundService.startImmediately(ctx)
                        DownloadWatchdogScheduler.scheduleImmediate(ctx, true)
                        DownloadWatchdogScheduler.schedule(ctx)
                    } catch (e: Exception) {
                        Log.w(TAG, "Auto-resume on pause failed for ${download.id}", e)
                    }
                }
            }
        }

        // Waiting for network changes no tracking or notification here.
        override fun onWaitingNetwork(download: Download) {
        }

        override fun onCompleted(download: Download) {
            Log.d(
                TAG,
                "onCompleted id=${download.id} file=${download.file} url=${download.url} total=${download.total}",
            )
            // Completion cancels the notifications directly, and again through notifyDownload so
            // that a progress post still queued there can't bring them back. It marks the
            // destination file complete.
            activeDownloadIds.remove(download.id)
            appContext?.let {
                DownloadDestinationResolver.markComplete(it, download.file)
                OriginalDownloadNotifications.cancel(it, download.id)
                DownloadNotificationUpdater.cancelNotification(it, download.id)
            }
            notifyDownload(download)
            dispatchProgressCallback(download)
        }

        override fun onCancelled(download: Download) {
            Log.w(TAG, "onCancelled id=${download.id} file=${download.file} url=${download.url}")
            activeDownloadIds.remove(download.id)
            appContext?.let {
                // Clears the user-paused mark, so it does not stay recorded for this id.
                UserPausedTracker.markResumed(it, download.id)
                OriginalDownloadNotifications.cancel(it, download.id)
                DownloadNotificationUpdater.cancelNotification(it, download.id)
            }
            notifyDownload(download)
        }

        override fun onRemoved(download: Download) {
            Log.w(TAG, "onRemoved id=${download.id} file=${download.file} url=${download.url}")
            activeDownloadIds.remove(download.id)
            appContext?.let {
                UserPausedTracker.markResumed(it, download.id)
                OriginalDownloadNotifications.cancel(it, download.id)
                DownloadNotificationUpdater.cancelNotification(it, download.id)
            }
            notifyDownload(download)
        }

        override fun onDeleted(download: Download) {
            Log.w(TAG, "onDeleted id=${download.id} file=${download.file} url=${download.url}")
            activeDownloadIds.remove(download.id)
            appContext?.let {
                UserPausedTracker.markResumed(it, download.id)
                OriginalDownloadNotifications.cancel(it, download.id)
                DownloadNotificationUpdater.cancelNotification(it, download.id)
            }
            notifyDownload(download)
        }

        override fun onError(
            download: Download,
            error: com.tonyodev.fetch2.Error,
            throwable: Throwable?,
        ) {
            Log.e(
                TAG,
                "onError id=${download.id} file=${download.file} url=${download.url} error=$error status=${download.status}",
                throwable,
            )
            // A FAILED download stays in activeDownloadIds unless user-paused, so later resume
            // passes retry it.
            trackActivity(download)
            appContext?.let {
                OriginalDownloadNotifications.cancel(it, download.id)
                DownloadNotificationUpdater.cancelNotification(it, download.id)
            }
            notifyDownload(download)
            dispatchProgressCallback(download)
        }

        override fun onDownloadBlockUpdated(
            download: Download,
            downloadBlock: DownloadBlock,
            totalBlocks: Int,
        ) {
        }
    }

    /**
     * Example: DOWNLOADING adds the id; PAUSED with a user-paused mark removes it; PAUSED without
     * one adds it; COMPLETED or CANCELLED removes it. With no context, PAUSED and FAILED always
     * count as active.
     */
    private fun trackActivity(download: Download) {
        val ctx = appContext
        when (download.status) {
            Status.ADDED, Status.QUEUED, Status.DOWNLOADING -> {
                activeDownloadIds.add(download.id)
            }
            Status.PAUSED, Status.FAILED -> {
                if (ctx != null && UserPausedTracker.isUserPaused(ctx, download.id)) {
                    activeDownloadIds.remove(download.id)
                } else {
                    activeDownloadIds.add(download.id)
                }
            }
            else -> activeDownloadIds.remove(download.id)
        }
    }

    /** Detect when a transfer has stopped making bytes progress and kick it. */
    suspend fun checkAndRecoverStalls(downloads: List<Download>) {
        // Returns without touching the maps when the client is not built.
        val client = fetch ?: return
        val now = System.currentTimeMillis()
        val activeIds = downloads.map { it.id }.toSet()
        // Snapshots and kick times for ids missing from the list are dropped, so the list must
        // hold every download to keep its history.
        progressSnapshots.keys.retainAll(activeIds)
        lastStallKickMs.keys.retainAll(activeIds)
        for (download in downloads) {
            if (download.status != Status.DOWNLOADING) continue
            val previous = progressSnapshots[download.id]
            // Any change in bytes restarts the stall clock for that download.
            if (previous == null || previous.bytes != download.downloaded) {
                progressSnapshots[download.id] = ProgressSnapshot(download.downloaded, now)
                continue
            }
            if (now - previous.atMs < STALL_THRESHOLD_MS) continue
            val lastKick = lastStallKickMs[download.id] ?: 0L
            // Example: a kick at 16 s blocks another kick until 36 s, even if bytes stay still.
            if (now - lastKick < STALL_KICK_COOLDOWN_MS) continue
            lastStallKickMs[download.id] = now
            Log.w(
                TAG,
                "Download ${download.id} stalled at ${download.downloaded} bytes for ${now - previous.atMs}ms — auto pause/resume",
            )
            try {
                client.pause(download.id)
                // Suspends the calling coroutine for 400 ms between pause and resume instead of
                // blocking a thread.
                delay(400)
                client.resume(download.id)
            } catch (e: Exception) {
                Log.w(TAG, "Stall recovery failed for ${download.id}", e)
            }
            // Reset even when the kick threw, so the next kick needs another 15 s without
            // progress.
            progressSnapshots[download.id] = ProgressSnapshot(download.downloaded, now)
        }
    }

    /**
     * Terminal statuses, and FAILED, cancel both notifications; every other status re-posts the
     * progress notification with the download's file, progress, status, creation time and tag.
     */
    private fun notifyDownload(download: Download) {
        val ctx = appContext ?: return
        broadcastExecutor.execute {
            try {
                when (download.status) {
                    Status.FAILED,
                    Status.CANCELLED,
                    Status.DELETED,
                    Status.REMOVED,
                    Status.COMPLETED -> {
                        DownloadNotificationUpdater.cancelNotification(ctx, download.id)
                        OriginalDownloadNotifications.cancel(ctx, download.id)
                    }
                    else -> {
                        DownloadNotificationUpdater.postForDownload(
                            ctx,
                            download.id,
                            download.file,
                            download.progress,
                            download.status,
                            download.created,
                            1,
                            1,
                            false,
                            download.tag,
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "notifyDownload failed for ${download.id}", e)
            }
        }
    }

    /** Re-post progress notifications for all in-flight downloads. */
    fun refreshActiveNotifications(context: Context) {
        if (!init(context)) return
        broadcastExecutor.execute {
            try {
                DownloadNotificationUpdater.refreshAll(context.applicationContext)
            } catch (e: Exception) {
                Log.e(TAG, "refreshActiveNotifications failed", e)
            }
        }
    }

    /**
     * Sends the id as a string, a status code from statusToCallbackCode and progress clamped to
     * 0..100, so -1 becomes 0 and 120 becomes 100.
     */
    private fun dispatchProgressCallback(download: Download) {
        val ctx = appContext ?: return
        broadcastExecutor.execute {
            try {
                val progress = download.progress.coerceIn(0, 100)
                DownloadCallbackBridge.dispatch(
                    ctx,
                    download.id.toString(),
                    DownloadProgressBroadcast.statusToCallbackCode(download.status),
                    progress,
                )
            } catch (e: Exception) {
                Log.e(TAG, "dispatchProgressCallback failed for ${download.id}", e)
            }
        }
    }

    @Synchronized
    fun init(context: Context): Boolean {
        // Once fetch is set, later calls return at once. The context and configuration from the
        // first successful call stay in use. Synchronized, so concurrent first calls make one client.
        if (fetch != null) return true

        return try {
            appContext = context.applicationContext
            // Up to 4 downloads at once, network type from the saved Wi-Fi-only setting, auto
            // start, retry when the network comes back, up to 14 automatic retries, progress every
            // 2000 ms, and temporary files under filesDir/fetch_temp.
            val config = FetchConfiguration.Builder(appContext!!)
                .setDownloadConcurrentLimit(4)
                .setGlobalNetworkType(resolveNetworkType(appContext!!))
                .enableAutoStart(true)
                .enableRetryOnNetworkGain(true)
                .setAutoRetryMaxAttempts(14)
                .setProgressReportingInterval(2000)
                .enableLogging(false)
                .setHttpDownloader(ResumeSafeHttpDownloader())
                .setStorageResolver(
                    ResumeSafeStorageResolver(appContext!!, File(appContext!!.filesDir, "fetch_temp").absolutePath),
                )
                .build()

            fetch = Fetch.getInstance(config)
            // The listener is added only here, so it is registered once per built client.
            fetch!!.addListener(backgroundListener)
            // Queued recovery: resume pass, refresh notifications, then an immediate watchdog run
            // if any work is known or found. The hasPendingWork call re-enters init, which returns
            // at once because fetch is already set.
            resumeExecutor.execute {
                try {
                    resumeAllPendingSync(context.applicationContext)
                    DownloadNotificationUpdater.refreshAll(context.applicationContext)
                    if (hasPendingWork(context.applicationContext) || hasKnownActiveWork()) {
                        DownloadWatchdogScheduler.scheduleImmediate(
                            context.applicationContext,
                            true,
                        )
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Post-init recovery failed", e)
                }
            }
            true
        } catch (e: Exception) {
            // A failure leaves fetch null, so the next call tries to build the client again.
            Log.e(TAG, "Fetch init failed", e)
            false
        }
    }

    /**
     * Unfreezes Fetch and starts the foreground service if it is needed.
     */
    fun keepDownloadsAlive(context: Context) {
        // Unfreezes first, then starts the foreground service only if the service decides it is
        // needed.
        val ctx = context.applicationContext
        unfreezeNow(context)
        DownloadForegroundService.startIfNeeded(ctx)
    }

    fun unfreezeNow(context: Context) {
        // Does nothing if the client cannot be built; unfreeze errors are logged, not thrown.
        if (!init(context)) return
        try {
            val client = fetch ?: return
            client.unfreeze()
        } catch (e: Exception) {
            Log.w(TAG, "unfreezeNow failed", e)
        }
    }

    /**
     * Unfreezing, starting the guard and cancelling the placeholder and summary notifications
     * happen on every call, before the debounce check.
     */
    fun onAppForegrounding(context: Context, force: Boolean = false, resumeDownloads: Boolean = true) {
        if (!init(context)) return
        unfreezeNow(context)
        ForegroundDownloadGuard.start(context.applicationContext)
        DownloadNotificationHelper.cancelServicePlaceholder(context.applicationContext)
        DownloadNotificationHelper.cancelSummaryNotification(context.applicationContext)
        // resumeDownloads = false leaves out the resume pass below.
        if (!resumeDownloads) return

        val now = System.currentTimeMillis()
        // Example: calls at 1000 ms and 2500 ms are 1500 ms apart, so the second returns here
        // unless force is true.
        if (!force && now - lastForegroundRecoveryMs.get() < RECOVERY_DEBOUNCE_MS) return
        lastForegroundRecoveryMs.set(now)

        val appCtx = context.applicationContext
        resumeExecutor.execute {
            try {
                // Passes the caller's context; resumeAllPendingSync converts it to the application
                // context itself.
                resumeAllPendingSync(context)
                DownloadNotificationUpdater.refreshAll(appCtx)
                DownloadNotificationHelper.cancelServicePlaceholder(appCtx)
                DownloadNotificationHelper.cancelSummaryNotification(appCtx)
            } catch (e: Exception) {
                Log.e(TAG, "onAppForegrounding failed", e)
            }
        }
    }

    /**
     * Keeps the client unfrozen and lets the foreground service decide whether to start while the
     * app is in the background.
     */
    fun onAppBackgrounding(context: Context) {
        if (!init(context)) return
        unfreezeNow(context)
        val appCtx = context.applicationContext
        DownloadForegroundService.startIfNeeded(appCtx)
    }

    fun ensureDownloadsRunning(context: Context) {
        if (!init(context)) return
        val now = System.currentTimeMillis()
        // Example: a call 1200 ms after the last full pass only unfreezes and returns, without
        // setting lastEnsureMs again.
        if (now - lastEnsureMs.get() < ENSURE_DEBOUNCE_MS) {
            unfreezeNow(context)
            return
        }
        lastEnsureMs.set(now)

        val client = fetch ?: return
        val appCtx = context.applicationContext
        // The resume pass runs on resumeExecutor while the status query below runs at the same
        // time through Fetch's callback.
        resumeExecutor.execute {
            try {
                resumeAllPendingSync(context)
                DownloadNotificationUpdater.refreshAll(appCtx)
            } catch (e: Exception) {
                Log.e(TAG, "ensureDownloadsRunning resume failed", e)
            }
        }
        try {
            try {
                client.unfreeze()
            } catch (e: Exception) {
                Log.w(TAG, "unfreeze failed", e)
            }

            // The callback runs asynchronously after this method has returned; a paused download
            // is resumed and a failed one retried unless user-paused.
            client.getDownloadsWithStatus(pendingWorkerStatuses) { downloads ->
                try {
                    var hasPending = false
                    for (download in downloads) {
                        when (download.status) {
                            Status.ADDED, Status.QUEUED, Status.DOWNLOADING -> {
                                hasPending = true
                            }
                            Status.PAUSED -> {
                                if (!UserPausedTracker.isUserPaused(context, download.id)) {
                                    client.resume(download.id)
                                    hasPending = true
                                }
                            }
                            Status.FAILED -> {
                                if (!UserPausedTracker.isUserPaused(context, download.id)) {
                                    client.retry(download.id)
                                    hasPending = true
                                }
                            }
                            else -> {}
                        }
                    }
                    // Any pending download starts the foreground service and both watchdog
                    // schedules; none cancels the placeholder and summary notifications.
                    if (hasPending) {
                        DownloadForegroundService.startImmediately(appCtx)
                        DownloadWatchdogScheduler.scheduleImmediate(appCtx)
                        DownloadWatchdogScheduler.schedule(appCtx)
                    } else {
                        DownloadNotificationHelper.cancelServicePlaceholder(appCtx)
                        DownloadNotificationHelper.cancelSummaryNotification(appCtx)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "ensureDownloadsRunning callback failed", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "ensureDownloadsRunning failed", e)
        }
    }

    fun recoverIfNeeded(context: Context) {
        // Same as ensureDownloadsRunning, including its debounce.
        ensureDownloadsRunning(context)
    }

    /**
     * Queues one resume pass on resumeExecutor and returns at once.
     */
    fun resumeAllPendingAsync(context: Context) {
        if (!init(context)) return
        resumeExecutor.execute {
            try {
                resumeAllPendingSync(context)
            } catch (e: Exception) {
                Log.e(TAG, "resumeAllPendingAsync failed", e)
            }
        }
    }

    fun resumeAllPendingBlocking(context: Context) {
        if (!init(context)) return
        // The latch is released in finally, so a pass that throws still lets the caller go.
        val latch = CountDownLatch(1)
        resumeExecutor.execute {
            try {
                resumeAllPendingSync(context)
            } finally {
                latch.countDown()
            }
        }
        try {
            // Waits at most 5 seconds; after that the caller returns while the pass keeps running.
            latch.await(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.w(TAG, "resumeAllPendingBlocking interrupted", e)
            // Restores the interrupt flag so code further up the stack can still see it.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Runs on the caller's thread. Every listed download is tracked before any resume or retry, so
     * activeDownloadIds covers the whole list even if a later call throws.
     */
    fun resumeAllPendingSync(context: Context) {
        if (!init(context)) return
        val client = fetch ?: return
        val appCtx = context.applicationContext

        try {
            client.unfreeze()
        } catch (e: Exception) {
            Log.w(TAG, "unfreeze in resumeAllPending failed", e)
        }

        val activeDownloads = DownloadQueryHelper.queryActiveSync(appCtx)
        Log.d(TAG, "resumeAllPendingSync: ${activeDownloads.size} download(s)")
        for (download in activeDownloads) {
            trackActivity(download)
        }
        for (download in activeDownloads) {
            // User-paused downloads are tracked above but never resumed or retried here.
            if (UserPausedTracker.isUserPaused(appCtx, download.id)) continue
            try {
                when (download.status) {
                    Status.PAUSED -> {
                        Log.d(TAG, "Resuming paused download ${download.id}")
                        client.resume(download.id)
                    }
                    Status.FAILED -> {
                        Log.d(TAG, "Retrying failed download ${download.id}")
                        client.retry(download.id)
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                // One failing resume is logged and the loop goes on to the next download.
                Log.w(TAG, "Failed to resume download ${download.id}", e)
            }
        }
    }

    fun recoverStaleDownloads(context: Context) {
        // Same as ensureDownloadsRunning, including its debounce.
        ensureDownloadsRunning(context)
    }

    fun recoverPendingDownloads() {
        // Works only after init has set appContext.
        val ctx = appContext ?: return
        recoverStaleDownloads(ctx)
    }

    /**
     * Schedules the watchdog worker if any download still needs work.
     */
    private fun ensureWorkerIfNeeded() {
        val ctx = appContext ?: return
        val client = fetch ?: return
        try {
            client.getDownloadsWithStatus(pendingWorkerStatuses) { downloads ->
                try {
                    if (downloads.isEmpty()) return@getDownloadsWithStatus
                    for (download in downloads) {
                        when (download.status) {
                            Status.PAUSED -> {
                                if (UserPausedTracker.isUserPaused(ctx, download.id)) continue
                            }
                            Status.CANCELLED, Status.DELETED, Status.REMOVED, Status.COMPLETED -> continue
                            else -> {}
                        }
                        DownloadWatchdogScheduler.scheduleImmediate(ctx)
                        DownloadWatchdogScheduler.schedule(ctx)
                        return@getDownloadsWithStatus
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "ensureWorkerIfNeeded callback failed", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "ensureWorkerIfNeeded failed", e)
        }
    }

    fun get(): Fetch {
        // Throws until init has built the client; it never builds one itself.
        return fetch ?: throw IllegalStateException("FetchHolder is not initialized")
    }

    /**
     * Reads only the in-memory set, so ids not yet seen by the listener or a resume pass are not
     * counted.
     */
    fun hasKnownActiveWork(): Boolean = activeDownloadIds.isNotEmpty()

    /**
     * Checks from cheapest to widest: the in-memory set, then the query of only active downloads,
     * then the full query where paused or failed count unless user-paused.
     */
    fun hasPendingWork(context: Context): Boolean {
        if (!init(context)) return false
        if (activeDownloadIds.isNotEmpty()) return true

        val client = fetch ?: return false
        return try {
            client.unfreeze()
            if (DownloadQueryHelper.queryOnlyActiveSync(context.applicationContext).isNotEmpty()) {
                return true
            }
            val downloads = DownloadQueryHelper.queryActiveSync(context.applicationContext)
            downloads.any { download ->
                when (download.status) {
                    Status.PAUSED, Status.FAILED -> !UserPausedTracker.isUserPaused(context, download.id)
                    Status.CANCELLED, Status.DELETED, Status.REMOVED, Status.COMPLETED -> false
                    else -> true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "hasPendingWork failed", e)
            // A failed check reports work as pending.
            true
        }
    }

    /**
     * Applies to the running client only; the saved setting is not written here.
     */
    fun applyWifiOnlyMode(context: Context, wifiOnly: Boolean) {
        if (!init(context)) return
        try {
            get().setGlobalNetworkType(resolveNetworkType(context, wifiOnly))
        } catch (e: Exception) {
            Log.e(TAG, "applyWifiOnlyMode failed", e)
        }
    }

    /**
     * An explicit wifiOnly wins; otherwise the value is read from the Flutter shared-preferences
     * file under the "flutter." key prefix, and a missing key means all networks.
     */
    fun resolveNetworkType(context: Context, wifiOnly: Boolean? = null): NetworkType {
        val useWifiOnly = wifiOnly ?: run {
            val prefs = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE,
            )
            prefs.getBoolean("flutter.wifiOnly", false)
        }
        return if (useWifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL
    }
}

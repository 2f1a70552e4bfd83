/*
 * Runs one coroutine on Dispatchers.IO that checks the active downloads for stalls, once at start
 * and then every 3 s. start and stop are synchronized, so job always names the one running loop,
 * or null after stop.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The stall-check coroutine that runs while the app is in the foreground: every few seconds it
 * hands the active downloads to FetchHolder.checkAndRecoverStalls.
 */
object ForegroundDownloadGuard {
    private const val TAG = "ForegroundDownloadGuard"
    private const val CHECK_INTERVAL_MS = 3_000L

    /**
     * SupervisorJob keeps the scope usable after a child fails, so a later start can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** A second start while the check runs does nothing. */
    @Synchronized
    fun start(context: Context) {
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            while (isActive) {
                try {
                    // When FetchHolder.init answers false, this round is skipped and the loop
                    // waits for the next one.
                    if (FetchHolder.init(app)) {
                        FetchHolder.checkAndRecoverStalls(FetchHolder.get().getActiveDownloadsSuspend())
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that stop ends the loop instead of the cancellation being logged
                    // as a failed check.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Stall check failed", e)
                }
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }
}

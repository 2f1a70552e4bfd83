package com.obvoza.cmofficial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires on boot / app update to recover downloads that were pending.
 */
class DownloadBootReceiver : BroadcastReceiver() {
    /**
     * The intent may be null. A null or unrelated action matches neither branch and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.d(TAG, "Boot/update — checking pending downloads")
                // Exceptions are logged rather than rethrown, so a failed recovery does not crash
                // the receiver at boot.
                try {
                    FetchHolder.recoverIfNeeded(context.applicationContext)
                    // Schedule the watchdog so it picks up any recovered
                    // downloads immediately.
                    DownloadWatchdogScheduler.scheduleImmediate(context.applicationContext)
                } catch (e: Exception) {
                    Log.e(TAG, "Boot recovery failed", e)
                }
            }
        }
    }

    companion object { private const val TAG = "DownloadBootReceiver" }
}

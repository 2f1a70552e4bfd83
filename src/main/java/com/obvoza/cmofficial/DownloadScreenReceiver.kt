/*
 * On any broadcast that has an action, unfreezes Fetch and asks FetchHolder to keep downloads
 * running, then starts the foreground service if needed, in that order.
 */
package com.obvoza.cmofficial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Keeps downloads running whenever one of the broadcasts it is registered for arrives.
 */
class DownloadScreenReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DownloadScreenReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a null action is ignored.
        val action = intent?.action ?: return
        Log.d(TAG, "Event: $action — keeping downloads alive")

        val app = context.applicationContext
        try {
            FetchHolder.unfreezeNow(app)
            FetchHolder.ensureDownloadsRunning(app)
            DownloadForegroundService.startIfNeeded(app)
        } catch (e: Exception) {
            // Any exception from the three steps is logged and not rethrown.
            Log.e(TAG, "Failed to handle $action", e)
        }
    }
}

/*
 * Receives the progress broadcasts and forwards the id as a string, the status code and the
 * progress to DownloadCallbackBridge.dispatch. Other actions are ignored, missing status or
 * progress extras default to 0, and any exception is logged instead of thrown.
 */
package com.obvoza.cmofficial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class DownloadProgressReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != DownloadProgressBroadcast.ACTION) return

        try {
            // An intent without an id extra is dropped rather than dispatched with id 0.
            if (intent == null || !intent.hasExtra(DownloadProgressBroadcast.EXTRA_ID)) return
            val id = intent.getIntExtra(DownloadProgressBroadcast.EXTRA_ID, 0)
            val statusCode = intent.getIntExtra(DownloadProgressBroadcast.EXTRA_STATUS_CODE, 0)
            val progress = intent.getIntExtra(DownloadProgressBroadcast.EXTRA_PROGRESS, 0)
            DownloadCallbackBridge.dispatch(
                context.applicationContext,
                id.toString(),
                statusCode,
                progress,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle download progress broadcast", e)
        }
    }

    companion object {
        private const val TAG = "DownloadProgressReceiver"
    }
}

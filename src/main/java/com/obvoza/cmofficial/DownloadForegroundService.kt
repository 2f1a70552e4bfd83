/*
 * Keeps downloads going as a foreground data-sync service while work remains. Starts and
 * notification refreshes come in through the companion, and all queries run on one shared daemon
 * thread. Each live instance runs a 3 s checkWork chain on that thread, which re-chooses the
 * notification through updateForeground and stops the service once nothing needs work. instance is
 * set in onCreate and cleared on stop or destroy. It is what isRunning reports, and it lets queued
 * work from an older instance return early.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Data-sync foreground service that keeps downloads alive while any still need work, and stops
 * itself once none does. Its queries block, so they run on its own thread, never on the caller's.
 */
class DownloadForegroundService : Service() {

    companion object {
        private const val TAG = "DownloadForegroundService"
        private const val CHECK_INTERVAL_MS = 3_000L

        /**
         * One thread serves every instance, so queries and checks never overlap. It is a daemon,
         * so it does not hold the process open.
         */
        private val worker = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, TAG).apply { isDaemon = true }
        }

        /**
         * Volatile so the worker and main threads see the same current instance.
         */
        @Volatile
        private var instance: DownloadForegroundService? = null

        fun isRunning(): Boolean = instance != null

        fun startImmediately(context: Context) {
            val app = context.applicationContext
            try {
                // A failure to start is only logged; the caller never sees it.
                ContextCompat.startForegroundService(app, Intent(app, DownloadForegroundService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "startForegroundService failed", e)
            }
        }

        /** Starts the service only when FetchHolder sees downloads that still need work. */
        fun startIfNeeded(context: Context) {
            val app = context.applicationContext
            // Both the check and the start happen later on the worker, so the caller returns
            // before it is known whether the service starts.
            worker.execute {
                if (FetchHolder.hasPendingWork(app)) startImmediately(app)
            }
        }

        fun refreshForegroundNotification(context: Context) {
            // Does nothing when no instance is live.
            worker.execute { instance?.updateForeground() }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Starts this instance's check chain. The first check comes 3 s after creation, and each
        // later one 3 s after the previous one finishes.
        worker.schedule(::checkWork, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must follow startForegroundService at once; the download's own
        // notification replaces this one when the query below returns.
        goForeground(
            DownloadNotificationHelper.SERVICE_PLACEHOLDER_NOTIFICATION_ID,
            DownloadNotificationHelper.createPreparingForegroundNotification(this),
        )
        // Each start queues another refresh, so repeated starts only re-choose the notification.
        worker.execute { updateForeground() }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        clearInstance()
        super.onDestroy()
    }

    /** A check still running for an older instance must not clear a newer one. */
    private fun clearInstance() {
        synchronized(Companion) { if (instance === this) instance = null }
    }

    private fun updateForeground() {
        // Work queued for an instance that is no longer current returns here without querying.
        if (instance !== this) return
        val active = DownloadQueryHelper.queryActiveSync(applicationContext)
        val chosen = DownloadNotificationHelper.createForegroundNotificationForDownloads(this, active)
        // A chosen download notification takes over the foreground under its own id, so the
        // placeholder and summary notifications are cancelled.
        if (chosen != null) {
            goForeground(chosen.first, chosen.second)
            DownloadNotificationHelper.cancelServicePlaceholder(this)
            DownloadNotificationHelper.cancelSummaryNotification(this)
        } else if (FetchHolder.hasPendingWork(applicationContext)) {
            goForeground(
                DownloadNotificationHelper.SERVICE_PLACEHOLDER_NOTIFICATION_ID,
                DownloadNotificationHelper.createPreparingForegroundNotification(this),
            )
        } else {
            // Nothing pending: the plain placeholder stays until the next checkWork stops the
            // service.
            goForeground(
                DownloadNotificationHelper.SERVICE_PLACEHOLDER_NOTIFICATION_ID,
                DownloadNotificationHelper.createServicePlaceholderNotification(this),
            )
        }
    }

    private fun checkWork() {
        // Ends the chain for an instance that is no longer current.
        if (instance !== this) return
        try {
            if (!FetchHolder.hasPendingWork(applicationContext)) {
                Log.d(TAG, "No download needs work — stopping")
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                DownloadNotificationHelper.cancelServicePlaceholder(this)
                stopSelf()
                // Cleared last: the service counts as running until it has asked to stop, and a
                // step that throws leaves it to stop at the next check.
                clearInstance()
                return
            }
            updateForeground()
        } catch (e: Exception) {
            // A failed check is logged and the chain goes on; only the stop path returns without
            // rescheduling.
            Log.w(TAG, "Work check failed", e)
        }
        worker.schedule(::checkWork, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun goForeground(id: Int, notification: Notification) {
        // Foreground service types exist from Android Q; on earlier versions the type argument is
        // 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, id, notification, type)
    }
}

/*
 * Sets up download support when the process starts, switches it as the app's visibility changes,
 * and gives WorkManager a default configuration. onCreate runs three setup calls inside one try,
 * so an exception is logged and skips the later calls in that block, but the lifecycle observer is
 * still registered. ProcessLifecycleOwner then calls onStart when the app becomes visible, which
 * resumes FetchHolder, starts the guard and clears two notifications, and calls onStop when the
 * app leaves the foreground.
 */
package com.obvoza.cmofficial

import android.app.Application
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration

class CmApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        try {
            DownloadNotifications.ensureChannel(this)
            DownloadKeepAliveRegistrar.register(this)
            FetchHolder.init(this)
        } catch (e: Exception) {
            Log.e(TAG, "Notification channel setup failed", e)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // App returned to foreground.
                FetchHolder.unfreezeNow(applicationContext)
                ForegroundDownloadGuard.start(applicationContext)
                DownloadNotificationHelper.cancelServicePlaceholder(applicationContext)
                DownloadNotificationHelper.cancelSummaryNotification(applicationContext)
            }
            override fun onStop(owner: LifecycleOwner) {
                // App left the foreground: stop the guard but keep downloads running.
                ForegroundDownloadGuard.stop()
                FetchHolder.keepDownloadsAlive(applicationContext)
            }
        })
    }

    companion object {
        private const val TAG = "CmApplication"
    }
}

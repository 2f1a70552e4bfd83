/*
 * Schedules DownloadForegroundWorker through WorkManager as two unique works. One is a 15-minute
 * periodic job enqueued with KEEP. The other is a single one-time name shared by immediate
 * requests and 30-second delayed ones. Because that name is shared, a pending delayed run makes a
 * new scheduleChain call do nothing, while scheduleImmediate replaces it by default. Scheduling
 * and cancel errors are logged, not thrown.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Chains DownloadForegroundWorker at 30s and keeps a 15-minute periodic run as backup.
 * Immediate runs are requested as expedited work.
 */
object DownloadWatchdogScheduler {
    private const val TAG = "DownloadWatchdogScheduler"
    private const val PERIODIC_WORK = "download_watchdog_periodic"
    private const val ONE_TIME_WORK = "download_watchdog_onetime"

    /**
     * Battery, idle and storage conditions are all switched off, so none of them hold the worker
     * back.
     */
    private val relaxedConstraints = Constraints.Builder()
        .setRequiresBatteryNotLow(false)
        .setRequiresDeviceIdle(false)
        .setRequiresStorageNotLow(false)
        .build()

    fun schedule(context: Context) {
        schedulePeriodic(context)
        scheduleChain(context)
    }

    fun scheduleImmediate(context: Context, replaceExisting: Boolean = true) {
        scheduleOneTime(context, 0L, TimeUnit.SECONDS, replaceExisting)
    }

    fun scheduleChain(context: Context) {
        // With KEEP, an already enqueued one-time run stays in place, and the 30 s timer is not
        // restarted.
        scheduleOneTime(context, 30, TimeUnit.SECONDS, replaceExisting = false)
    }

    fun scheduleOneTime(
        context: Context,
        delay: Long,
        unit: TimeUnit,
        replaceExisting: Boolean = false,
    ) {
        try {
            val request = OneTimeWorkRequest.Builder(DownloadForegroundWorker::class.java)
                .setConstraints(relaxedConstraints)
                .setInitialDelay(delay, unit)
                .apply {
                    // Only a delay of exactly 0 seconds is expedited, because WorkManager rejects
                    // expedited requests that carry an initial delay. If the expedited quota is
                    // used up, the request runs as ordinary work.
                    if (delay == 0L && unit == TimeUnit.SECONDS) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            // REPLACE cancels any pending or running one-time watchdog before enqueuing this
            // request.
            val policy = if (replaceExisting) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                ONE_TIME_WORK,
                policy,
                request,
            )
            Log.d(TAG, "Scheduled one-time watchdog in $delay $unit policy=$policy")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule one-time watchdog", e)
        }
    }

    private fun schedulePeriodic(context: Context) {
        try {
            // 15 minutes is WorkManager's minimum periodic interval.
            val request = PeriodicWorkRequest.Builder(
                DownloadForegroundWorker::class.java,
                15,
                TimeUnit.MINUTES,
            )
                .setConstraints(relaxedConstraints)
                .build()
            // KEEP leaves an existing periodic job and its timing untouched on repeated schedule
            // calls.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "Scheduled periodic watchdog")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule periodic watchdog", e)
        }
    }

    fun cancelOneTime(context: Context) {
        try {
            // Cancels only the one-time work. The periodic job keeps running.
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(ONE_TIME_WORK)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel one-time watchdog", e)
        }
    }
}

/*
 * Runs a bounded foreground polling loop over the download manager to keep downloads moving. It
 * returns early when the holder fails to initialize, when the foreground service is already
 * running, or when there are no active or pending downloads. Otherwise it unfreezes and resumes
 * downloads, goes foreground, and polls every few seconds until the time cap or a run of empty
 * polls. Afterwards the chain is rescheduled or cancelled depending on remaining work.
 * getForegroundInfo and the loop's setForeground calls share createForegroundInfo, which picks a
 * download notification or a placeholder.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.tonyodev.fetch2.Status
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// ═══════════════════════════════════════════════════════════════════════
// DOWNLOAD FOREGROUND WORKER
//
// One-shot WorkManager watchdog for downloads:
//   1. unfreeze downloads and resume pending ones
//   2. refresh notifications and go foreground
//   3. poll active downloads and recover stalls
//   4. stop after a bounded run or repeated polls with no revivable work
//   5. reschedule the chain if work remains
//
// Does nothing (and shows no blank notification) when there is no download work.
// ═══════════════════════════════════════════════════════════════════════

class DownloadForegroundWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "DownloadForegroundWorker"
        private const val POLL_INTERVAL_MS = 3_000L
        /**
         * 8 × 60,000 = 480,000 ms. With a 3,000 ms delay this allows at most about 160 polls,
         * fewer when the work inside each poll is slow.
         */
        private const val MAX_RUN_MS = 8 * 60_000L

        /** Stop polling after this many consecutive polls with no revivable work. */
        private const val EMPTY_POLLS_BEFORE_STOP = 30

        /**
         * Starts pending downloads and schedules an immediate one-shot watchdog run.
         */
        fun ensureRunning(context: Context) {
            FetchHolder.ensureDownloadsRunning(context)
            DownloadWatchdogScheduler.scheduleImmediate(context)
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = createForegroundInfo()

    override suspend fun doWork(): Result {
        return try {
            val ctx = applicationContext
            // Returning success here schedules nothing further, so the watchdog chain ends if the
            // holder cannot initialize.
            if (!FetchHolder.init(ctx)) return Result.success()

            // The service already owns the foreground notification, so this run only re-arms the
            // chain to check again later.
            if (DownloadForegroundService.isRunning()) {
                Log.d(TAG, "Foreground service already active — skipping duplicate watchdog poll")
                DownloadWatchdogScheduler.scheduleChain(ctx)
                return Result.success()
            }

            val initial = DownloadQueryHelper.queryOnlyActiveSync(ctx)
            // Both checks must fail before it skips. Cancelling the one-time work here stops the
            // chain and avoids showing an empty foreground notification.
            if (initial.isEmpty() && !FetchHolder.hasPendingWork(ctx)) {
                Log.d(TAG, "No download work — skipping watchdog (no blank notification)")
                DownloadNotificationHelper.cancelServicePlaceholder(ctx)
                DownloadNotificationHelper.cancelSummaryNotification(ctx)
                DownloadWatchdogScheduler.cancelOneTime(ctx)
                return Result.success()
            }

            DownloadKeepAliveRegistrar.register(ctx)
            DownloadNotifications.ensureChannel(ctx)
            FetchHolder.unfreezeNow(ctx)
            FetchHolder.resumeAllPendingSync(ctx)
            DownloadNotificationUpdater.refreshAll(ctx)

            val fetch = FetchHolder.get()
            val start = System.currentTimeMillis()
            // Going foreground after resuming lets the active-download query inside
            // createForegroundInfo find resumed downloads, so the placeholder is avoided when any
            // are active.
            setForeground(createForegroundInfo())

            var pollCount = 0
            var emptyPolls = 0

            while (System.currentTimeMillis() - start < MAX_RUN_MS) {
                // At poll counts 0, 6 and 12 it resumes pending downloads. At 2, 4, 8 and 10 it
                // only unfreezes. Odd counts such as 3 do neither.
                if (pollCount % 6 == 0) {
                    FetchHolder.resumeAllPendingSync(ctx)
                } else if (pollCount % 2 == 0) {
                    FetchHolder.unfreezeNow(ctx)
                }

                val active = fetch.getActiveDownloadsSuspend()
                    .sortedBy { it.created }

                // Receives the oldest-created downloads first and is called even when the list is
                // empty.
                FetchHolder.checkAndRecoverStalls(active)

                if (active.isEmpty()) {
                    val dbDownloads = DownloadQueryHelper.queryActiveSync(ctx)
                    // Paused or failed downloads count as work unless the user paused them.
                    // Terminal statuses never count, and any other status, such as queued, always
                    // does.
                    val hasWork = dbDownloads.any { d ->
                        when (d.status) {
                            Status.PAUSED, Status.FAILED -> {
                                !UserPausedTracker.isUserPaused(ctx, d.id)
                            }
                            Status.COMPLETED, Status.CANCELLED,
                            Status.DELETED, Status.REMOVED -> false
                            else -> true
                        }
                    }

                    if (hasWork) {
                        emptyPolls = 0
                        FetchHolder.resumeAllPendingSync(ctx)

                        // Notifications refresh only at poll counts 0, 4, 8 and so on, even though
                        // resuming happens on every poll that has work.
                        if (pollCount % 4 == 0) {
                            DownloadNotificationUpdater.refreshAll(ctx)
                        }
                    } else {
                        // Any poll with active or revivable work resets this count, so only 30
                        // empty polls in a row end the loop.
                        emptyPolls++
                        if (emptyPolls >= EMPTY_POLLS_BEFORE_STOP) {
                            Log.d(TAG, "No revivable downloads — worker stopping")
                            break
                        }
                    }
                } else {
                    emptyPolls = 0
                    // Periodically refresh the foreground notification while downloads run
                    if (pollCount % 3 == 0) {
                        DownloadNotificationUpdater.refreshAll(ctx)
                        setForeground(createForegroundInfo())
                    }
                }

                delay(POLL_INTERVAL_MS)
                // Incrementing after the delay means the first poll uses count 0, which matches
                // the resume, refresh and foreground branches.
                pollCount++
            }

            // This is reached either when the time cap expires or after the empty-poll break.
            if (FetchHolder.hasPendingWork(ctx)) {
                // Keep the watchdog chain alive while work remains.
                DownloadWatchdogScheduler.scheduleChain(ctx)
            } else {
                DownloadWatchdogScheduler.cancelOneTime(ctx)
            }

            Result.success()
        } catch (e: CancellationException) {
            // A stop or cancel is not a failure: the chain is not rescheduled.
            throw e
        } catch (e: Exception) {
            // Returning success keeps WorkManager from retrying this run. Recovery relies on the
            // rescheduled chain instead.
            Log.e(TAG, "Watchdog worker failed", e)
            DownloadWatchdogScheduler.scheduleChain(applicationContext)
            Result.success()
        } finally {
            // This block runs on every exit, including the early returns and cancellation.
            DownloadNotificationHelper.cancelServicePlaceholder(applicationContext)
            DownloadNotificationHelper.cancelSummaryNotification(applicationContext)
        }
    }

    private fun createForegroundInfo(): ForegroundInfo {
        DownloadNotificationHelper.ensureServiceChannel(applicationContext)
        val active = try {
            DownloadQueryHelper.queryOnlyActiveSync(applicationContext)
        } catch (_: Exception) {
            // If the query fails, the empty list leads to the placeholder notification instead of
            // an exception.
            emptyList()
        }
        val fgNotif = DownloadNotificationHelper
            .createForegroundNotificationForDownloads(applicationContext, active)
        // The pair supplies the notification id and the notification. Cancelling the placeholder
        // and summary leaves only the download notification visible.
        return if (fgNotif != null) {
            DownloadNotificationHelper.cancelServicePlaceholder(applicationContext)
            DownloadNotificationHelper.cancelSummaryNotification(applicationContext)
            foregroundInfo(fgNotif.first, fgNotif.second)
        } else {
            foregroundInfo(
                DownloadNotificationHelper.SERVICE_PLACEHOLDER_NOTIFICATION_ID,
                DownloadNotificationHelper.createServicePlaceholderNotification(applicationContext),
            )
        }
    }

    private fun foregroundInfo(notifId: Int, notification: Notification): ForegroundInfo {
        // From Android Q onward, the foreground info declares the data-sync service type. Earlier
        // versions use the constructor without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notifId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notifId, notification)
        }
    }
}

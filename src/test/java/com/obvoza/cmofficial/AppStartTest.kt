/*
 * One test walks the process from CmApplication.onCreate, through a trip to the background and
 * back, to a running download. Before any activity exists, the notification channel, FetchHolder
 * and the two receivers must already be there. The process's ON_START must clear both placeholder
 * ids. The activity's pause and the process's stop must each request DownloadForegroundService.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** CmApplication.onCreate and its process lifecycle observer (one test: they share the process). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSetsUpAndTheProcessObserverClearsPlaceholdersAndKeepsDownloadsAlive() {
        // Before any activity: only CmApplication.onCreate has run.
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The download channel is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("download_notification").importance)
        FetchHolder.get()
        // Lists the receivers registered for an action, by class; exactly one is expected for each
        // action.
        val receivers = { action: String -> shadowOf(app).getReceiversForIntent(Intent(action)).map { it.javaClass } }
        assertEquals(listOf(DownloadScreenReceiver::class.java), receivers(Intent.ACTION_SCREEN_OFF))
        assertEquals(listOf(DownloadProgressReceiver::class.java), receivers(DownloadProgressBroadcast.ACTION))

        // Background, then foreground within MainActivity's 4 s recovery window: only the
        // process observer's ON_START can clear the placeholders. ON_STOP comes 700 ms after.
        val host = Host().start()
        host.activity.pause().stop()
        // 800 ms covers the 700 ms delay before ON_STOP, so the process counts as stopped before
        // the placeholders go up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val placeholder = Notification.Builder(app, "download_notification").setSmallIcon(R.drawable.ic_stat_name).build()
        // 9001 and 9002 are posted while the process is in the background, so only the coming
        // ON_START can remove them.
        for (id in listOf(9001, 9002)) nm.notify(id, placeholder)
        host.activity.restart().resume()
        assertTrue(nm.activeNotifications.none { it.id == 9001 || it.id == 9002 })

        // Chunks 200 ms apart keep the transfer running while the app goes to the background.
        TestServer(chunkDelayMs = 200).use { server ->
            host.startDownload(server.url(), "a.bin")
            host.downloadingId(server.url())
            host.waitFor(300)
            // The activity's pause asks for the service first; the process stop asks again.
            host.activity.pause()
            assertTrue(waitForStartRequest(app))
            // Emptied so the next waitForStartRequest can only see the request made by the process
            // stop.
            shadowOf(app).clearStartedServices()
            host.activity.stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
            assertTrue(waitForStartRequest(app))
        }
    }

    /** Waits for a request to start DownloadForegroundService, without taking it. */
    private fun waitForStartRequest(app: android.app.Application): Boolean {
        val until = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < until) {
            // The request is peeked, not taken, and polled with plain sleeps, because Host.step
            // would drain it into a running service.
            val next = shadowOf(app).peekNextStartedService()
            if (next?.component?.className == DownloadForegroundService::class.java.name) return true
            Thread.sleep(10)
        }
        return false
    }
}

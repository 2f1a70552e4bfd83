/*
 * One long test on keeping downloads alive. It covers the guard's stall checks while the app is in
 * front, and DownloadForegroundService being started by keepDownloadsAlive and again by going to
 * the background. It also checks the service's download notification and its self-stop when the
 * transfer ends. Finally, recoverDownloads must resume a transfer paused by the system.
 */
package com.obvoza.cmofficial

import android.app.Notification
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DownloadForegroundService, ForegroundDownloadGuard, keepDownloadsAlive and recoverDownloads. */
@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    @Test
    fun downloadsAreKeptAliveInTheForegroundAndRecovered() {
        val host = Host().start()
        TestServer(chunkDelayMs = 300).use { server ->
            host.startDownload(server.url(), "fg.bin")
            val id = host.downloadingId(server.url())

            // The guard, started with the app, checks for stalls every few seconds until stopped.
            val snaps = holderMap("progressSnapshots")
            // A stall check records a snapshot for the running id in FetchHolder's
            // progressSnapshots map.
            assertTrue(host.waitUntil(5000) { id in snaps })
            ForegroundDownloadGuard.stop()
            // 300 ms lets a check already in flight finish before the map is cleared.
            host.waitFor(300)
            snaps.clear()
            // 3500 ms is longer than the 3 s interval, so an entry after this wait would mean the
            // guard still runs.
            host.waitFor(3500)
            assertFalse(id in snaps)

            val cls = DownloadForegroundService::class.java
            // Any service already running is destroyed and forgotten, and its onDestroy makes
            // isRunning false. The next wait therefore passes only after a new start.
            host.services.remove(cls)?.destroy()
            assertEquals(true, host.call("keepDownloadsAlive").value)
            assertTrue(host.waitUntil { DownloadForegroundService.isRunning() })
            host.services.remove(cls)!!.destroy()
            // Going to the background must start the service again.
            host.activity.pause().stop()
            assertTrue(host.waitUntil { DownloadForegroundService.isRunning() })
            val service = shadowOf(host.services[cls]!!.get())
            // The preparing notification must give way to one titled for the running file.
            assertTrue(host.waitUntil {
                service.lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE) == "Downloading fg.bin"
            })
            assertFalse(service.isForegroundStopped)

            // With the delay gone, the transfer finishes, checkWork finds no pending work, and the
            // service stops itself.
            server.chunkDelayMs = 0
            assertTrue(host.waitUntil { !DownloadForegroundService.isRunning() })
            assertTrue(service.isStoppedBySelf)

            server.chunkDelayMs = 100
            host.startDownload(server.url("r.bin"), "r.bin")
            val r = host.downloadingId(server.url("r.bin"))
            // systemPause puts r in the paused state that recoverDownloads must bring back to
            // DOWNLOADING.
            host.systemPause(r)
            assertEquals(true, host.call("recoverDownloads").value)
            assertTrue(host.waitUntil { statusOf(r) == Status.DOWNLOADING })
        }
    }
}

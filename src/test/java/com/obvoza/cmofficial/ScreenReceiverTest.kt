/*
 * Checks the receiver registered at app start on two broadcasts. Screen-off must resume a download
 * paused without a user mark. User-present must start DownloadForegroundService again after it has
 * been destroyed.
 */
package com.obvoza.cmofficial

import android.content.Intent
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen / unlock receiver DownloadKeepAliveRegistrar registers at app start. */
@RunWith(RobolectricTestRunner::class)
class ScreenReceiverTest {
    @Test
    fun screenEventsResumeSystemPausesAndStartTheService() {
        val host = Host().start()
        TestServer(chunkDelayMs = 100).use { server ->
            host.startDownload(server.url(), "s.bin")
            val id = host.downloadingId(server.url())
            host.systemPause(id)
            // After systemPause, the row is paused with no user mark.
            host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            assertTrue(host.waitUntil { statusOf(id) == Status.DOWNLOADING })

            // The service the system stopped comes back; within FetchHolder's 2 s ensure debounce
            // only the receiver's own start asks for it.
            host.waitFor(300)
            // Destroys the service as the system would.
            host.services.remove(DownloadForegroundService::class.java)?.destroy()
            assertFalse(DownloadForegroundService.isRunning())
            host.app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            // The 1500 ms limit is shorter than the 2 s debounce.
            assertTrue(host.waitUntil(1500) { DownloadForegroundService.isRunning() })
        }
    }
}

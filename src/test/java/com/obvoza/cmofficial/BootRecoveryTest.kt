/*
 * Checks that boot and package-replaced broadcasts schedule the one-time watchdog and resume a
 * download paused by the system. Another action reaching the same receiver must not resume it.
 */
package com.obvoza.cmofficial

import android.content.Intent
import androidx.work.WorkManager
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DownloadBootReceiver, as the manifest declares it. */
@RunWith(RobolectricTestRunner::class)
class BootRecoveryTest {
    @Test
    fun bootAndUpdateResumeSystemPausesAndScheduleTheWatchdog() {
        val host = Host().start()
        val wm = WorkManager.getInstance(host.app)
        // The unique work named download_watchdog_onetime counts as scheduled once any WorkInfo
        // exists for it.
        fun scheduled() = wm.getWorkInfosForUniqueWork("download_watchdog_onetime").get().isNotEmpty()
        assertFalse(scheduled())
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(host.waitUntil { scheduled() })

        TestServer(chunkDelayMs = 100).use { server ->
            host.startDownload(server.url(), "b.bin")
            val id = host.downloadingId(server.url())
            for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
                host.systemPause(id)
                // SCREEN_ON handed straight to the receiver is the control case: after 500 ms the
                // download must still be paused.
                DownloadBootReceiver().onReceive(host.app, Intent(Intent.ACTION_SCREEN_ON))
                host.waitFor(500)
                assertEquals(Status.PAUSED, statusOf(id))
                host.app.sendBroadcast(Intent(action))
                // The action is the assertion message, so a failure names the broadcast that did
                // not resume the download.
                assertTrue(action, host.waitUntil { statusOf(id) == Status.DOWNLOADING })
            }
        }
    }
}

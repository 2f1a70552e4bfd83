/*
 * Runs one real transfer from a slow TestServer through the engine, posts stale notifications
 * beside it, and then calls DownloadNotificationUpdater.refreshAll. Afterwards only the live
 * download's notification and id 9002 may remain, and the live one is reposted with its own file
 * name.
 */
package com.obvoza.cmofficial

import android.app.NotificationManager
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.concurrent.thread

/** DownloadNotificationUpdater.refreshAll against an engine with one running transfer. */
@RunWith(RobolectricTestRunner::class)
class NotificationSweepTest {
    @Test
    fun refreshAllRepostsActiveDownloadsAndSweepsTheRestBut9002() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // At 100 ms per chunk, the transfer is still running when refreshAll is called.
        TestServer(chunkDelayMs = 100).use { server ->
            FetchHolder.get().enqueue(Request(server.url(), File(app.filesDir, "live.bin").path), null, null)
            val until = System.currentTimeMillis() + 20_000
            // Polls every 20 ms and fails the test if 20 s pass before the row is DOWNLOADING.
            while (engineRows().none { it.status == Status.DOWNLOADING }) assertTrue(System.currentTimeMillis() < until).also { Thread.sleep(20) }
            val live = engineRows().single().id
            // Id 77 has no engine row, so its notification is stale.
            DownloadNotificationUpdater.postForDownload(app, 77, "/d/gone.bin", 10, Status.DOWNLOADING, 0, 1, 1)
            val other = DownloadNotificationHelper.createPreparingForegroundNotification(app)
            // 78 is an unknown id and must go, while 9002 must be spared.
            for (id in listOf(78, 9002)) nm.notify(id, other)
            // Runs off the main thread and joins, so the assertions see the finished sweep.
            thread { DownloadNotificationUpdater.refreshAll(app) }.join()
            assertEquals(setOf(live, 9002), nm.activeNotifications.map { it.id }.toSet())
            assertEquals("Downloading live.bin", nm.activeNotifications.first { it.id == live }.notification.extras.getString("android.title"))
        }
    }
}

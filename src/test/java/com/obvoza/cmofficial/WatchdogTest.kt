/*
 * Checks the unique WorkManager work from DownloadWatchdogScheduler and the runs of
 * DownloadForegroundWorker. It covers four cases in order. An idle run ends the one-time chain. A
 * run after the service is destroyed resumes a system-paused download. Cancelled runs leave
 * nothing scheduled. A run while the service is up keeps the chain.
 */
package com.obvoza.cmofficial

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.tonyodev.fetch2.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** DownloadWatchdogScheduler's unique work and DownloadForegroundWorker's runs. */
@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    @Test
    fun idleRunEndsAtOnceAndAWorkRunResumesAndKeepsTheChain() {
        val host = Host().start()
        val wm = WorkManager.getInstance(host.app)
        // An entry that is enqueued, running or blocked all count as live.
        fun live(name: String) = wm.getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished }
        // Built outside WorkManager, so this run is not one of the unique work's entries.
        fun worker() = TestListenableWorkerBuilder.from(host.app, DownloadForegroundWorker::class.java).build()
        val one = "download_watchdog_onetime"

        DownloadWatchdogScheduler.scheduleChain(host.app)
        assertTrue(live(one))
        // With nothing to download the run succeeds, and no one-time work is left afterwards.
        assertEquals(Result.success(), offMain { runBlocking { worker().doWork() } })
        assertFalse(live(one))
        // schedule puts up both the one-time and the periodic work.
        DownloadWatchdogScheduler.schedule(host.app)
        assertTrue(live(one) && live("download_watchdog_periodic"))

        TestServer(chunkDelayMs = 100).use { server ->
            host.startDownload(server.url(), "w.bin")
            val id = host.downloadingId(server.url())
            host.systemPause(id)
            // With the service gone, only the worker can bring the download back.
            host.services.remove(DownloadForegroundService::class.java)?.destroy()
            // startWork returns before the run ends, so the run is still going while the test
            // continues.
            val run = worker().startWork()
            assertTrue(host.waitUntil { statusOf(id) == Status.DOWNLOADING })
            // The runs the resume scheduled are ended; the run still going, once cancelled, schedules nothing.
            repeat(2) {
                host.waitFor(500)
                wm.cancelUniqueWork(one).result.get()
            }
            assertFalse(live(one))
            run.cancel(true)
            // Waits 3 s so any late scheduling would show.
            host.waitFor(3000)
            assertFalse(live(one))
        }
        // While the foreground service runs, a run only keeps the chain.
        val service = Robolectric.buildService(DownloadForegroundService::class.java).create()
        assertEquals(Result.success(), offMain { runBlocking { worker().doWork() } })
        assertTrue(live(one))
        service.destroy()
    }
}

/*
 * Exercises FetchHolder's recovery on real transfers in one long test, with most steps on the same
 * download, r.bin. A proxy FetchListener counts onPaused calls, which is how kicks and unrecorded
 * pauses are counted. Stalls are checked by calling checkAndRecoverStalls directly. Time is
 * simulated by moving the private atMs in progressSnapshots and the lastStallKickMs entries back
 * by reflection. Later steps cover retrying a failed download, work no longer being pending, and
 * resuming on foregrounding.
 */
package com.obvoza.cmofficial

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger

/** FetchHolder's recovery rules on real transfers. */
@RunWith(RobolectricTestRunner::class)
class RecoveryRulesTest {
    @Test
    fun systemPausesFailuresAndStallsAreRecoveredAndPendingWorkIsKnown() {
        val host = Host().start()
        val app = host.app
        // At one second per 8 KiB chunk, r.bin keeps running until the delay is dropped.
        TestServer(chunkDelayMs = 1000).use { server ->
            host.startDownload(server.url(), "r.bin")
            val id = host.downloadingId(server.url())
            // hasPendingWork is called off the main thread.
            assertTrue(FetchHolder.hasKnownActiveWork() && offMain { FetchHolder.hasPendingWork(app) })
            val paused = AtomicInteger()
            // The proxy answers equals by identity and hashCode with 0 so the engine can keep and
            // compare the listener. Every other call returns null.
            FetchHolder.get().addListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FetchListener::class.java)) { p, m, a ->
                if (m.name == "onPaused") paused.incrementAndGet()
                if (m.name == "equals") p === a[0] else if (m.name == "hashCode") 0 else null
            } as FetchListener)

            // A pause nobody recorded as the user's is resumed.
            FetchHolder.get().pause(id)
            // A pause without a user mark gets one onPaused and then runs again.
            assertTrue(host.waitUntil { paused.get() == 1 && statusOf(id) == Status.DOWNLOADING })

            // Stalls: kicked after 15 s without byte progress, at most once in 20 s.
            ForegroundDownloadGuard.stop()
            host.waitFor(300)
            val snaps = holderMap("progressSnapshots")
            fun check(bytes: Long, kicks: Int) {
                // Hands the holder one row at the given byte count. A kick shows up as another
                // onPaused, so kicks equals onPaused calls minus the first pause.
                runBlocking { FetchHolder.checkAndRecoverStalls(listOf(Download(id, server.url(), "f", Status.DOWNLOADING, bytes))) }
                assertTrue(host.waitUntil { statusOf(id) == Status.DOWNLOADING })
                host.waitFor(200)
                assertEquals(kicks, paused.get() - 1)
            }
            // Moves the stored snapshot time back by ms, as if that long had passed since the
            // bytes last changed.
            fun age(ms: Long) = snaps[id]!!.let { s -> s.javaClass.getDeclaredField("atMs").run { isAccessible = true; setLong(s, getLong(s) - ms) } }
            // 1 byte records a snapshot. After 16 s, 2 bytes is progress, so the snapshot
            // restarts. 14 s unchanged is under 15 s, so no kick. 2 s more makes 16 s, and the
            // first kick comes.
            check(1, 0)
            age(16_000)
            check(2, 0)
            age(14_000)
            check(2, 0)
            age(2_000)
            check(2, 1)
            val kicked = holderMap("lastStallKickMs")
            // Both clocks move back 16 s, so the row is stalled again. The last kick is only 16 s
            // old, under 20 s, so nothing happens. Another 5 s makes 21 s, and the second kick
            // follows.
            age(16_000)
            kicked[id] = kicked[id] as Long - 16_000
            check(2, 1)
            kicked[id] = kicked[id] as Long - 5_000
            check(2, 2)

            // A failed download is retried by resumeAllPendingSync once the server works again.
            server.failing = true
            // With zero automatic retries, the row stays FAILED instead of being retried by the
            // engine.
            val failed = Request(server.url("f.bin"), File(app.filesDir, "f.bin").path).apply { autoRetryMaxAttempts = 0 }
            FetchHolder.get().enqueue(failed, null, null)
            assertTrue(host.waitUntil { statusOf(failed.id) == Status.FAILED })
            server.failing = false
            offMain { FetchHolder.resumeAllPendingSync(app) }
            assertTrue(host.waitUntil { statusOf(failed.id) == Status.DOWNLOADING })

            // With the delay gone r.bin completes, and afterwards nothing counts as pending.
            server.chunkDelayMs = 0
            assertTrue(host.waitUntil { !FetchHolder.hasKnownActiveWork() })
            assertEquals(Status.COMPLETED, statusOf(id))
            assertFalse(offMain { FetchHolder.hasPendingWork(app) })

            // A system pause is pending work; coming to the foreground resumes it only when asked to.
            server.chunkDelayMs = 100
            host.startDownload(server.url("c.bin"), "c.bin")
            val c = host.downloadingId(server.url("c.bin"))
            // c is left paused with no user mark.
            host.systemPause(c)
            assertTrue(offMain { FetchHolder.hasPendingWork(app) })
            // resumeDownloads = false leaves c paused for a full second.
            FetchHolder.onAppForegrounding(app, resumeDownloads = false)
            host.waitFor(1000)
            assertEquals(Status.PAUSED, statusOf(c))
            // The default call resumes it.
            FetchHolder.onAppForegrounding(app)
            assertTrue(host.waitUntil { statusOf(c) == Status.DOWNLOADING })
        }
    }
}

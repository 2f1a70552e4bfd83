/*
 * Builds three rows in different states and checks which of the channel's lists each one lands in,
 * and in what order. Row a keeps running, row b is paused by the user, and row c finishes.
 */
package com.obvoza.cmofficial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DownloadQueryHelper's filters, through the channel's three lists, on rows in several states. */
@RunWith(RobolectricTestRunner::class)
class QueryListsTest {
    @Test
    fun eachListHoldsItsStatesOldestFirst() {
        val host = Host().start()
        // a and b come from the slow server so they stay unfinished, while c comes from the fast
        // one and completes.
        TestServer(chunkDelayMs = 100).use { slow ->
            TestServer().use { fast ->
                host.startDownload(slow.url("a"), "a.bin")
                val a = host.downloadingId(slow.url("a"))
                host.startDownload(slow.url("b"), "b.bin")
                val b = host.downloadingId(slow.url("b"))
                host.call("pauseDownload", mapOf("id" to b))
                host.startDownload(fast.url("c"), "c.bin")
                // Waits until c is finished and the engine records b as PAUSED.
                assertTrue(host.waitUntil { host.list("getDownloadedList").isNotEmpty() && engineRows().any { it.id == b && it.status.name == "PAUSED" } })
                fun ids(method: String) = host.list(method).map { it["id"] }
                // Running and paused rows both belong here, with a first because it was created
                // first.
                assertEquals(listOf(a, b), ids("getDownloadingList"))
                // The paused row b is left out.
                assertEquals(listOf(a), ids("getOnlyDownloadingList"))
                assertEquals(listOf(engineRows().single { it.url == fast.url("c") }.id), ids("getDownloadedList"))
                // Robolectric runs the test body as the main thread, so the call answers an empty
                // list even though a is running.
                assertTrue(DownloadQueryHelper.queryActiveSync(host.app).isEmpty()) // on the main thread: never blocks
            }
        }
    }
}

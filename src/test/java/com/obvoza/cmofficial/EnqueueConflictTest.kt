/*
 * Calls startDownload twice with one URL and file name. While the first download is active, the
 * second call answers true but adds no row. Once the first has completed, a new start replaces it
 * with a new row.
 */
package com.obvoza.cmofficial

import com.tonyodev.fetch2.Status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DownloadEnqueueHelper's conflict rules, through startDownload. */
@RunWith(RobolectricTestRunner::class)
class EnqueueConflictTest {
    @Test
    fun anActiveDownloadIsNotEnqueuedTwiceAndAnInactiveOneIsReplaced() {
        val host = Host().start()
        TestServer(chunkDelayMs = 100).use { server ->
            host.startDownload(server.url(), "same.bin")
            val first = host.downloadingId(server.url())
            // Answers true even though nothing new was queued.
            assertEquals(true, host.startDownload(server.url(), "same.bin").value)
            assertEquals(listOf(first), engineRows().map { it.id })

            // Dropping the delay lets the first transfer finish.
            server.chunkDelayMs = 0
            assertTrue(host.waitUntil { engineRows().single().status == Status.COMPLETED })
            assertEquals(true, host.startDownload(server.url(), "same.bin").value)
            assertTrue(host.waitUntil { engineRows().singleOrNull()?.let { it.id != first && it.status == Status.COMPLETED } == true })
            // The replacement is written as same (2).bin with the server's body, and same.bin no
            // longer exists.
            assertArrayEquals(server.body, bioscope("same (2).bin").readBytes())
            assertFalse(bioscope("same.bin").exists())
        }
    }
}

/*
 * Pauses a real download as the user through the channel and checks that the pause holds for a
 * while. It then resumes and compares the saved file with the served body. The server ignores
 * Range and always answers 200 with the whole body. The resume must still ask for the bytes from
 * the paused count onward and end with an exact copy.
 */
package com.obvoza.cmofficial

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** pauseDownload / resumeDownload on a real transfer, against a server that ignores Range. */
@RunWith(RobolectricTestRunner::class)
class PauseResumeTest {
    @Test
    fun userPauseHoldsAndResumeGoesOnByteForByte() {
        val host = Host().start()
        TestServer(ignoreRange = true, chunkDelayMs = 100).use { server ->
            host.startDownload(server.url(), "p.bin")
            val id = host.downloadingId(server.url())
            // Lets some chunks arrive before the pause.
            host.waitFor(500)
            assertEquals(true, host.call("pauseDownload", mapOf("id" to id)).value)
            assertTrue(host.waitUntil { host.list("getDownloadingList").any { it["status"] == "PAUSED" } })
            // The row must still be paused 2.5 s later, so no recovery undid a user pause.
            host.waitFor(2500)
            assertEquals("PAUSED", host.list("getDownloadingList").single()["status"])
            assertTrue(host.list("getOnlyDownloadingList").isEmpty())
            // The byte count at the pause, which the resume must ask for in its Range header.
            val pausedAt = engineRows().single().downloaded

            // With no delay, the rest arrives quickly.
            server.chunkDelayMs = 0
            assertEquals(true, host.call("resumeDownload", mapOf("id" to id)).value)
            assertTrue(host.waitUntil { host.list("getDownloadedList").isNotEmpty() })
            assertTrue(server.rangeHeaders.contains("bytes=$pausedAt-"))
            // The reply to that range was a full 200 body, yet the file must equal the body byte
            // for byte.
            assertArrayEquals(server.body, bioscope("p.bin").readBytes())
        }
    }
}

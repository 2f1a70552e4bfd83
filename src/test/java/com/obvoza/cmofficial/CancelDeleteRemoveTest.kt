/*
 * Starts three slow transfers and checks what cancelDownload, deleteDownload and removeDownload
 * each leave behind.
 */
package com.obvoza.cmofficial

import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** cancelDownload, deleteDownload and removeDownload, each on a running transfer. */
@RunWith(RobolectricTestRunner::class)
class CancelDeleteRemoveTest {
    @Test
    fun eachActsAsNamed() {
        val host = Host().start()
        TestServer(chunkDelayMs = 100).use { server ->
            val ids = listOf("c", "d", "r").associateWith {
                host.startDownload(server.url(it), "$it.bin")
                host.downloadingId(server.url(it))
            }
            host.call("cancelDownload", mapOf("id" to ids["c"]))
            host.call("deleteDownload", mapOf("id" to ids["d"]))
            host.call("removeDownload", mapOf("id" to ids["r"]))
            // Only the cancelled row stays in the engine, with status CANCELLED; delete and remove
            // both drop their rows.
            assertTrue(host.waitUntil { engineRows().size == 1 })
            assertEquals(Status.CANCELLED, engineRows().single { it.id == ids["c"] }.status)
            // Delete also removes the file and remove keeps it. None of the three is still listed
            // as downloading.
            assertFalse(bioscope("d.bin").exists())
            assertTrue(bioscope("r.bin").exists())
            assertTrue(host.list("getDownloadingList").isEmpty())
        }
    }
}

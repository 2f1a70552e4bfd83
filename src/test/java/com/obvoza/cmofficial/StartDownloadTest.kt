/*
 * Starts downloads through the channel's startDownload and checks the result end to end. That
 * covers the saved bytes, the cleaned-up name, the MediaStore pending flag, which list the row
 * lands in, and that no notification is left. The second test checks the error codes and false
 * answers for bad or missing arguments.
 */
package com.obvoza.cmofficial

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** startDownload through MainActivity's channel, against a file served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class StartDownloadTest {
    @Test
    fun arrivesByteForByteInBioscopeAndIsListedAsDownloaded() {
        val host = Host().start()
        TestServer().use { server ->
            assertEquals(true, host.startDownload(server.url(), " clip:1.mp4 ").value)
            assertTrue(host.waitUntil { host.list("getDownloadedList").isNotEmpty() })
            val row = host.list("getDownloadedList").single()
            assertEquals("clip_1.mp4", row["displayName"])
            assertEquals("COMPLETED", row["status"])
            // The file must land in Download/Bioscope on external storage with exactly the served
            // bytes.
            assertArrayEquals(server.body, bioscope("clip_1.mp4").readBytes())
            // The row's file is parsed as a URI, and its MediaStore entry must no longer be
            // pending.
            assertFalse(host.mediaStore.isPending(Uri.parse(row["file"] as String)))
            assertTrue(host.list("getDownloadingList").isEmpty())
            // Gives any late notification update time to land before checking that none is left.
            host.waitFor(300)
            val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            assertTrue(nm.activeNotifications.none { it.id == row["id"] })
        }
    }

    @Test
    fun badArgumentsAndMissingIdsAreAnswered() {
        val host = Host().start()
        // A blank URL gives INVALID_ARGS.
        assertEquals("INVALID_ARGS", host.startDownload(" ", "a.mp4").errorCode)
        // A missing fileName also gives INVALID_ARGS.
        assertEquals("INVALID_ARGS", host.call("startDownload", mapOf("url" to "http://127.0.0.1/x")).errorCode)
        // pauseDownload without an id gives INVALID_ID, while the four methods below answer false.
        assertEquals("INVALID_ID", host.call("pauseDownload").errorCode)
        for (method in listOf("resumeDownload", "cancelDownload", "deleteDownload", "removeDownload")) {
            // The method name is passed as the assertion message, so a failure says which call
            // answered wrongly.
            assertEquals(method, false, host.call(method).value)
        }
    }
}

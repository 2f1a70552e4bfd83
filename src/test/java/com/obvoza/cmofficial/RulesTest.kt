/*
 * Checks the small helpers directly: the byte high-water mark, file name cleanup, the user-pause
 * record and the row maps the channel returns. forget imitates a new process by clearing a
 * singleton's in-memory collection and its loaded flag through reflection. The next call must then
 * read what was persisted.
 */
package com.obvoza.cmofficial

import android.content.Context
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The small rules the jobs rest on: byte high-water mark, file names, user pauses, list maps. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A new process: the object's in-memory state is forgotten. */
    private fun forget(holder: Any, memory: String) {
        // Fields are looked up by name, so renaming one makes getDeclaredField throw
        // NoSuchFieldException.
        fun field(name: String) = holder.javaClass.getDeclaredField(name).apply { isAccessible = true }
        // Only a map or a set is cleared, and anything else is left as it is.
        when (val kept = field(memory).get(holder)) {
            is MutableMap<*, *> -> kept.clear()
            is MutableSet<*> -> kept.clear()
        }
        // Resetting loaded forces the next call to read storage again.
        field("loaded").setBoolean(holder, false)
    }

    @Test
    fun theHighWaterMarkOnlyRisesAndIsKeptUntilCleared() {
        val w = DownloadByteHighWater
        w.init(app)
        // Expects the largest count to win: id 1 rises to 500 and 300 is ignored. resolved gives
        // the larger of the record and the argument: 500 for (1, 0) and 800 for (1, 800). Id 0, a
        // zero and a negative count all give 0.
        w.note(1, 500)
        w.note(1, 300)
        w.note(0, 900)
        w.note(2, 0)
        w.note(3, -5)
        assertEquals(listOf(500L, 800L, 0L, 0L, 0L), listOf(w.resolved(1, 0), w.resolved(1, 800), w.resolved(0, 0), w.resolved(2, 0), w.resolved(3, 0)))
        // The expected value is the larger of the given percent and the high-water share. 500 of
        // 1000 is 50, which beats 10, and 70 beats 50. Id 4 with -1 and an unknown total of -1
        // gives 0.
        assertEquals(listOf(50, 70, 0), listOf(w.progress(1, 10, 0, 1000), w.progress(1, 70, 0, 1000), w.progress(4, -1, 0, -1)))
        // The 500 survives a simulated restart, so note persisted it.
        forget(w, "bytes")
        assertEquals(500L, w.resolved(1, 0))
        // clear removes the stored value too.
        w.clear(1)
        forget(w, "bytes")
        assertEquals(0L, w.resolved(1, 0))
    }

    @Test
    fun fileNamesAreSanitized() {
        val s = DownloadEnqueueHelper::sanitizeFileName
        // Each of \ / : * ? " < > | becomes an underscore, and outer whitespace including a
        // newline is trimmed. Whitespace alone gives an empty name.
        assertEquals(listOf("a_b_c_d_e_f_g_h_i_.mp4", "x y", ""), listOf(s("a\\b/c:d*e?f\"g<h>i|.mp4"), s("  x y \n"), s(" \t ")))
        // Long names are cut to 180 characters.
        assertEquals("n".repeat(180), s("n".repeat(200)))
    }

    @Test
    fun userPausesOutliveTheProcessAndJunkEntriesAreDropped() {
        // The paused ids are stored as a comma-separated string under user_paused_ids.
        val prefs = app.getSharedPreferences("cm_download_prefs", Context.MODE_PRIVATE)
        UserPausedTracker.markPaused(app, 7)
        UserPausedTracker.markPaused(app, 8)
        UserPausedTracker.markResumed(app, 8)
        forget(UserPausedTracker, "memoryIds")
        assertEquals(listOf(true, false), listOf(UserPausedTracker.isUserPaused(app, 7), UserPausedTracker.isUserPaused(app, 8)))
        // The stored string holds a non-number and an empty entry, and both must be dropped on
        // load.
        prefs.edit().putString("user_paused_ids", "5,x,,7").commit()
        forget(UserPausedTracker, "memoryIds")
        UserPausedTracker.markPaused(app, 9)
        // Sorted because only the set of ids is checked, not their order.
        assertEquals("5,7,9", prefs.getString("user_paused_ids", null)!!.split(",").sorted().joinToString(","))
    }

    @Test
    fun listMapsNameARowByItsTagOrElseItsFile() {
        val rows = listOf(
            Download(7, "http://h/x", "/d/Bioscope/f.mp4", Status.PAUSED, 25, 100, 3, " ", downloadedBytesPerSecond = 9, etaInMilliSeconds = 4),
            Download(8, "http://h/y", "/d/g.mp4", tag = "Nice name"),
        )
        val maps = DownloadQueryHelper.toMaps(rows)
        assertEquals(
            mapOf("id" to 7, "file" to "/d/Bioscope/f.mp4", "displayName" to "f.mp4", "url" to "http://h/x", "status" to "PAUSED",
                "progress" to 25, "bytesPerSecond" to 9L, "etaPerSecond" to 4L, "downloaded" to 25L, "total" to 100L, "created" to 3L),
            maps[0],
        )
        // A tag with content becomes the display name.
        assertEquals("Nice name", maps[1]["displayName"])
    }
}

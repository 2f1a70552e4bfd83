/*
 * Checks, under Robolectric, how the app's notification code decides what appears in the
 * notification manager. Each test builds engine rows with d and passes them to
 * DownloadNotificationHelper, DownloadNotificationUpdater or OriginalDownloadNotifications. It
 * then reads the posted notifications back through shown and look. The @Before step runs first so
 * the sweep's cancels cannot land among a test's own posts. The throttle test sleeps in real time,
 * so it relies on the 1200 ms window the updater keeps.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.app.NotificationManager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.Status.COMPLETED
import com.tonyodev.fetch2.Status.DOWNLOADING
import com.tonyodev.fetch2.Status.PAUSED
import com.tonyodev.fetch2.Status.QUEUED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J21's rules on given downloads: throttle, summary, foreground choice, original notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    /** The app's start-up recovery sweeps notifications; let it finish first. */
    @Before
    fun startupSweepDone() = FetchHolder.resumeAllPendingBlocking(app)

    /**
     * Builds an engine row whose total is 100, so pct is both the downloaded byte count and the
     * percent. created orders rows oldest first, and the URL carries a query string.
     */
    private fun d(id: Int, created: Long, status: Status = DOWNLOADING, pct: Long = 10, file: String = "/d/f$id.bin", tag: String? = null) =
        Download(id, "http://h/u$id.bin?x=1", file, status, pct, 100, created, tag)

    /**
     * The notification currently active under id, or null when none is.
     */
    private fun shown(id: Int) = nm.activeNotifications.firstOrNull { it.id == id }?.notification

    /** Title, text, ongoing, auto-cancel. */
    private fun Notification?.look() = this!!.extras.let {
        // A missing extra becomes the string "null". Packing title, text and the two flags lets
        // one assertEquals compare the whole look.
        listOf("${it.getCharSequence(Notification.EXTRA_TITLE)}", "${it.getCharSequence(Notification.EXTRA_TEXT)}",
            flags and Notification.FLAG_ONGOING_EVENT != 0, flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    @Test
    fun theSameProgressWithin1200MsIsSkippedAndAStatusWithoutContentCancels() {
        // The tag becomes the display name in the title, and only progress, tag, id and status
        // change between posts.
        fun post(progress: Int, tag: String, id: Int = 5, status: Status = DOWNLOADING) =
            DownloadNotificationUpdater.postForDownload(app, id, "/d/f.bin", progress, status, 0, 1, 1, tag = tag)
        fun title(id: Int = 5) = shown(id)?.look()?.first()
        // Both posts carry progress 40 within the window, so the second (tag b) is dropped and the
        // title still names a.
        post(40, "a")
        post(40, "b")
        assertEquals("Downloading a", title())
        // A changed progress (41) goes through at once.
        post(41, "c")
        assertEquals("Downloading c", title())
        // 1250 ms is past the 1200 ms window, so the same progress 41 is shown again.
        Thread.sleep(1250)
        post(41, "d")
        assertEquals("Downloading d", title())
        // Id 0 never gets a notification.
        post(41, "e", id = 0)
        assertNull(title(0))
        // A summary is put up so the next check can show that a PAUSED post clears it as well as
        // id 5, leaving nothing active.
        nm.notify(DownloadNotificationHelper.SUMMARY_NOTIFICATION_ID, DownloadNotificationHelper.createSummaryNotification(app, emptyList()))
        post(41, "e", status = PAUSED)
        assertEquals(emptyList<Int>(), nm.activeNotifications.map { it.id })
        post(41, "f") // the cancel dropped the throttle's record
        assertEquals("Downloading f", title())
    }

    @Test
    fun theSummaryNamesOneDownloadOrListsTheOldestThree() {
        // With a single row, the title uses its tag and the text its percent.
        val one = DownloadNotificationHelper.createSummaryNotification(app, listOf(d(1, 5, pct = 30, tag = "Film")))
        assertEquals(listOf("Downloading Film", "30% completed"), one.look().take(2))
        // The four rows are in mixed order. The title counts all four, and the text lists the
        // three with the smallest created (10, 20, 30) by file name and percent. Row 4, created
        // 40, is left out.
        val rows = listOf(d(4, 40, pct = 40), d(2, 20, pct = 20), d(1, 10), d(3, 30, pct = 30))
        assertEquals(
            listOf("Downloading 4 files (oldest first)", "#1 f1.bin (10%) · #2 f2.bin (20%) · #3 f3.bin (30%)"),
            DownloadNotificationHelper.createSummaryNotification(app, rows).look().take(2),
        )
    }

    @Test
    fun theForegroundShowsTheOldestActiveDownloadAndDoneDiffersFromInProgress() {
        val h = DownloadNotificationHelper
        // Row 1 is paused and row 4 completed, so both are passed over. Row 2 (queued, created 20)
        // beats row 3 (downloading, created 30) as the oldest active row.
        val (id, shownFor) = h.createForegroundNotificationForDownloads(
            app, listOf(d(3, 30), d(1, 10, PAUSED), d(2, 20, QUEUED), d(4, 5, COMPLETED)),
        )!!
        assertEquals(listOf(2, "Downloading f2.bin"), listOf(id, shownFor.look()[0]))
        // A completed row and a row with a blank file path give no foreground notification at all.
        assertNull(h.createForegroundNotificationForDownloads(app, listOf(d(1, 1, COMPLETED), d(2, 2, file = " "))))
        // Progress 100 counts as done even though the status is DOWNLOADING. The title becomes
        // "Download complete", the trimmed name moves to the text, and neither flag is set.
        assertEquals(listOf("Download complete", "a.mp4", false, false), h.createDownloadNotification(app, 7, " a.mp4 ", 100, DOWNLOADING, 0).look())
        // QUEUED at 42 counts as in progress, so the notification is ongoing.
        assertEquals(listOf("Downloading a.mp4", "42% completed", true, false), h.createDownloadNotification(app, 7, "a.mp4", 42, QUEUED, 0).look())
    }

    @Test
    fun originalNotificationsShowPausedAndActiveAndDropFinished() {
        val o = OriginalDownloadNotifications
        // Row 1 is paused at 30, row 2 has an empty file path, and row 3 is posted at 10 and then
        // at 100.
        o.postProgress(app, d(1, 1, PAUSED, pct = 30))
        o.postProgress(app, d(2, 2, pct = 40, file = ""))
        o.postProgress(app, d(3, 3))
        o.postProgress(app, d(3, 3, pct = 100))
        // A paused row shows "Paused:" with a bare percent and can be dismissed by a tap.
        assertEquals(listOf("Paused: f1.bin", "30%", false, true), shown(1).look())
        // With no file path, the name comes from the URL's last segment with the query string
        // dropped.
        assertEquals(listOf("Downloading u2.bin", "40% completed", true, false), shown(2).look())
        // Reaching 100 removes the row's notification.
        assertNull(shown(3))
        // cancel removes only its own id.
        o.cancel(app, 1)
        assertEquals(listOf(2), nm.activeNotifications.map { it.id })
    }
}

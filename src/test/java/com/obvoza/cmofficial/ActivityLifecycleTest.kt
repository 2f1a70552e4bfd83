/*
 * Checks through the main channel that MainActivity's notification launch flags are answered once
 * and then reset. It also checks that its recovery on resume runs at most once in 4 s.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity: the launch intent Dart reads once, and the 4 s recovery debounce. */
@RunWith(RobolectricTestRunner::class)
class ActivityLifecycleTest {
    private fun flags(from: Boolean, open: Boolean) = mapOf("from_notification" to from, "open_download_list" to open)

    @Test
    fun launchAndNewIntentFlagsAreAnsweredOnce() {
        val launch = Intent(Intent.ACTION_MAIN).putExtra("from_notification", true)
        // setClassName is needed because the launch Intent is built without a context.
        val host = Host().start(launch.setClassName("com.obvoza.cmofficial", MainActivity::class.java.name))
        assertEquals(flags(true, false), host.call("getNotificationLaunchData").value)
        // The second ask finds both flags false, because the first ask consumed the launch extras.
        assertEquals(flags(false, false), host.call("getNotificationLaunchData").value)
        // A new intent sets the flags again for the next ask.
        host.activity.newIntent(Intent(host.app, MainActivity::class.java).putExtra("open_download_list", true))
        assertEquals(flags(false, true), host.call("getNotificationLaunchData").value)
    }

    @Test
    fun recoveryRunsOnceWithinFourSeconds() {
        val host = Host().start()
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = { nm.activeNotifications.any { it.id == 9002 } }
        // A service placeholder left over: recovery (onAppForegrounding) clears it.
        nm.notify(9002, Notification.Builder(host.app, "download_notification").setSmallIcon(R.drawable.ic_stat_name).build())
        // This resume comes within 4 s of the launch's own resume, so recovery is skipped and 9002
        // stays.
        host.activity.pause().resume()
        assertTrue(shown())
        // Waits just past 4 s, so the next resume falls outside the window.
        host.waitFor(4100)
        host.activity.pause().resume()
        assertFalse(shown())
    }
}

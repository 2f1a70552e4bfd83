/*
 * Checks the Wi-Fi-only setting end to end. On a mobile network a new download stays QUEUED, and
 * once Host switches to Wi-Fi it completes.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** setWifiOnly and the stored "flutter.wifiOnly": downloads wait for Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class WifiOnlyTest {
    @Test
    fun aDownloadWaitsUntilWifi() {
        val host = Host().start()
        TestServer().use { server ->
            host.setNetwork(ConnectivityManager.TYPE_MOBILE)
            // Dart stores the choice through shared_preferences, then tells the engine.
            host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.wifiOnly", true).commit()
            assertEquals(true, host.call("setWifiOnly", mapOf("wifiOnly" to true)).value)
            host.startDownload(server.url(), "w.bin")
            // 1.5 s is long enough for the fast server to finish, so a row still QUEUED shows the
            // setting held it.
            host.waitFor(1500)
            assertEquals("QUEUED", host.list("getOnlyDownloadingList").single()["status"])
            // On Wi-Fi, the queued row starts and completes.
            host.setNetwork(ConnectivityManager.TYPE_WIFI)
            assertTrue(host.waitUntil { host.list("getDownloadedList").isNotEmpty() })
        }
    }
}

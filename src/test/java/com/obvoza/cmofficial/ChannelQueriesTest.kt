/*
 * Two tests on the channels' device-facing methods. One covers emulator detection, installed apps
 * and their permissions, and notImplemented for unknown names. The other covers the request
 * downloadFile hands to the system DownloadManager.
 */
package com.obvoza.cmofficial

import android.app.DownloadManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

/** The main channel's device queries, downloadFile and the app_permissions_channel. */
@RunWith(RobolectricTestRunner::class)
class ChannelQueriesTest {
    /**
     * Installs a package whose application-level permission is guard, or has none when guard is
     * null.
     */
    private fun install(host: Host, name: String, guard: String?) = shadowOf(host.app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; permission = guard }
        },
    )

    @Test
    fun deviceQueriesAndUnknownMethods() {
        val host = Host().start()
        assertEquals(false, host.call("isEmulator").value)
        // Changing the build fingerprint turns isEmulator from false to true.
        ShadowBuild.setFingerprint("generic/sdk/generic:14/UE1A/1:userdebug/test-keys")
        assertEquals(true, host.call("isEmulator").value)

        install(host, "com.example.guarded", "com.example.permission.OPEN")
        install(host, "com.example.open", null)
        // The method name is spelled as the channel expects it.
        assertTrue((host.call("getInsalledAppList").value as List<*>).contains("com.example.open"))
        val permissions = host.call("getAppPermissions", channel = "app_permissions_channel").value as Map<*, *>
        assertEquals(listOf("com.example.permission.OPEN"), permissions["com.example.guarded"])
        // Each package maps to a list holding its permission, or to an empty list when it has
        // none.
        assertEquals(emptyList<String>(), permissions["com.example.open"])

        // Unknown methods answer notImplemented on both channels.
        assertEquals("notImplemented", host.call("noSuchMethod").errorCode)
        assertEquals("notImplemented", host.call("noSuchMethod", channel = "app_permissions_channel").errorCode)
    }

    @Test
    fun downloadFileGoesToTheSystemDownloadManagerIntoBioscope() {
        val host = Host().start()
        val url = "http://127.0.0.1/doc.pdf"
        // The reply is the DownloadManager id, used here to find the request.
        val id = host.call("downloadFile", mapOf("url" to url, "fileName" to "doc.pdf")).value as Long
        val dm = host.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(Uri.parse(url), request.uri)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The destination is the Bioscope folder under the public Downloads folder, with the given
        // file name.
        assertEquals(Uri.fromFile(File(downloads, "Bioscope/doc.pdf")), request.destination)
        // A missing url or a missing fileName is answered with INVALID_ARGS.
        assertEquals("INVALID_ARGS", host.call("downloadFile", mapOf("url" to url)).errorCode)
        assertEquals("INVALID_ARGS", host.call("downloadFile", mapOf("fileName" to "doc.pdf")).errorCode)
    }
}

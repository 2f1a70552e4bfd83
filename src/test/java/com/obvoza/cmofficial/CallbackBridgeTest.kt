/*
 * Registers a dispatcher that never announces itself and runs a download to completion. It checks
 * that no status event reaches the dispatcher until didInitializeDispatcher is sent. After that,
 * the held events must arrive in order, each with the callback handle and the id. It also checks
 * progress broadcasts and the table mapping status to code.
 */
package com.obvoza.cmofficial

import android.content.Intent
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.view.FlutterCallbackInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: status events reach Dart's background callback, held back until its dispatcher is ready. */
@RunWith(RobolectricTestRunner::class)
class CallbackBridgeTest {
    @Test
    fun statusEventsAndProgressBroadcastsReachTheCallbackOnceTheDispatcherIsReady() {
        val host = Host().start()
        val events = mutableListOf<List<*>>()
        var dart: DartExecutor? = null
        // A dispatcher that sets its listener but says didInitializeDispatcher only when told.
        FlutterCallbackInformation.register(11, FlutterCallbackInformation("callbackDispatcher", "", "main.dart") { background ->
            dart = background
            background.setDartHandler(CALLBACK_CHANNEL) { call, result -> events += call.arguments as List<*>; result.success(null) }
        })
        // Dart ints arrive as Int or Long.
        assertEquals(true, host.call("registerDownloadCallback", mapOf("dispatcherHandle" to 11, "callbackHandle" to 22L)).value)
        TestServer().use { server ->
            host.startDownload(server.url(), "cb.bin")
            assertTrue(host.waitUntil { engineRows().any { it.status == Status.COMPLETED } })
        }
        val id = engineRows().single().id.toString()
        host.waitFor(300)
        // 300 ms after completion there is still nothing, because events are held while the
        // dispatcher is not ready.
        assertEquals(emptyList<Any>(), events)

        dart!!.sendFromDart(CALLBACK_CHANNEL, MethodCall("didInitializeDispatcher", null), Reply())
        assertTrue(host.waitUntil { events.any { it[2] == 4 } })
        // Each event is the callback handle, the download id as a string, the status code and the
        // progress. With duplicates removed, the held codes come in the order 1, 3, 4.
        assertEquals(listOf(1, 3, 4), events.map { it[2] }.distinct())
        assertTrue(events.all { it.take(2) == listOf(22L, id) })
        // The last event carries progress 100.
        assertEquals(100, events.last()[3])

        events.clear()
        DownloadProgressBroadcast.send(host.app, Download(5, "http://h/u", "/d/f", Status.PAUSED, 30, 100))
        // A broadcast with only a status code and no download yields no event. The PAUSED download
        // at 30 of 100 yields exactly one event, with code 7 and progress 30.
        host.app.sendBroadcast(Intent(DownloadProgressBroadcast.ACTION).setPackage(host.app.packageName).putExtra("status_code", 3))
        host.waitFor(300)
        assertEquals(listOf(listOf(22L, "5", 7, 30)), events)

        // Pins the callback code of every Status, in declaration order.
        assertEquals(listOf(1, 1, 1, 3, 7, 4, 6, 5, 0, 0), Status.values().map(DownloadProgressBroadcast::statusToCallbackCode))
    }
}

package com.obvoza.cmofficial

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.startup.InitializationProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import mediastore.MediaStoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.security.MessageDigest
import java.time.Duration

/**
 * The program's start: plays Android (the manifest's providers, CmApplication, MainActivity, the
 * services the app starts, system broadcasts, the network) and the Dart side of the channels, and
 * runs the script named by -Dhost.script. See the README for its lines.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private lateinit var mediaStore: MediaStoreStandIn

    @Test
    fun run() {
        val script = File(System.getProperty("host.script") ?: error("-Dhost.script=<file> names the script"))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val launch = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val dart = activity.get().flutterEngine!!.dartExecutor
        setNetwork(ConnectivityManager.TYPE_WIFI)

        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    val arguments = words.getOrNull(3)?.let { toPlain(JSONObject(it)) }
                    var replied = false
                    dart.sendFromDart(words[1], MethodCall(words[2], arguments), printing { replied = true })
                    val until = System.currentTimeMillis() + 30_000
                    while (!replied && System.currentTimeMillis() < until) step()
                }
                "wait" -> {
                    val until = System.currentTimeMillis() + words[1].toLong()
                    while (System.currentTimeMillis() < until) step()
                }
                "broadcast" -> app.sendBroadcast(Intent(words[1]))
                "background" -> activity.pause().stop()
                "foreground" -> activity.restart().start().resume()
                "network" -> setNetwork(if (words[1] == "wifi") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE)
                "dart-callback" -> registerDartCallback(dart)
                "notifications" -> printNotifications()
                else -> println("unknown line: $line")
            }
            step()
        }
        printMediaStoreFiles()
    }

    /** Lets the app run for a moment: the main looper and its clock move on, started services run. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        startRequestedServices()
        Thread.sleep(20)
    }

    private fun startRequestedServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<out Service>
            val running = services[name]
            if (running != null && !shadowOf(running.get()).isStoppedBySelf) {
                running.withIntent(intent).startCommand(0, 0)
            } else {
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, 0)
                println("service started: ${cls.simpleName}")
            }
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                services.remove(name)
                println("service stopped: ${name.substringAfterLast('.')}")
            }
        }
    }

    private fun setNetwork(type: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
    }

    /** Plays Dart's side of the background callback: a dispatcher that prints each status event. */
    private fun registerDartCallback(dart: io.flutter.embedding.engine.dart.DartExecutor) {
        val dispatcherHandle = 7001L
        val callbackHandle = 7002L
        val channel = "com.obvoza.cmofficial/download_callback"
        FlutterCallbackInformation.register(
            dispatcherHandle,
            FlutterCallbackInformation("callbackDispatcher", "", "main.dart") { background ->
                background.setDartHandler(channel) { call, result ->
                    println("dart-callback ${call.method} ${call.arguments}")
                    result.success(null)
                }
                // The isolate starts on its own; it says so once its listener is set.
                Handler(Looper.getMainLooper()).post {
                    background.sendFromDart(channel, MethodCall("didInitializeDispatcher", null), printing {})
                }
            },
        )
        FlutterCallbackInformation.register(callbackHandle, FlutterCallbackInformation("downloadCallback", "", "main.dart"))
        val arguments = mapOf("dispatcherHandle" to dispatcherHandle, "callbackHandle" to callbackHandle)
        dart.sendFromDart("com.obvoza.cmofficial/emulator_check", MethodCall("registerDownloadCallback", arguments), printing {})
    }

    private fun printNotifications() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sbn in nm.activeNotifications) {
            val extras = sbn.notification.extras
            println(
                "notification ${sbn.id} title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                    "progress=${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}",
            )
        }
    }

    private fun printMediaStoreFiles() {
        val root = android.os.Environment.getExternalStorageDirectory()
        root.walkTopDown().filter { it.isFile }.forEach { file ->
            val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            println("file ${file.relativeTo(root)} ${file.length()} bytes sha256=$sha")
        }
    }

    private fun printing(onReply: () -> Unit) = object : MethodChannel.Result {
        override fun success(result: Any?) { println("success $result"); onReply() }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { println("error $errorCode $errorMessage"); onReply() }
        override fun notImplemented() { println("notImplemented"); onReply() }
    }

    /** JSON as Dart's codec hands it over: ints that fit stay Int, larger ones are Long. */
    private fun toPlain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.get(it)) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        JSONObject.NULL -> null
        else -> value
    }
}

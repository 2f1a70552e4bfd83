/*
 * Reads a script file line by line and turns each line into one action on a started Host. It
 * prints each line with a > prefix, followed by whatever the action answers. Blank lines and lines
 * starting with # are skipped, and every handled line is followed by one host.step. Once the
 * script ends, every file under external storage is printed with its size and SHA-256.
 */
package com.obvoza.cmofficial

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

/**
 * The program's start: starts the app through [Host] and runs the script named by -Dhost.script,
 * printing what comes back. The README lists its lines.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val host = Host()

    @Test
    fun run() {
        val script = File(System.getProperty("host.script") ?: error("-Dhost.script=<file> names the script"))
        host.start()
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // At most four words, so the fourth keeps the JSON arguments whole even when they
            // contain spaces. A call line is call, then the channel, the method and optional JSON,
            // as in call app_permissions_channel getAppPermissions.
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    @Suppress("UNCHECKED_CAST")
                    val arguments = words.getOrNull(3)?.let { toPlain(JSONObject(it)) as Map<String, Any?> }
                    println(host.call(words[2], arguments, words[1]))
                }
                "wait" -> host.waitFor(words[1].toLong())
                "broadcast" -> host.app.sendBroadcast(Intent(words[1]))
                "background" -> host.activity.pause().stop()
                "foreground" -> host.activity.restart().resume()
                "network" -> host.setNetwork(if (words[1] == "wifi") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE)
                "dart-callback" -> println(host.registerDartCallback(7001L, 7002L) { println("dart-callback $it") })
                "notifications" -> printNotifications()
                else -> println("unknown line: $line")
            }
            // One step after every line lets started services and posted work run, even after
            // lines that do not wait.
            host.step()
        }
        printFiles()
    }

    private fun printNotifications() {
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sbn in nm.activeNotifications) {
            val extras = sbn.notification.extras
            println(
                "notification ${sbn.id} title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                    "progress=${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}",
            )
        }
    }

    /** The files under external storage: the MediaStore stand-in's entries and the legacy folder. */
    private fun printFiles() {
        val root = Environment.getExternalStorageDirectory()
        root.walkTopDown().filter { it.isFile }.forEach { file ->
            val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            println("file ${file.relativeTo(root)} ${file.length()} bytes sha256=$sha")
        }
    }

    /** JSON as Dart's codec hands it over: ints that fit stay Int, larger ones are Long. */
    private fun toPlain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.get(it)) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        // JSONObject.NULL is an object rather than null, so it is mapped on its own; strings,
        // booleans and doubles pass through unchanged. For example 22 becomes Int 22, while
        // 5000000000 stays Long.
        JSONObject.NULL -> null
        else -> value
    }
}

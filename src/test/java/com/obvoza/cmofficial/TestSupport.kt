/*
 * Shared test helpers. TestServer serves a fixed body over HTTP on a free loopback port, with
 * settings tests change while a transfer runs. The other helpers read engine rows through
 * FetchHolder, poll Host until a state is reached, and fake a system pause. Engine reads block on
 * a latch, and offMain runs a call on a new thread and waits for it.
 */
package com.obvoza.cmofficial

import android.os.Environment
import com.sun.net.httpserver.HttpServer
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertTrue
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Serves [body] on 127.0.0.1. Ranged requests get 206 unless [ignoreRange]; [chunkDelayMs] slows
 * each 8 KiB chunk so a transfer can be caught part-way; [failing] answers 500.
 */
class TestServer(
    val body: ByteArray = Random(7).nextBytes(400_000),
    private val ignoreRange: Boolean = false,
    @Volatile var chunkDelayMs: Long = 0,
    @Volatile var failing: Boolean = false,
) : AutoCloseable {
    /**
     * Every Range header received, with null for a request without one, in arrival order. Writes
     * lock on the list because handlers run on pool threads.
     */
    val rangeHeaders = mutableListOf<String?>()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        // A cached pool lets several slow transfers be served at once.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                val range = exchange.requestHeaders.getFirst("Range")
                // Recorded before the failing check, so failed attempts are listed too.
                synchronized(rangeHeaders) { rangeHeaders.add(range) }
                if (failing) {
                    // -1 means a reply with no body.
                    exchange.sendResponseHeaders(500, -1)
                    return@createContext
                }
                // Only the start of bytes=N- is read, and the rest of the body is sent. For
                // example, bytes=122880- gives start 122880.
                val start = if (ignoreRange || range == null) 0 else range.removePrefix("bytes=").substringBefore('-').toInt()
                if (start > 0) {
                    exchange.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
                }
                // The length is what remains: a 400000-byte body from 122880 sends 277120 bytes
                // with 206.
                exchange.sendResponseHeaders(if (start > 0) 206 else 200, (body.size - start).toLong())
                exchange.responseBody.use { out ->
                    var at = start
                    while (at < body.size) {
                        // A 400000-byte body goes out as 48 chunks of 8192 and a last one of 6784.
                        val n = minOf(8192, body.size - at)
                        out.write(body, at, n)
                        // Flushing each chunk lets the client see progress during the delay.
                        out.flush()
                        at += n
                        // The delay is read on every chunk, so a test can change it mid-transfer.
                        if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                    }
                }
            } catch (_: IOException) {
                // The client went away (pause, cancel).
            } finally {
                // Closing in finally ends the exchange after an error too.
                exchange.close()
            }
        }
        server.start()
    }

    /**
     * Every path gets the same body, so different names give separate engine rows from one server.
     */
    fun url(name: String = "file.bin") = "http://127.0.0.1:${server.address.port}/$name"

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

@Suppress("UNCHECKED_CAST")
fun Host.list(method: String) = call(method).value as List<Map<String, Any?>>

fun Host.startDownload(url: String, name: String) = call("startDownload", mapOf("url" to url, "fileName" to name))

/**
 * The public Download/Bioscope folder on external storage.
 */
fun bioscope(name: String) = File(Environment.getExternalStorageDirectory(), "Download/Bioscope/$name")

/** Every record the engine holds, whatever its status. */
fun engineRows(): List<Download> {
    // Waits up to 5 s for the callback and answers the empty list on timeout.
    val latch = CountDownLatch(1)
    var rows = emptyList<Download>()
    FetchHolder.get().getDownloads { rows = it; latch.countDown() }
    latch.await(5, TimeUnit.SECONDS)
    return rows
}

/** Waits until the download of [url] is transferring; answers its id. */
fun Host.downloadingId(url: String): Int {
    // Waits for the row to be DOWNLOADING, then reads its id from a fresh row list.
    assertTrue(waitUntil { engineRows().any { it.url == url && it.status == Status.DOWNLOADING } })
    return engineRows().first { it.url == url }.id
}

/**
 * Throws NoSuchElementException if no row has this id.
 */
fun statusOf(id: Int) = engineRows().first { it.id == id }.status

/** Pauses [id] as the user would, then clears the mark as a later process finds it: a system pause not yet resumed. */
fun Host.systemPause(id: Int) {
    call("pauseDownload", mapOf("id" to id))
    assertTrue(waitUntil { statusOf(id) == Status.PAUSED })
    waitFor(2100) // the listener has seen a user pause; FetchHolder's 2 s ensure debounce is over
    // Without the mark, the pause looks like one the user did not make.
    UserPausedTracker.markResumed(app, id)
}

/**
 * Runs block on a new thread and waits for it. A null result throws at the !!.
 */
fun <T> offMain(block: () -> T): T {
    var r: T? = null
    thread { r = block() }.join()
    return r!!
}

/**
 * Gives tests a private FetchHolder map by name so they can change its entries in place.
 */
@Suppress("UNCHECKED_CAST")
fun holderMap(name: String) =
    FetchHolder::class.java.getDeclaredField(name).apply { isAccessible = true }.get(FetchHolder) as MutableMap<Int, Any>

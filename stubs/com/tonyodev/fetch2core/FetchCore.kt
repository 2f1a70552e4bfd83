// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. Core types shared by the engine, the downloader and the storage resolver.
package com.tonyodev.fetch2core

import java.io.Closeable
import java.io.InputStream

/** A callback that receives one result. */
fun interface Func<R> {
    fun call(result: R)
}

/** Lets a long transfer step (connect, skip, read loop) notice that it should stop. */
interface InterruptMonitor {
    val isInterrupted: Boolean
}

/** One block of a download. This engine transfers each download as a single block. */
interface DownloadBlock {
    val downloadId: Int
    val downloadedBytes: Long
}

/** Opens a server connection for a download and closes it again. */
interface Downloader {
    fun execute(request: ServerRequest, interruptMonitor: InterruptMonitor): Response?
    fun disconnect(response: Response)

    class ServerRequest(
        val id: Int,
        val url: String,
        val headers: Map<String, String>,
        val file: String,
        val tag: String? = null,
        val requestMethod: String = "GET",
    )

    /** A plain class (identity equality), so a response can key a map. */
    class Response(
        val code: Int,
        val isSuccessful: Boolean,
        val contentLength: Long,
        val byteStream: InputStream?,
        val request: ServerRequest,
        val hash: String,
        val responseHeaders: Map<String, List<String>>,
        val acceptsRanges: Boolean,
        val errorResponse: String?,
    )
}

/** Where the bytes of a download are written. */
abstract class OutputResourceWrapper : Closeable {
    abstract fun write(byteArray: ByteArray, offSet: Int, length: Int)
    abstract fun setWriteOffset(offset: Long)
    abstract fun flush()
    abstract override fun close()
}

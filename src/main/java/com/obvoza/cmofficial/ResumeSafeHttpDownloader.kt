/*
 * Wraps Fetch's HttpURLConnection downloader so that a resumed request still lines up with the
 * bytes already on disk when the server answers with a full 200 body. execute reads the start
 * offset from the request's Range header and discards that many bytes from the start of a 200
 * body. It returns a copy of the response marked 206, or marked 416 and unsuccessful if the prefix
 * could not be read in full. Each copy is stored in wrappedToOriginal against the response the
 * parent returned, so disconnect passes the parent the object it created.
 */
package com.obvoza.cmofficial

import android.util.Log
import com.tonyodev.fetch2.HttpUrlConnectionDownloader
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.InterruptMonitor
import java.io.InputStream
import java.util.Collections

/**
 * Guards against resume data corruption when a server ignores Range (HTTP 200).
 * If 200 is returned for a ranged request, the first range-start bytes are skipped
 * so the stream matches the resume write offset.
 */
class ResumeSafeHttpDownloader : HttpUrlConnectionDownloader() {

    /**
     * Synchronized because entries are added in execute and removed in disconnect, possibly on
     * different threads.
     */
    private val wrappedToOriginal = Collections.synchronizedMap(
        HashMap<Downloader.Response, Downloader.Response>()
    )

    override fun execute(
        request: Downloader.ServerRequest,
        interruptMonitor: InterruptMonitor
    ): Downloader.Response? {
        val response = super.execute(request, interruptMonitor) ?: return null
        val rangeStart = parseRangeStart(request.headers)
        // With no Range header or a start of 0, the body already starts at the right place.
        if (rangeStart <= 0L) {
            return response
        }
        if (response.code == 206) {
            return response
        }
        // Error codes and other non-200 codes pass through untouched.
        if (response.code != 200 || !response.isSuccessful) {
            return response
        }
        val inStream = response.byteStream ?: return response
        Log.w(
            TAG,
            "Server ignored Range (HTTP 200) at $rangeStart — skipping prefix so resume does not overwrite"
        )
        // Consumes the prefix by reading it, so for a rangeStart of 150000 the reads ask for
        // 65536, 65536 and then 18928 bytes.
        val skipped = skipFully(inStream, rangeStart, interruptMonitor)
        // A short skip, caused by end of stream or an interrupt, is reported as 416 and
        // unsuccessful, so the misaligned body is not passed on as a valid ranged response.
        if (skipped < rangeStart) {
            Log.e(TAG, "Prefix skip failed ($skipped / $rangeStart) — aborting to protect partial file")
            return response.copy(
                code = 416,
                isSuccessful = false
            ).also { wrappedToOriginal[it] = response }
        }
        return response.copy(
            code = 206,
            contentLength = if (response.contentLength > 0) {
                response.contentLength
            } else {
                -1L
            },
            byteStream = inStream,
            acceptsRanges = true
        ).also { wrappedToOriginal[it] = response }
    }

    override fun disconnect(response: Downloader.Response) {
        // Responses that execute did not wrap are not in the map and are disconnected as given.
        val original = wrappedToOriginal.remove(response) ?: response
        super.disconnect(original)
    }

    companion object {
        private const val TAG = "ResumeSafeHttp"

        private fun parseRangeStart(headers: Map<String, String>): Long {
            // Only the exact header names "Range" and "range" are checked. "bytes=1000-2000" gives
            // 1000, while "bytes=-500", a value too large for a Long, or a missing header gives 0.
            val range = headers["Range"] ?: headers["range"] ?: return 0L
            val match = Regex("bytes=(\\d+)-").find(range) ?: return 0L
            return match.groupValues[1].toLongOrNull() ?: 0L
        }

        private fun skipFully(
            stream: InputStream,
            bytes: Long,
            interruptMonitor: InterruptMonitor
        ): Long {
            var remaining = bytes
            val buffer = ByteArray(DEFAULT_BUFFER)
            // Stops early on interrupt, and the caller sees the shortfall in the returned count.
            while (remaining > 0L && !interruptMonitor.isInterrupted) {
                val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) {
                    break
                }
                remaining -= read
            }
            return bytes - remaining
        }

        private const val DEFAULT_BUFFER = 64 * 1024
    }
}

/**
 * Everything not overridden, including request, hash, headers and errorResponse, is carried over
 * from the receiver.
 */
private fun Downloader.Response.copy(
    code: Int = this.code,
    isSuccessful: Boolean = this.isSuccessful,
    contentLength: Long = this.contentLength,
    byteStream: InputStream? = this.byteStream,
    acceptsRanges: Boolean = this.acceptsRanges
) = Downloader.Response(
    code = code,
    isSuccessful = isSuccessful,
    contentLength = contentLength,
    byteStream = byteStream,
    request = request,
    hash = hash,
    responseHeaders = responseHeaders,
    acceptsRanges = acceptsRanges,
    errorResponse = errorResponse
)

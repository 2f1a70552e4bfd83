// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. The default Downloader, on java.net.HttpURLConnection.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.InterruptMonitor
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.IdentityHashMap

open class HttpUrlConnectionDownloader : Downloader {
    /** Each open response and its connection, so disconnect can close it from any thread. */
    private val connections =
        Collections.synchronizedMap(IdentityHashMap<Downloader.Response, HttpURLConnection>())

    /** Returns null if interrupted before connecting; a non-2xx answer comes back unsuccessful. */
    override fun execute(
        request: Downloader.ServerRequest,
        interruptMonitor: InterruptMonitor,
    ): Downloader.Response? {
        if (interruptMonitor.isInterrupted) return null
        val conn = URL(request.url).openConnection() as HttpURLConnection
        conn.requestMethod = request.requestMethod
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.instanceFollowRedirects = true
        for ((name, value) in request.headers) conn.setRequestProperty(name, value)
        try {
            val code = conn.responseCode
            val ok = code in 200..299
            val headers = conn.headerFields.filterKeys { it != null }
            val errorText = if (ok) null else conn.errorStream?.use { it.bufferedReader().readText().take(8192) }
            val response = Downloader.Response(
                code = code,
                isSuccessful = ok,
                contentLength = conn.getHeaderFieldLong("Content-Length", -1L),
                byteStream = if (ok) conn.inputStream else null,
                request = request,
                hash = conn.getHeaderField("Content-MD5") ?: "",
                responseHeaders = headers,
                acceptsRanges = code == 206 ||
                    conn.getHeaderField("Accept-Ranges").equals("bytes", ignoreCase = true),
                errorResponse = errorText,
            )
            connections[response] = conn
            return response
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
    }

    override fun disconnect(response: Downloader.Response) {
        connections.remove(response)?.disconnect()
    }

    private companion object {
        const val TIMEOUT_MS = 20_000
    }
}

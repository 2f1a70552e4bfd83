// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. Engine settings, built once and handed to Fetch.getInstance.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.DefaultStorageResolver
import com.tonyodev.fetch2core.Downloader
import java.io.File

class FetchConfiguration private constructor(b: Builder) {
    val context: Context = b.context
    val concurrentLimit: Int = b.concurrentLimit
    /** null: each request's own network type applies. */
    val globalNetworkType: NetworkType? = b.globalNetworkType
    val autoStart: Boolean = b.autoStart
    val retryOnNetworkGain: Boolean = b.retryOnNetworkGain
    val autoRetryMaxAttempts: Int = b.autoRetryMaxAttempts
    val progressReportingIntervalMillis: Long = b.progressInterval
    val loggingEnabled: Boolean = b.logging
    val httpDownloader: Downloader = b.downloader ?: HttpUrlConnectionDownloader()
    val storageResolver: DefaultStorageResolver =
        b.storageResolver ?: DefaultStorageResolver(context, File(context.filesDir, "fetch_temp").path)

    class Builder(context: Context) {
        internal val context: Context = context.applicationContext ?: context
        internal var concurrentLimit = 1
        internal var globalNetworkType: NetworkType? = null
        internal var autoStart = true
        internal var retryOnNetworkGain = false
        internal var autoRetryMaxAttempts = 0
        internal var progressInterval = 2_000L
        internal var logging = false
        internal var downloader: Downloader? = null
        internal var storageResolver: DefaultStorageResolver? = null

        // A limit below 1 is raised to 1 here, whereas the library's builder throws for a negative
        // limit.
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit.coerceAtLeast(1) }
        fun setGlobalNetworkType(networkType: NetworkType) = apply { globalNetworkType = networkType }
        fun enableAutoStart(enabled: Boolean) = apply { autoStart = enabled }
        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }
        // A negative count becomes 0 here; the library's builder throws instead.
        fun setAutoRetryMaxAttempts(attempts: Int) = apply { autoRetryMaxAttempts = attempts.coerceAtLeast(0) }
        // A negative interval becomes 0 here; the library's builder throws instead.
        fun setProgressReportingInterval(millis: Long) = apply { progressInterval = millis.coerceAtLeast(0L) }
        fun enableLogging(enabled: Boolean) = apply { logging = enabled }
        fun setHttpDownloader(downloader: Downloader) = apply { this.downloader = downloader }
        fun setStorageResolver(resolver: DefaultStorageResolver) = apply { storageResolver = resolver }
        fun build(): FetchConfiguration = FetchConfiguration(this)
    }
}

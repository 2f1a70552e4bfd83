// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. The engine's public face; FetchEngine.kt does the work.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Func

/**
 * Every call only posts work to the engine's single thread and returns at once, so calls made from
 * inside callbacks never block. Func callbacks run on that engine thread; FetchListener events are
 * posted to the main looper.
 */
interface Fetch {
    fun addListener(listener: FetchListener)
    /**
     * The library posts Func results to the main thread; in this stub they run on the engine
     * thread instead.
     */
    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?)
    fun pause(id: Int)
    fun resume(id: Int)
    fun cancel(id: Int)
    fun delete(id: Int)
    fun delete(id: Int, func: Func<Download>?, func2: Func<Error>?)
    fun remove(id: Int)
    fun retry(id: Int)
    /** Starts the queue if autoStart was off; otherwise only re-checks it. */
    fun unfreeze()
    fun setGlobalNetworkType(networkType: NetworkType)
    fun getDownloads(func: Func<List<Download>>)
    fun getDownloadsWithStatus(status: Status, func: Func<List<Download>>)
    fun getDownloadsWithStatus(statuses: List<Status>, func: Func<List<Download>>)

    companion object {
        /** A new engine for [configuration]; records persist in the app's database. */
        fun getInstance(configuration: FetchConfiguration): Fetch = FetchEngine(configuration)
    }
}

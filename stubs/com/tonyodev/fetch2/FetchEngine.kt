// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. The download engine behind Fetch.getInstance: queue, transfers, retries, persistence.
@file:Suppress("DEPRECATION") // NetworkInfo: the connectivity check tests can drive

package com.tonyodev.fetch2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.InterruptMonitor
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Threads: every state change, query and Func callback runs in order on one daemon "engine"
 * thread; public calls only post to it. Each transfer runs on a daemon thread of a cached pool
 * (at most concurrentLimit are started at once) and posts its progress and end back to the
 * engine thread. Listener events are posted to the main looper in the order they happened.
 */
internal class FetchEngine(private val config: FetchConfiguration) : Fetch {
    private val context = config.context
    private val downloader = config.httpDownloader
    private val storage = config.storageResolver
    private val reportEveryNanos = config.progressReportingIntervalMillis.coerceAtLeast(10L) * 1_000_000L
    private val main = Handler(Looper.getMainLooper())
    private val engine = Executors.newSingleThreadScheduledExecutor(daemonThreads("fetch-engine"))
    private val transfers = Executors.newCachedThreadPool(daemonThreads("fetch-transfer"))
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val store = Store(context)

    // Touched on the engine thread only.
    private val records = LinkedHashMap<Int, Rec>()
    private val jobs = HashMap<Int, Job>()
    private var globalNetworkType: NetworkType? = config.globalNetworkType
    private var started = config.autoStart
    private var hadNetwork = true

    /** A download's current snapshot plus what the engine tracks for it in memory only. */
    private class Rec(var d: Download) {
        var attempts = 0
        var retryAt = 0L
        var waitingNetwork = false
        var run = 0
    }

    /** One transfer attempt; [stop] holds the reason once the engine has stopped it. */
    private class Job(val rec: Rec, val run: Int) : InterruptMonitor {
        val d = rec.d
        val id = d.id
        @Volatile var stop: Status? = null
        @Volatile var written = d.downloaded // kept by the transfer thread, read live by queries
        @Volatile var total = d.total
        override val isInterrupted: Boolean get() = stop != null
    }

    init {
        submit {
            // A download that was running or queued when the process died is queued again.
            for (saved in store.loadAll()) {
                val d = if (saved.status == Status.DOWNLOADING || saved.status == Status.ADDED) {
                    saved.copy(status = Status.QUEUED).also { store.save(it) }
                } else saved
                records[d.id] = Rec(d)
            }
            schedule()
        }
        engine.scheduleWithFixedDelay({ guarded(::tick) }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    // ---- Public calls: each posts its work to the engine thread ----

    override fun addListener(listener: FetchListener) {
        listeners.addIfAbsent(listener)
    }

    override fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?) = submit {
        if (request.url.isBlank() || request.file.isBlank()) {
            answer(func2, Error("A request needs a url and a file"))
            return@submit
        }
        started = true
        val id = request.id
        stop(id, Status.NONE) // the same id enqueued again replaces the old download
        records.remove(id)
        val added = Download(
            id = id, url = request.url, file = request.file, status = Status.ADDED, tag = request.tag,
            networkType = request.networkType, priority = request.priority,
            autoRetryMaxAttempts = request.autoRetryMaxAttempts.takeIf { it >= 0 } ?: config.autoRetryMaxAttempts,
        )
        val rec = Rec(added).also { records[id] = it }
        emit { it.onAdded(added) }
        requeue(rec) { l, d -> l.onQueued(d, false) }
        answer(func, request)
    }

    override fun pause(id: Int) = halt(id, Status.PAUSED, { it == Status.DOWNLOADING || it == Status.QUEUED }) { l, d -> l.onPaused(d) }

    override fun cancel(id: Int) = halt(id, Status.CANCELLED, { it != Status.COMPLETED && it != Status.CANCELLED }) { l, d -> l.onCancelled(d) }

    override fun resume(id: Int) = submit {
        records[id]?.takeIf { it.d.status == Status.PAUSED }?.let { requeue(it) { l, d -> l.onResumed(d) } }
    }

    override fun retry(id: Int) = submit {
        records[id]?.takeIf { it.d.status == Status.FAILED || it.d.status == Status.CANCELLED }
            ?.let { requeue(it) { l, d -> l.onQueued(d, false) } }
    }

    override fun delete(id: Int) = delete(id, null, null)

    override fun delete(id: Int, func: Func<Download>?, func2: Func<Error>?) = submit {
        val d = drop(id, Status.DELETED) { l, d -> l.onDeleted(d) }
        if (d == null) answer(func2, Error("No download with id $id")) else answer(func, d)
    }

    override fun remove(id: Int) = submit {
        drop(id, Status.REMOVED) { l, d -> l.onRemoved(d) }
    }

    override fun unfreeze() = submit {
        started = true
        schedule()
    }

    /**
     * With no GLOBAL_OFF value in this stub, a global type cannot be cleared back to per-request
     * types once it is set, as the library allows.
     */
    override fun setGlobalNetworkType(networkType: NetworkType) = submit {
        globalNetworkType = networkType
        schedule()
    }

    override fun getDownloads(func: Func<List<Download>>) = submit {
        answer(func, records.values.map { live(it) })
    }

    override fun getDownloadsWithStatus(status: Status, func: Func<List<Download>>) =
        getDownloadsWithStatus(listOf(status), func)

    override fun getDownloadsWithStatus(statuses: List<Status>, func: Func<List<Download>>) = submit {
        answer(func, records.values.map { live(it) }.filter { it.status in statuses })
    }

    // ---- Engine thread ----

    /** Stops running downloads that lost Wi-Fi and starts queued ones while slots are free. */
    private fun schedule() {
        if (!started) return
        val now = System.currentTimeMillis()
        var wifi: Boolean? = null
        fun onWifi(): Boolean = wifi ?: isOnWifi().also { wifi = it }
        for (job in jobs.values.toList()) {
            if (needsWifi(job.rec.d) && !onWifi()) {
                val current = live(job.rec)
                stop(job.id, Status.QUEUED)
                set(job.rec, idle(current, Status.QUEUED))
                waitForNetwork(job.rec)
            }
        }
        val queued = records.values
            .filter { it.d.status == Status.QUEUED && it.d.id !in jobs }
            .sortedWith(compareByDescending<Rec> { it.d.priority.ordinal }.thenBy { it.d.created })
        for (rec in queued) {
            if (needsWifi(rec.d) && !onWifi()) {
                waitForNetwork(rec)
                continue
            }
            if (rec.retryAt > now || jobs.size >= config.concurrentLimit) continue
            start(rec)
        }
    }

    private fun start(rec: Rec) {
        rec.waitingNetwork = false
        rec.run++
        val d = set(rec, rec.d.copy(status = Status.DOWNLOADING, downloadedBytesPerSecond = 0L, etaInMilliSeconds = -1L, error = null))
        val job = Job(rec, rec.run)
        jobs[d.id] = job
        emit { it.onStarted(d, emptyList(), 1) }
        transfers.execute { transfer(job) }
    }

    /** Runs every TICK_MS: waiting and retrying downloads are re-evaluated here. */
    private fun tick() {
        if (config.retryOnNetworkGain && records.values.any { it.d.status == Status.FAILED }) {
            val up = activeNetwork()?.isConnected == true
            if (up && !hadNetwork) {
                records.values.filter { it.d.status == Status.FAILED }.forEach { rec -> requeue(rec) { l, d -> l.onQueued(d, false) } }
            }
            hadNetwork = up
        }
        if (jobs.isNotEmpty() || records.values.any { it.d.status == Status.QUEUED }) schedule()
    }

    private fun progressed(job: Job, written: Long, total: Long, speed: Long) {
        if (jobs[job.id] !== job) return
        val eta = if (total > 0 && speed > 0) (total - written).coerceAtLeast(0L) * 1000L / speed else -1L
        val d = set(job.rec, job.rec.d.copy(downloaded = written, total = total, downloadedBytesPerSecond = speed, etaInMilliSeconds = eta))
        emit { it.onProgress(d, eta, speed) }
    }

    private fun finished(job: Job, failure: Throwable?) {
        val rec = job.rec
        val written = job.written
        val total = job.total
        if (jobs[job.id] !== job) {
            // Stopped by pause, cancel, network loss or replacement: keep the exact byte count
            // unless the record is gone or a newer transfer has started since.
            if (records[job.id] === rec && rec.run == job.run) {
                set(rec, rec.d.copy(downloaded = written, total = if (total > 0) total else rec.d.total))
            }
            schedule()
            return
        }
        jobs.remove(job.id)
        val knownTotal = if (total > 0) total else rec.d.total
        if (failure == null) {
            val d = set(rec, rec.d.copy(status = Status.COMPLETED, downloaded = written,
                total = if (total > 0) total else written, downloadedBytesPerSecond = 0L, etaInMilliSeconds = 0L))
            emit { it.onCompleted(d) }
        } else if (rec.attempts < rec.d.autoRetryMaxAttempts) {
            rec.attempts++
            rec.retryAt = System.currentTimeMillis() + RETRY_DELAY_MS
            set(rec, idle(rec.d, Status.QUEUED).copy(downloaded = written, total = knownTotal))
            log("download ${job.id} attempt ${rec.attempts}/${rec.d.autoRetryMaxAttempts} after: $failure")
        } else {
            val error = Error(failure.toString(), failure)
            val d = set(rec, idle(rec.d, Status.FAILED).copy(downloaded = written, total = knownTotal, error = error))
            emit { it.onError(d, error, failure) }
        }
        schedule()
    }

    /** Puts a download (back) in the queue with a fresh retry count. */
    private fun requeue(rec: Rec, event: (FetchListener, Download) -> Unit) {
        started = true
        rec.attempts = 0
        rec.retryAt = 0L
        val d = set(rec, rec.d.copy(status = Status.QUEUED, error = null))
        emit { event(it, d) }
        schedule()
    }

    /** Stops a download whose status passes [allowed] and leaves it in status [to]. */
    private fun halt(id: Int, to: Status, allowed: (Status) -> Boolean, event: (FetchListener, Download) -> Unit) = submit {
        val rec = records[id]?.takeIf { allowed(it.d.status) } ?: return@submit
        val current = live(rec)
        stop(id, to)
        rec.waitingNetwork = false
        val d = set(rec, idle(current, to))
        emit { event(it, d) }
        schedule()
    }

    /** Stops a download and forgets it; DELETED also deletes its file. */
    private fun drop(id: Int, to: Status, event: (FetchListener, Download) -> Unit): Download? {
        val rec = records.remove(id) ?: return null
        stop(id, to)
        store.delete(id)
        if (to == Status.DELETED) deleteFile(rec.d.file)
        val d = idle(rec.d, to)
        emit { event(it, d) }
        schedule()
        return d
    }

    private fun waitForNetwork(rec: Rec) {
        if (rec.waitingNetwork) return
        rec.waitingNetwork = true
        val d = rec.d
        emit { it.onQueued(d, true); it.onWaitingNetwork(d) }
    }

    private fun stop(id: Int, reason: Status) {
        jobs.remove(id)?.stop = reason
    }

    private fun set(rec: Rec, d: Download): Download {
        rec.d = d
        store.save(d)
        return d
    }

    /** The record with the running transfer's byte count, which moves between progress reports. */
    private fun live(rec: Rec): Download =
        jobs[rec.d.id]?.let { rec.d.copy(downloaded = it.written, total = it.total) } ?: rec.d

    private fun idle(d: Download, status: Status) =
        d.copy(status = status, downloadedBytesPerSecond = 0L, etaInMilliSeconds = -1L)

    private fun needsWifi(d: Download) = (globalNetworkType ?: d.networkType) == NetworkType.WIFI_ONLY

    private fun activeNetwork(): NetworkInfo? =
        runCatching { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo }.getOrNull()

    private fun isOnWifi() = activeNetwork()?.type == ConnectivityManager.TYPE_WIFI

    // ---- Transfer threads ----

    private fun transfer(job: Job) {
        val failure = runCatching { copy(job) }.exceptionOrNull()
        if (job.stop == Status.DELETED) deleteFile(job.d.file) // in case this thread re-created it
        submit { finished(job, if (job.isInterrupted) null else failure) }
    }

    /** Streams the body into the file; resumes at the stored byte count when the file is there. */
    private fun copy(job: Job) {
        val d = job.d
        val start = if (d.downloaded > 0 && storage.fileExists(d.file)) d.downloaded else 0L
        job.written = start
        val headers = if (start > 0) mapOf("Range" to "bytes=$start-") else emptyMap()
        val request = Downloader.ServerRequest(d.id, d.url, headers, d.file, d.tag)
        val response = downloader.execute(request, job)
            ?: if (job.isInterrupted) return else throw IOException("No response from ${d.url}")
        try {
            if (job.isInterrupted) return
            if (response.code == 416 && start > 0 && start == d.total) return // already complete
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} from ${d.url}" + (response.errorResponse?.let { ": ${it.take(200)}" } ?: ""))
            }
            // A plain 200 to a ranged request carries the whole body: write it again from 0.
            if (response.code != 206) job.written = 0L
            job.total = totalOf(response, job.written, d.total)
            if (job.total > 0 && !storage.preAllocateFile(d.file, job.total)) throw IOException("Cannot allocate ${d.file}")
            val input = response.byteStream ?: throw IOException("No body from ${d.url}")
            storage.getRequestOutputResourceWrapper(request).use { out ->
                out.setWriteOffset(job.written)
                report(job, 0L)
                val buffer = ByteArray(BUFFER_SIZE)
                var lastAt = System.nanoTime()
                var lastBytes = job.written
                while (!job.isInterrupted) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    job.written += n
                    val now = System.nanoTime()
                    if (now - lastAt >= reportEveryNanos) {
                        out.flush()
                        report(job, (job.written - lastBytes) * 1_000_000_000L / (now - lastAt))
                        lastAt = now
                        lastBytes = job.written
                    }
                }
                out.flush()
            }
            if (!job.isInterrupted && job.total > 0 && job.written < job.total) {
                throw IOException("Connection closed after ${job.written} of ${job.total} bytes")
            }
        } finally {
            downloader.disconnect(response)
        }
    }

    /** The full size: Content-Range's total, else what the length means next to a known total. */
    private fun totalOf(response: Downloader.Response, offset: Long, knownTotal: Long): Long {
        val range = response.responseHeaders.entries
            .firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }?.value?.firstOrNull()
        range?.substringAfterLast('/')?.trim()?.toLongOrNull()?.let { return it }
        val length = response.contentLength
        return when {
            length <= 0 -> if (offset > 0) knownTotal else -1L
            offset == 0L -> length
            // A length equal to the known total is a whole body whose prefix was skipped.
            knownTotal > 0 && (length == knownTotal || length == knownTotal - offset) -> knownTotal
            else -> offset + length
        }
    }

    private fun report(job: Job, speed: Long) {
        val written = job.written
        val total = job.total
        submit { progressed(job, written, total, speed) }
    }

    private fun deleteFile(file: String) = runCatching {
        if (file.startsWith("content://")) context.contentResolver.delete(Uri.parse(file), null, null) else File(file).delete()
    }.onFailure { Log.w(TAG, "Cannot delete $file", it) }

    // ---- Plumbing ----

    private fun emit(event: (FetchListener) -> Unit) {
        main.post { for (listener in listeners) event(listener) }
    }

    private fun <T> answer(func: Func<T>?, value: T) = guarded { func?.call(value) }

    private fun submit(block: () -> Unit) = engine.execute { guarded(block) }

    private fun guarded(block: () -> Unit) {
        runCatching(block).onFailure { Log.e(TAG, "Engine task or callback failed", it) }
    }

    private fun log(message: String) {
        if (config.loggingEnabled) Log.d(TAG, message)
    }

    /** The download records, one row per id, in the app's database. */
    private class Store(context: Context) : SQLiteOpenHelper(context, "fetch2_downloads.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE downloads (id INTEGER PRIMARY KEY, url TEXT NOT NULL, file TEXT NOT NULL, " +
                "status TEXT NOT NULL, downloaded INTEGER NOT NULL, total INTEGER NOT NULL, created INTEGER NOT NULL, " +
                "tag TEXT, network TEXT NOT NULL, priority TEXT NOT NULL, retries INTEGER NOT NULL)"
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        fun save(d: Download) = quietly {
            writableDatabase.execSQL(
                "INSERT OR REPLACE INTO downloads ($COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any?>(d.id, d.url, d.file, d.status.name, d.downloaded, d.total, d.created, d.tag,
                    d.networkType.name, d.priority.name, d.autoRetryMaxAttempts),
            )
        }

        fun delete(id: Int) = quietly {
            writableDatabase.delete("downloads", "id = ?", arrayOf(id.toString()))
        }

        fun loadAll(): List<Download> =
            readableDatabase.rawQuery("SELECT $COLUMNS FROM downloads ORDER BY created", null).use { c ->
                generateSequence {
                    if (!c.moveToNext()) return@generateSequence null
                    Download(
                        id = c.getInt(0), url = c.getString(1), file = c.getString(2),
                        status = Status.valueOf(c.getString(3)), downloaded = c.getLong(4), total = c.getLong(5),
                        created = c.getLong(6), tag = c.getString(7), networkType = NetworkType.valueOf(c.getString(8)),
                        priority = Priority.valueOf(c.getString(9)), autoRetryMaxAttempts = c.getInt(10),
                    )
                }.toList()
            }

        private fun quietly(block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                Log.w(TAG, "Download store write failed", e)
            }
        }

        private companion object {
            const val COLUMNS = "id, url, file, status, downloaded, total, created, tag, network, priority, retries"
        }
    }

    private companion object {
        const val TAG = "Fetch"
        const val TICK_MS = 500L
        const val RETRY_DELAY_MS = 1_000L
        const val BUFFER_SIZE = 64 * 1024

        fun daemonThreads(name: String): ThreadFactory {
            val count = AtomicInteger()
            return ThreadFactory { r -> Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
        }
    }
}

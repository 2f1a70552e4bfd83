package com.obvoza.cmofficial

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

/**
 * Caches the highest non-zero downloaded_bytes value seen per downloadId
 * (persisted in SharedPreferences) and uses it to heal events that report
 * fewer bytes than were already observed.
 */
object DownloadByteHighWater {

    private const val PREFS = "cm_download_highwater"

    private val bytes = ConcurrentHashMap<Int, Long>()
    @Volatile private var loaded = false
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        ensureLoaded()
    }

    /** Record a new downloaded_bytes observation; persist only when it grows. */
    fun note(id: Int, downloaded: Long) {
        // Id 0 and non-positive byte counts are ignored, so a zero or reset report can never seed
        // or lower the stored mark.
        if (id == 0 || downloaded <= 0L) return
        ensureLoaded()
        val current = bytes[id] ?: 0L
        if (downloaded > current) {
            bytes[id] = downloaded
            persist(id, downloaded)
        }
    }

    /** Return the best-known downloaded_bytes: currently reported or previously
     * observed, whichever is higher. */
    fun resolved(id: Int, reported: Long): Long {
        ensureLoaded()
        val seen = bytes[id] ?: 0L
        return if (reported > seen) reported else seen
    }

    /** Convert a resolved downloaded_bytes + known total into a 0-100 percent. */
    fun progress(id: Int, reportedProgress: Int, reportedDownloaded: Long, total: Long): Int {
        val effective = resolved(id, reportedDownloaded)
        // With an unknown total or no bytes seen, the reported percent is used, clamped to 0..100.
        if (total <= 0L || effective <= 0L) return reportedProgress.coerceIn(0, 100)
        // Example: 750000 of 1000000 bytes gives 75. The larger of this and the reported value is
        // returned, so progress never falls below what the bytes already show.
        val pct = ((effective * 100L) / total).toInt().coerceIn(0, 100)
        return if (pct > reportedProgress) pct else reportedProgress.coerceIn(0, 100)
    }

    fun clear(id: Int) {
        // Drops both the cached and the persisted value, so a later download reusing this id
        // starts from zero.
        bytes.remove(id)
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.remove(id.toString())?.apply()
    }

    /** Force-flush the current value to disk. Same shape as `note` but
     * always writes even if the value didn't change. */
    fun flush(id: Int) {
        ensureLoaded()
        val v = bytes[id] ?: return
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putLong(id.toString(), v)?.commit()   // sync write
    }

    /**
     * Synchronized so concurrent first calls load the preferences only once. Until init sets
     * appContext it returns without setting loaded, so a later call retries.
     */
    @Synchronized
    private fun ensureLoaded() {
        if (loaded) return
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for ((key, value) in prefs.all) {
            val id = key.toIntOrNull() ?: continue
            // Int and numeric String entries are widened to Long. Anything else counts as 0 and is
            // skipped.
            val v = when (value) {
                is Long -> value
                is Int -> value.toLong()
                is String -> value.toLongOrNull() ?: 0L
                else -> 0L
            }
            if (v > 0L) bytes[id] = v
        }
        loaded = true
    }

    private fun persist(id: Int, downloaded: Long) {
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putLong(id.toString(), downloaded)?.apply()
    }
}

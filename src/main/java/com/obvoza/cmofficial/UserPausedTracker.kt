/*
 * Remembers which download ids the user paused, using a concurrent in-memory set mirrored to a
 * comma-separated string in shared preferences. Every public call first loads the stored ids once
 * per process and then reads or changes the set. Each change rewrites the whole stored string.
 */
package com.obvoza.cmofficial

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object UserPausedTracker {

    private const val PREFS = "cm_download_prefs"
    private const val KEY = "user_paused_ids"

    /**
     * Ids stay in this set until markResumed removes them, whether or not the download still
     * exists.
     */
    private val memoryIds = ConcurrentHashMap.newKeySet<Int>()

    @Volatile
    private var loaded = false

    @Synchronized
    private fun ensureLoaded(context: Context) {
        // loaded is volatile, so later calls can return here cheaply, while the lock makes sure
        // the stored ids are read only once.
        if (loaded) return
        memoryIds.addAll(readPersisted(context))
        loaded = true
    }

    private fun readPersisted(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null) ?: return emptySet()
        if (raw.isEmpty()) return emptySet()
        // Entries that are not numbers are dropped, so "1,,x,3" loads as {1, 3}.
        return raw.split(",").mapNotNull { it.toIntOrNull() }.toSet()
    }

    @Synchronized
    private fun persist(context: Context) {
        // The whole set is rewritten on every change, and apply saves it asynchronously.
        // Synchronized, so the last snapshot taken is also the last one applied.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, memoryIds.joinToString(","))
            .apply()
    }

    fun markPaused(context: Context, id: Int) {
        ensureLoaded(context)
        // Adding an id that is already present changes nothing, but the set is still persisted.
        memoryIds.add(id)
        persist(context)
    }

    fun markResumed(context: Context, id: Int) {
        ensureLoaded(context)
        memoryIds.remove(id)
        persist(context)
    }

    fun isUserPaused(context: Context, id: Int): Boolean {
        ensureLoaded(context)
        return id in memoryIds
    }
}

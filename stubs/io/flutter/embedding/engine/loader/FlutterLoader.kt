// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.embedding.engine.loader

import android.content.Context

/** Marks itself initialized; there are no Dart snapshots to load. */
class FlutterLoader {
    @Volatile
    private var initialized = false

    fun initialized(): Boolean = initialized

    /**
     * Empty here; Flutter loads its native library at this step.
     */
    fun startInitialization(applicationContext: Context) {}

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        initialized = true
    }

    fun findAppBundlePath(): String = "flutter_assets"
}

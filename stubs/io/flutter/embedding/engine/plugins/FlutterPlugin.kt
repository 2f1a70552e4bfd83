// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

/** Attaches each added plugin to the engine's messenger, as Flutter's plugin registration does. */
class PluginRegistry(private val applicationContext: Context, private val messenger: BinaryMessenger) {
    /**
     * Flutter skips a plugin whose class was already added; this attaches it again on every call.
     */
    fun add(plugin: FlutterPlugin) {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, messenger))
    }
}

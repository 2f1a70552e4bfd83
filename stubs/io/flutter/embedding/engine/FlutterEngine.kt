// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

/**
 * dartVmArgs and automaticallyRegisterPlugins are ignored here.
 */
class FlutterEngine @JvmOverloads constructor(
    context: Context,
    dartVmArgs: Array<String>? = null,
    automaticallyRegisterPlugins: Boolean = true,
) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor)
}

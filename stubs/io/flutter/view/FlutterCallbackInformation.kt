// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.view

import io.flutter.embedding.engine.dart.DartExecutor
import java.util.concurrent.ConcurrentHashMap

/** What the host registered for a callback handle; [entry] plays the Dart function. */
class FlutterCallbackInformation(
    val callbackName: String,
    val callbackClassName: String,
    val callbackLibraryPath: String,
    val entry: ((DartExecutor) -> Unit)? = null,
) {
    companion object {
        private val registered = ConcurrentHashMap<Long, FlutterCallbackInformation>()

        /** Host side: what Dart's PluginUtilities.getCallbackHandle would make known. */
        @JvmStatic
        fun register(handle: Long, information: FlutterCallbackInformation) {
            registered[handle] = information
        }

        /**
         * Finds only handles registered here; Flutter asks the engine's callback table.
         */
        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = registered[handle]
    }
}

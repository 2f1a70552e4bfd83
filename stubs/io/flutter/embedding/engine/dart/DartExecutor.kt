// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.ConcurrentHashMap

/**
 * Carries method calls between the app's channels and the Dart side, which the host plays:
 * [sendFromDart] delivers a call to the app's handler, [setDartHandler] receives the app's
 * invokeMethod calls.
 */
class DartExecutor : BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    override fun invokeOnDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) {
            result?.notImplemented()
            return
        }
        // The reply arrives at once on this thread; Flutter delivers it later, asynchronously.
        handler.onMethodCall(call, result ?: IGNORED)
    }

    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = platformHandlers[channel] ?: return result.notImplemented()
        // Runs on the caller's thread; Flutter delivers calls on the platform thread.
        handler.onMethodCall(call, result)
    }

    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Runs the entry that the host registered for this callback. */
    fun executeDartCallback(dartCallback: DartCallback) {
        // Runs the entry synchronously on the calling thread; Flutter instead starts it as Dart
        // code in the engine.
        dartCallback.callbackHandle.entry?.invoke(this)
    }

    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation,
    )

    private companion object {
        val IGNORED = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
    }
}

/*
 * Forwards download status events to a Dart callback running in a separately started, headless
 * Flutter engine. Dart first supplies two callback handles through saveHandles. dispatch drops
 * events while no download-callback handle is stored. Until Dart calls didInitializeDispatcher, it
 * queues them and starts the engine from the dispatcher handle. After that call, queued and new
 * events are posted to the main thread and sent as "callback" with [callbackHandle, id, status,
 * progress]. The isolateReady flag is also the lock that guards the queue.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridges native download events to a Dart callback dispatcher running in a
 * headless Flutter isolate.
 *
 * Dart stores two callback handles in SharedPreferences, and the background
 * isolate is booted lazily on the first dispatched event. Each event
 * (callbackHandle, id, status, progress) is forwarded over the
 * `backgroundChannel`; events arriving before the isolate is ready are queued.
 */
object DownloadCallbackBridge {
    private const val PREFS = "download_callback_prefs"
    private const val KEY_DISPATCHER = "callback_dispatcher_handle"
    private const val KEY_CALLBACK = "download_callback_handle"
    private const val BACKGROUND_CHANNEL = "com.obvoza.cmofficial/download_callback"
    private const val TAG = "DownloadCallbackBridge"

    private var backgroundEngine: FlutterEngine? = null
    private var backgroundChannel: MethodChannel? = null
    private val isolateReady = AtomicBoolean(false)
    /**
     * Holds events that arrive while the isolate is not ready, each being the four-element
     * argument list later sent to Dart; it is read and written only while holding the isolateReady
     * lock.
     */
    private val pendingEvents: ArrayDeque<List<Any?>> = ArrayDeque()

    fun saveHandles(context: Context, dispatcherHandle: Long, callbackHandle: Long) {
        val prefs = prefs(context)
        prefs.edit()
            .putLong(KEY_DISPATCHER, dispatcherHandle)
            .putLong(KEY_CALLBACK, callbackHandle)
            .apply()
    }

    fun dispatch(context: Context, id: String, statusCode: Int, progress: Int) {
        val callbackHandle = prefs(context).getLong(KEY_CALLBACK, 0L)
        // 0 is the default returned when nothing was saved, so every event is dropped until
        // saveHandles has run.
        if (callbackHandle == 0L) return

        val event = listOf<Any?>(callbackHandle, id, statusCode, progress)
        // The check and the enqueue share the lock that flushPending takes to poll, so an event
        // queued after a false check is still seen by the draining loop.
        synchronized(isolateReady) {
            if (!isolateReady.get()) {
                // This returns at once when an engine exists; if the dispatcher handle is missing
                // or startup throws, backgroundEngine stays null and the next unready event tries
                // again.
                ensureBackgroundEngine(context)
                pendingEvents.add(event)
                return
            }
        }
        postToBackground(event)
    }

    private fun ensureBackgroundEngine(context: Context) {
        if (backgroundEngine != null) return
        val dispatcherHandle = prefs(context).getLong(KEY_DISPATCHER, 0L)
        if (dispatcherHandle == 0L) {
            Log.w(TAG, "Callback dispatcher handle not registered")
            return
        }
        try {
            val cb = FlutterCallbackInformation.lookupCallbackInformation(dispatcherHandle)
            if (cb == null) {
                Log.e(TAG, "Callback dispatcher not found")
                return
            }

            val appContext = context.applicationContext
            // Automatic plugin registration is turned off, so this engine runs without the app's
            // plugins.
            val engine = FlutterEngine(appContext, null, /* automaticallyRegisterPlugins = */ false)
            val loader = FlutterInjector.instance().flutterLoader()
            // findAppBundlePath needs a fully initialised loader, so initialisation is started and
            // awaited synchronously when no earlier step has done it.
            if (!loader.initialized()) {
                loader.startInitialization(appContext)
                loader.ensureInitializationComplete(appContext, null)
            }
            engine.dartExecutor.executeDartCallback(
                DartExecutor.DartCallback(
                    appContext.assets,
                    loader.findAppBundlePath(),
                    cb,
                )
            )
            backgroundEngine = engine

            val channel = MethodChannel(engine.dartExecutor, BACKGROUND_CHANNEL)
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "didInitializeDispatcher" -> {
                        // Dart sends this once its dispatcher is listening; only then are queued
                        // events delivered.
                        flushPending()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            backgroundChannel = channel
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start background isolate", e)
        }
    }

    private fun flushPending() {
        // Set before draining, so dispatch calls made from now on post directly instead of joining
        // the queue.
        isolateReady.set(true)
        while (true) {
            // The lock is held only for each poll, not while posting; the loop ends when pollFirst
            // returns null on an empty queue.
            val event = synchronized(isolateReady) { pendingEvents.pollFirst() } ?: return
            postToBackground(event)
        }
    }

    private fun postToBackground(args: List<Any?>) {
        // MethodChannel must be invoked on the engine's main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                // With no channel set up, the call is skipped and the event is lost.
                backgroundChannel?.invokeMethod("callback", args)
            } catch (e: Exception) {
                Log.w(TAG, "Background callback invoke failed", e)
            }
        }
    }

    /**
     * Going through the application context makes every caller's Context resolve to the same
     * preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

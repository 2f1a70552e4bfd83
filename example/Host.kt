/*
 * Drives the app inside Robolectric the way the platform and the Dart side would. start sets up,
 * in this order, the manifest's startup provider, the MediaStoreStandIn provider, a Wi-Fi network
 * and a resumed MainActivity. Everything after that moves forward through step. step advances the
 * paused main looper's clock, delivers queued service starts and sleeps so background threads get
 * real time. call and registerDartCallback feed method calls into the activity's engine and poll a
 * Reply until it is done, so both need start to have set activity first.
 */
package com.obvoza.cmofficial

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.startup.InitializationProvider
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import mediastore.MediaStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

const val MAIN_CHANNEL = "com.obvoza.cmofficial/emulator_check"
const val CALLBACK_CHANNEL = "com.obvoza.cmofficial/download_callback"

/**
 * The host's part, on Robolectric: starts the app as Android does (the manifest's providers,
 * CmApplication, MainActivity), runs the services the app starts, and plays the Dart side.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var mediaStore: MediaStoreStandIn
    lateinit var activity: ActivityController<MainActivity>
    /**
     * Live service controllers by class. runStartedServices adds one on a class's first start and
     * removes it once the service has stopped itself, so each class has at most one running
     * instance here.
     */
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    /**
     * Read on each use, so it throws before start has set the lateinit activity, and also when the
     * activity has no engine.
     */
    val dart: DartExecutor
        get() = activity.get().flutterEngine!!.dartExecutor

    fun start(launch: Intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)): Host {
        // Set up before the activity, so the startup initializers have run by the time
        // MainActivity is created.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Registered under MediaStore.AUTHORITY, so the app's media store queries and inserts
        // resolve to this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        setNetwork(ConnectivityManager.TYPE_WIFI)
        // setup() takes the activity through create, start and resume, so the app is in the
        // foreground when start returns.
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        return this
    }

    /** Lets the app run for a moment: the main looper and its clock move on, started services run. */
    fun step() {
        // idleFor runs everything due within the next 20 ms of the main looper's clock, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        runStartedServices()
        // The real sleep gives the app's own threads time to run while the main looper stands
        // still.
        Thread.sleep(20)
    }

    fun waitFor(ms: Long) {
        val until = System.currentTimeMillis() + ms
        // The deadline is wall-clock time. Each step adds only 20 ms to the looper clock and
        // sleeps at least 20 ms, so the looper clock never runs ahead of real time.
        while (System.currentTimeMillis() < until) step()
    }

    /** Steps until [done] holds or [timeoutMs] passes; answers whether it held. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        // The condition is tested before the deadline. A condition that already holds returns true
        // without a step, and one that becomes true in the step crossing the deadline still
        // counts.
        while (!done()) {
            if (System.currentTimeMillis() > until) return false
            step()
        }
        return true
    }

    /** A call as Dart sends it; steps until the reply comes. */
    fun call(method: String, arguments: Map<String, Any?>? = null, channel: String = MAIN_CHANNEL): Reply {
        val reply = Reply()
        dart.sendFromDart(channel, MethodCall(method, arguments), reply)
        // The result of waitUntil is ignored: after 30 s the Reply comes back with done false and
        // prints as no reply.
        waitUntil(30_000) { reply.done }
        return reply
    }

    fun setNetwork(type: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Replaces the active network with a connected one of the given type.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
    }

    /**
     * Plays Dart's background dispatcher: registers it and its callback, hands their handles to
     * the app, and passes each status event it gets to [onEvent].
     */
    fun registerDartCallback(dispatcherHandle: Long, callbackHandle: Long, onEvent: (List<*>) -> Unit): Reply {
        FlutterCallbackInformation.register(
            dispatcherHandle,
            FlutterCallbackInformation("callbackDispatcher", "", "main.dart") { background ->
                background.setDartHandler(CALLBACK_CHANNEL) { call, result ->
                    onEvent(call.arguments as List<*>)
                    // Each event is answered with success(null), as a Dart handler that returns
                    // normally would answer.
                    result.success(null)
                }
                // The isolate starts on its own; it says so once its listener is set.
                Handler(Looper.getMainLooper()).post {
                    // Posted to the main looper, so the app hears didInitializeDispatcher only at
                    // a later step, after this callback has returned.
                    background.sendFromDart(CALLBACK_CHANNEL, MethodCall("didInitializeDispatcher", null), Reply())
                }
            },
        )
        FlutterCallbackInformation.register(callbackHandle, FlutterCallbackInformation("downloadCallback", "", "main.dart"))
        // Sent after both registrations, so either handle can be looked up while the app handles
        // this call.
        return call("registerDownloadCallback", mapOf("dispatcherHandle" to dispatcherHandle, "callbackHandle" to callbackHandle))
    }

    private fun runStartedServices() {
        while (true) {
            // nextStartedService removes the intent from the queue. The loop also drains starts
            // queued by services created in this same loop. An intent without a component is
            // dropped, not retried.
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component?.className ?: continue) as Class<out Service>
            val running = services[cls]
            if (running != null) {
                // A later start of a running class goes to the same instance with the new intent,
                // so onCreate runs once per instance, as on a device.
                running.withIntent(intent).startCommand(0, 0)
            } else {
                services[cls] = Robolectric.buildService(cls, intent).create().startCommand(0, 0)
                println("service started: ${cls.simpleName}")
            }
        }
        // Iterates a copy because entries are removed from services inside the loop.
        for ((cls, controller) in services.entries.toList()) {
            // Only a stopSelf counts here. The destroyed controller is removed, so the next start
            // of that class builds a new instance and runs onCreate again.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                services.remove(cls)
                println("service stopped: ${cls.simpleName}")
            }
        }
    }
}

/** A channel reply as Dart gets it. */
class Reply : MethodChannel.Result {
    /**
     * Volatile so a reply given on another thread is seen by the polling loop in waitUntil.
     */
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        // On error, value holds the message, which toString prints after the code.
        value = errorMessage
        done = true
    }

    override fun notImplemented() {
        errorCode = "notImplemented"
        done = true
    }

    /**
     * The text the example script prints for each call, such as success true, or error
     * INVALID_ARGS followed by the message.
     */
    override fun toString(): String = when {
        !done -> "no reply"
        errorCode == "notImplemented" -> "notImplemented"
        errorCode != null -> "error $errorCode $value"
        else -> "success $value"
    }
}

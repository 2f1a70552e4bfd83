// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.plugin.common

/** Carries method calls as objects; there is no codec. */
interface BinaryMessenger {
    /** The app's handler for the calls that Dart sends on [channel]. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the app to Dart on [channel]; [result] gets Dart's reply. */
    fun invokeOnDart(channel: String, call: MethodCall, result: MethodChannel.Result?)
}

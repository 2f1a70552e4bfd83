// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Makes a FlutterEngine when created and hands it to configureFlutterEngine, as Flutter does. */
open class FlutterActivity : Activity() {
    /** The engine of this activity; the host sends Dart's calls through its dartExecutor. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        // Unlike Flutter's activity, no view is set and no Dart entrypoint is run.
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

// Stand-in for Flutter's engine (no Dart VM): only the members this app calls.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val INSTANCE = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = INSTANCE
    }
}

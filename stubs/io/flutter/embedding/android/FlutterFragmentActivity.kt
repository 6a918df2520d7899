/*
 * Stand-in for Flutter's FlutterFragmentActivity, on android.app.Activity (FragmentActivity is not
 * served here): creates its engine in onCreate, lets the app configure it, and registers the app's
 * generated plug-ins as Flutter does; onDestroy detaches them.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    /** The engine, through which the Dart side reaches the channels. */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    override fun onDestroy() {
        flutterEngine.destroy()
        super.onDestroy()
    }
}

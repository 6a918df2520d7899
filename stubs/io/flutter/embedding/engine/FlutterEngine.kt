/* Stand-in for Flutter's FlutterEngine: its Dart executor (with the messenger) and its plug-ins. */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
    )

    fun destroy() = plugins.removeAll()
}

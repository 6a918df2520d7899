/* Stand-in for Flutter's PluginRegistry: the engine's plug-ins, one of each class. */
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        if (plugins.putIfAbsent(plugin.javaClass, plugin) == null) plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}

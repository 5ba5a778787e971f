// Stand-in for Flutter's engine (served by no registry here): the messenger that Dart and the
// app's channels share, and the plugins attached to it; no Dart VM runs.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext)
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class PluginRegistry(private val applicationContext: Context) {
    private val plugins = mutableMapOf<Class<*>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext))
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]
}

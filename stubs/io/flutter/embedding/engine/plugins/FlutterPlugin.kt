// Stand-in for Flutter's plugin interface (served by no registry here).
package io.flutter.embedding.engine.plugins

import android.content.Context

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context)
}

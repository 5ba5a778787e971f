package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

/** The app's plugin list, which Flutter's tool generates from pubspec.yaml. */
object GeneratedPluginRegistrant {
    private const val TAG = "GeneratedPluginRegistrant"

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // One failing plugin must not keep the others from registering.
        try {
            flutterEngine.plugins.add(com.cloudwebrtc.webrtc.FlutterWebRTCPlugin())
        } catch (exception: Exception) {
            Log.e(TAG, "Error registering plugin flutter_webrtc", exception)
        }
    }
}

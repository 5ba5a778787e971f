/*
 * Exposes the "wsh/video_effects" channel so Flutter can attach, reconfigure and detach a
 * MediaPipeVideoEffectProcessor on a local WebRTC video track, and can query a fixed capability
 * map. Processors live in a map keyed by track id. Attach builds one and registers it, replacing
 * any earlier one. Configure updates the registered one, and detach removes it and closes it. The
 * WebRTC plugin is looked up from the Flutter engine on every attach and detach, so each call uses
 * whichever instance is registered at that moment. Configure only succeeds after a successful
 * attach for the same track id.
 */
package net.velvivia.wsh.videoeffects

import android.content.Context
import android.util.Log
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges Flutter commands to the WebRTC [LocalVideoTrack] processor lifecycle.
 */
class VideoEffectsChannel(
    context: Context,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val applicationContext = context.applicationContext
    private val channel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "wsh/video_effects").apply {
            setMethodCallHandler(this@VideoEffectsChannel)
        }
    /**
     * An entry is stored only after its processor is configured, and it is added to the track
     * right after. Every removal from this map is followed by closing that processor.
     */
    private val processors = mutableMapOf<String, MediaPipeVideoEffectProcessor>()
    /**
     * This is evaluated on each call rather than once, so a plugin registered after this channel
     * is still found. The as? cast turns any other registry result into null.
     */
    private val flutterWebRTCPluginProvider: () -> FlutterWebRTCPlugin? = {
        flutterEngine.plugins.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "attach" -> attach(call, result)
            "detach" -> detach(call, result)
            "configure" -> configure(call, result)
            "getCapabilities" -> result.success(
                mapOf(
                    "available" to true,
                    "engine" to "MediaPipe Selfie Segmentation",
                    "localOnly" to true,
                ),
            )
            else -> result.notImplemented()
        }
    }

    private fun attach(call: MethodCall, result: MethodChannel.Result) {
        val trackId = call.argument<String>("trackId")
        Log.i(TAG, "[VideoEffects] attach requested trackId=$trackId")

        // A null, empty or whitespace-only id is rejected before any plugin lookup or processor
        // change.
        if (trackId.isNullOrBlank()) {
            result.error("invalid_track", "Identifiant de piste vidéo manquant", null)
            return
        }

        // The engine's plugin is compared with the static shared singleton only for the logs. The
        // track lookup itself uses the engine's instance.
        val flutterWebRTCPlugin = flutterWebRTCPluginProvider()
        val sharedFlutterWebRTCPlugin = FlutterWebRTCPlugin.sharedSingleton
        Log.i(TAG, "[VideoEffects] flutterWebRTCPlugin instance=${instanceId(flutterWebRTCPlugin)}")
        Log.i(TAG, "[VideoEffects] sharedSingleton instance=${instanceId(sharedFlutterWebRTCPlugin)}")
        Log.i(
            TAG,
            "[VideoEffects] plugin instance relation=${pluginInstanceRelation(flutterWebRTCPlugin, sharedFlutterWebRTCPlugin)}"
        )

        if (flutterWebRTCPlugin == null) {
            result.error(
                "webrtc_plugin_unavailable",
                "Plugin Flutter WebRTC introuvable dans le moteur Flutter courant",
                null,
            )
            return
        }

        val track = flutterWebRTCPlugin.getLocalTrack(trackId)
        Log.i(TAG, "[VideoEffects] localTrack lookup result=${if (track == null) "NOT_FOUND" else "FOUND"}")
        Log.i(TAG, "[VideoEffects] localTrack type=${track?.javaClass?.simpleName ?: "null"}")
        // A track that exists but is not a LocalVideoTrack gets the same track_not_found error as
        // a missing id.
        val videoTrack = track as? LocalVideoTrack
        if (videoTrack == null) {
            result.error("track_not_found", "Piste vidéo WebRTC locale introuvable", null)
            return
        }

        // Replace any previous processor registered for this track.
        processors.remove(trackId)?.also {
            // The processor is taken off the track before it is closed, so the track no longer
            // holds a closed processor.
            videoTrack.removeProcessor(it)
            it.close()
        }

        // If construction throws, the previous processor has already been removed and closed. The
        // track is then left with no processor and no map entry.
        val processor = try {
            MediaPipeVideoEffectProcessor(applicationContext)
        } catch (exception: RuntimeException) {
            result.error(
                "segmenter_initialization_failed",
                "Initialisation MediaPipe impossible",
                exception.message,
            )
            return
        }

        // The configuration is applied before the processor is added to the track, so the effect
        // is set before the track holds the processor.
        processor.configure(configuration(call))
        processors[trackId] = processor
        videoTrack.addProcessor(processor)
        Log.i(TAG, "[VideoEffects] processor attached to LocalVideoTrack trackId=$trackId")
        Log.i(TAG, "[Segmentation] WebRTC source replaced by processed stream (trackId=$trackId)")
        Log.i(TAG, "[Segmentation] Processed stream feeds local preview and outgoing WebRTC track")
        result.success(null)
    }

    private fun configure(call: MethodCall, result: MethodChannel.Result) {
        val trackId = call.argument<String>("trackId")
        val configuration = configuration(call)
        // A null or unknown trackId finds no processor and ends in not_attached; nothing is
        // created here.
        val processor = processors[trackId]
        Log.i(
            TAG,
            "[VideoEffectsTrace][setEffect] channel received trackId=$trackId effect=${configuration.mode} processorFound=${processor != null}"
        )
        if (processor != null) {
            processor.configure(configuration)
            result.success(null)
        } else {
            result.error("not_attached", "Aucun processeur associé à cette piste", null)
        }
    }

    private fun detach(call: MethodCall, result: MethodChannel.Result) {
        val trackId = call.argument<String>("trackId")
        // Detach always reports success, even when nothing was attached or the track is gone. A
        // registered processor is closed even if it could not be taken off a track.
        val processor = processors.remove(trackId)
        val localTrack = flutterWebRTCPluginProvider()?.getLocalTrack(trackId)
        Log.i(
            TAG,
            "[VideoEffectsTrace][detach] channel received trackId=$trackId processorFound=${processor != null} localTrackType=${localTrack?.javaClass?.name}"
        )
        if (processor != null && localTrack is LocalVideoTrack) {
            localTrack.removeProcessor(processor)
        }
        processor?.close()
        Log.i(TAG, "[VideoEffectsTrace][detach] completed trackId=$trackId")
        result.success(null)
    }

    /**
     * Missing or unrecognised effect strings become NONE through fromWireValue. backgroundPath is
     * passed through as given and is null when absent.
     */
    private fun configuration(call: MethodCall): VideoEffectConfiguration {
        return VideoEffectConfiguration(
            mode = VideoEffectMode.fromWireValue(call.argument<String>("effect")),
            backgroundPath = call.argument<String>("backgroundPath"),
        )
    }

    private fun instanceId(instance: Any?): String {
        // identityHashCode rather than hashCode is used so two log lines show whether they refer
        // to the same object, in a form such as "FlutterWebRTCPlugin@1a2b3c".
        return instance?.let { "${it.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(it))}" }
            ?: "null"
    }

    private fun pluginInstanceRelation(
        enginePlugin: FlutterWebRTCPlugin?,
        sharedSingleton: FlutterWebRTCPlugin?,
    ): String {
        // The checks run in order, so a missing engine plugin is reported even when the singleton
        // is also null. The === test compares identity, not equality.
        return when {
            enginePlugin == null -> "ENGINE_PLUGIN_MISSING"
            sharedSingleton == null -> "SHARED_SINGLETON_NULL"
            enginePlugin === sharedSingleton -> "SAME"
            else -> "DIFFERENT"
        }
    }

    private companion object {
        const val TAG = "WSHVideoEffects"
    }
}

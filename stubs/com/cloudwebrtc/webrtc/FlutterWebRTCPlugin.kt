// Stand-in for flutter_webrtc's plugin and local track (served by no registry here): holds the
// local tracks that getUserMedia makes, by id; it opens no camera and no peer connection.
package com.cloudwebrtc.webrtc

import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterWebRTCPlugin : FlutterPlugin {
    private val localTracks = mutableMapOf<String, LocalTrack>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        sharedSingleton = this
    }

    /** What getUserMedia leaves behind for a camera: a local video track held under its id. */
    fun getUserMedia(trackId: String): LocalVideoTrack = LocalVideoTrack().also { localTracks[trackId] = it }

    fun getLocalTrack(trackId: String?): LocalTrack? = localTracks[trackId]

    companion object {
        /** The plugin last attached to an engine. */
        var sharedSingleton: FlutterWebRTCPlugin? = null
    }
}

abstract class LocalTrack

// Stand-in for flutter_webrtc's local video track (served by no registry here): a camera track
// whose captured frames pass through the attached processors, in the order they were added.
package com.cloudwebrtc.webrtc.video

import com.cloudwebrtc.webrtc.LocalTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.VideoFrame

class LocalVideoTrack : LocalTrack() {
    interface ExternalVideoFrameProcessing {
        fun onFrame(frame: VideoFrame): VideoFrame
    }

    // Copied on write: the camera thread reads it while the channel adds and removes.
    private val processors = CopyOnWriteArrayList<ExternalVideoFrameProcessing>()

    fun addProcessor(processor: ExternalVideoFrameProcessing) {
        processors += processor
    }

    fun removeProcessor(processor: ExternalVideoFrameProcessing) {
        processors -= processor
    }

    /** A frame from the camera; what comes back is what the preview and the call get. */
    fun onFrameCaptured(frame: VideoFrame): VideoFrame =
        processors.fold(frame) { current, processor -> processor.onFrame(current) }
}

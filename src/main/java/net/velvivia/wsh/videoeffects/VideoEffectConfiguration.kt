package net.velvivia.wsh.videoeffects

/**
 * Effect configuration sent from Flutter for a local video track.
 */
data class VideoEffectConfiguration(
    val mode: VideoEffectMode = VideoEffectMode.NONE,
    val backgroundPath: String? = null,
)

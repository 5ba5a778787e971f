package net.velvivia.wsh.videoeffects

/** Effects supported by the Android implementation of WSH segmentation. */
enum class VideoEffectMode {
    NONE,
    BLUR_LIGHT,
    BLUR_STRONG,
    VIRTUAL_BACKGROUND;

    companion object {
        /**
         * Null or unrecognised wire values fall back to NONE rather than throwing.
         */
        fun fromWireValue(value: String?): VideoEffectMode = when (value) {
            "blurLight" -> BLUR_LIGHT
            "blurStrong" -> BLUR_STRONG
            "virtualBackground" -> VIRTUAL_BACKGROUND
            else -> NONE
        }
    }
}

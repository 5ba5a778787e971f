// Stand-in for MediaPipe's image classes (served by no registry here): an image is a bitmap going
// in, or a float mask coming out.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(
    internal val bitmap: Bitmap? = null,
    internal val buffer: ByteBuffer? = null,
)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap = bitmap)
}

object ByteBufferExtractor {
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer =
        requireNotNull(image.buffer) { "not a buffer image" }.asReadOnlyBuffer()
}

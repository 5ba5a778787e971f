// Stand-in for MediaPipe's image segmenter (served by no registry here, and its model can't run
// here): it runs no model and reads no model file. Each pixel's confidence is its brightness
// (0..1), so bright parts count as the person.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

class ImageSegmenter private constructor() {
    private var closed = false

    fun segment(image: MPImage): ImageSegmenterResult {
        check(!closed) { "segmenter is closed" }
        val bitmap = requireNotNull(image.bitmap) { "not a bitmap image" }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val mask = ByteBuffer.allocateDirect(pixels.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
        for (pixel in pixels) {
            val luma = 0.299f * (pixel shr 16 and 0xFF) + 0.587f * (pixel shr 8 and 0xFF) + 0.114f * (pixel and 0xFF)
            mask.putFloat(luma / 255f)
        }
        mask.rewind()
        return ImageSegmenterResult(listOf(MPImage(buffer = mask)))
    }

    fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun createFromFile(context: Context, modelPath: String) = ImageSegmenter()
    }
}

class ImageSegmenterResult internal constructor(private val confidenceMasks: List<MPImage>) {
    fun confidenceMasks(): Optional<List<MPImage>> = Optional.of(confidenceMasks)
}

package net.velvivia.wsh

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import net.velvivia.wsh.videoeffects.argbToI420
import net.velvivia.wsh.videoeffects.i420ToArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoEffectsTest {
    private val host = Host().apply { webRTC.getUserMedia("cam") }

    /** A white square (the person, to the segmenter stand-in) on a black and grey checkerboard. */
    private val pixels = IntArray(SIZE * SIZE) {
        val (x, y) = it % SIZE to it / SIZE
        if (x in 12..19 && y in 12..19) Color.WHITE else if ((x + y) % 2 == 0) Color.BLACK else Color.rgb(80, 80, 80)
    }

    private fun effects(method: String, vararg arguments: Pair<String, Any?>) =
        host.call("wsh/video_effects", method, mapOf(*arguments)).text

    private fun frame() = VideoFrame(argbToI420(pixels, SIZE, SIZE), 90, 1234L)

    private fun passesUnchanged() = frame().let { host.capture("cam", it) === it }

    private fun captured(): IntArray {
        val result = host.capture("cam", frame())
        assertEquals(listOf(SIZE, SIZE, 90, 1234L), listOf(result.buffer.width, result.buffer.height, result.rotation, result.timestampNs))
        return i420ToArgb(result.buffer.toI420()!!)
    }

    /** How much the top-left corner, all background, varies from one pixel to the next. */
    private fun texture(argb: IntArray) = (0 until 8 * SIZE).filter { it % SIZE < 8 }.sumOf { Math.abs(Color.blue(argb[it]) - Color.blue(argb[it + 1])) }

    @Test
    fun attachConfigureAndDetachFollowTheTrackId() {
        assertTrue(effects("attach").startsWith("error invalid_track"))
        assertTrue(effects("attach", "trackId" to "mic").startsWith("error track_not_found"))
        assertEquals("null", effects("attach", "trackId" to "cam", "effect" to "blurStrong"))
        assertEquals(false, passesUnchanged())
        // A second attach replaces the first processor, which would otherwise still blur.
        assertEquals("null", effects("attach", "trackId" to "cam", "effect" to "none"))
        assertTrue(passesUnchanged())
        assertTrue(effects("configure", "trackId" to "mic", "effect" to "blurLight").startsWith("error not_attached"))
        assertEquals("null", effects("configure", "trackId" to "cam", "effect" to "blurLight"))
        assertEquals(false, passesUnchanged())
        assertEquals("null", effects("detach", "trackId" to "cam"))
        assertTrue(passesUnchanged())
        assertEquals("null", effects("detach", "trackId" to "mic"))
    }

    @Test
    fun thePersonStaysSharpWhileTheRestIsBlurredOrReplaced() {
        effects("attach", "trackId" to "cam", "effect" to "blurLight")
        val light = captured()
        effects("configure", "trackId" to "cam", "effect" to "blurStrong")
        val strong = captured()
        val background = File.createTempFile("background", ".png")
        background.outputStream().use { Bitmap.createBitmap(IntArray(4) { Color.RED }, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        effects("configure", "trackId" to "cam", "effect" to "virtualBackground", "backgroundPath" to background.path)
        val replaced = captured()

        for (result in listOf(light, strong, replaced)) assertEquals(Color.WHITE, result[16 * SIZE + 16])
        assertTrue(texture(strong) < texture(light) && texture(light) < texture(pixels))
        // Black is no person at all: the background shows through entirely.
        assertTrue(Color.red(replaced[0]) > 200 && Color.green(replaced[0]) < 60)

        effects("configure", "trackId" to "cam", "effect" to "virtualBackground", "backgroundPath" to "${background.path}.missing")
        assertTrue(passesUnchanged())
    }

    private companion object {
        const val SIZE = 32
    }
}

package net.velvivia.wsh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream
import kotlin.system.exitProcess
import net.velvivia.wsh.videoeffects.argbToI420
import net.velvivia.wsh.videoeffects.i420ToArgb
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.webrtc.VideoFrame

/**
 * The app's start on this host (README): Android starts MainActivity, then each line of standard
 * input plays Dart (`<channel> <method> [JSON arguments]`) or the device. No test: JUnit only
 * gives it Robolectric's runner, and surefire doesn't pick it by its name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG decoding and encoding
class Start {
    @Test
    fun run() {
        val host = Host()
        var callsShown = 0
        for (line in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
            val words = line.split(Regex("\\s+"))
            val answer = try {
                when (words[0]) {
                    "leave" -> host.leave().let { "left" }
                    "battery" -> host.battery(words[1].toInt(), words[2].toInt(), words[3].toInt()).let { "battery set" }
                    "work" -> "work ${host.runDailyWork().state}, launcher: ${host.launcherAliases()}"
                    "track" -> host.webRTC.getUserMedia(words[1]).let { "track ${words[1]}" }
                    "frame" -> frame(host, words[1], words[2], words[3])
                    else -> {
                        val json = line.split(Regex("\\s+"), 3).getOrNull(2)?.let(::JSONObject)
                        host.call(words[0], words[1], json?.let { o -> o.keys().asSequence().associateWith(o::get) }).text
                    }
                }
            } catch (exception: Exception) {
                "failed: $exception"
            }
            println(answer)
            host.messenger.callsToDart.drop(callsShown).forEach { (channel, call) ->
                println("to Dart: $channel ${call.method} ${call.arguments}")
            }
            callsShown = host.messenger.callsToDart.size
        }
    }

    /** The camera delivers the image at [input] through the track; what comes out goes to [output]. */
    private fun frame(host: Host, trackId: String, input: String, output: String): String {
        val image = BitmapFactory.decodeFile(input) ?: return "can't read $input"
        val (width, height) = image.width to image.height
        val pixels = IntArray(width * height).also { image.getPixels(it, 0, width, 0, 0, width, height) }
        val result = host.capture(trackId, VideoFrame(argbToI420(pixels, width, height), 0, System.nanoTime()))
        val i420 = result.buffer.toI420()!!
        FileOutputStream(output).use {
            Bitmap.createBitmap(i420ToArgb(i420), width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return "wrote $output"
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

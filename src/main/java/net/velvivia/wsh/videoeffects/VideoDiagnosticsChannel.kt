/*
 * Answers the "snapshot" call on the "wsh/video_diagnostics" channel with a map of memory use,
 * battery temperature, battery percentage and device model, and returns notImplemented for every
 * other method. The handler registers itself when the object is built, so constructing it is
 * enough to wire the channel. Each snapshot reads fresh values, and nothing is cached between
 * calls.
 */
package net.velvivia.wsh.videoeffects

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Provides Android device metrics (memory, battery, device model) to Flutter. */
class VideoDiagnosticsChannel(
    context: Context,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val applicationContext = context.applicationContext
    /**
     * The apply block makes this instance the channel's handler at construction time, so calls are
     * served as soon as the object exists.
     */
    private val channel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "wsh/video_diagnostics").apply {
            setMethodCallHandler(this@VideoDiagnosticsChannel)
        }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "snapshot") {
            result.notImplemented()
            return
        }

        result.success(snapshot())
    }

    private fun snapshot(): Map<String, Any?> {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to updates. That intent can be null, which is why every read
        // below has a fallback.
        val batteryIntent = applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryLevel = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val batteryScale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Int.MIN_VALUE marks a missing temperature so it can be told apart from any real reading.
        val batteryTemperature = batteryIntent?.getIntExtra(
            BatteryManager.EXTRA_TEMPERATURE,
            Int.MIN_VALUE
        ) ?: Int.MIN_VALUE
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)

        // Blank parts are dropped so an empty manufacturer leaves no stray space: "" and "Pixel 7"
        // give "Pixel 7".
        val deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()

        return mapOf(
            // Total PSS is reported in KiB.
            "memoryUsedMb" to memoryInfo.totalPss.toDouble() / 1024.0,
            "temperatureCelsius" to if (batteryTemperature != Int.MIN_VALUE && batteryTemperature > 0) {
                // The battery extra is in tenths of a degree Celsius, so 315 becomes 31.5. The
                // missing marker and any value of zero or below both yield null.
                batteryTemperature.toDouble() / 10.0
            } else {
                null
            },
            "batteryLevel" to if (batteryLevel >= 0 && batteryScale > 0) {
                // This is integer division, so level 37 on scale 50 gives 3700 / 50 = 74. A
                // missing intent or a non-positive scale yields null.
                batteryLevel * 100 / batteryScale
            } else {
                null
            },
            "deviceModel" to deviceModel,
        )
    }
}

/*
 * Bridges Android picture-in-picture to Dart over the wsh/picture_in_picture channel. Dart sets an
 * auto-entry flag and a window ratio, which are kept in two fields. MainActivity calls
 * enterFromUserLeaveHint when the user leaves the app, and notifyModeChanged to push mode changes
 * back to Dart. Explicit enter requests pass the same flag check, so nothing enters
 * picture-in-picture until auto-entry is enabled.
 */
package net.velvivia.wsh

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PictureInPictureChannel(
    private val activity: MainActivity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        CHANNEL,
    )

    /**
     * Gates both the leave-hint path and explicit enter calls; it starts false, so
     * picture-in-picture stays off until Dart enables it.
     */
    private var autoEnterEnabled = false
    /**
     * Used by every params build. An enter call without width or height still replaces this value
     * with the 16:9 defaults.
     */
    private var aspectRatio = Rational(16, 9)

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(isSupported())
            "isInPictureInPictureMode" -> result.success(activity.isInPictureInPictureMode)
            "setAutoEnterEnabled" -> {
                autoEnterEnabled = call.argument<Boolean>("enabled") ?: false
                aspectRatio = aspectRatioFrom(call)
                // From Android 12 the system can enter picture-in-picture by itself on leave, so
                // the flag and ratio are pushed into the activity params.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity.setPictureInPictureParams(
                        paramsBuilder().setAutoEnterEnabled(autoEnterEnabled).build(),
                    )
                }
                result.success(null)
            }
            "enter" -> result.success(enter(call))
            "exit" -> {
                exit()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun notifyModeChanged(isInPictureInPictureMode: Boolean) {
        channel.invokeMethod(
            "onPictureInPictureModeChanged",
            mapOf("isInPictureInPictureMode" to isInPictureInPictureMode),
        )
    }

    fun enterFromUserLeaveHint() {
        if (autoEnterEnabled) {
            enter(null)
        }
    }

    private fun enter(call: MethodCall?): Boolean {
        if (!isSupported() || !autoEnterEnabled) return false

        // From the leave hint, call is null and the stored ratio is kept; from Dart, the call's
        // width and height replace it.
        aspectRatio = call?.let(::aspectRatioFrom) ?: aspectRatio
        activity.enterPictureInPictureMode(paramsBuilder().build())
        return true
    }

    private fun exit() {
        if (!activity.isInPictureInPictureMode) return

        // Leaving picture-in-picture is done by bringing this activity back to the front;
        // reorder-to-front and single-top reuse the existing instance rather than stacking a new
        // one.
        val intent = Intent(activity, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        activity.startActivity(intent)
    }

    private fun isSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun paramsBuilder(): PictureInPictureParams.Builder =
        PictureInPictureParams.Builder()
            .setAspectRatio(aspectRatio)

    private fun aspectRatioFrom(call: MethodCall): Rational {
        val width = call.argument<Int>("width") ?: 16
        val height = call.argument<Int>("height") ?: 9
        // Missing values default to 16:9. Zero or negative sides are raised to 1, and the ratio is
        // kept within 1:2.39 to 2.39:1, as Android refuses to enter beyond it.
        return Rational(width.coerceAtLeast(1), height.coerceAtLeast(1))
            .coerceIn(Rational(100, 239), Rational(239, 100))
    }

    private companion object {
        const val CHANNEL = "wsh/picture_in_picture"
    }
}

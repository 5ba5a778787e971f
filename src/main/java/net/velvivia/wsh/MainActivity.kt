/*
 * Hosts the Flutter UI and connects it to native code. Each launch schedules the daily icon check,
 * and engine setup registers four method channels. Leave-app and picture-in-picture mode callbacks
 * are passed on to the picture-in-picture channel, which stays null until the engine is
 * configured.
 */
package net.velvivia.wsh

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import net.velvivia.wsh.videoeffects.VideoDiagnosticsChannel
import net.velvivia.wsh.videoeffects.VideoEffectsChannel

class MainActivity : FlutterFragmentActivity() {
    private var pictureInPictureChannel: PictureInPictureChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Schedule the daily icon-update work (idempotent — safe to call every launch)
        IconManager.scheduleDailyCheck(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        VideoEffectsChannel(this, flutterEngine)
        VideoDiagnosticsChannel(this, flutterEngine)
        NotificationSoundFileProviderChannel(this, flutterEngine)
        // Only this channel is stored, because the two system callbacks below must reach it; the
        // other three are not stored here.
        pictureInPictureChannel = PictureInPictureChannel(this, flutterEngine)
    }

    override fun onUserLeaveHint() {
        // Before the engine is configured the field is null and the hint is ignored.
        pictureInPictureChannel?.enterFromUserLeaveHint()
        super.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pictureInPictureChannel?.notifyModeChanged(isInPictureInPictureMode)
    }
}

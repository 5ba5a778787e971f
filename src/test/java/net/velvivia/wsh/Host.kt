package net.velvivia.wsh

import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoFrame

/**
 * Plays Android's and Dart's parts around the app, for the tests and the start: Android starts
 * the app on a device with picture-in-picture, and Dart calls its channels.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private val controller = run {
        // Robolectric creates no content provider up front, so androidx.startup's provider can't
        // initialise WorkManager (README).
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val webRTC = activity.flutterEngine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin
    private var inPictureInPicture = false

    /** A call from Dart, answered once the main thread has run what it posted. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
        Reply().also {
            messenger.send(channel, MethodCall(method, arguments), it)
            settle()
        }

    /** The user presses Home. */
    fun leave() {
        controller.userLeaving()
        settle()
    }

    /** The device's sticky battery broadcast. */
    fun battery(level: Int, scale: Int, tenthsCelsius: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius),
    )

    /** Android runs the enqueued daily work now; returns its state once the run is over. */
    fun runDailyWork(): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        val id = workManager.getWorkInfosForUniqueWork("daily_icon_update").get().single().id
        // The first run waits for the initial delay, later ones for the period.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setInitialDelayMet(id)
            setPeriodDelayMet(id)
        }
        // A CoroutineWorker finishes on its own dispatcher.
        while (workManager.getWorkInfoById(id).get().state == WorkInfo.State.RUNNING) Thread.sleep(10)
        return workManager.getWorkInfoById(id).get()
    }

    /** The track's camera delivers a frame; returns what the preview and the call get. */
    fun capture(trackId: String, frame: VideoFrame): VideoFrame =
        (webRTC.getLocalTrack(trackId) as LocalVideoTrack).onFrameCaptured(frame)

    /** The launcher entries that the app shows now. */
    fun launcherAliases(): List<String> = app.packageManager
        .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        .map { it.activityInfo.name.substringAfterLast('.') }

    /** Android reports a change of picture-in-picture mode; Robolectric's activity only records it. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.isInPictureInPictureMode != inPictureInPicture) {
            inPictureInPicture = activity.isInPictureInPictureMode
            activity.onPictureInPictureModeChanged(inPictureInPicture, activity.resources.configuration)
        }
    }

    /** What a Dart call got back. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var text = "no answer"

        override fun success(result: Any?) {
            value = result
            text = "$result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            text = "error $errorCode: $errorMessage"
        }

        override fun notImplemented() {
            text = "not implemented"
        }
    }
}

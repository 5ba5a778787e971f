/*
 * Answers Dart requests on the wsh/file_provider channel by turning a file path into a shareable
 * content URI string. Only files whose resolved path lies inside the app's data directory are
 * converted. An empty path, or one that resolves anywhere else, comes back as an invalid_path
 * error instead.
 */
package net.velvivia.wsh

import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class NotificationSoundFileProviderChannel(
    private val activity: MainActivity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        "wsh/file_provider",
    )

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getNotificationSoundUri") {
            getNotificationSoundUri(call, result)
        } else {
            result.notImplemented()
        }
    }

    private fun getNotificationSoundUri(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")?.trim()
        if (path.isNullOrEmpty()) {
            result.error("invalid_path", "Notification sound path is empty", null)
            return
        }

        val soundFile = File(path)
        // Both sides are canonicalized so symlinks and ".." segments resolve before the
        // comparison; for example, a path like <dataDir>/../other/x.mp3 resolves outside the root
        // and is rejected.
        val allowedRoot = File(activity.applicationInfo.dataDir).canonicalFile
        val canonicalSoundFile = soundFile.canonicalFile
        // The trailing separator keeps a sibling directory such as <dataDir>-backup from passing
        // the prefix test, and also rejects the root directory itself.
        if (!canonicalSoundFile.path.startsWith("${allowedRoot.path}${File.separator}")) {
            result.error(
                "invalid_path",
                "Notification sound must be stored in app data",
                null,
            )
            return
        }

        // getUriForFile throws IllegalArgumentException when no configured path of the provider
        // with this authority covers the file.
        result.success(
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.notification_sound_provider",
                canonicalSoundFile,
            ).toString()
        )
    }
}

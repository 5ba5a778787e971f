package net.velvivia.wsh

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = Host()

    @Test
    fun startDrawsEdgeToEdgeAndWiresTheFourChannelsAndTheWebRTCPlugin() {
        assertEquals(Color.TRANSPARENT, host.activity.window.statusBarColor)
        assertEquals(
            "{available=true, engine=MediaPipe Selfie Segmentation, localOnly=true}",
            host.call("wsh/video_effects", "getCapabilities").text,
        )
        assertTrue(host.call("wsh/video_diagnostics", "snapshot").value is Map<*, *>)
        assertTrue(host.call(FILES, "getNotificationSoundUri").text.startsWith("error invalid_path"))
        assertEquals("true", host.call(PIP, "isSupported").text)
        assertSame(FlutterWebRTCPlugin.sharedSingleton, host.webRTC)
    }

    @Test
    fun startingTwiceLeavesOneDailyWorkFirstDueAtFivePastMidnight() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("daily_icon_update").get().single()
        assertTrue(DailyIconWorker::class.java.name in work.tags)
        assertEquals(1, work.generation) // UPDATE: the second start updated the same work in place
        assertEquals(TimeUnit.DAYS.toMillis(1), work.periodicityInfo!!.repeatIntervalMillis)
        val fivePastMidnight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 5)
            set(Calendar.SECOND, 0)
        }
        assertEquals(fivePastMidnight.timeInMillis.toDouble(), work.nextScheduleTimeMillis.toDouble(), 60_000.0)
    }

    @Test
    fun dailyWorkLeavesOnlyTodaysLauncherAlias() {
        val days = listOf("dimanche", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi")
        for (day in days) {
            host.app.packageManager.setComponentEnabledSetting(
                ComponentName(host.app, "net.velvivia.wsh.ic_launcher_$day"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                0,
            )
        }
        host.runDailyWork()
        assertEquals(listOf("ic_launcher_" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]), host.launcherAliases())
        val worker = TestListenableWorkerBuilder.from(host.app, DailyIconWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
    }

    @Test
    fun notificationSoundUrisCoverFilesUnderTheDataDirOnly() {
        val dataDir = host.app.applicationInfo.dataDir
        fun uri(path: String) = host.call(FILES, "getNotificationSoundUri", mapOf("path" to path)).text
        val authority = "content://net.velvivia.wsh.notification_sound_provider/data"
        assertEquals("$authority/app_flutter/sounds/a.mp3", uri("$dataDir/app_flutter/sounds/a.mp3"))
        assertEquals("$authority/files/b.ogg", uri(" $dataDir/files/b.ogg "))
        for (path in listOf("", "  ", "/etc/hosts", dataDir, "$dataDir/", "${dataDir}2/x", "$dataDir/files/../../x")) {
            assertTrue(path, uri(path).startsWith("error invalid_path"))
        }
        assertEquals("not implemented", host.call(FILES, "getUri").text)
    }

    @Test
    fun pictureInPictureFollowsAutoEnterAndTellsDartOfModeChanges() {
        fun pip(method: String, arguments: Map<String, Any?>? = null) = host.call(PIP, method, arguments).text
        assertEquals("false", pip("enter", mapOf("width" to 4, "height" to 3)))
        host.leave()
        assertEquals("false", pip("isInPictureInPictureMode"))

        assertEquals("null", pip("setAutoEnterEnabled", mapOf("enabled" to true, "width" to 4, "height" to 3)))
        host.leave()
        assertEquals("true", pip("isInPictureInPictureMode"))
        val (channel, call) = host.messenger.callsToDart.single()
        assertEquals(PIP, channel)
        assertEquals("onPictureInPictureModeChanged", call.method)
        assertEquals(mapOf("isInPictureInPictureMode" to true), call.arguments)

        assertEquals("true", pip("enter", mapOf("width" to 16, "height" to 9)))
        assertEquals("null", pip("exit"))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    @Test
    fun diagnosticsSnapshotReadsTheStickyBatteryBroadcast() {
        fun snapshot() = host.call("wsh/video_diagnostics", "snapshot").value as Map<*, *>
        assertEquals(listOf(null, null), snapshot().let { listOf(it["batteryLevel"], it["temperatureCelsius"]) })
        host.battery(45, 50, 312)
        assertEquals(
            mapOf(
                "memoryUsedMb" to 0.0,
                "temperatureCelsius" to 31.2,
                "batteryLevel" to 90,
                "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}",
            ),
            snapshot(),
        )
    }

    private companion object {
        const val FILES = "wsh/file_provider"
        const val PIP = "wsh/picture_in_picture"
    }
}

/*
 * Runs as a WorkManager coroutine job that reapplies the day-of-week launcher alias through
 * IconManager.updateIcon and always reports success.
 */
package net.velvivia.wsh

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DailyIconWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        IconManager.updateIcon(applicationContext)
        return Result.success()
    }
}

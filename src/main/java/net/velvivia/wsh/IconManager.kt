package net.velvivia.wsh

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Selects the launcher icon variant for the current day of the week.
 *
 * Each day has its own <activity-alias>; the alias for today is set to
 * COMPONENT_ENABLED_STATE_ENABLED (1) and all others to
 * COMPONENT_ENABLED_STATE_DISABLED (2) via [PackageManager].
 */
object IconManager {

    /** WorkManager unique work name. */
    private const val DAILY_ICON_WORK_NAME = "daily_icon_update"

    /**
     * Maps [Calendar.DAY_OF_WEEK] integer values to [MainActivity] alias names.
     *
     * [Calendar.SUNDAY] == 1, [Calendar.MONDAY] == 2, …, [Calendar.SATURDAY] == 7.
     * The Java Calendar day-of-week space is stable and does not depend on locale,
     * so this mapping is correct regardless of the device language setting.
     */
    private val aliasesByDay = mapOf(
        Calendar.MONDAY    to "ic_launcher_lundi",
        Calendar.TUESDAY   to "ic_launcher_mardi",
        Calendar.WEDNESDAY to "ic_launcher_mercredi",
        Calendar.THURSDAY  to "ic_launcher_jeudi",
        Calendar.FRIDAY    to "ic_launcher_vendredi",
        Calendar.SATURDAY  to "ic_launcher_samedi",
        Calendar.SUNDAY    to "ic_launcher_dimanche",
    )

    // ---------------------------------------------------------------------------
    // Icon application
    // ---------------------------------------------------------------------------

    /**
     * Enables the day-of-week launcher alias and disables all others.
     *
     * Idempotent — repeated calls with the same day produce the same result and
     * only update PackageManager when the required state differs from the current
     * one.
     *
     * @param context Activity or application context. Used to obtain the
     *   [PackageManager] and to resolve the package name for [ComponentName].
     */
    fun updateIcon(context: Context) {
        val appContext = context.applicationContext
        val pm = appContext.packageManager

        // DAY_OF_WEEK is always 1..7 and all seven days are mapped, so the Monday fallback only
        // guards the map lookup's nullable type.
        val todayAlias = aliasesByDay[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]
            ?: aliasesByDay[Calendar.MONDAY]!! // Fallback: Monday

        // Every alias gets an explicit state, so exactly one is enabled afterwards, whatever the
        // previous state was.
        aliasesByDay.values.forEach { alias ->
            val component = ComponentName(
                appContext.packageName,
                "${appContext.packageName}.$alias"
            )
            val targetState = if (alias == todayAlias)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // Writes only on a mismatch, which keeps repeated daily runs from issuing redundant
            // PackageManager changes.
            if (pm.getComponentEnabledSetting(component) != targetState) {
                // DONT_KILL_APP keeps the running process alive while the launcher entry switches.
                pm.setComponentEnabledSetting(
                    component,
                    targetState,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Scheduling
    // ---------------------------------------------------------------------------

    /**
     * Schedules a periodic daily WorkManager check, first run at the next midnight + 5 min.
     *
     * @param context Activity or application context.
     */
    fun scheduleDailyCheck(context: Context) {
        // Periodic work runs about once a day, but the OS may defer it, so the switch can happen
        // some time after midnight.
        val request = PeriodicWorkRequestBuilder<DailyIconWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(delayUntilNextDailyCheck(), TimeUnit.MILLISECONDS)
            .build()

        // Unique work with UPDATE keeps a single job under this name, so calling this on every
        // launch never stacks duplicates.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                DAILY_ICON_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
    }

    /**
     * Returns the delay in milliseconds from now until [midnight + 5 minutes].
     *
     * @return Non-negative delay in ms. Always returns some future time.
     */
    private fun delayUntilNextDailyCheck(): Long {
        val now = Calendar.getInstance()
        // Always targets tomorrow's 00:05. At 23:00 the delay is 65 min; at 00:02 it is about 24 h
        // 3 min, not 3 min.
        val nextCheck = (now.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 5)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return nextCheck.timeInMillis - now.timeInMillis
    }
}

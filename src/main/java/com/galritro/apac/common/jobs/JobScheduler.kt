/*
 * Schedules and cancels one-shot PendingIntent jobs through the system alarm service.
 */
package com.galritro.apac.common.jobs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

class JobScheduler(private val context: Context) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager;

    fun scheduleJob(triggerAt: Long, pendingIntent: PendingIntent) {
        // triggerAt is wall-clock epoch milliseconds, and RTC_WAKEUP wakes a sleeping device so
        // the job can fire.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
    }

    fun cancelJob(pendingIntent: PendingIntent) {
        alarmManager.cancel(pendingIntent)
    }

}

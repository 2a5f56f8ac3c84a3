package reminders

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.raltetra.bible.App
import com.raltetra.bible.model.Plan
import com.raltetra.bible.service.JobNotificationService

/** Schedules a plan's reading reminder: JobNotificationService runs as job record.id at record.alarmTime. */
object ReminderScheduler {
    fun schedule(record: Plan.PlanRecord) {
        val context = App.instance
        val job = JobInfo.Builder(record.id, ComponentName(context, JobNotificationService::class.java))
            .setMinimumLatency(maxOf(0L, record.alarmTime - System.currentTimeMillis()))
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    /** Cancels the plan's reminder and clears its alarm time. */
    fun complete(record: Plan.PlanRecord) {
        val context = App.instance
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(record.id)
        App.instance.getRepository()!!.setAlarm(record, 0)
    }
}

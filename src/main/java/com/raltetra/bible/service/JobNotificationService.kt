/*
 * Handles a scheduled reading-plan reminder. The job id is matched to a plan record's id, a
 * notification is posted for that plan, and the plan's read progress decides what follows. Below
 * 100 percent, the alarm moves one day later, is saved and is rescheduled. At 100 percent,
 * completePlan resets the plan's start and progress, tells ReminderScheduler the plan is complete,
 * bumps a completion counter in preferences, and opens PlanCompletedActivity. All work finishes
 * inside onStartJob.
 */
package com.raltetra.bible.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.PlanCompletedActivity
import com.raltetra.bible.ReadingPlanActivity
import com.raltetra.bible.model.Plan
import app.bible.core.BibleLoader
import app.plans.PlanFragment
import reminders.ReminderScheduler
import java.util.Calendar

class JobNotificationService : JobService() {
    private val TAG = JobNotificationService::class.java.simpleName
    /**
     * Returns false without notifying when the parameters are null, the job id is zero or less, or
     * no stored plan record has that id.
     */
    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        /* developer bug checks*/
        if (jobParameters == null) return false
        if (jobParameters.jobId <= 0) return false
        val record = BibleLoader.getRepository().getAll().firstOrNull { it.id == jobParameters.jobId }
            ?: return false

        showReminder(record)

        // Plan data is built from the id and the full record list, and a null result takes the
        // reschedule-only branch below.
        val data = PlanFragment.buildPlanData(record.id, BibleLoader.getRepository().getAll())
        if (data != null) {
            // This gives percent read. For example, 45 read entries out of 180 total verses gives
            // 45 × 100f / 180 = 25f. The float multiply avoids integer truncation.
            val readProgress = PlanFragment.readProgressList(data)
                .size() * 100f / PlanFragment.getTotalVerseCount(data)
            if (readProgress < 100f){
                /* 1. calculate next time.
                2. update schedule.
                3. set plan job item and finish.*/
                val nextTime: Calendar = Calendar.getInstance().clone() as Calendar
                nextTime.setTimeInMillis(record.alarmTime)
                nextTime.add(Calendar.DAY_OF_MONTH, 1)
                record.alarmTime = nextTime.timeInMillis
                // The advanced time is saved to the repository and set on record before
                // schedule(record) receives it.
                BibleLoader.getRepository().setAlarm(record, record.alarmTime)
                ReminderScheduler.schedule(record)
            } else {
                completePlan(data)
            }
        } else {
            // If plan data can't be built, the job is rescheduled without advancing alarmTime.
            ReminderScheduler.schedule(record)
        }
        // Returning false tells JobScheduler the work finished synchronously, so no jobFinished
        // call is expected.
        return false
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if it is stopped while still running.
     */
    override fun onStopJob(parameters: JobParameters?): Boolean {
        return true
    }

    /**
     * The channel id is TAG and its visible name comes from reading_plan_channel_id. Registering
     * an existing id again does not reset the importance a user has changed, so calling this on
     * each reminder is fine.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createChannel(): String {
        val notificationChannel = NotificationChannel(
            TAG,
            getString(R.string.reading_plan_channel_id),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(notificationChannel)
        return TAG
    }

    /**
     * Completion happens in a fixed order: the repository's start mark and progress are reset, the
     * scheduler is told, the counter is stored, and then the completion screen opens.
     */
    private fun completePlan(plan: Plan) {
        BibleLoader.getRepository().markStarted(
            plan.record.id,
            -1L
        )
        BibleLoader.getRepository().resetProgress(
            Plan.keyOf(plan.record.planCode)
        )
        ReminderScheduler.complete(plan.record)
        val editor = App.instance.pref.edit()
        // The counter is read with a default of 0, so the first completion stores 1.
        val key = "complete" + Plan.keyOf(plan.record.planCode)
        // number of times this plan has been completed
        editor.putInt(key, App.instance.pref.getInt(key, 0) + 1)
        editor.apply()
        val intent = Intent(App.instance, PlanCompletedActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(PlanCompletedActivity.getPlanNameKey(), plan.record.title)
        intent.putExtra(
            PlanCompletedActivity.getPlanDurationKey(),
            plan.record.dayCount.toString() + " " + App.instance.getString(R.string.days)
        )
        App.instance.startActivity(intent)
    }

    private fun showReminder(record: Plan.PlanRecord) {
        val planIntent = Intent(this, ReadingPlanActivity::class.java)
        planIntent.putExtra(ReadingPlanActivity.planIdKey, record.id)
        planIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using the plan id as the request code keeps each plan's PendingIntent distinct. The
        // notification id is also record.id, so a new reminder replaces the old one for the same plan.
        val openPlanIntent = PendingIntent.getActivity(
            this,
            record.id,
            planIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // for android 8
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel()
            } else {
                ""
            }
        val snoozeIntent = Intent("com.fynsystem.amharic_bible.Zoe.Bible.close.reading.plan.notification")
            .let { intent ->
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            }

        // channelId is empty below Android 8, where NotificationCompat does not use channels.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_reading_plan)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(this, R.color.md_purple_500))
            .setContentTitle(getString(R.string.time_to_read_bible))
            .setContentText(record.title)
            .setAutoCancel(true)
            .setContentIntent(openPlanIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val style = NotificationCompat.BigTextStyle()
        val verseItem = App.instance.getRandomVerse(false)
        // The action reuses the content tap's PendingIntent, so both open the same plan.
        builder.addAction(0,"OPEN PLAN", openPlanIntent)
        if (verseItem != null) {
            style.bigText(verseItem.toString())
            builder.setTicker(verseItem.toString())
        } else {
            style.bigText(getString(R.string.time_to_read_bible))
        }
        builder.setStyle(style)
        builder.setAutoCancel(true)
        // From Android 8 the channel's settings take precedence, so the sound, vibration and light
        // set here take effect on older versions.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // The pattern alternates wait and vibrate durations in milliseconds, starting with a 200
        // ms wait.
        builder.setVibrate(longArrayOf(200,50,200,50,100,50,100,150,300))
        builder.setLights(
            ContextCompat.getColor(this, R.color.md_purple_500),
            1000, 1500)
        val notifyManager = NotificationManagerCompat.from(this)
        notifyManager.notify(record.id, builder.build())
    }


    companion object {

    }
}

/*
 * Robolectric tests of the reading-plan screen. Each test calls startBundledPlan before opening
 * the plan screen, then opens ReadingPlanActivity either directly with the plan id or from the
 * reader's bottom bar. It then waits with settle until the first reading's text is filled in. The
 * tests check the readings shown for day one, and that tapping or ticking a reading writes
 * progress to the repository. They also check that a tap opens the reader and that confirming the
 * reminder dialog schedules a job under the plan's id.
 */
package app.plans

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.ReadingPlanActivity
import com.raltetra.bible.Screens
import com.raltetra.bible.model.Plan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlanFragmentTest {

    /** Runs the main looper until [done] holds (plans load on a background thread). */
    private fun settle(done: () -> Boolean) {
        // The 20-second deadline ends the loop even if the condition never holds. The caller's
        // later assertions then report the failure instead of the test hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock on by 100 ms so posted and delayed callbacks
            // run. The short real sleep gives the loading thread time to finish and post its
            // result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The bundled plan, imported and started today. */
    private fun startBundledPlan(): Plan.PlanRecord {
        // The plan is looked up by its bundled file name, and the !! make the test fail at once if
        // loading did not add it.
        App.instance.loadReadingPlans()
        val record = App.instance.getRepository()!!.getPlan("esv_everyday_in_the_word.rp")!!
        // The start time is set on the returned record and stored through markStarted, so the
        // object the tests hold agrees with the repository.
        record.startTime = System.currentTimeMillis()
        App.instance.getRepository()!!.markStarted(record.id, record.startTime)
        return record
    }

    private fun openPlan(record: Plan.PlanRecord): ReadingPlanActivity {
        val intent = Intent(App.instance, ReadingPlanActivity::class.java).putExtra(ReadingPlanActivity.planIdKey, record.id)
        // setup() takes the activity through create, start and resume before settle waits for the
        // first reading's text.
        val activity = Robolectric.buildActivity(ReadingPlanActivity::class.java, intent).setup().get()
        settle { activity.findViewById<TextView>(R.id.rp_verse_tv).text.isNotEmpty() }
        return activity
    }

    @Test
    fun showsTheFirstDayReadingsAndTappingOneMarksItReadAndOpensIt() {
        val record = startBundledPlan()
        val activity = openPlan(record)
        // Expected texts are built with this Bible's formatReference rather than written out, so
        // the assertions compare like with like.
        val bible = App.instance.navigator!!.getBible()!!

        // day=0x000101-0x000104 0x270101-0x270103
        assertEquals(bible.formatReference(0x000101, 0x000104), activity.findViewById<TextView>(R.id.rp_verse_tv).text.toString())
        assertEquals(bible.formatReference(0x270101, 0x270103), activity.findViewById<TextView>(R.id.rp_verse_tv1).text.toString())
        // Day one has two readings, so the third reading view stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rp_verse_tv2).visibility)

        activity.findViewById<View>(R.id.rp_verse_tv).performClick()
        // A single tap leaves exactly one progress entry for the plan, read under the key
        // Plan.keyOf(planCode).
        assertEquals(1, App.instance.getRepository()!!.getProgressList(Plan.keyOf(record.planCode)).size())
        // nextStartedActivity takes the intent the tap started. It must target MainActivity with
        // "1" under EXTRA_KEY, and the shared reader state must be on chapter 1.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("1", open.getStringExtra(MainActivity.EXTRA_KEY))
        assertEquals(1, App.instance.readerState.getChapter())
    }

    /** The plan screen, opened from the reading screen's bottom bar. */
    private fun openPlansFrom(main: MainActivity): ReadingPlanActivity {
        // Clicking the plan item in the bottom bar starts the plan screen, and Screens.follow
        // returns that ReadingPlanActivity from main.
        main.findViewById<BottomNavigationView>(R.id.bottuNavBar).findViewById<View>(R.id.menu_reading_plan).performClick()
        val activity = Screens.follow(main, ReadingPlanActivity::class.java)
        settle { activity.findViewById<TextView>(R.id.rp_verse_tv).text.isNotEmpty() }
        return activity
    }

    @Test
    fun tickingAReadingsBoxIsSavedAndStaysTickedWhenThePlanScreenIsReopened() {
        val main = Screens.launchReader()
        val record = startBundledPlan()
        // A lambda, so each call reads the repository afresh instead of a list fetched once.
        val progress = { App.instance.getRepository()!!.getProgressList(Plan.keyOf(record.planCode)) }

        openPlansFrom(main).findViewById<CheckBox>(R.id.rp_checkbox1).performClick()
        // day 0, reading 2 (index 1)
        assertEquals(1, progress().size())
        assertEquals(1, progress().get(0))

        // A second openPlansFrom builds a new plan screen, so a checked box here means the tick
        // came back from saved progress. Clicking it again must remove the entry and leave the
        // list empty.
        val box = openPlansFrom(main).findViewById<CheckBox>(R.id.rp_checkbox1)
        assertTrue(box.isChecked)
        box.performClick()
        assertEquals(0, progress().size())
    }

    @Test
    fun savingAReminderTimeSchedulesThePlanJob() {
        val record = startBundledPlan()
        val activity = openPlan(record)
        // The dialog is shown with null and 0 as its last two arguments; pressing its positive
        // button saves the reminder time.
        PlanFragment.showAlarmDialog(activity, record, null, 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

        val scheduler = App.instance.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The pending job is found by the plan's id, and the saved alarm time must lie in the
        // future.
        assertTrue(scheduler.allPendingJobs.any { it.id == record.id })
        assertTrue(record.alarmTime > System.currentTimeMillis())
    }
}

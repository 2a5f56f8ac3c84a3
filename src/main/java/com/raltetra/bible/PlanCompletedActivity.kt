/*
 * Shows a finished reading plan's name and duration, taken from the launching intent's extras,
 * with a close button that finishes the activity. A new intent delivered to a running instance
 * refreshes both text views. The companion exposes the name and duration extra keys so callers can
 * fill them in.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.fynsystem.amharic_bible.R

class PlanCompletedActivity : AppCompatActivity() {

    companion object {
        private const val completionAction = "com.fynsystem.amharic_bible.reading.plan.complete"
        private const val planNameExtra = "extra.plan.name"
        private const val planDurationExtra = "extra.plan.duration"
        private const val planFinishDateExtra = "extra.plan.finish.date"

        fun getPlanNameKey(): String {
            return planNameExtra
        }
        fun getPlanDurationKey(): String {
            return planDurationExtra
        }
    }

    private fun showPlanInfo(intent: Intent?) {
        // With a null intent the views keep their text. A missing extra yields null, which a
        // TextView shows as empty.
        intent ?: return
        val name = intent.getStringExtra(planNameExtra)
        val duration = intent.getStringExtra(planDurationExtra)
        findViewById<TextView>(R.id.plan_name_tv).text = name
        findViewById<TextView>(R.id.plan_duration).text = duration
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_completed)
        findViewById<AppCompatButton>(R.id.close_btn).setOnClickListener(this::onCloseClick)
        showPlanInfo(intent)
    }

    /**
     * setIntent is not called, so getIntent still returns the first intent while the views show
     * this one's extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        showPlanInfo(intent)
    }

}

package com.raltetra.bible

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.plans.PlanFragment
import com.fynsystem.amharic_bible.R

/**
 * Shows the reading plans, with the plan given by planIdKey selected (all plans when none is given).
 */
class ReadingPlanActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plan)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.plan_fragment_container, PlanFragment.newInstance(false, intent.getIntExtra(planIdKey, -1)))
                .commit()
        }
    }

    companion object {
        const val planIdKey = "extra.plan.id"
    }
}

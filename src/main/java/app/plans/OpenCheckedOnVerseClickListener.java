package app.plans;

import android.view.View;

import com.raltetra.bible.model.Plan;

/**
 * Marks a reading of the plan's day as read and opens it in the reader.
 */
public class OpenCheckedOnVerseClickListener implements View.OnClickListener {
	private final PlanFragment fragment;
	private final Plan plan;
	private final int dayIndex;
	private final int verseIndex;
	private final int[] ari;

	public OpenCheckedOnVerseClickListener(PlanFragment fragment, Plan plan, int dayIndex, int verseIndex, int[] ari) {
		this.fragment = fragment;
		this.plan = plan;
		this.dayIndex = dayIndex;
		this.verseIndex = verseIndex;
		this.ari = ari;
	}

	@Override
	public void onClick(View v) {
		PlanFragment.markAndOpenThirdStatic(fragment, plan, dayIndex, verseIndex, ari, v);
	}
}

/*
 * Shows plan records as rows, each with a title and an alarm button; setPlans replaces the whole
 * list and redraws it. A row tap passes its record to the OnPlanSelected callback when one is set,
 * and the alarm button passes the record, this adapter and the row's position to
 * PlanFragment.showAlarmDialog. getPlanAt and findPlan look records up in that same list, and
 * Store writes a record's start and alarm times to the app's repository.
 */
package app.plans;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;
import com.raltetra.bible.model.Plan.PlanRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of reading plans in PlanFragment: a tap selects the plan, the alarm button sets its
 * daily reminder time.
 */
public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.ViewHolder> {

	public interface OnPlanSelected {
		void onSelected(PlanRecord planRecord);
	}

	/**
	 * Writes a record's start and alarm times to the app's repository.
	 */
	public static class Store {
		public void save(PlanRecord planRecord) {
			// Two separate repository calls: the start time is saved first, then the alarm for the
			// record's alarmTime.
			App.Companion.getInstance().getRepository().markStarted(planRecord.id, planRecord.startTime);
			App.Companion.getInstance().getRepository().setAlarm(planRecord, planRecord.alarmTime);
		}
	}

	private final PlanFragment fragment;
	/**
	 * Holds the adapter's own copy of the list, so later changes to the list passed to setPlans do
	 * not show until setPlans is called again.
	 */
	private final ArrayList<PlanRecord> plans = new ArrayList<>();
	private final Store store = new Store();
	private OnPlanSelected onPlanSelected;

	public PlanAdapter(PlanFragment fragment) {
		this.fragment = fragment;
	}

	public void setPlans(List<PlanRecord> list) {
		plans.clear();
		plans.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Returns null when there is no plan at that position.
	 */
	public PlanRecord getPlanAt(int position) {
		// Any position outside the list gives null, such as -1, which RecyclerView uses for "no
		// position".
		if (position < 0 || position >= plans.size()) return null;
		return plans.get(position);
	}

	public PlanRecord findPlan(int id) {
		// Linear search that returns the first record with that id, or null when none has it.
		for (PlanRecord planRecord : plans) {
			if (planRecord.id == id) return planRecord;
		}
		return null;
	}

	public void setOnPlanSelected(OnPlanSelected onPlanSelected) {
		this.onPlanSelected = onPlanSelected;
	}

	public Store getStore() {
		return store;
	}

	public void refreshItem(int position) {
		notifyItemChanged(position);
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		PlanRecord planRecord = plans.get(position);
		holder.title.setText(planRecord.title);
		holder.itemView.setOnClickListener(v -> {
			// The callback is read when the tap happens, not at bind time, so one set after
			// binding still applies; with none set, the tap does nothing.
			if (onPlanSelected != null) onPlanSelected.onSelected(planRecord);
		});
		// The position is read at click time, so it follows moves made since binding; it can be -1
		// if the row is being removed.
		holder.alarm.setOnClickListener(v ->
				PlanFragment.showAlarmDialog(fragment.getActivity(), planRecord, this, holder.getAdapterPosition()));
	}

	@Override
	public int getItemCount() {
		return plans.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View alarm;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.plan_item_title);
			alarm = itemView.findViewById(R.id.plan_item_alarm);
		}
	}
}

/*
 * Shows reading plans in a paged list and, for the selected plan, the readings due on a chosen
 * day, with check boxes, progress figures and a wave progress bar. onStart calls reloadPlans,
 * which fetches plan records on a background thread and posts refreshList to the UI thread.
 * refreshList sorts the records, fills the adapter, picks the selected plan and calls
 * bindPlanView, which parses the plan file and draws that day. The static dayOffset moves the
 * shown day away from today and is read by the date bar, currentDayIndex and updateProgressViews.
 * The static showAlarmDialog and saveAlarm set a reminder time for a plan and then refresh
 * whichever fragment or adapter asked.
 */
package app.plans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.bible.core.BibleLoader;

import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;
import com.raltetra.bible.Bible;
import com.raltetra.bible.Book;
import com.raltetra.bible.MainActivity;
import com.raltetra.bible.appwidget.WidgetUpdateService;
import com.raltetra.bible.model.BackgroundExecutor;
import com.raltetra.bible.model.Plan;
import com.raltetra.bible.model.Plan.PlanRecord;
import com.raltetra.bible.model.ReadingProgress;
import com.raltetra.bible.model.UiThreads;
import com.raltetra.bible.widgets.progressbar.WaveProgressView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ari.AriCodec;

import reminders.ReminderScheduler;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import yuku.alkitab.util.IntArrayList;

public class PlanFragment extends Fragment{

	/**
	 * Number of days the shown date is moved from today; negative means past days. Because it is
	 * static, it is shared by every instance and keeps its value when the fragment is recreated.
	 */
	public static int dayOffset = 0;
	/**
	 * Read from the arguments in onCreate; when true, getPlans asks the repository only for active
	 * plans.
	 */
	public boolean activeOnly = false;
	/**
	 * Plan id passed in through newInstance; -1 means none was requested, so refreshList falls
	 * back to the first plan in the list.
	 */
	public int selectedPlanId = -1;
	private int sentinelValue = 603012;
	/**
	 * Plan whose readings are currently drawn. It is replaced on list refresh, on a pager swipe
	 * and on adapter selection, and it is redrawn when the date changes.
	 */
	private PlanRecord selectedPlan;
	private HashMap<Long, Plan> plansById = new HashMap<>();
	private ConstraintLayout container;
	private android.view.View.OnClickListener clickListener;
	private RecyclerView recyclerView;
	/**
	 * Stays null until loadPlans runs on the background thread; refreshList sorts it in place.
	 */
	private ArrayList<PlanRecord> plans = null;


	/**
	 * Stores both values under the argument keys that onCreate reads back.
	 */
	public static PlanFragment newInstance(boolean activeOnly, int selectedPlan) {
		PlanFragment fragment = new PlanFragment();
		Bundle args = new Bundle();
		args.putBoolean("arg.active.only", activeOnly);
		args.putInt("arg.current.selected.plan", selectedPlan);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The container holds the per-day plan card; bindPlanView hides it when there is no
		// started plan.
		View view = inflater.inflate(R.layout.fragment_plans, container, false);
		this.container = view.findViewById(R.id.plan_container);
		TextView notification = view.findViewById(R.id.notification_tv);
		notification.setText(getText(R.string.no_active_plan));
		recyclerView = view.findViewById(R.id.plans_recycler_view);
		SnapHelper snapHelper = new PagerSnapHelper();

		// Portrait pages sideways and landscape pages up and down; either way PagerSnapHelper
		// snaps to one plan at a time.
		int orientationLayout = LinearLayoutManager.HORIZONTAL;
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			orientationLayout = RecyclerView.VERTICAL;
		}
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), orientationLayout, false);
		recyclerView.setLayoutManager(layoutManager);
		snapHelper.attachToRecyclerView(recyclerView);
		recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Only while a fling is settling, the first visible item becomes the selected
				// plan, so bindPlanView may run several times during one swipe.
				if(recyclerView.getScrollState() == recyclerView.SCROLL_STATE_SETTLING) {
					int pos = layoutManager.findFirstVisibleItemPosition();
					if(pos >= 0){
						selectedPlan = adapter.getPlanAt(pos);
						bindPlanView(selectedPlan);
					}

				}
			}
		});

		View.OnClickListener onDateButtonClickListener = v -> onDateButtonClick(v);
		LinearLayout dateBar = view.findViewById(R.id.date_bar);
		dateBar.setVisibility(View.VISIBLE);
		ImageButton prev = dateBar.findViewById(R.id.prev_date);
		ImageButton next = dateBar.findViewById(R.id.next_date);
		// Kept in a field because bindPlanView rewrites this label each time the day or the plan
		// changes.
		dateText = dateBar.findViewById(R.id.date_tv);
		Locale locale = new Locale(getString(R.string.locale), getString(R.string.countrycode));
		// The "F-" style prints a full date with no time part. The chronology comes from
		// WidgetUpdateService for this locale, so the calendar system can differ from the
		// Gregorian one.
		DateTimeFormatter dateFormat = DateTimeFormat.forStyle("F-").withLocale(locale).withChronology(WidgetUpdateService.Companion.getChronology(locale));
		dateText.setOnClickListener(onDateButtonClickListener);
		// Shows today moved by dayOffset, so a fragment created after paging keeps the earlier
		// date.
		dateText.setText(dateFormat.print(new DateTime().plusDays(dayOffset)));
		// The same listener serves the date label and both arrows; onDateButtonClick tells them
		// apart by view id.
		prev.setOnClickListener(onDateButtonClickListener);
		next.setOnClickListener(onDateButtonClickListener);

		return view;
	}
	@Override
	public void onActivityCreated(@Nullable	Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments leave the field defaults: all plans and no preselected plan.
		if(getArguments() != null) {
			activeOnly = getArguments().getBoolean("arg.active.only");
			selectedPlanId = getArguments().getInt("arg.current.selected.plan");
		}
		clickListener = v -> handleTag(v);
	}

	private static void handleTag(View v) {
		if(v.getTag() != null && v.getTag() instanceof PlanRecord) {
			PlanRecord item = (PlanRecord) v.getTag();
		}
	}

	private PlanAdapter adapter;
	private TextView dateText;
	/**
	 * Orders records newest start time first: start times 200 and 100 give 200 before 100. A null
	 * record sorts ahead of any non-null one, and two nulls compare equal.
	 */
	private static Comparator<PlanRecord> PLAN_TIME_COMPARATOR = new Comparator<PlanRecord>() {

		@Override
		public int compare(PlanRecord pr0, PlanRecord pr1) {
			// planRecord.startTime
			if((pr0 == null) && (pr1 == null)) return 0;
			if((pr0 != null) && (pr1 == null)) return 1;
			if((pr0 == null) && (pr1 != null)) return -1;
			return pr1.startTime < pr0.startTime ? -1 : pr1.startTime == pr0.startTime ? 0 : 1;
		}
	};

	/**
	 * Reloads each time the fragment becomes visible, so changes made elsewhere show up.
	 */
	@Override
	public void onStart() {
		super.onStart();
		reloadPlans();
	}

	public ArrayList<PlanRecord> getPlans(){
		return activeOnly? App.Companion.getInstance().getRepository().getActive() : App.Companion.getInstance().getRepository().getAll();
	}

	/**
	 * Runs on a background thread, called from reloadPlans, and ends by handing the result to the
	 * UI thread.
	 */
	private void loadPlans() {
		plans = getPlans();
		SharedPreferences prefs = App.Companion.getInstance().getPref();

		// With no plans at all in the full list, the bundled plans are loaded once and the list is
		// fetched again. An empty active-only list is left empty.
		if(plans.size() == 0 && !activeOnly){
			App.Companion.getInstance().loadReadingPlans();
			plans = getPlans();
		} else {
			// reload the plan files when the stored version differs
			if(prefs != null && 5096 != prefs.getInt(App.Companion.getPREF_LAST_PR_UPDATED_VERSION(), 0)) {
				App.Companion.getInstance().loadReadingPlans();
				// Stores the version number so the plan files are loaded only once for each
				// version.
				prefs.edit().putInt(App.Companion.getPREF_LAST_PR_UPDATED_VERSION(), 5096).apply();
			}

		}
		// refreshList touches views and the adapter, so it must run on the UI thread.
		UiThreads.runOnUi(() -> refreshList());

	}

	private void refreshList(){
		// The adapter is created only once and reused on later refreshes; its selection callback
		// redraws the card for the plan that was picked.
		if(adapter == null) {
			adapter = new PlanAdapter(this);
			recyclerView.setAdapter(adapter);
			adapter.setOnPlanSelected(planRecord -> selectPlan(planRecord));
		}
		Collections.sort(plans, PLAN_TIME_COMPARATOR);
		adapter.setPlans(plans);
		int position = 0;
		// A requested id is looked up in the adapter; otherwise position 0 is used. position is
		// then recomputed from the sorted list, so it is -1 when the record is not in it.
		selectedPlan = selectedPlanId != -1? adapter.findPlan(selectedPlanId) : adapter.getPlanAt(position);
		position = plans.indexOf(selectedPlan);
		bindPlanView(selectedPlan);
		// Opening for a given plan, for example from a reminder, dismisses the notification whose
		// id equals the plan id and scrolls to that plan.
		if(selectedPlanId > -1) {
			NotificationManager notif = ((NotificationManager) App.Companion.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
			notif.cancel(selectedPlanId);
			int finalPosition = position;
			// Posted 100 ms later so the RecyclerView has laid out the new items before it
			// scrolls.
			recyclerView.postDelayed(() -> scrollToPosition(finalPosition), 100);
		}
	}

	public void reloadPlans() {
		// loading with no plan hides the no-plan notice and shows the spinner.
		setLoadingState(true, false);
		BackgroundExecutor.runInBackground(() -> loadPlans());

	}

	private void selectPlan(PlanRecord planRecord){
		selectedPlan = planRecord;
		bindPlanView(selectedPlan);
	}

	private void scrollToPosition(int position){
		recyclerView.smoothScrollToPosition(position);
	}

	/**
	 * Returns the plan day to show: whole days from the plan's start date to today plus dayOffset,
	 * kept within 0 to dayCount - 1. A start on the 1st, today the 4th and offset 0 give 3; with
	 * dayCount 3 the result is 2.
	 */
	private int currentDayIndex(Plan plan) {
		if (plan == null) return 0;

		int dayIndex;
		Calendar startCal = GregorianCalendar.getInstance();
		startCal.setTimeInMillis(plan.record.startTime);

		Calendar todayCal = GregorianCalendar.getInstance();
		// Moving today by dayOffset lets the date arrows step through plan days.
		todayCal.add(Calendar.DATE, dayOffset);

		int daysElapsed = daysBetween(startCal, todayCal);
		if (daysElapsed >= plan.record.dayCount) {
			dayIndex = plan.record.dayCount - 1;
		} else if (daysElapsed < 0) {
			dayIndex = 0;
		} else {
			dayIndex = daysElapsed;
		}
		return dayIndex;
	}

	/**
	 * Loads and parses one plan file. It returns null for an empty list and throws IOException
	 * from parsing.
	 */
	public static Plan buildPlanData(int id, ArrayList<PlanRecord> plans) throws IOException {
		if(plans.size() == 0) return null;
		Plan plan;
		Pair<String, byte[]> pair = BibleLoader.getRepository().getPlanPair(id);
		byte[] content;
		String filename;
		long startTime = 0;
		// A non-zero id with a stored file takes its start time from the matching record. If no
		// record matches, startTime stays 0.
		if(id != 0 && pair != null) {
			for(PlanRecord planRecord : plans) {
				if(id == planRecord.id) startTime = planRecord.startTime;
			}
		} else {
			id = plans.get(0).id;
			startTime = plans.get(0).startTime;
			pair = BibleLoader.getRepository().getPlanPair(id);
		}
		filename = pair.first;
		content = pair.second;
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		plan = ReadingProgress.parsePlan(in, filename);
		// The parsed plan gets the record's id and start time, because currentDayIndex and later
		// lookups read them from plan.record.
		plan.record.id = id;
		plan.record.startTime = startTime; // add start time
		in.close();
		return plan;
	}

	/**
	 * Returns the stored progress entries for the plan's code, or null when there is no plan;
	 * updateProgressViews uses the size of this list as the count of readings done.
	 */
	public static IntArrayList readProgressList(Plan plan) {
		if (plan == null) return null;
		String planKey = Plan.keyOf(plan.record.planCode);
		return BibleLoader.getRepository().getProgressList(planKey);
	}

	/**
	 * Redraws the plan card for one record and the date in dayOffset. It ensures the app is
	 * initialized first, because the navigator's Bible is needed to format references.
	 */
	private void bindPlanView(PlanRecord planRecord) {
		if (!App.Companion.getInstance().isInitialized() || App.Companion.getInstance().getNavigator() == null) {
			App.Companion.getInstance().initialize(false);
		}
		Bible bible = App.Companion.getInstance().getNavigator().getBible();
		// loading with a plan hides both the spinner and the no-plan notice while the card is
		// filled.
		setLoadingState(true, true);
		Locale locale = new Locale(getString(R.string.locale), getString(R.string.countrycode));
		DateTimeFormatter dateFormat = DateTimeFormat.forStyle("F-").withLocale(locale).withChronology(WidgetUpdateService.Companion.getChronology(locale));
		dateText.setText(dateFormat.print(new DateTime().plusDays(dayOffset)));

		container.setVisibility(android.view.View.VISIBLE);
		// A null record or one that was never started (start time 0 or less) hides the whole card.
		if(planRecord == null || planRecord.startTime <=0){
			container.setVisibility(android.view.View.GONE);
			setLoadingState(false, false);
			return;
		}

		TextView title = container.findViewById(R.id.plan_title);
		title.setText(planRecord.title);

		TextView verseTv = container.findViewById(R.id.rp_verse_tv);
		TextView verseTv1 = container.findViewById(R.id.rp_verse_tv1);
		TextView verseTv2 = container.findViewById(R.id.rp_verse_tv2);
		TextView verseTv3 = container.findViewById(R.id.rp_verse_tv3);
		TextView targetProgress = container.findViewById(R.id.target_progress_txt);
		TextView actualProgress = container.findViewById(R.id.actual_progress_txt);
		TextView progressComment = container.findViewById(R.id.comment_tv);
		CheckBox cb = container.findViewById(R.id.rp_checkbox);
		CheckBox cb1 = container.findViewById(R.id.rp_checkbox1);
		CheckBox cb2 = container.findViewById(R.id.rp_checkbox2);
		CheckBox cb3 = container.findViewById(R.id.rp_checkbox3);
		WaveProgressView progressView = container.findViewById(R.id.progressBar);
		try {
			// Parses from the full repository list, not this fragment's list, so the start time
			// comes from the stored record for this id.
			Plan plan = buildPlanData(planRecord.id, BibleLoader.getRepository().getAll());
			int dayIndex = currentDayIndex(plan);
			// Each day's array holds pairs of ints, a start and an end reference per reading, so 6
			// ints mean 3 readings.
			int[] verses = plan.verses[dayIndex];
			IntArrayList progressList = readProgressList(plan);
			// One flag per reading of this day; applyProgress sets them from the stored progress
			// for dayIndex.
			boolean[] progresses = new boolean[verses.length / 2];
			ReadingProgress.applyProgress(progressList, progresses, dayIndex);

			final int readingCount = verses.length / 2; //read group of 2
			// The card has four fixed reading slots. Zero or one reading shows only the first
			// slot, and more than four shows all four.
			if(readingCount <= 1){
				verseTv3.setVisibility(android.view.View.GONE);
				cb3.setVisibility(View.GONE);
				verseTv2.setVisibility(android.view.View.GONE);
				cb2.setVisibility(View.GONE);
				verseTv1.setVisibility(android.view.View.GONE);
				cb1.setVisibility(View.GONE);
				verseTv.setVisibility(android.view.View.VISIBLE);
				cb.setVisibility(View.VISIBLE);
			}else if(readingCount == 2) {
				verseTv3.setVisibility(android.view.View.GONE);
				cb3.setVisibility(View.GONE);
				verseTv2.setVisibility(android.view.View.GONE);
				cb2.setVisibility(View.GONE);
				verseTv1.setVisibility(android.view.View.VISIBLE);
				cb1.setVisibility(View.VISIBLE);
				verseTv.setVisibility(android.view.View.VISIBLE);
				cb.setVisibility(View.VISIBLE);
			} else if(readingCount == 3) {
				verseTv3.setVisibility(android.view.View.GONE);
				cb3.setVisibility(View.GONE);
				verseTv2.setVisibility(android.view.View.VISIBLE);
				cb2.setVisibility(View.VISIBLE);
				verseTv1.setVisibility(android.view.View.VISIBLE);
				cb1.setVisibility(View.VISIBLE);
				verseTv.setVisibility(android.view.View.VISIBLE);
				cb.setVisibility(View.VISIBLE);
			}else {
				verseTv3.setVisibility(android.view.View.VISIBLE);
				cb3.setVisibility(View.VISIBLE);
				verseTv2.setVisibility(android.view.View.VISIBLE);
				cb2.setVisibility(View.VISIBLE);
				verseTv1.setVisibility(android.view.View.VISIBLE);
				cb1.setVisibility(View.VISIBLE);
				verseTv.setVisibility(android.view.View.VISIBLE);
				cb.setVisibility(View.VISIBLE);
			}

			// Filled before the slot loop, so the figures appear even though the rows are still
			// being set up.
			updateProgressViews(progressView, plan, dayIndex, targetProgress, actualProgress, progressComment);

			for(int i = 0; i < readingCount; i++) {
				// The first two decoded values index a part and then a book of the current Bible.
				// The whole decoded array is passed on when the passage is opened.
				final int[] parsedAri = AriCodec.decode(verses[i * 2]);
				Book book = bible.getParts().get(parsedAri[0]).getBooks().get(parsedAri[1]);
				if(i == 0) {
					int verseInfo = verses[i * 2];
					int endInfo = verses[i * 2 + 1];
					verseTv.setText(bible.formatReference(verseInfo, endInfo));
					// The listener is cleared before setChecked, so restoring the saved state does
					// not record a new mark through markVerse.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(progresses[i]);
					final int verseIndex = i;
					cb.setOnCheckedChangeListener((box, checked) -> ReadingProgress.markVerse(plan.record.planCode, dayIndex, verseIndex, checked));
					// Tapping the reference marks it read and opens it; the box is not ticked here
					// and shows the new state on the next bind.
					verseTv.setOnClickListener(v -> markAndOpenFirst(plan, dayIndex, verseIndex, parsedAri, v));

				} else if(i == 1) {
					int verseInfo = verses[i * 2];
					int endInfo = verses[i * 2 + 1];
					verseTv1.setText(bible.formatReference(verseInfo, endInfo));
					cb1.setOnCheckedChangeListener(null);
					cb1.setChecked(progresses[i]);
					final int verseIndex = i;
					cb1.setOnCheckedChangeListener((box, checked) -> ReadingProgress.markVerse(plan.record.planCode, dayIndex, verseIndex, checked));
					verseTv1.setOnClickListener(v -> markAndOpenSecond(plan, dayIndex, verseIndex, parsedAri, v));
				} else if(i == 2) {
					int verseInfo = verses[i * 2];
					int endInfo = verses[i * 2 + 1];
					verseTv2.setText(bible.formatReference(verseInfo, endInfo));
					cb2.setOnCheckedChangeListener(null);
					cb2.setChecked(progresses[i]);
					cb2.setOnCheckedChangeListener((box, checked) -> ReadingProgress.markVerse(plan.record.planCode, dayIndex, 2, checked));
					// The third and fourth slots use listener classes that take this fragment; the
					// static markAndOpenThirdStatic and markAndOpenFourthStatic forward to the
					// matching private methods.
					verseTv2.setOnClickListener(new OpenCheckedOnVerseClickListener(this, plan, dayIndex, i, parsedAri));
				}else if(i == 3) {
					int verseInfo = verses[i * 2];
					int endInfo = verses[i * 2 + 1];
					verseTv3.setText(bible.formatReference(verseInfo, endInfo));
					cb3.setOnCheckedChangeListener(null);
					cb3.setChecked(progresses[i]);
					cb3.setOnCheckedChangeListener((box, checked) -> ReadingProgress.markVerse(plan.record.planCode, dayIndex, 3, checked));
					verseTv3.setOnClickListener(new OpenBibleOnVerseClickListener(this, plan, dayIndex, i, parsedAri));
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs after both success and a caught parse error, so the spinner is hidden either way.
		setLoadingState(false, true);

	}

	/**
	 * Both figures are percentages of all plan readings. achievement counts stored marks, and
	 * progress counts readings scheduled through dayIndex - dayOffset. With 100 readings, 30
	 * marked and 25 scheduled, the text reads 30 and 25 and the comment says exceeded by 5.
	 */
	public static void updateProgressViews(WaveProgressView progressView, Plan plan, int dayIndex,
																		 TextView progressText, TextView achievementText,
																		 TextView progressComment) {
		float achievement = readProgressList(plan).size() * 100.0F / getTotalVerseCount(plan);
		float progress = countVersesUpTo(plan, dayIndex - dayOffset) * 100.0F / getTotalVerseCount(plan);

		Context context = App.Companion.getInstance();
		if(progressText != null) progressText.setText(String.format(Locale.US, context.getString(R.string.rp_plan_progress), progress));
		if(achievementText != null) achievementText.setText(String.format(Locale.US, context.getString(R.string.rp_achievment), achievement));
		if(progressComment != null) {
			// Exact float equality: only identical percentages count as on schedule; any
			// difference chooses exceeded or late.
			if(progress == achievement){
				progressComment.setText(R.string.good_progress);
				progressComment.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_rp_progress_normal), null, null, null);
			} else if(achievement > progress) {
				progressComment.setText(String.format(Locale.US, context.getString(R.string.exceeded_by), (achievement-progress)));
				progressComment.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_rp_progress_exceeded), null, null, null);
			} else {
				progressComment.setText(String.format(Locale.US, context.getString(R.string.late_by), (progress-achievement)));
				progressComment.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_rp_progress_low), null, null, null);
			}
		}
		if(progressView != null) {
			// The two values are drawn as waves, animated over 2500 ms.
			progressView.setProgress(achievement, progress, 2500);
		}

	}

	/**
	 * Sums the int counts of days 0 to dayCount - 1 and halves the total, because every reading
	 * takes two ints. Days of 4 and 2 ints give 3 readings.
	 */
	public static int getTotalVerseCount(Plan plan) {
		int res = 0;
		for(int i = 0; i < plan.record.dayCount; i++) {
			res += plan.verses[i].length;
		}
		return res / 2;
	}

	/**
	 * Counts readings of days 0 through dayIndex inclusive and stops at the end of the verses
	 * array. A negative dayIndex gives 0.
	 */
	public static int countVersesUpTo(Plan plan, int dayIndex) {
		int res = 0;
		for(int k = 0; k <= dayIndex; k++) {
			if(k == plan.verses.length) break;
			res += plan.verses[k].length;
		}
		return res / 2;
	} 

	/**
	 * Changes both calendars to midnight before subtracting. The two hours added to the end let a
	 * day shortened by a daylight-saving change (23 h, plus 2 h = 25 h) still count as one day,
	 * since toDays truncates. A start one day later gives -22 h, which truncates to 0.
	 */
	private int daysBetween(Calendar startCal, Calendar endCal) {
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);

		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);

		long end = endCal.getTime().getTime() + TimeUnit.HOURS.toMillis(2);
		long start = startCal.getTime().getTime();
		return (int) TimeUnit.MILLISECONDS.toDays(end - start);
	}

	/**
	 * The arrows step dayOffset by one and redraw the selected plan; a click on the date label
	 * falls into the default branch and changes nothing.
	 */
	private void onDateButtonClick(android.view.View v) {
		if(v == null) return;
		int id = v.getId();
		switch(id) {
			case R.id.prev_date:
				dayOffset--;
				bindPlanView(selectedPlan);
				break;
			case R.id.next_date:
				dayOffset++;
				bindPlanView(selectedPlan);
				break;
			default:
				break;

		}
	}

	/**
	 * Each markAndOpen variant records the reading as done for that day and slot, then opens the
	 * passage; a null plan does nothing.
	 */
	private void markAndOpenSecond(Plan plan, int dayIndex, int verseIndex, int[] ari, android.view.View v) {
		if(plan == null) return;
		ReadingProgress.markVerse(plan.record.planCode, dayIndex, verseIndex, true);
		openInBible(ari);
	}

	private void markAndOpenFirst(Plan plan, int dayIndex, int verseIndex, int[] ari, android.view.View v) {
		if(plan == null) return;
		ReadingProgress.markVerse(plan.record.planCode, dayIndex, verseIndex, true);
		openInBible(ari);
	}

	private void markAndOpenThird(Plan plan, int dayIndex, int verseIndex, int[] ari, android.view.View v) {
		if(plan == null) return;
		ReadingProgress.markVerse(plan.record.planCode, dayIndex, verseIndex, true);
		openInBible(ari);
	}

	private void markAndOpenFourth(Plan plan, int dayIndex, int verseIndex, int[] ari, android.view.View v) {
		if(plan == null) return;
		ReadingProgress.markVerse(plan.record.planCode, dayIndex, verseIndex, true);
		openInBible(ari);
	}

	/**
	 * Does nothing without reader state. A reader with no Bible gets the default one, looked up by
	 * the name string, before the position is set.
	 */
	private void openInBible(int[] ari) {
		if (App.Companion.getInstance().getReaderState() == null) {
			return;
		}
		if(App.Companion.getInstance().getReaderState().getBible() == null) {
			App.Companion.getInstance().getReaderState().setBible(App.Companion.getInstance().findBible(getString(R.string.default_bible)));
		}

		// The first three decoded values set the reader position; the fourth is passed to
		// MainActivity as a string extra.
		App.Companion.getInstance().getReaderState().setPosition(ari[0], ari[1], ari[2], 0);
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra(MainActivity.Companion.getEXTRA_KEY(), ari[3] +"");
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops the screens
		// above it instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

	}

	public static void markAndOpenThirdStatic(PlanFragment fragment, Plan plan, int dayIndex, int verseIndex, int[] ari, android.view.View v) {
		fragment.markAndOpenThird(plan, dayIndex, verseIndex, ari, v);
	}
	public static void markAndOpenFourthStatic(PlanFragment fragment, Plan plan, int dayIndex, int verseIndex, int[] ari, android.view.View v) {
		fragment.markAndOpenFourth(plan, dayIndex, verseIndex, ari, v);
	}

	/**
	 * Looks the views up through the activity, so it does nothing once the fragment is detached.
	 * The notice shows only when not loading and no plan; the spinner shows only when loading and
	 * no plan.
	 */
	private void setLoadingState(boolean loading, boolean hasPlan) {
		if (getActivity() == null) return;
			View notification = getActivity().findViewById(R.id.notification_tv);
			View progressBar = getActivity().findViewById(R.id.loading_progress);
			if (notification != null) {
				notification.setVisibility(hasPlan || loading ? android.view.View.GONE : android.view.View.VISIBLE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(hasPlan || !loading ? android.view.View.GONE : android.view.View.VISIBLE);
			}

	}

	/**
	 * Opens a time picker set to the plan's alarm time, or to the current time when no alarm is
	 * set. parent and position are passed to saveAlarm only when Save is pressed.
	 */
	public static void showAlarmDialog(Activity activity, PlanRecord planRecord, Object parent, int position) { ;
		Calendar newCalendar = Calendar.getInstance();
		if (planRecord.alarmTime > 0) {
			newCalendar.setTimeInMillis(planRecord.alarmTime);
		}
		int currentHour = newCalendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = newCalendar.get(Calendar.MINUTE);

		android.view.View view = activity.getLayoutInflater().inflate(R.layout.alarm_setting_view, null);
		TimePicker timePicker = view.findViewById(R.id.timePicker2);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));
		timePicker.setOnTimeChangedListener((picker, hourOfDay, minute) -> setCalendarTime(newCalendar, picker, hourOfDay, minute));

		// setHour and setMinute exist from API 23; older devices use the older setters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker.setHour(currentHour);
			timePicker.setMinute(currentMinute);
		} else {
			timePicker.setCurrentHour(currentHour);
			timePicker.setCurrentMinute(currentMinute);
		}
		new MaterialDialog.Builder(activity)
				.customView(view, false)
				.positiveText(R.string.save)
				.negativeText(R.string.cancel)
				.onPositive((dialog, which) -> saveAlarm(timePicker, planRecord, parent, position, dialog, which))
				.show();
	}

	/**
	 * Keeps the local calendar in step with the picker; saveAlarm reads the hour and minute from
	 * the picker itself.
	 */
	private static void setCalendarTime(Calendar newCalendar, TimePicker picker, int hourOfDay, int minute) {
		newCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		newCalendar.set(Calendar.MINUTE, minute);
	}

	/**
	 * Turns the picked hour and minute into the next time they occur, saves it as the plan's alarm
	 * and schedules the reminder. A plan that was never started is started now.
	 */
	private static void saveAlarm(TimePicker timePicker, PlanRecord planRecord, Object parent, int position,
														MaterialDialog dialog, DialogAction which ) {
		Calendar currentCalendar = Calendar.getInstance();
		boolean resetStart = false;
		Calendar selectedTime = (Calendar) currentCalendar.clone();

		selectedTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		selectedTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		selectedTime.set(Calendar.SECOND, 0);
		selectedTime.set(Calendar.MILLISECOND, 0);

		// a time already past today is set for tomorrow
		if (selectedTime.compareTo(currentCalendar) <= 0) {
			selectedTime.add(Calendar.DATE, 1);
		}

		planRecord.alarmTime = selectedTime.getTimeInMillis();

		// Setting a reminder on a plan that was never started marks it started now; resetStart
		// records this so an adapter caller also saves the changed record.
		if(planRecord.startTime <= 0) {
			planRecord.startTime =  System.currentTimeMillis();
			App.Companion.getInstance().getRepository().markStarted(planRecord.id, planRecord.startTime);
			resetStart = true;
		}
		App.Companion.getInstance().getRepository().setAlarm(planRecord, planRecord.alarmTime);
		ReminderScheduler.INSTANCE.schedule(planRecord);

		// A fragment caller reloads its whole list; an adapter caller only redraws the changed row
		// at position.
		if(parent != null) {
			if(parent instanceof PlanFragment) {
				((PlanFragment)parent).reloadPlans();
			} else if (parent instanceof PlanAdapter) {
				if(resetStart) ((PlanAdapter) parent).getStore().save(planRecord);
				((PlanAdapter) parent).refreshItem(position);
			}
		}
	}
}

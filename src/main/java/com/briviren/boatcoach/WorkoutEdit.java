/*
 * Edits one workout as an ordered list of intervals, each with a type (time or distance), an
 * effort level, a repeat count and a stroke target. onCreate reads the workout number from the
 * intent, and the first onResume loads that workout's intervals from the database or builds a
 * three-interval default. The six number pickers, the effort/type/repeat buttons and the tappable
 * interval boxes then change intervalSelected in place. Each change ends in drawWorkoutBar, which
 * renumbers the intervals, recomputes the estimate and rebuilds the bar. Save, delete and the save
 * prompt on leaving depend on a purchase flag read from MainActivity's settings.
 */
package com.briviren.boatcoach;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.briviren.data.DBAdapterInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles every button tap, interval-box tap and picker change, so onClick and
 * onValueChange tell the sources apart by view id.
 */
public class WorkoutEdit extends Activity implements View.OnClickListener,
		NumberPicker.OnValueChangeListener {
	/** Workout Number defined in the beginning **/
	int workoutNumber, maxWorkoutNumber;

	/** Current interval on focus **/
	Interval intervalSelected;

	/** List of workout intervals **/
	List<Interval> intervalList;

	/** Display width and height to develop rects */
	int displayWidth, displayHeight;

	/** Container for workout bar intervals **/
	LinearLayout workoutBar;

	/** Workout database */
	DBAdapterInterval dbInterval;

	/** workout navigator bar number pickers **/
	NumberPicker[] np = new NumberPicker[6];

	/** tracks changes that are not saved yet **/
	boolean workoutWasChanged;

	/** if repeat button was selected **/
	boolean repeatButtonSelected;

	/** Values recorded **/
	String name;
	/**
	 * Filled from the text field on focus change or editor action; saveWorkout reads the text
	 * fields directly instead.
	 */
	String description;
	/**
	 * Both fields are assigned in setupEditText, so saveWorkout needs drawBarFirstTime to have run
	 * first.
	 */
	EditText name_edittext;
	EditText description_edittext;

	/** Align class to number picker and interval type **/
	public class Type {
		/**
		 * These values match interval.getType() and the switch cases below. An interval of any
		 * other type adds nothing to the total time and is drawn with zero width.
		 */
		public static final int Time = 0;
		public static final int Distance = 1;
		public static final int Strokes = 2;
	}

	/** Align class to number picker and interval origin **/
	public class Origin {
		public static final int Predefined = 0;
		public static final int Mine = 1;
	}

	/** Align class to number picker and interval effort **/
	public class Effort {
		/**
		 * Used both for the interval box gradients and for the effort button highlighted for the
		 * selected interval.
		 */
		public static final int Low = 0;
		public static final int Medium = 1;
		public static final int High = 2;
	}

	/** duration of the workout */
	int totalSeconds;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry extras, otherwise extras is null and getInt throws. A workout
		// number of -1 means a new workout.
		Bundle extras = getIntent().getExtras();
		workoutNumber = extras.getInt("workoutNumber", -1);
		maxWorkoutNumber = extras.getInt("maxWorkoutNumber", -1);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The transition is overridden before the layout is set, so the screen slides in from the
		// bottom.
		overridePendingTransition(R.anim.in_from_bottom,
				R.anim.out_to_top);
		setContentView(R.layout.workout_create);

		// Keeps the keyboard hidden on entry even though the layout holds text fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		ActionBar actionBar = getActionBar();
		// Home acts as an up/back button and is handled under android.R.id.home in
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(getString(R.string.back_to_program_list));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		int color = getResources().getColor(R.color.DarkSlateBlue);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));

	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is shared from MainActivity and is reopened on every resume, including the
		// resumes that return early below.
		dbInterval = MainActivity.dbInterval;
		dbInterval.open();

		// The intervals are loaded once; a later resume (back from the purchase screen or from
		// another app) keeps the edits not yet saved.
		if (intervalList != null) {
			return;
		}

		// Listeners and pickers are set up once, because of the early return above.
		findViewById(R.id.add_interval).setOnClickListener(this);
		findViewById(R.id.remove_interval).setOnClickListener(this);

		findViewById(R.id.lowButton).setOnClickListener(this);
		findViewById(R.id.mediumButton).setOnClickListener(this);
		findViewById(R.id.highButton).setOnClickListener(this);

		findViewById(R.id.timeButton).setOnClickListener(this);
		findViewById(R.id.distanceButton).setOnClickListener(this);
		findViewById(R.id.repeatButton).setOnClickListener(this);

		// Must come before newWorkout or getWorkout, which set picker values through np[].
		initializePickers();

		// After newWorkout runs, workoutNumber holds maxWorkoutNumber + 1, not -1.
		if (workoutNumber == -1) {
			newWorkout();
		} else {
			getWorkout(workoutNumber);
		}

		// Cleared after loading, so only edits made after it count as unsaved.
		workoutWasChanged = false;
	}

	/**
	 * Each picker's value is an index into its displayed strings, not the quantity itself. For
	 * example, index 3 on np1 shows "30" (seconds), index 7 on np3 shows ".350" (metres), and
	 * index k on np5 shows 2k strokes.
	 */
	public void initializePickers() {
		// tens of seconds
		final String vals1[] = new String[6];
		int k;
		for (k = 0; k < 6; k++) {
			vals1[k] = Integer.toString(k * 10);
		}

		// minutes
		final String vals0[] = new String[121];
		for (k = 0; k < 121; k++) {
			vals0[k] = Integer.toString(k);
		}

		// kilometers
		final String vals2[] = new String[51];
		for (k = 0; k < 51; k++) {
			vals2[k] = Integer.toString(k);
		}

		// meters to 50m
		final String vals3[] = new String[20];
		for (k = 0; k < 20; k++) {
			vals3[k] = "." + Integer.toString(k * 50);
		}

		// 0-99 repeats, 0 is infinite
		final String vals4[] = new String[100];
		// Index 0 is left for the "infinite" label, so the loop starts at 1.
		for (k = 1; k < 100; k++) {
			vals4[k] = Integer.toString(k);
		}
		vals4[0] = getString(R.string.infinite);

		// 0-50 stroke targets, add 2 for each
		final String vals5[] = new String[51];
		// Index 0 means no stroke target and gets its own label below.
		for (k = 1; k < 51; k++) {
			vals5[k] = Integer.toString(k * 2);
		}
		vals5[0] = getString(R.string.none);

		for (k = 0; k <= 5; k++) {
			NumberPicker picker = null;

			final String vals[];
			switch (k) {
			case 0:
				vals = vals0;
				break;
			case 1:
				vals = vals1;
				break;
			case 2:
				vals = vals2;
				break;
			case 3:
				vals = vals3;
				break;
			case 4:
				vals = vals4;
				break;
			case 5:
				vals = vals5;
				break;
			default:
				vals = null; // will never occur
				break;
			}

			// Finds views np0 to np5 by resource name, so np[k] pairs with the k-th array chosen
			// above.
			np[k] = (NumberPicker) findViewById(getResources().getIdentifier(
					"np" + k, "id", getPackageName()));
			picker = np[k];
			// Limits the index range to 0 through length - 1, so it always matches the displayed
			// array.
			picker.setMaxValue(vals.length - 1);
			picker.setMinValue(0);
			// Wrapping lets np1 go from 50 back to 0 (and np3 from .950 to .000), which
			// onValueChange treats as a carry into the next unit.
			picker.setWrapSelectorWheel(true);
			picker.setDisplayedValues(vals);
			picker.setOnValueChangedListener(this);
		}

		np[4].setValue(1); // one repetition
		np[5].setValue(0); // means no target

	}

	@Override
	public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {

		// Any picker move marks the workout unsaved, even when the value ends where it began.
		workoutWasChanged = true;

		switch (picker.getId()) {
    	// np1 is the tens of seconds picker
		case R.id.np1:
			// Carry: wrapping forward from 50 s to 0 s adds a minute, so 2:50 becomes 3:00.
			if (newVal == 0 && oldVal == 5) {
				np[0].setValue(np[0].getValue() + 1); // minutes
			}
			// Borrow: wrapping back from 0 to 50 takes a minute only when one is left, so 3:00
			// becomes 2:50 and 0:00 stays at zero minutes.
			if (newVal == 5 && oldVal == 0 && np[0].getValue() > 0) {
				np[0].setValue(np[0].getValue() - 1); // minutes
			}

			// do not have workouts less than 10 seconds
			if ((np[0].getValue() == 0)
					&& (np[1].getValue() == 0 || np[1].getValue() == 1)) {
				np[1].setValue(1);
			}

			break;
        // np3 is the 50 m picker
		case R.id.np3:
			// Index 19 is .950, so wrapping past it carries into the kilometre picker in the same
			// way as the seconds do.
			if (newVal == 0 && oldVal == 19) {
				np[2].setValue(np[2].getValue() + 1); // kilometers
			}
			if (newVal == 19 && oldVal == 0 && np[2].getValue() > 0) {
				np[2].setValue(np[2].getValue() - 1); // kilometers
			}

			// do not have workouts less than 50 m
			if ((np[2].getValue() == 0)
					&& (np[3].getValue() == 0 || np[3].getValue() == 1)) {
				np[3].setValue(1);
			}

			break;
		case R.id.np4: // repeat picker
			// The repeat count is written to every interval, because drawWorkoutBar reads it only
			// from the first one.
			for (Interval interval : intervalList) {
				interval.setRepeat(newVal);
			}
			break;
		case R.id.np5: // target stroke
			// Stored as index × 2, so index 12 becomes a target of 24.
			intervalSelected.setTargetStroke(np[5].getValue() * 2);
			break;
		}

		// Whichever unit is primary, seconds and metres are both recomputed at a fixed 4 m per
		// second, and the other picker pair is synced to match.
		switch (intervalSelected.getType()) {
		case Type.Time:
			// Example: 2 min 30 s = 150 s, which gives 600 m, shown as 0 km and index 12 (.600).
			int intervalSeconds = (np[0].getValue() * 60 + np[1].getValue() * 10);
			int intervalMeters = intervalSeconds * 4;

			intervalSelected.setSeconds(intervalSeconds);
			intervalSelected.setMeters(intervalMeters);

			// Update display
			np[2].setValue(intervalMeters / 1000);
			np[3].setValue((intervalMeters % 1000) / 50);
			break;
		case Type.Distance:
			// Example: 1 km and index 5 (.250) = 1250 m. This gives 312 s after integer division,
			// shown as 5 min and index 1 (10 s), since 312 % 60 = 12.
			int intervalMeters2 = (np[2].getValue() * 1000 + np[3].getValue() * 50);
			int intervalSeconds2 = intervalMeters2 / 4;

			intervalSelected.setSeconds(intervalSeconds2);
			intervalSelected.setMeters(intervalMeters2);

			// Update display
			np[0].setValue(intervalSeconds2 / 60);
			np[1].setValue((intervalSeconds2 % 60) / 10);
			break;
		}
		drawWorkoutBar();
	}

	public void newWorkout() {
		// Set workout number to be new
		workoutNumber = maxWorkoutNumber + 1;

		intervalList = new ArrayList<Interval>();
		// Warm up
		Interval warm = new Interval(-1, 1, workoutNumber, "", "", 0, 0, 0,
				1, 60, 60 * 4, 0);
		intervalList.add(warm);
		// Main set
		Interval set = new Interval(-1, 1, workoutNumber, "", "", 1, 2, 0,
				1, 60, 60 * 4, 0);
		intervalList.add(set);
		// Cool down
		Interval cool = new Interval(-1, 1, workoutNumber, "", "", 2, 0, 0,
				1, 60, 60 * 4, 0);
		intervalList.add(cool);

		// initial draw
		drawBarFirstTime();
		workoutWasChanged = true;
	}

	public void drawBarFirstTime() {
		// Selects the first interval and converts its seconds, metres, repeat count and stroke
		// target into picker indices. For example, 60 s gives 1 min and index 0, and 240 m gives 0
		// km and index 4 (.200).
		intervalSelected = intervalList.get(0);
		int intervalSeconds = intervalSelected.getSeconds();
		int intervalMeters = intervalSelected.getMeters();
		np[0].setValue(intervalSeconds / 60);
		np[1].setValue((intervalSeconds % 60) / 10);
		np[2].setValue(intervalMeters / 1000);
		np[3].setValue((intervalMeters % 1000) / 50);
		np[4].setValue(intervalSelected.getRepeat());
		np[5].setValue(intervalSelected.getTargetStroke() / 2);

		drawWorkoutBar();
		// The name and description fields are filled from this first interval, because saveWorkout
		// stores the same text on every interval.
		setupEditText();
		// Loading or creating a workout is not an edit, so the flag is cleared here.
		workoutWasChanged = false;
	}

	public void drawWorkoutBar() {
		// Get the dimensions of the workout screen
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		// get drawing area
		workoutBar = (LinearLayout) findViewById(R.id.workoutbar);
		// The whole bar is rebuilt on every call, not updated in place.
		workoutBar.removeAllViews();

		totalSeconds = 0;
		int intervalOrder = 0;

		for (Interval interval : intervalList) {
			// distance intervals are counted at 4 m per second
			if (interval.getType() == Type.Time) {
				totalSeconds += interval.getSeconds();
			} else if (interval.getType() == Type.Distance) {
				totalSeconds += interval.getMeters() / 4;
			}

			// Keeps each interval's order equal to its list index. onClick's box matching,
			// add_interval and remove_interval all rely on this.
			interval.setIntervalOrder(intervalOrder++);
		}

		// Avoid division by zero
		if (totalSeconds < 10) {
			totalSeconds = 10;
		}

		// The repeat count comes from the first interval only. A count of 0 is shown as infinity.
		final String repeatStr = " x "
				+ (intervalList.get(0).getRepeat() == 0 ? getString(R.string.infinity)
						: intervalList.get(0).getRepeat());
		TextView workoutEstimate = (TextView) findViewById(R.id.workoutestimate);
		// Example: 750 s gives 12 whole minutes and 750 × 4 / 1000 = 3.0 km, followed by the
		// repeat text.
		String estimateText = getString(R.string.estimated_total) + totalSeconds / 60 + getString(R.string.min)
				+ String.format("%.1f", totalSeconds * 4d / 1000) + "km"
				+ repeatStr;

        workoutEstimate.setText(estimateText);

		for (Interval interval : intervalList) {
			// check if it's selected interval or not
			boolean currentInterval;
			if (intervalSelected.getIntervalOrder() == interval
					.getIntervalOrder()) {
				currentInterval = true;
			} else {
				currentInterval = false;
			}

			TextView intervalBox = new TextView(this);

			// check individual interval type and draw accordingly
			intervalBox.setBackgroundDrawable(getIntervalGradient(interval.getEffort(), currentInterval));

			// change displayed stroke target if greater than 0 and intervals
			// less than 20
			if (interval.getTargetStroke() > 0 && intervalList.size() <= 20) {
				intervalBox.setText(interval.getTargetStroke() + "");
				intervalBox.setTextSize(11);
				intervalBox.setTextColor(getResources().getColor(
						R.color.LightGrey));
				intervalBox.setGravity(Gravity.CENTER);
			}

			// The panel visibility and the button highlights follow the selected interval only.
			if (currentInterval) {
				// Type (Time or Distance)
				if (!repeatButtonSelected) {
					switch (interval.getType()) {
					case Type.Time:
						findViewById(R.id.np_time).setVisibility(View.VISIBLE);
						findViewById(R.id.np_distance).setVisibility(View.GONE);
						findViewById(R.id.np_repeat).setVisibility(View.GONE);
						findViewById(R.id.np_target).setVisibility(
								View.VISIBLE);
						break;
					case Type.Distance:
						findViewById(R.id.np_time).setVisibility(View.GONE);
						findViewById(R.id.np_distance).setVisibility(
								View.VISIBLE);
						findViewById(R.id.np_repeat).setVisibility(View.GONE);
						findViewById(R.id.np_target)
								.setVisibility(View.VISIBLE);
						break;
					}
				}
				GradientDrawable grayButton = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						getResources().getColor(R.color.gray),
						getResources().getColor(R.color.DarkGray) });
				grayButton.setStroke(2, getResources().getColor(R.color.DarkGray));
				grayButton.setCornerRadii(new float[] { 7, 7, 7, 7, 7, 7, 7, 7 });

				// Drawable for the selected type or repeat button
				GradientDrawable blueButton = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFF4682B4, 0xFF66A2B4 });
				blueButton.setStroke(2, 0xFF4682B4);
				blueButton.setCornerRadii(new float[] { 7, 7, 7, 7, 7, 7, 7, 7 });

				// Set default settings to the buttons
				findViewById(R.id.lowButton).setBackgroundDrawable(grayButton);
				findViewById(R.id.mediumButton).setBackgroundDrawable(grayButton);
				findViewById(R.id.highButton).setBackgroundDrawable(grayButton);
				findViewById(R.id.timeButton).setBackgroundDrawable(grayButton);
				findViewById(R.id.distanceButton).setBackgroundDrawable(grayButton);
				findViewById(R.id.repeatButton).setBackgroundDrawable(grayButton);

				// And then add the appropriate drawable for the selected
				// buttons
				switch (interval.getEffort()) {
				case Effort.Low:
					findViewById(R.id.lowButton).setBackgroundDrawable(
							getIntervalGradient(Effort.Low, false));
					break;
				case Effort.Medium:
					findViewById(R.id.mediumButton).setBackgroundDrawable(
							getIntervalGradient(Effort.Medium, false));
					break;
				case Effort.High:
					findViewById(R.id.highButton).setBackgroundDrawable(
							getIntervalGradient(Effort.High, false));
					break;
				}

				if (!repeatButtonSelected) {
					switch (interval.getType()) {
					case Type.Time:
						findViewById(R.id.timeButton).setBackgroundDrawable(blueButton);
						break;
					case Type.Distance:
						findViewById(R.id.distanceButton)
								.setBackgroundDrawable(blueButton);
						break;
					}
				} else {
					findViewById(R.id.repeatButton).setBackgroundDrawable(
							blueButton);
				}
			}

			int intervalWidth = 0;
			if (interval.getType() == Type.Time) {
				// Widths act as layout weights, so each box's share follows its duration. Example:
				// intervals of 60, 120 and 60 s on a 1080-pixel display give weights 270, 540 and
				// 270.
				intervalWidth = interval.getSeconds() * displayWidth
						/ totalSeconds;
			} else if (interval.getType() == Type.Distance) {
				// Distance intervals are turned into seconds at 4 m per second before scaling, the
				// same way the total is computed.
				intervalWidth = interval.getMeters() / 4 * displayWidth
						/ totalSeconds;
			}
			// Width 0 with a weight lets the LinearLayout split the bar by weight. The height is
			// one twentieth of the display.
			LinearLayout.LayoutParams rect = new LinearLayout.LayoutParams(0,
					displayHeight / 20, intervalWidth);

			intervalBox.setLayoutParams(rect);
			// Offsets the id by 10000000 so onClick can match a tapped box back to its interval by
			// order.
			intervalBox.setId(interval.getIntervalOrder() + 10000000);
			intervalBox.setOnClickListener(this);

			workoutBar.addView(intervalBox);
		}
	}

	/**
	 * Returns the same top-to-bottom gradient for each effort level. The selected interval also
	 * gets a 10-pixel black stroke, and any other effort value returns null.
	 */
	public GradientDrawable getIntervalGradient(int effort,
			boolean currentInterval) {
		GradientDrawable g = null;

		if (currentInterval == false) {
			switch (effort) {
			case Effort.Low:
				g = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFF1C881C, 0xFF156615 });
				break;
			case Effort.Medium:
				g = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFFFFB300, 0xFFED7710 });
				break;
			case Effort.High:
				g = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFFFF5510, 0xFFFF0510 });
				break;
			}
		} else {
			// the selected interval gets a black border
			switch (effort) {
			case Effort.Low:
				g = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFF1C881C, 0xFF156615 });
				g.setStroke(10, Color.BLACK);
				break;
			case Effort.Medium:
				g = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFFFFB300, 0xFFED7710 });
				g.setStroke(10, Color.BLACK);
				break;
			case Effort.High:
				g = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
						0xFFFF5510, 0xFFFF0510 });
				g.setStroke(10, Color.BLACK);
				break;
			}
		}
		return g;
	}

	@Override
	public void onClick(View selection) {
		// Id of the clicked view; interval boxes use their order + 10000000
		int id = selection.getId();

		// Change selected
		for (Interval interval : intervalList) {
			// A matching box id selects that interval and syncs pickers 0, 1, 2, 3 and 5 to it.
			// The repeat picker is not touched because it is shared by all intervals.
			if ((interval.getIntervalOrder() + 10000000) == id) {
				intervalSelected = interval;

				// update pickers
				np[0].setValue(interval.getSeconds() / 60);
				np[1].setValue((intervalSelected.getSeconds() % 60) / 10);
				np[2].setValue(intervalSelected.getMeters() / 1000);
				np[3].setValue((intervalSelected.getMeters() % 1000) / 50);
				np[5].setValue(intervalSelected.getTargetStroke() / 2);

			}
		}

		switch (id) {
		case R.id.add_interval:
			Interval copy = null;
			try {
				// Inserts a clone right after the selected interval and selects the clone. The
				// order is still the old one at this point, so order + 1 is the new slot;
				// drawWorkoutBar renumbers everything afterwards.
				copy = (Interval) intervalSelected.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			intervalList.add(intervalSelected.getIntervalOrder() + 1, copy);
			intervalSelected = intervalList.get(intervalSelected
					.getIntervalOrder() + 1);
			workoutWasChanged = true;

			break;
		case R.id.remove_interval:
			// At least one interval is always kept. If the removed interval was last, the previous
			// one is selected; otherwise the one that moved into its slot is. Example: removing
			// order 2 of 3 leaves size 2, so index 1 is selected.
			if (intervalList.size() > 1) {
				intervalList.remove(intervalSelected.getIntervalOrder());
				if (intervalSelected.getIntervalOrder() > intervalList.size() - 1) {
					intervalSelected = intervalList.get(intervalSelected
							.getIntervalOrder() - 1);
				} else {
					intervalSelected = intervalList.get(intervalSelected
							.getIntervalOrder());
				}
			}
			workoutWasChanged = true;

			break;
		case R.id.lowButton:
			intervalSelected.setEffort(Effort.Low);
			workoutWasChanged = true;

			break;
		case R.id.mediumButton:
			intervalSelected.setEffort(Effort.Medium);
			workoutWasChanged = true;

			break;
		case R.id.highButton:
			intervalSelected.setEffort(Effort.High);
			workoutWasChanged = true;

			break;
		case R.id.timeButton:
			// Only a real type change converts the value; tapping the current type changes
			// nothing.
			if (intervalSelected.getType() != Type.Time) {
				intervalSelected.setType(Type.Time);
				int intervalMeters = intervalSelected.getMeters();
				// round to closest 10 seconds
				int intervalSeconds = (intervalMeters + 25) / 4 / 10 * 10;
				intervalSelected.setSeconds(intervalSeconds);
				workoutWasChanged = true;
			}
			break;
		case R.id.distanceButton:
			if (intervalSelected.getType() != Type.Distance) {
				intervalSelected.setType(Type.Distance);
				int intervalSeconds = intervalSelected.getSeconds();
				// round to closest 50m
				int intervalMeters = (intervalSeconds + 5) * 4 / 50 * 50;
				intervalSelected.setMeters(intervalMeters);
				workoutWasChanged = true;
			}
			break;
		case R.id.repeatButton:
			// Shows only the repeat picker. drawWorkoutBar then skips the type-based panel switch
			// because repeatButtonSelected is set below.
			findViewById(R.id.np_time).setVisibility(View.GONE);
			findViewById(R.id.np_distance).setVisibility(View.GONE);
			findViewById(R.id.np_repeat).setVisibility(View.VISIBLE);
			findViewById(R.id.np_target).setVisibility(View.GONE);
			workoutWasChanged = true;
			break;

		}
		// Repeat mode lasts only until the next click. Any other tap, including on a box, goes
		// back to the time or distance panel.
		if (id == R.id.repeatButton) {
			repeatButtonSelected = true;
		} else {
			repeatButtonSelected = false;
		}

		// Every click, even one matching nothing, ends by redrawing the bar.
		drawWorkoutBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.create_workout_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// Without the purchase flag, home closes the screen at once, with no save prompt, and
			// unsaved edits are dropped.
			if (!MainActivity.settingsFile.getBoolean(
					"premium_program_purchased", false)) {
				finish();
				return true;
			}
			if (workoutWasChanged) {
				// Keeps a dialog from being shown on an activity that is already finishing.
				if (isFinishing()) {
					return true;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.save_program))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										saveWorkout();
										finish();
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			} else {
				finish();
			}
			break;
		case R.id.saveWorkout:
			if (!MainActivity.settingsFile.getBoolean(
					"premium_program_purchased", false)) {
				// Opens the purchase list instead of saving. onResume's early return keeps the
				// edits when the user comes back.
				Intent intent = new Intent(WorkoutEdit.this, BuyList.class);
				startActivity(intent);
				return true;
			}
			saveWorkout();
			return true;
		case R.id.deleteWorkout:
			if (!MainActivity.settingsFile.getBoolean(
					"premium_program_purchased", false)) {
				Intent buyIntent = new Intent(WorkoutEdit.this, BuyList.class);
				startActivity(buyIntent);
				return true;
			}

			if (isFinishing()) {
				return true;
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.delete_this_program))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only removes stored rows for a known number; -1 skips the
									// database and just closes the screen.
									if (workoutNumber != -1) {
										dbInterval
												.deleteWorkout(workoutNumber);
									}
									finish();
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Nothing to do.
								}
							});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			return true;
		case R.id.getInfo:
			// Opens the info page in whatever app handles ACTION_VIEW for this address.
			Uri uri = Uri.parse("http://www.rowing-app.example");
			Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(browseIntent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the stored workout: the rows under the current number are deleted, then every
	 * interval is inserted under maxWorkoutNumber + 1. The name and description text is copied
	 * onto each interval row.
	 */
	public void saveWorkout() {
		if (workoutNumber != -1) {
			dbInterval.deleteWorkout(workoutNumber);
		}
		workoutWasChanged = false;
		workoutNumber = maxWorkoutNumber + 1;
		for (Interval tempInterval : intervalList) {
			tempInterval.setWorkoutNumber(workoutNumber);
			tempInterval.setWorkoutName(name_edittext.getText().toString());
			tempInterval.setWorkoutDescription(description_edittext.getText()
					.toString());
			dbInterval.insertInterval(tempInterval);
		}
		Toast.makeText(WorkoutEdit.this, getString(R.string.program_saved),
				Toast.LENGTH_SHORT).show();
	}

	public void getWorkout(int workoutNumber) {
		// The workout is rebuilt purely from its stored interval rows.
		intervalList = dbInterval.getIntervals(workoutNumber);
		// If no interval rows exist for that number, the screen closes instead of drawing an empty
		// bar.
		if (intervalList.size() == 0) {
			finish();
			return;
		}

		drawBarFirstTime();
	}

	public void setupEditText() {
		// EditText Listener for Workout Name
		name_edittext = (EditText) findViewById(R.id.name_edittext);
		name_edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if (intervalSelected.getWorkoutName() != "") {
			name_edittext.setText(intervalSelected.getWorkoutName());
		}
		name_edittext
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focus changes in either direction mark the workout as changed, even if
						// the text was not edited.
						name = name_edittext.getText().toString();
						// Name focus changes mark the workout as changed
						workoutWasChanged = true;
					}
				});

		// Store the name on editor action
		name_edittext
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						name = name_edittext.getText().toString();
						// Returning false leaves the event unconsumed, so the default editor
						// action still runs.
						return false;
					}
				});
		// EditText Listener for Workout Description
		description_edittext = (EditText) findViewById(R.id.description_edittext);
		description_edittext
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The description allows two lines, while the name stays a single-line text field.
		description_edittext.setSingleLine(false);
		description_edittext.setMaxLines(2);
		description_edittext.setLines(2);
		if (intervalSelected.getWorkoutDescription() != "") {
			description_edittext.setText(intervalSelected
					.getWorkoutDescription());
		}
		description_edittext
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						description = description_edittext.getText()
								.toString();
						// Description focus changes mark the workout as changed
						workoutWasChanged = true;
					}
				});

		// Store the description on editor action
		description_edittext
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						description = description_edittext.getText()
								.toString();
						// The event is not consumed here either, so the keyboard's own action
						// still takes effect.
						return false;
					}
				});
	}

}

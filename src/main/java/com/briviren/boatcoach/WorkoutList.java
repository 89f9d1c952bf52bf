/*
 * Shows the stored workout programs as a scrollable list of tappable boxes, each with a name, an
 * edit icon, a bar of its intervals sized by length and coloured by effort, and a description. On
 * every resume listWorkouts reads the programs from the shared interval database, adds a built-in
 * set when none exist, and rebuilds all views, with getTheBar and getIntervalGradient drawing each
 * program's bar. onClick routes taps by view id: it selects or toggles a program in the shared
 * GlobalState, opens WorkoutEdit, or opens BuyList when the purchase flag is unset. The options
 * menu copies, adds, edits or looks up programs, and numbers new ones from the maxWorkoutNumber
 * found by the last listing.
 */
package com.briviren.boatcoach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.briviren.data.DBAdapterInterval;
import com.briviren.ergdata.VPM;

import java.util.ArrayList;
import java.util.List;

public class WorkoutList extends Fragment implements View.OnClickListener {

	/**
	 * Static, so every instance shares it; getSettings assigns it from MainActivity's preferences
	 * on each resume.
	 */
	static SharedPreferences settingsFile;

	/**
	 * Read in getSettings under the key "premiumProgramsPurchased"; the purchase checks in
	 * onOptionsItemSelected and onClick read the key "premium_program_purchased" from
	 * MainActivity.settingsFile instead of this field.
	 */
	boolean premiumProgramsPurchased;
	View rootView;
	DBAdapterInterval dbInterval;
	/**
	 * Workout rows from the last getWorkouts call, replaced by addPredefinedWorkouts when it seeds
	 * an empty database.
	 */
	List<Interval> workoutList;
	GlobalState gs;
	LinearLayout wrapper;
	ScrollView scrollView;
	GradientDrawable whiteButton, blueButton;
	int displayWidth, displayHeight;
	/**
	 * Highest workout number seen by any listing; Math.max only ever raises it, and copies and new
	 * programs are numbered from it.
	 */
	int maxWorkoutNumber = 0;
	/**
	 * Sum of interval lengths in seconds for the bar being built, reset by each getTheBar call.
	 */
	int totalSeconds;
	/**
	 * Set only from setUserVisibleHint.
	 */
	boolean screenVisibleNow;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Builds the shared button backgrounds and caches rootView, which setUserVisibleHint, onStart
	 * and the list builders need for lookups and as a Context.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Inflated with attachToRoot false so the fragment manager can attach the returned view
		// itself.
		rootView = inflater.inflate(R.layout.workout_list, container, false);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
		wrapper = (LinearLayout) rootView.findViewById(R.id.listworkouts);

		// The database adapter and GlobalState come from MainActivity statics, so MainActivity
		// must set them before this view is created.
		dbInterval = MainActivity.dbInterval;

		gs = MainActivity.gs;

		// white button
		int[] whiteColors = {Color.WHITE, Color.WHITE};
		// This one drawable instance is set on every unselected workout box.
		whiteButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, whiteColors);
		whiteButton.setStroke(2, Color.WHITE);
		whiteButton.setCornerRadii(new float[] {10, 10, 10, 10, 10, 10, 10, 10});

		// blue button
		int[] blueColors = {0xFF4682B4, 0xFF66A2B4};
		// This one drawable instance is set on the box of the selected workout.
		blueButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, blueColors);
		blueButton.setStroke(2, 0xFF4682B4);
		blueButton.setCornerRadii(new float[] {10, 10, 10, 10, 10, 10, 10, 10});

		// Returns the ScrollView found inside the inflated layout rather than rootView, while
		// rootView stays cached for later lookups.
		return scrollView;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.screenVisibleNow = isVisibleToUser;
		// rootView is null until onCreateView runs, and the hint can arrive before that.
		if (rootView != null) {
			rootView.findViewById(R.id.live_streamSpecialName).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (rootView != null) {
			rootView.findViewById(R.id.live_streamSpecialName).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt on each resume so programs added, edited or copied in WorkoutEdit
		// appear when the user returns.
		listWorkouts();
		getSettings();

	}



	/**
	 * Clears and recreates every row, so it is called after any change to the database or to the
	 * selection so the highlight follows gs.
	 */
	public void listWorkouts() {
		wrapper.removeAllViews();

		TextView programNameHeader;
		double fontSize = getResources().getDimension(R.dimen.font_size_logcolumn);
		// The adapter is opened here before every query made while building the list, including
		// the seeding inserts and each getIntervals call.
		dbInterval.open();

		workoutList = dbInterval.getWorkouts();

		// An empty database is seeded; addPredefinedWorkouts reassigns workoutList, so the loop
		// below walks the newly inserted programs.
		if (workoutList.size() == 0) {
			addPredefinedWorkouts();
		}

		// Each flag lets one header through, so each section header appears once, before the first
		// workout of that origin in the list order.
		boolean workoutHeaderAdded = false;
		boolean defaultWorkoutHeaderAdded = false;
		// List all workouts
		for (Interval i : workoutList) {

			// add a header before the first user program and before the first predefined program
			if ((i.getOrigin() == WorkoutEdit.Origin.Mine) && !workoutHeaderAdded || (i.getOrigin() == WorkoutEdit.Origin.Predefined) && !defaultWorkoutHeaderAdded) {
				// Built only for the first workout of its origin, so the headers' places depend on
				// how getWorkouts orders the rows.
				programNameHeader = new TextView(rootView.getContext());
				if (i.getOrigin() == WorkoutEdit.Origin.Mine) {
					programNameHeader.setText(getString(R.string.my_programs));
					workoutHeaderAdded = true;
				} else {
					programNameHeader.setText(getString(R.string.predefined_programs));
					defaultWorkoutHeaderAdded = true;
				}
				programNameHeader.setBackgroundColor(getResources().getColor(R.color.Bisque));
				// Header text is 10 px smaller than the workout name text.
				programNameHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) fontSize - 10);
				programNameHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				programNameHeader.setPadding(15, 10, 10, 10);
				wrapper.addView(programNameHeader);
			}

			// add workout
			LinearLayout workoutBox = new LinearLayout(rootView.getContext());
			workoutBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			workoutBox.setOrientation(LinearLayout.VERTICAL);
			workoutBox.setPadding(30, 15, 20, 15);
			// Box ids are 4100000 plus the workout number, which onClick subtracts back; for
			// workout 7 the id is 4100007.
			workoutBox.setId(4100000 + i.getWorkoutNumber());
			workoutBox.setOnClickListener(this);
			// Blue marks the selected program only while gs.workoutSelected is on, so a
			// toggled-off selection shows white.
			if ((i.getWorkoutNumber() == gs.workoutNumberSelected) && gs.workoutSelected) {
				workoutBox.setBackgroundDrawable(blueButton);
			} else {
				workoutBox.setBackgroundDrawable(whiteButton);

			}

			LinearLayout workoutHeader = new LinearLayout(rootView.getContext());
			workoutHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			workoutHeader.setOrientation(LinearLayout.HORIZONTAL);

			TextView workoutName = new TextView(rootView.getContext());
			workoutName.setText(i.getWorkoutName());
			workoutName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) fontSize);
			workoutName.setTypeface(Typeface.DEFAULT_BOLD);
			workoutName.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			// Width 0 with weight 10 against the icon's weight 1 gives the name about ten
			// elevenths of the row.
			workoutName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
			workoutHeader.addView(workoutName);

			ImageView workoutEdit = new ImageView(rootView.getContext());
			workoutEdit.setImageResource(R.drawable.content_edit);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			workoutEdit.setLayoutParams(params);
			// Edit icons use a separate id base of 4000000, so onClick can tell an icon tap from a
			// box tap.
			workoutEdit.setId(4000000 + i.getWorkoutNumber());
			workoutEdit.setOnClickListener(this);
			workoutHeader.addView(workoutEdit);
			workoutBox.addView(workoutHeader);
			// Loads this program's interval rows and converts them to a bar, one query per listed
			// workout.
			workoutBox.addView(getTheBar(dbInterval.getIntervals(i.getWorkoutNumber())));
			TextView workoutDescription = new TextView(rootView.getContext());
			workoutDescription.setText(i.getWorkoutDescription());
			workoutDescription.setTextColor(Color.BLACK);
			workoutDescription.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			workoutBox.addView(workoutDescription);


			// Tracked across every listed workout so the menu can number a copy or a new program
			// above all existing ones.
			maxWorkoutNumber = Math.max(maxWorkoutNumber, i.getWorkoutNumber());

			wrapper.addView(workoutBox);



		}

	}

	/**
	 * Builds a horizontal row with one coloured cell per interval, each cell's layout weight
	 * proportional to the interval's length.
	 */
	public LinearLayout getTheBar(List<Interval> intervalList) {

		LinearLayout bar = new LinearLayout(rootView.getContext());
		bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setPadding(0, 0, 10, 0);

		int intervalOrder = 0;
		// Display size is reread on each call; the width scales the weights and the height sets
		// the cell height at one twenty-fifth of it.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();  // deprecated
		displayHeight = display.getHeight();  // deprecated
		// First pass totals the lengths; distance intervals count one second per 4 meters, so 2000
		// m adds 500.
		totalSeconds = 0;
		for (Interval i : intervalList) {
			if (i.getType() == WorkoutEdit.Type.Time) {
				totalSeconds += i.getSeconds();
			} else if (i.getType() == WorkoutEdit.Type.Distance) {
				totalSeconds += i.getMeters() / 4;
			}

			// Renumbers the given interval objects 0, 1, 2 in list order as a side effect.
			i.setIntervalOrder(intervalOrder++);

		}

		// Second pass sizes each cell; an empty list skips both loops and returns an empty bar.
		for (Interval i : intervalList) {

			TextView intervalBar = new TextView(rootView.getContext());
			intervalBar.setBackgroundDrawable(getIntervalGradient(i.getEffort(), false));
			int barLength = 0;
			if (i.getType() == WorkoutEdit.Type.Time) {
				// For a 300 s interval plus a 2000 m interval, totalSeconds is 800 and a 1080 px
				// width gives weights 405 and 675, truncated by integer division.
				barLength = i.getSeconds() * displayWidth / totalSeconds;
			} else if (i.getType() == WorkoutEdit.Type.Distance) {
				barLength = (i.getMeters() / 4) * displayWidth / totalSeconds;
			}
			// Width 0 with a weight makes the layout split the row by the weights, so only their
			// ratio matters.
			intervalBar.setLayoutParams(new LinearLayout.LayoutParams(0, displayHeight / 25, barLength));

			bar.addView(intervalBar);

		}

		return bar;
	}

	// row gradients by effort - rest rows get a black stroke
	public GradientDrawable getIntervalGradient(int effort, boolean rest) {
		// Stays null when effort matches none of Low, Medium or High.
		GradientDrawable rowGradientDrawable = null;

		if (!rest) {
			if (effort == WorkoutEdit.Effort.Low) {
				int[] colorsLow = {0xFF1C881C, 0xFF156615};
				rowGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsLow);
			} else if (effort == WorkoutEdit.Effort.Medium) {
				int[] colorsMedium = {0xFFFFB300, 0xFFED7710};
				rowGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsMedium);
			} else if (effort == WorkoutEdit.Effort.High) {
				int[] colorsHigh = {0xFFFF5510, 0xFFFF0510};
				rowGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsHigh);
			}
		} else {
			// Rest rows get the same two-colour fill as working rows plus a 15 px black stroke.
			if (effort == WorkoutEdit.Effort.Low) {
				int[] colorsLow = {0xFF1C881C, 0xFF156615};
				rowGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsLow);
				rowGradientDrawable.setStroke(15, Color.BLACK);
			} else if (effort == WorkoutEdit.Effort.Medium) {
				int[] colorsMedium = {0xFFFFB300, 0xFFED7710};
				rowGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsMedium);
				rowGradientDrawable.setStroke(15, Color.BLACK);
			} else if (effort == WorkoutEdit.Effort.High) {
				int[] colorsHigh = {0xFFFF5510, 0xFFFF0510};
				rowGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsHigh);
				rowGradientDrawable.setStroke(15, Color.BLACK);
			}
		}

		return rowGradientDrawable;

	}


	// add menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds this fragment's items to the host menu; setHasOptionsMenu in onCreateView is what
		// makes this callback run.
		inflater.inflate(R.menu.list_workout_options_menu, menu);
	}

	// handle menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;

		// send to buylist
		if (!MainActivity.settingsFile.getBoolean("premium_program_purchased", false) && (item.getItemId() != R.id.getProgramInfo) && (item.getItemId() != R.id.editProgram) && (gs.workoutNumberSelected != 7)) {
			// Without the purchase flag, any item other than program info or edit opens BuyList,
			// except when the selected workout number is 7.
			intent = new Intent(this.getActivity(), BuyList.class);
			startActivity(intent);
			// return true (don't send through options selected)
			return true;
		} else {

			switch (item.getItemId()) {
				case R.id.copyWorkout:
					// Copying needs a current selection; otherwise only a toast is shown.
					if (!gs.workoutSelected) {
						Toast.makeText(getActivity(), getString(R.string.please_first_select_workout_to_copy), Toast.LENGTH_SHORT).show();
					} else {

						// The dialog is built only while the host activity is attached and not
						// finishing.
						if (getActivity() != null && !getActivity().isFinishing()) {

							AlertDialog.Builder copyWorkoutDialog = new AlertDialog.Builder(getActivity());
							// Takes the name from the first row of the selection, so
							// gs.intervalList must hold at least one row.
							final String workoutNameToCopy = gs.intervalList.get(0).getWorkoutName();

							copyWorkoutDialog.setTitle(getString(R.string.copy_program) + " \"" + workoutNameToCopy + "\"?")
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

											// Copies get the next free number; with
											// maxWorkoutNumber 8 the copy becomes program 9.
											int newProgramNumber = maxWorkoutNumber + 1;
											// The stored rows are read afresh, so the selection in
											// gs.intervalList keeps its own number and name.
											for (Interval i : dbInterval.getIntervals(gs.workoutNumberSelected)) {
												i.setWorkoutNumber(newProgramNumber);
												i.setWorkoutName(getString(R.string.copy_of) + workoutNameToCopy);
												// Every copy is filed under the user's programs,
												// whatever the source's origin.
												i.setOrigin(WorkoutEdit.Origin.Mine);
												dbInterval.insertInterval(i);
											}
											// Redraws so the copy appears under the user's
											// programs and maxWorkoutNumber rises past it.
											listWorkouts();

										}
									})
									.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});

							// Show AlertDialog
							copyWorkoutDialog.create().show();
						} else {
							return true;
						}
					}
					return true;

				case R.id.addWorkout:
					// Clears the selection before leaving, so the list comes back without a
					// highlighted program.
					gs.workoutSelected = false;

					intent = new Intent(this.getActivity(), WorkoutEdit.class);
					Bundle bundleAdd = new Bundle();
					// A workoutNumber of -1 is passed for a new program, with maxWorkoutNumber
					// sent along as well.
					bundleAdd.putInt("workoutNumber", -1);
					bundleAdd.putInt("maxWorkoutNumber", maxWorkoutNumber);

					intent.putExtras(bundleAdd);
					startActivity(intent);

					return true;

				case R.id.editProgram:
					editProgram();
					return true;

				case R.id.getProgramInfo:
					// Opens the program information page in whatever app handles ACTION_VIEW for
					// that address.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.workout-programs.example"));
					startActivity(intent);

					return true;

				default:
					return super.onOptionsItemSelected(item);
			}
		}
	}


	/**
	 * Menu entry point: shows a toast when nothing is selected, else edits the selected program.
	 */
	public void editProgram() {

		if (!gs.workoutSelected) {
			Toast.makeText(getActivity(), getString(R.string.please_first_select_workout_to_edit), Toast.LENGTH_SHORT).show();
		} else {
			editProgram(gs.workoutNumberSelected);
		}

	}

	/**
	 * Also reached from edit icon taps, which pass the number decoded from the icon's id.
	 */
	public void editProgram(int workoutEditNumber) {
		Intent intent = new Intent(this.getActivity(), WorkoutEdit.class);
		Bundle bundleAdd = new Bundle();
		bundleAdd.putInt("workoutNumber", workoutEditNumber);
		bundleAdd.putInt("maxWorkoutNumber", maxWorkoutNumber);
		intent.putExtras(bundleAdd);
		startActivity(intent);
	}

	public void onClick(View view) {

		// Holds the raw view id until the box branch subtracts 4100000 from it.
		int workoutNumberClicked = view.getId();

		// Workout boxes carry id 4100000 + workout number, so this range accepts workout numbers
		// from -100 up to 99999. A lower bound below 4100000 lets negative numbers such as -1 and
		// -2 through. Edit icons use 4000000 + number and open that program in WorkoutEdit.
		if ((workoutNumberClicked >= 3999900) && (workoutNumberClicked < 4099900))
			editProgram(workoutNumberClicked - 4000000);
		// Box taps; an id of 4100007 gives workout 7, which is selectable even without the
		// purchase flag.
		if ((workoutNumberClicked >= 4099900) && (workoutNumberClicked < 4200000)) {
			if (!MainActivity.settingsFile.getBoolean("premium_program_purchased", false) && (workoutNumberClicked - 4100000) != 7) {

				Intent intent = new Intent(this.getActivity(), BuyList.class);
				startActivity(intent);

			} else {

				workoutNumberClicked = workoutNumberClicked - 4100000;

				// Choosing a different workout selects it, loads its intervals into
				// gs.intervalList and counts one program use.
				if (workoutNumberClicked != gs.workoutNumberSelected) {

					gs.workoutSelected = true;
					gs.workoutNumberSelected = workoutNumberClicked;
					gs.intervalList = dbInterval.getIntervals(gs.workoutNumberSelected);
					MainActivity.incrementUsage("numTimesUsedPrograms", 1);

				} else {
					// Tapping the selected workout again toggles the selection off or on without
					// reloading its intervals.
					if (workoutNumberClicked == gs.workoutNumberSelected) {
						gs.workoutSelected = !gs.workoutSelected;
					}
				}

				// Redraws so the highlight matches the new selection.
				listWorkouts();

				// Runs only when VPM.status is above -1 and a program is left selected after the
				// tap.
				if (VPM.status > -1 && gs.workoutSelected) VPM.programWorkout(null);

			}

		}

	}

	/**
	 * Builds the built-in programs as interval rows in memory, inserts each row, then rereads the
	 * workout list.
	 */
	public void addPredefinedWorkouts() {

		// Rows of one program share the third constructor argument and their name; the seventh
		// argument counts 0, 1, 2 within each program.
		List<Interval> programList = new ArrayList<Interval>();

		// MARATHON
		programList.add(new Interval(-1, 0, -2, getString(R.string.marathon), getString(R.string.marathon_length), 0, 2, 1, 1, 42195 / 4, 42195, 0));
		programList.add(new Interval(-1, 0, -1, getString(R.string.half_marathon), getString(R.string.half_marathon_length), 0, 2, 1, 1, 21097 / 4, 21097, 0));

		// HIIT
		programList.add(new Interval(-1, 0, 0, "2000m x 3", getString(R.string.high_intensity_preparation_for_race_day), 0, 0, 0, 1, 300, 300 * 4, 22));
		// Only the first row of a program takes its name and description from string resources;
		// later rows use literal names and an empty description.
		programList.add(new Interval(-1, 0, 0, "2000m x 3", "", 1, 2, 1, 1, 500, 500 * 4, 30));
		programList.add(new Interval(-1, 0, 0, "2000m x 3", "", 2, 0, 0, 1, 300, 300 * 4, 22));
		programList.add(new Interval(-1, 0, 0, "2000m x 3", "", 3, 2, 1, 1, 500, 500 * 4, 32));
		programList.add(new Interval(-1, 0, 0, "2000m x 3", "", 4, 0, 0, 1, 300, 300 * 4, 22));
		programList.add(new Interval(-1, 0, 0, "2000m x 3", "", 5, 2, 1, 1, 500, 500 * 4, 34));
		programList.add(new Interval(-1, 0, 0, "2000m x 3", "", 6, 0, 0, 1, 300, 300 * 4, 0));

		// PYRAMIDS
		programList.add(new Interval(-1, 0, 7, getString(R.string.pyramid_to_5_minutes), getString(R.string.build_speed_at_race_cadence), 0, 0, 0, 1, 300, 300 * 4, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 1, 2, 0, 1, 60, 60 * 4, 20));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 2, 0, 0, 1, 60, 60 * 4, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 3, 2, 0, 1, 120, 240, 24));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 4, 0, 0, 1, 120, 240, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 5, 2, 0, 1, 180, 240, 28));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 6, 0, 0, 1, 180, 240, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 7, 2, 0, 1, 240, 240, 32));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 8, 0, 0, 1, 240, 240, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 9, 2, 0, 1, 300, 240, 36));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 10, 0, 0, 1, 240, 240, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 11, 2, 0, 1, 240, 240, 32));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 12, 0, 0, 1, 180, 240, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 13, 2, 0, 1, 180, 240, 28));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 14, 0, 0, 1, 120, 240, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 15, 2, 0, 1, 120, 240, 24));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 16, 0, 0, 1, 60, 60 * 4, 0));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 17, 2, 0, 1, 60, 60 * 4, 20));
		programList.add(new Interval(-1, 0, 7, "Pyramid to 5 minutes", "", 18, 0, 0, 1, 300, 300, 0));

		// TABATA
		programList.add(new Interval(-1, 0, 6, getString(R.string.tabata_for_20_minutes), getString(R.string.maximize_your_workout_in_a_limited_amount_of_time), 0, 0, 0, 1, 300, 300 * 4, 18));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 1, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 2, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 3, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 4, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 5, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 6, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 7, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 8, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 9, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 10, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 11, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 12, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 13, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 14, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 15, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 16, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 17, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 18, 1, 0, 1, 20, 20 * 4, 20));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 19, 2, 0, 1, 40, 40 * 4, 24));
		programList.add(new Interval(-1, 0, 6, " Tabata for 20 minutes", "", 20, 0, 0, 1, 300, 300 * 4, 18));

		// 5000M X 2
		programList.add(new Interval(-1, 0, 3, "5000m x 2", getString(R.string.preparation_for_head_races), 0, 0, 0, 1, 300, 300 * 4, 18));
		programList.add(new Interval(-1, 0, 3, "5000m x 2", "", 1, 2, 1, 1, 1250, 1250 * 4, 24));
		programList.add(new Interval(-1, 0, 3, "5000m x 2", "", 2, 0, 0, 1, 300, 300 * 4, 18));
		programList.add(new Interval(-1, 0, 3, "5000m x 2", "", 3, 2, 1, 1, 1250, 1250 * 4, 26));
		programList.add(new Interval(-1, 0, 3, "5000m x 2", "", 4, 0, 0, 1, 300, 300 * 4, 0));


		// 10 X 500
		programList.add(new Interval(-1, 0, 5, getString(R.string.five_hundred_meters_with_1_minute_rest), getString(R.string.build_strength_and_speed), 0, 0, 0, 1, 300, 300 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 1, 2, 1, 1, 125, 125 * 4, 24));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 2, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 3, 2, 1, 1, 125, 125 * 4, 24));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 4, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 5, 2, 1, 1, 125, 125 * 4, 26));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 6, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 7, 2, 1, 1, 125, 125 * 4, 26));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 8, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 9, 2, 1, 1, 125, 125 * 4, 28));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 10, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 11, 2, 1, 1, 125, 125 * 4, 28));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 12, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 13, 2, 1, 1, 125, 125 * 4, 30));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 14, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 15, 2, 1, 1, 125, 125 * 4, 30));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 16, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 17, 2, 1, 1, 125, 125 * 4, 32));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 18, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 19, 2, 1, 1, 125, 125 * 4, 34));
		programList.add(new Interval(-1, 0, 5, "500m x 10", "", 20, 0, 0, 1, 300, 300 * 4, 18));

		// 60 MINUTES STEADY STATE
		programList.add(new Interval(-1, 0, 1, getString(R.string.sixty_minutes_steady_state), getString(R.string.improve_your_aerobic_conditioning), 0, 1, 0, 1, 3600, 1200, 22));

		// 40 MINUTES WITH WIND SPRINTS
		for (int i = 0; i < 8; i++) {
			// Eight passes add two rows each, 16 rows with seventh arguments 2i and 2i+1, so 0 to
			// 15.
			programList.add(new Interval(-1, 0, 4, getString(R.string.forty_minutes_with_wind_sprints), getString(R.string.a_steady_state_workout), 2 * i, 1, 0, 1, 270, 1080, 0));
			programList.add(new Interval(-1, 0, 4, "40 minutes with wind sprints", "", 2 * i + 1, 2, 0, 1, 30, 120, 0));
		}

		// (500/1:00) x 1
		programList.add(new Interval(-1, 0, 2, "500m / 1:00r", getString(R.string.five_hundred_meters_with_one_minute_rest), 0, 2, 1, 0, 125, 125 * 4, 30));
		programList.add(new Interval(-1, 0, 2, "500m / 1:00r", "", 1, 0, 0, 0, 60, 60 * 4, 18));

		// ADD MY FIRST PROGRAM
		programList.add(new Interval(-1, 1, 8, getString(R.string.my_first_program), getString(R.string.create_your_own_programs), 0, 0, 0, 1, 60, 60 * 4, 18));
		programList.add(new Interval(-1, 1, 8, "My first program", "", 1, 2, 0, 1, 60, 60 * 4, 24));
		programList.add(new Interval(-1, 1, 8, "My first program", "", 2, 1, 0, 1, 60, 60 * 4, 22));

		for (Interval i : programList) {
			// insert into database
			dbInterval.insertInterval(i);
		}

		// Reassigned so listWorkouts iterates the rows just inserted instead of the empty result
		// it read first.
		workoutList = dbInterval.getWorkouts();

	}

	/**
	 * Called from onResume after listWorkouts, so the list is drawn before these settings are
	 * read.
	 */
	public void getSettings() {
		settingsFile = MainActivity.settingsFile;
		premiumProgramsPurchased = settingsFile.getBoolean("premiumProgramsPurchased", false);
	}


}

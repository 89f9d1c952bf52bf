/*
 * Shows the split table of one stored workout and lets the user rename it and edit its comment.
 * The workout key comes from the first entry of a list of keys passed as fragment arguments or
 * through setCompareList. onResume takes the shared database adapter and settings from
 * MainActivity, then printLoop reruns every 200 ms: it rereads settings, redraws the table only
 * when needed, and swaps the menu items and editors for edit mode. printLogDetails fills one row
 * per stored piece, and the third column cycles between pace or speed, watts, calories per hour
 * and total calories.
 */
package com.briviren.ergdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;

import java.util.ArrayList;
import java.util.List;

public class DetailsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {


    /**
     * Screen-state codes; only ViewDetails is assigned here, by printLogDetails.
     */
    public class LogScreenState {
        static final int ViewAllWorkouts = 0;
        static final int EditWorkouts = 1;
        static final int ViewDetails = 2;
    }

    View rootView;
    boolean showSampleData = false;
    VPM vPM;
    /**
     * Static, so every instance shares it; onResume replaces it with MainActivity's adapter before
     * any query runs.
     */
    static DBAdapterPiece dbErg;
    static SharedPreferences settingsFile;
    TableLayout root;

    /**
     * Set by initializedetailsPage and cleared by setCompareList; while false, each printLoop pass
     * redraws the table.
     */
    boolean detailsPageRendered = false;

    ScrollView logSummaryScroll;
    LinearLayout weightadjust;
    Switch weightadjusttext;

    TextView pacewattscals;
    TableRow logDetailsHeader;

    LinearLayout dateworkoutbar;

    TextView dateworkoutbar_datevalue;
    TextView dateworkoutbar_workoutvalue;
    TextView dateworkoutbar_workouttype;
    EditText comments_et;
    TextView comments_tv;

    boolean fullScreen;
    boolean weightAdjust;
    boolean page3Rendered = false;
    boolean alreadyAskedTerminateQuestion = false;
    boolean alreadyCheckedTime = false;

    /**
     * Holds a LogScreenState code.
     */
    int logScreenState;
    ArrayList<Long> compareList;
    /**
     * Key of the shown workout, the first entry of compareList; copied into dateLong, which keys
     * every database read and write.
     */
    Long workoutToShow;
    long dateLong;

    /**
     * While true, printLoop shows the name and comment editors and the save and cancel items
     * instead of the plain text and the edit item.
     */
    boolean editNameMode;

    List<Piece> pieceList;

    /**
     * Two-element scroll position.
     */
    int[] logSummaryScrollPosition = { 0, 0 };

    /**
     * Timer behind the 200 ms redraw loop; printLoop replaces it on every pass, and onPause and
     * setCompareList cancel it.
     */
    CountDownTimer secondTimer;

    int choice0Selection;
    int choice1Selection;
    double weight;

    /**
     * Factor and label for on-water speed, set together by getSettings and read by convertSpeed.
     */
    double speedMultiplier;
    String speedString;
    /**
     * Third-column mode: 0 pace or speed, 1 watts, 2 calories per hour, 3 total calories;
     * pacewattscalspressed cycles it.
     */
    int paceWattsCals;
    /**
     * 0 shows weight in kg, any other value in lb.
     */
    int weightSelection;
    double weightConversion;
    int pageNumber;
    int lastPageNumber;
    int lastTotalDistance;
    int weightInLb;
    int choiceBox;
    String name;
    String password;
    int unitsSelection;
    int newChoice;
    GradientDrawable gdRed;
    GradientDrawable gdOrange;

    boolean graphShowing;
    boolean compareWorkouts;
    Menu menu;
    boolean screenVisibleNow;

    /**
     * When attached while visible to the user, lets the activity rotate with the sensor in any
     * orientation.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (screenVisibleNow) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

    }

    /**
     * Records visibility so onAttach can decide on the orientation.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.screenVisibleNow = isVisibleToUser;

    }

    /**
     * Reads the key list from the arguments under "compareList", so the fragment needs arguments;
     * the first key becomes dateLong before the layout is inflated and the comment views are
     * bound.
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        compareList = (ArrayList<Long>) getArguments().getSerializable("compareList");

        if (compareList != null && compareList.size() > 0) {
            workoutToShow = compareList.get(0);
        }
        if (workoutToShow != null) {
            dateLong = workoutToShow;
        }

        showSampleData = true;


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.details, container, false);

        comments_et = (EditText)rootView.findViewById(R.id.edittext_comment);
        comments_tv = (TextView)rootView.findViewById(R.id.textview_comment);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The database and VPM are taken from MainActivity here instead of in onCreateView, and the
     * database is opened before printLoop can query pieces.
     */
    @Override
    public void onResume() {
        super.onResume();
        dbErg = MainActivity.dbErg;
        dbErg.open();
        vPM = MainActivity.vPM;

        // The date and workout bar is shown only when there is a workout to show.
        if (compareList != null && compareList.size() > 0) {
            workoutToShow = compareList.get(0);
            rootView.findViewById(R.id.dateworkoutbar).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.dateworkoutbar).setVisibility(View.GONE);
        }

        // Starts the redraw loop; onPause stops it, so each resume starts one new chain.
        printLoop();

        Switch weightadjust_switch = (Switch) rootView.findViewById(R.id.weightadjust_switch);
        // Toggling weight adjustment redraws the table at once rather than waiting for the loop.
        weightadjust_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                weightAdjust = isChecked;
                printLogDetails();
            }
        });
    }

    /**
     * Cancelling the timer ends the chain, because onFinish is what calls printLoop again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (secondTimer != null) {
            secondTimer.cancel();
        }
    }

    /**
     * Each call starts a one-shot 200 ms timer whose onFinish calls printLoop again, so the body
     * repeats about five times a second until the timer is cancelled.
     */
    public void printLoop() {
        secondTimer = new CountDownTimer(200, 200) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                printLoop();
            }
        }.start();

        // Fetch settings
        getSettings();

        pageNumber = 2;
        lastPageNumber = 2;

        if (weightSelection == 1) {
            weightConversion = 2.20462;
        } else { weightConversion = 1;
        }

        // Redraws only on first render or after VPM flags a newly stored workout, then clears that
        // flag so later passes just refresh the menu and editors.
        if (!detailsPageRendered || VPM.storedNewWorkout) {
            printdetailsPage();
            VPM.storedNewWorkout = false;
        }

        // Toggle menu items and name/comment editors for edit mode
        if (!editNameMode) {
            showOption(R.id.editName);
            hideOption(R.id.saveName);
            hideOption(R.id.cancelEdits);
            rootView.findViewById(R.id.edittext_name).setVisibility(View.GONE);
            rootView.findViewById(R.id.dateworkoutbar_workoutvalue).setVisibility(View.VISIBLE);
            comments_et.setVisibility(View.GONE);
            comments_tv.setVisibility(View.VISIBLE);
        }
        else {
            hideOption(R.id.editName);
            showOption(R.id.saveName);
            showOption(R.id.cancelEdits);
            rootView.findViewById(R.id.edittext_name).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dateworkoutbar_workoutvalue).setVisibility(View.GONE);
            comments_et.setVisibility(View.VISIBLE);
            comments_tv.setVisibility(View.GONE);
        }

        // The edit item stays hidden in full screen, even outside edit mode.
        if (fullScreen) {
            hideOption(R.id.editName);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the third column's header is wired to this listener, by initializedetailsPage.
        switch (view.getId()) {
            case R.id.logdetailsheader_pacewattscals:
                pacewattscalspressed();
                break;
        }
    }

    /**
     * Rereads every setting from MainActivity's shared preferences on each loop pass, so changes
     * made elsewhere apply without a restart.
     */
    public void getSettings() {

        settingsFile = MainActivity.settingsFile;
        
        choice0Selection = (int) settingsFile.getLong("choice0Selection", 0);
        choice1Selection = (int) settingsFile.getLong("choice1Selection", 1);

        weight = settingsFile.getLong("weight", 170);

        name = settingsFile.getString("nameC2", "");
        password = settingsFile.getString("passwordC2", "");

        weightSelection = (int) settingsFile.getLong("weightSelection", 1);
        weight = settingsFile.getLong("weight", 170);
        int speedFormatSelection = (int) settingsFile.getLong("speedSetting", 1);

        // Each case sets a factor and a label; convertSpeed later checks the label to choose its
        // formula. A value outside 0 to 7 leaves the previous factor and label in place. Example:
        // setting 1 gives factor 3.6 with the km_hr label, so 4 m/s shows as 14.40.
        switch (speedFormatSelection) {
            case 0:
                speedMultiplier = 1;
                speedString = getActivity().getString(R.string.m_s);
                break;
            case 1:
                speedMultiplier = 3.6;
                speedString = getActivity().getString(R.string.km_hr);
                break;
            case 2:
                speedMultiplier = 3.281;
                speedString = getActivity().getString(R.string.ft_s);
                break;
            case 3:
                speedMultiplier = 2.237414543194531;
                speedString = getActivity().getString(R.string.mi_hr);
                break;
            case 4:
                speedMultiplier = 500;
                speedString = getActivity().getString(R.string.m500);
                break;
            case 5:
                speedMultiplier = 1000;
                speedString = getActivity().getString(R.string.per_km);
                break;
            case 6:
                speedMultiplier = 1609;
                speedString = getActivity().getString(R.string.per_mi);
                break;
            case 7:
                speedMultiplier = 0;
                speedString = getActivity().getString(R.string.m_per_str);
                break;
        }
        //END Fetch data from settingsFile
    }

    // PAGE 2 LOG
    public void printdetailsPage() {

        initializedetailsPage();

        printLogDetails();
    }

    /**
     * Returns false without side effects when the table is not in the layout; otherwise binds the
     * header and bar views, builds the red and orange rounded drawables, marks the page rendered
     * and removes all rows. printLogDetails calls it before each fill, so rows never pile up
     * across redraws.
     */
    public boolean initializedetailsPage() {
        root = (TableLayout) rootView.findViewById(R.id.root);

        if (root == null ) {
            return false;
        }

        logDetailsHeader = (TableRow) rootView.findViewById(R.id.logdetailsheader);
        dateworkoutbar = (LinearLayout) rootView.findViewById(R.id.dateworkoutbar);
        dateworkoutbar_datevalue = (TextView) rootView.findViewById(R.id.dateworkoutbar_datevalue);
        dateworkoutbar_workoutvalue = (TextView) rootView.findViewById(R.id.dateworkoutbar_workoutvalue);
        dateworkoutbar_workouttype = (TextView) rootView.findViewById(R.id.dateworkoutbar_workouttype);

        pacewattscals = (TextView) rootView.findViewById(R.id.logdetailsheader_pacewattscals);
        weightadjust = (LinearLayout) rootView.findViewById(R.id.weightadjust);

        logSummaryScroll = (ScrollView) rootView.findViewById(R.id.scroll);

        rootView.findViewById(R.id.logdetailsheader_pacewattscals).setOnClickListener(this);

        gdRed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFF5510, 0xFFFF0510});
        gdRed.setCornerRadii(new float[]{30, 30, 30, 30, 30, 30, 30, 30});
        gdRed.setStroke(4, 0xFFFF5510);

        gdOrange = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFB300, 0xFFED7710});
        gdOrange.setCornerRadii(new float[]{30, 30, 30, 30, 30, 30, 30, 30});
        gdOrange.setStroke(4, 0xFFFFB300);

        detailsPageRendered = true;

        root.removeAllViews();
        return true;

    }

    // Print the split table of the selected workout
    @SuppressWarnings("ConstantConditions")
    public void printLogDetails() {

        // With no key list it leaves the screen untouched. Otherwise it loads the pieces for
        // dateLong and, through initializedetailsPage, clears the old rows.
        if (compareList != null && compareList.size() > 0) {

            pieceList = dbErg.getPieces(dateLong);

            if (!initializedetailsPage()) { // Returns false if the page isn't loaded yet
                return;
            }
        }
        else {
            return;
        }

        logScreenState = LogScreenState.ViewDetails;
        logDetailsHeader.setVisibility(View.VISIBLE);

        dateworkoutbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.greybox_noborder));

        // The first piece supplies the date, name, comment and workout type for the whole workout,
        // so the list must not be empty.
        dateworkoutbar_datevalue.setText(pieceList.get(0).getDate());

        dateworkoutbar_workoutvalue.setText(pieceList.get(0).getWorkoutName());

        EditText editName = (EditText) rootView.findViewById(R.id.edittext_name);
        editName.setText(pieceList.get(0).getWorkoutName());

        comments_et.setText(pieceList.get(0).getComments());
        comments_tv.setText(pieceList.get(0).getComments());

        // Type 100 is labelled as rowing with its boat name and hides the weight-adjust switch;
        // any other type is labelled as ergometer and shows the switch.
        if (pieceList.get(0).getWorkoutType() == 100) {
            dateworkoutbar_workouttype.setText(getActivity().getString(R.string.rowing_cap) + " " +
                    pieceList.get(0).getBoat());
        } else {
            dateworkoutbar_workouttype.setText(getActivity().getString(R.string.ergometer_cap));
        }

        if (pieceList.get(0).getWorkoutType() == 100) {
            weightadjust.setVisibility(View.GONE);
        }
        else {
            weightadjust.setVisibility(View.VISIBLE);
        }

        weightadjusttext = (Switch) rootView.findViewById(R.id.weightadjust_switch);


        String weightUnits = getActivity().getString(R.string.Lb);

        if (weightSelection == 0) {
            weightUnits = getActivity().getString(R.string.kg);
        }

        // The switch label shows the stored weight with its unit, for example "170" followed by
        // the Lb string.
        weightadjusttext.setText(
                getActivity().getString(R.string.weight_adjust) + " " + (int) weight + weightUnits);


        String[] rowInfoText;

        int pieceNumber = 0;
        double weightFactor;
        double pace;

        // Builds one row of five cells per piece: time, distance, the third-column value, stroke
        // rate and heart rate. Zero values become blank padding.
        for (Piece piece : pieceList) {
            rowInfoText = new String[5];
            final TableRow row = new TableRow(rootView.getContext());
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // rowInfoText[0] = time/rest
            if (piece.getTime() != 0) {
                rowInfoText[0] = VPM.formatTime(piece.getTime(),1);
            }
            else {
                rowInfoText[0] = "      ";
            }
            // Non-work pieces with a time get an "r" prefix on their time.
            if (!piece.getWork() && piece.getTime() != 0) {
                rowInfoText[0] = "r" + VPM.formatTime(piece.getTime(),1);
            }


            // rowInfoText[1] = distance/rest
            if (piece.getDistance() != 0) {
                rowInfoText[1] = piece.getDistance() + getActivity().getString(R.string.m_for_meters);
            }
            else {
                rowInfoText[1] = "      ";
            }
            // Split type 2 gets the rest prefix on its distance, even when the distance is blank.
            if (piece.getSplitType() == 2) {
                rowInfoText[1] = getActivity().getString(R.string.r_for_rest) + rowInfoText[1];
            }
            // rowInfoText[3] = stroke rate
            if (piece.getStrokeRate() != 0) {
                rowInfoText[3] = (""+ piece.getStrokeRate());
            }
            else {
                rowInfoText[3] =  "      ";
            }
            // rowInfoText[4] = HR
            if (piece.getHeartRate() != 0) {
                rowInfoText[4] =  ("" + piece.getHeartRate());
            } else {
                rowInfoText[4] = "      ";
            }

            // The adjustment works in pounds: with the kg setting, 80 becomes (int) 176.4 = 176;
            // any other setting uses the number as stored.
            if (weightSelection == 0) {
                weightInLb = (int) (weight * 2.20462);
            } else {
                weightInLb = (int) (weight);
            }

            // Factor (lb / 270) ^ 0.222, which is 1 at 270 lb and below 1 under it; for example,
            // 176 lb gives about 0.91.
            weightFactor = Math.pow(weightInLb / 270.0, .222);

            // Weight adjusted pace
            pace = piece.getPace() * weightFactor;


            // For type 100 the adjusted value is inverted before watts are derived;
            // piece.getPace() itself stays uninverted and is what convertSpeed receives.
            if (piece.getWorkoutType() == 100 && pace != 0) {
                pace = 1 / pace;
            } // On-water rowing

            int watts = 0;
            int cals = 0;

            // Watts = 2.8 / pace cubed, for example 0.2 gives 2.8 / 0.008 = 350. The adjusted
            // calories are stored calories minus 300 plus 1.714 times the weight in lb, for
            // example 1000 and 176 give 700 + 301 = 1001.
            if (pace != 0) {
                watts = (int) (2.8 / (pace * pace * pace));
                cals = (piece.getCalories() - 300) + (int) (weightInLb * 1.714);
            }

            // Print Pace
            if (piece.getPace() == 0) {
                rowInfoText[2] =  "      ";
            }
            else if (paceWattsCals == 0) {
                if (piece.getWorkoutType() == 100) {
                    pacewattscals.setText(speedString);
                    rowInfoText[2] = convertSpeed(piece.getPace(), piece.getStrokeRate());
                }
                else {
                    pacewattscals.setText(getActivity().getString(R.string.per_500m));
                    if (!weightAdjust) {
                        // Pace is shown as time per 500 m: stored pace times 500, or the
                        // weight-adjusted pace when the switch is on.
                        rowInfoText[2] = VPM.formatTime((piece.getPace() * 500),1);
                    } else {
                        rowInfoText[2] = VPM.formatTime((pace * 500),1);
                    }
                    // Leaves the pace cell blank when the shown pace is slower than 20:00 per
                    // 500 m (1200 s).
                    if ((weightAdjust ? pace : piece.getPace()) * 500 > 20 * 60) {
                        rowInfoText[2] = "";
                    }
                }
                // paceWattsCals = 1 -> Watts
            } else if (paceWattsCals == 1) {
                pacewattscals.setText(getActivity().getString(R.string.watts));
                if (piece.getWorkoutType() == 100) {
                    if (piece.getTime() == 0) {
                        rowInfoText[2] = "";
                    } else {
                        // For type 100, watts come from the calorie rate: calories divided by time
                        // / 3600, minus 300, times 1.1639 / 4, clamped at zero.
                        double rowerWatts = ((piece.getCalories() / (piece.getTime() / 3600)) - 300) * 1.1639 / 4;
                        if (rowerWatts < 0) {
                            rowerWatts = 0;
                        }
                        rowInfoText[2] = ("" + (int) rowerWatts);
                    }
                } else {
                    if (!weightAdjust) {
                        rowInfoText[2] = ("" + piece.getWatts());
                    } else {
                        rowInfoText[2] = ("" + watts);
                    }
                }
            } // paceWattsCals = 2 -> Calories per hour
            else if (paceWattsCals == 2) {
                pacewattscals.setText(getActivity().getString(R.string.cal_hr));
                if (piece.getWorkoutType() == 100) {
                    if (piece.getTime() == 0) {
                        rowInfoText[2] = "";
                    } else {
                        // Calories per hour for type 100 divide stored calories by time / 3600;
                        // other types show the stored or adjusted value directly.
                        cals = (int) (piece.getCalories() / (piece.getTime() / 3600));
                        rowInfoText[2] = ("" + cals);
                    }
                } else {
                    if (!weightAdjust) {
                        rowInfoText[2] = ("" + piece.getCalories());
                    } else {
                        rowInfoText[2] = ("" + cals);
                    }
                }
            } // paceWattsCals = 3 -> Calories
            else if (paceWattsCals == 3) {
                pacewattscals.setText(getActivity().getString(R.string.cal_cap));
                if (piece.getWorkoutType() == 100) {
                    if (piece.getTime() == 0) {
                        rowInfoText[2] = "";
                    } else {
                        rowInfoText[2] = ("" + piece.getCalories());
                    }
                } else {
                    if (!weightAdjust) {
                        // Total calories for non-type-100 pieces scale the per-hour figure by time
                        // / 3600; type 100 shows stored calories as they are.
                        rowInfoText[2] = ("" + (int) (piece.getCalories() * (piece.getTime() / 3600)));
                    } else {
                        rowInfoText[2] = ("" + (int) (cals * (piece.getTime() / 3600)));
                    }
                }
            }

            // Weight adjusted time for work splits after the first row
            int weightAdjustedTimeCell = 0;
            // The adjusted time is time * adjusted pace / stored pace, which is time times
            // weightFactor for non-type-100 pieces; for example, 120 s at factor 0.9 gives 108 s.
            // The -1 marker later colours that cell.
            if (pieceNumber > 0 && weightAdjust && piece.getSplitType() != 0 && piece.getWork()) {
                rowInfoText[0] = VPM.formatTime(piece.getTime() * pace / piece.getPace(), 1);
                weightAdjustedTimeCell = -1;
            }

            double textSizePixels = getResources().getDimension(R.dimen.font_size_logrow);
            int blankRow = 1;

            // Creating individual TextViews and adding them to the row here
            for (int k = 0; k < 5; k++) {
                // A piece with zero distance and zero time adds no cells, but its empty row is
                // still appended.
                if (piece.getDistance() != 0 || piece.getTime() != 0) {
                    blankRow = 0;
                }
                final TextView rowTextView = new TextView(rootView.getContext());
                // set some properties of rowTextView
                rowTextView.setText(rowInfoText[k]);
                rowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSizePixels);
                rowTextView.setTextColor(Color.BLACK);
                rowTextView.setTypeface(Typeface.DEFAULT_BOLD);
                rowTextView.setGravity(Gravity.RIGHT);
                rowTextView.setPadding(15, 5, 15, 5);
                rowTextView.setLayoutParams(
                        new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                // color particularly interesting cells
                if (weightAdjust && (k == 2 || (k == 0 && weightAdjustedTimeCell == -1))) {
                    rowTextView.setTextColor(getResources().getColor(R.color.DarkKhaki));
                }

                if (blankRow == 0) {
                    row.addView(rowTextView);
                }
            }

            // The first piece gets a light-blue background and never gets an adjusted time.
            if (pieceNumber == 0) {
                row.setBackgroundColor(getResources().getColor(R.color.C2LightBlueTop));
            }
            root.addView(row, new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            pieceNumber += 1;
        }
    }

    /**
     * Steps the mode 0, 1, 2, 3 and back to 0, then redraws at once.
     */
    public void pacewattscalspressed() {
        paceWattsCals = paceWattsCals + 1;
        if (paceWattsCals == 4) {
            paceWattsCals = 0;
        }
        printLogDetails();
    }

    /**
     * Formats an on-water speed using the factor and label from getSettings. A zero pace gives an
     * empty string. The stroke label gives pace * 60 / rate, for example 4 at rate 24 gives 10.00,
     * or 0 when the rate is not positive.
     */
    public String convertSpeed(double pace, double strokeRate) {
        double speed;

        if (pace == 0) {
            return "";
        }

        if (speedString.equals(getActivity().getString(R.string.m_per_str))) {

            if (strokeRate > 0) {
                speed = pace * 60.0 / strokeRate;
            }
            else {
                speed = 0;
            }

        } else if (speedString.equals(getActivity().getString(R.string.m500)) ||
                speedString.equals(getActivity().getString(R.string.per_km)) ||
                speedString.equals(getActivity().getString(R.string.per_mi))) {

            speed = 1 / pace * speedMultiplier;
            return VPM.formatTime(speed,0);
        }
        else {
            // Any other label multiplies by the factor and prints two decimals.
            speed = pace * speedMultiplier;
        }
        return String.format("%.2f", speed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final InputMethodManager imm;

        imm = (InputMethodManager) rootView.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);


        // The focused view, if any, provides the window token needed to close the soft keyboard.
        View v=getActivity().getCurrentFocus();

        int id = item.getItemId();

        switch (id) {
            // Only sets the flag; the next printLoop pass swaps in the editors and menu items.
            case R.id.editName:
                editNameMode = true;

            break;

            case R.id.saveName:
                editNameMode = false;

                // Writes the edited name and comment to the database under dateLong, then redraws
                // so the plain-text views show the saved values.
                String nameEditPlainText = ((EditText)rootView.findViewById(R.id.edittext_name)).getText().toString();
                dbErg.changeName(dateLong, nameEditPlainText);
                String commentPlainText = comments_et.getText().toString();

                dbErg.addCommentsAndMarkDirty(this.dateLong, commentPlainText);

                printLogDetails();

                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                break;

            // Leaves edit mode without writing anything.
            case R.id.cancelEdits:
                editNameMode = false;

                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * In compare mode no menu is inflated, so showOption and hideOption find no items and do
     * nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!compareWorkouts) {
            inflater.inflate(R.menu.details_options_menu, menu);
        }

        this.menu = menu;
    }

    /**
     * Tolerates calls from printLoop before the menu exists or when an item is absent.
     */
    private void hideOption(int id) {
        if (menu == null){
            return;
        }
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    private void showOption(int id) {
        if (menu == null){
            return;
        }
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * Switches to compare mode and shows the first key's workout. It needs the view to exist,
     * since it hides the date bar at once. A non-empty list forces a redraw and restarts the loop
     * after cancelling the old timer, so only one chain runs. An empty list changes only the mode
     * flag and bar, and leaves any running loop as it is.
     */
    public void setCompareList(ArrayList<Long> dates) {
        compareList = dates;
        compareWorkouts = true;
        rootView.findViewById(R.id.dateworkoutbar).setVisibility(View.GONE);
        if (compareList.size() > 0) {
            workoutToShow = compareList.get(0);
            dateLong = workoutToShow;
            detailsPageRendered = false;
            fullScreen = false;
            if (secondTimer != null) {
                secondTimer.cancel();
            }
            printLoop();
        } else {
            return;
        }

    }


    /**
     * Returning false leaves every touch event for other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

/*
 * Shows the workout log as a table of workout rows with a name filter. Ticking rows selects
 * workouts to delete, graph, show in detail, map or upload, and the view can also switch to
 * per-day, per-week, per-month or per-year totals of time and distance. Data comes from the piece
 * database shared through MainActivity. A 200 ms timer loop rebuilds the table when it has not
 * been drawn yet or a new workout was stored. Graph and details screens are child fragments, and
 * flags record which ones are attached so pause, rotation and detach can remove them. The tick
 * array is indexed by the row ids that printLogSummary assigns, so delete, compare, map and upload
 * all count rows the same way. Sync and upload run as background tasks that show a result dialog
 * and then redraw.
 */
package com.briviren.ergdata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.briviren.boatcoach.BuyList;
import com.briviren.boatcoach.GraphWorkout;
import com.briviren.boatcoach.GraphWorkoutLauncher;
import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.Map;
import com.briviren.boatcoach.R;
import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;
import com.briviren.strava.GpxMaker;
import com.briviren.sync.Sync2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LogBook extends Fragment implements View.OnTouchListener, View.OnClickListener {

    /**
     * Taken from MainActivity in onResume; the log itself only uses VPM's static members.
     */
    VPM vPM;
    /**
     * Shared piece database, assigned from MainActivity in onResume; it is null until then, which
     * the filter watcher checks.
     */
    DBAdapterPiece dbErg;
    DBAdapterGraphWorkoutData dbGraphData;

    String name;
    String password;
    Menu menu;
    Switch weightadjusttext;

    EditText filterBox;
    /**
     * Current filter text; the empty default matches every workout name.
     */
    String filter = "";

    /**
     * True from launching the full-screen launcher activity until the next onResume or
     * configuration change; while true, onAttach and onConfigurationChanged leave the child
     * fragments in place.
     */
    boolean fullScreen;

    FragmentManager fragmentManager;
    GraphWorkout graphFragment;
    /**
     * True while a GraphWorkout child has been added and not yet removed; graphOrDetails also uses
     * it to decide between the graph and details paths.
     */
    boolean graphFragmentVisible;
    boolean summationGraphVisible;

    DetailsFragment detailsFragment;
    /**
     * True while a DetailsFragment child is attached; removeFragment is what clears it.
     */
    boolean detailsFragmentVisible;
    boolean summationDetailsVisible;

    /**
     * Mirrors the last setUserVisibleHint value and is read by onAttach.
     */
    boolean screenVisibleNow;
    /**
     * Set by onConfigurationChanged so the next onAttach keeps the child fragments, then cleared
     * there.
     */
    boolean orientationChanged;

    /**
     * False forces the next printLoop tick to rebuild the table; initializelogbook sets it to
     * true.
     */
    boolean logbookRendered = false;
    String date;
    List<Piece> pieceList;
    /**
     * Date longs of the ticked workouts, in list order; these values are also the database keys
     * for the pieces.
     */
    ArrayList<Long> compareList;
    /**
     * One flag per displayed row, indexed by row id; it is rebuilt all false on every redraw, so a
     * redraw drops the selection.
     */
    boolean[] checkedForDeleteOrCompare;
    int idSelected;
    LinearLayout selectbar;
    TableLayout root;
    CountDownTimer secondTimer;
    int logScreenState;
    TextView logbook_title;
    String syncStatus;
    String stravaUploadResults;
    static SharedPreferences settingsFile;
    TableRow logSummaryHeader;
    ScrollView logSummaryScroll;
    /**
     * Scroll x and y saved on each row touch and restored after the next redraw.
     */
    int [] logSummaryScrollPosition = {0,0};
    View rootView;
    boolean summation;
    Sync2 sync;

    /**
     * One of the SummationPeriod constants; every log redraw resets it to day.
     */
    int summationPeriod;

    /**
     * CSV names for workout type codes 0 to 11, indexed by the code; code 100 is handled
     * separately in writeCSV.
     */
    String [] WorkoutTypeStrings = {"JustRowNoSplits", "JustRowSplits", "FixedDistanceNoSplits",
            "FixedDistanceSplits", "FixedTimeNoSplits", "FixedTimeSplits", "FixedTimeInterval",
            "FixedDistanceInterval", "VariableInterval", "VariableIntervalUndefinedRest",
            "FixedCalorieSplits", "FixedWattSecSplits"};

    /**
     * CSV names for split type codes 0 to 2; any other code is written as "rest".
     */
    String [] SplitTypeStrings = {"Time", "Distance", "RestDistance"};




    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup group, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called; the inflated menu is stored for showOption
        // and hideOption.
        setHasOptionsMenu(true);

        LinearLayout container = new LinearLayout(getActivity());
        // Rotation 0 or 2 (natural or upside down) picks the vertical layout, and 1 or 3 picks the
        // horizontal one. With attachToRoot true, inflate returns container itself, so rootView is
        // the same view this method returns.
        int rotate = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
        if (rotate == 0 || rotate == 2) {
            // Portrait mode
            rootView = layoutInflater.inflate(R.layout.logbook_vertical, container, true);
        }
        else {
            // Landscape mode
            rootView = layoutInflater.inflate(R.layout.logbook_horizontal, container, true);
        }

        // The child fragment container starts hidden; graph and details children are added into it
        // later.
        rootView.findViewById(R.id.logbook_child_fragment).setVisibility(View.GONE);

        getSettings();

        // onResume overwrites this with EditWorkouts.
        logScreenState = LogScreenState.ViewAllWorkouts;

        // Makes the first printLoop tick build the table.
        logbookRendered = false;

        filterBox = (EditText)rootView.findViewById(R.id.edittext_filter);
        filterBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter = s.toString();
                // Before onResume the database is null and the fragment may be detached, so the
                // text is stored and drawn on the next full redraw instead.
                if (getActivity() != null && dbErg != null) {
                    printLogSummary();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return container;
    }

    /**
     * While the page is visible, rotation is unlocked; otherwise child fragments are removed,
     * except right after a rotation or while a full-screen launcher is up.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (screenVisibleNow) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else {
            if (!orientationChanged && !fullScreen) {
                graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
            }

            if (!orientationChanged && !fullScreen) {
                detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
            }
        }
        // A rotation only protects the fragments for a single attach.
        orientationChanged = false;
    }


    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        screenVisibleNow = isVisibleToUser;
    }

    /**
     * Removes the child fragment when the flag says it is attached and returns the new flag value,
     * which is false on both paths. Callers must assign the result back to their flag.
     */
    public boolean removeFragment(boolean fragmentVisible, Fragment fragment) {
        if (fragmentVisible) {
            fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            if (fragment != null) {
                // commitAllowingStateLoss lets this run from onPause or detach, after state may
                // already be saved.
                fragmentTransaction.remove(fragment).commitAllowingStateLoss();
            }
            fragmentVisible = false;
        }
        return fragmentVisible;
    }

    /**
     * Unless a full-screen launcher is up, drops both child fragments, asks the activity to redraw
     * and returns to the log view. orientationChanged then stops the following onAttach from
     * removing fragments a second time.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!fullScreen) {
            graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
            detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
        }
        ((MainActivity) getActivity()).redraw();
        fullScreen = false;
        orientationChanged = true;
        summation = false;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The fragment owns none of these; it reuses the instances held statically by
        // MainActivity.
        dbErg = MainActivity.dbErg;
        dbGraphData = MainActivity.dbGraphData;
        vPM = MainActivity.vPM;

        dbErg.open();

        logScreenState = LogScreenState.EditWorkouts;

        fullScreen = false;

        // Starts the redraw loop, which keeps running until onPause cancels the timer.
        printLoop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the redraw loop; without this, printLoop would keep rescheduling itself while
        // paused.
        if (secondTimer != null) secondTimer.cancel();
        graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
        detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
        // Returns the screen to the plain log view with both buttons unhighlighted, so the next
        // resume starts from the list.
        summation = false;
        rootView.findViewById(R.id.logbook_child_fragment).setVisibility(View.GONE);
        rootView.findViewById(R.id.graphButton)
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
        rootView.findViewById(R.id.detailsButton)
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
        rootView.findViewById(R.id.summationcontainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.logbookcontainer).setVisibility(View.VISIBLE);
    }


    /**
     * Each run starts a new 200 ms timer whose onFinish calls printLoop again, so the body repeats
     * about five times a second on the main thread. secondTimer always holds the latest timer, the
     * one onPause cancels.
     */
    public void printLoop() {

        secondTimer = new CountDownTimer(200, 200) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                printLoop();
            }

        }.start();


        getSettings();

        // VPM.storedNewWorkout is a static flag; clearing it right after the redraw means each
        // stored workout causes one rebuild.
        if (!logbookRendered || VPM.storedNewWorkout) {
            printLogSummary();
            VPM.storedNewWorkout = false;
        }

        // Menu items are reset on every tick, and the fullscreen item stays hidden in both
        // branches.
        showOption(R.id.syncWorkouts);
        showOption(R.id.emailWorkouts);
        showOption(R.id.getInfo);
        hideOption(R.id.fullscreen);
        if (summation) {
            hideOption(R.id.fullscreen);
        }
    }

    /**
     * Reads the sign-in name and password keys from the shared settings; a missing key gives an
     * empty string.
     */
    public void getSettings() {
        settingsFile = MainActivity.settingsFile;
        name = settingsFile.getString("nameC2", "");
        password = settingsFile.getString("passwordC2", "");

    }

    /**
     * Screen state codes held in logScreenState.
     */
    public class LogScreenState {
        static final int ViewAllWorkouts = 0;
        static final int EditWorkouts = 1;
        static final int ViewDetails = 2;
    }

    /**
     * Looks up the table views and wires every button to this fragment's onClick. It returns false
     * when the layout has no root table, and printLogSummary then stops before building rows. On
     * success it also shows the log container, hides summation, clears all rows and resets the
     * period to day.
     */
    public boolean initializelogbook() {
        root = (TableLayout) rootView.findViewById(R.id.root);
        if (root == null) return false;
        logSummaryHeader = (TableRow) rootView.findViewById(R.id.logsummaryheader);
        logSummaryScroll = (ScrollView) rootView.findViewById(R.id.scroll);
        selectbar = (LinearLayout ) rootView.findViewById(R.id.select_bar);
        final int startColor = 0xFFFF5510;
        final int endColor = 0xFFFF0510;
        GradientDrawable gd1 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor,endColor});
        gd1.setCornerRadii(new float[] {30,30,30,30,30,30,30,30});
        gd1.setStroke(4, startColor);

        // Listeners are attached again on every redraw; since the listener is this same object
        // each time, repeating it has no further effect.
        rootView.findViewById(R.id.deleteButton).setOnClickListener(this);
        rootView.findViewById(R.id.graphButton).setOnClickListener(this);
        rootView.findViewById(R.id.detailsButton).setOnClickListener(this);
        rootView.findViewById(R.id.mapButton).setOnClickListener(this);
        rootView.findViewById(R.id.radioweek).setOnClickListener(this);
        rootView.findViewById(R.id.radiomonth).setOnClickListener(this);
        rootView.findViewById(R.id.radioday).setOnClickListener(this);
        rootView.findViewById(R.id.radioyear).setOnClickListener(this);
        rootView.findViewById(R.id.summationdetailsButton).setOnClickListener(this);
        rootView.findViewById(R.id.summationgraphButton).setOnClickListener(this);
        rootView.findViewById(R.id.summationcontainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.logbookcontainer).setVisibility(View.VISIBLE);
        logbookRendered = true;
        root.removeAllViews();
        summationPeriod = SummationPeriod.day;

        return true;
    }


    /**
     * Rebuilds the whole table from dbErg.getTotals(), one row per piece not marked for deletion,
     * then restores the scroll position.
     */
    public void printLogSummary() {

        dbErg.open();

        // The table uses getTotals; the CSV export uses getAll.
        pieceList = dbErg.getTotals();

        // Sized to the full list, marked pieces included, so every row id fits; slots past the
        // number of shown rows stay false.
        checkedForDeleteOrCompare = new boolean[pieceList.size()];
        // This comes after the array is rebuilt, so a failed layout lookup still leaves all ticks
        // cleared.
        if (!initializelogbook()) return;
        logSummaryHeader.setVisibility(View.VISIBLE);

        double newscale = getResources().getDimension(R.dimen.font_size_logrow);

        int i = 0;

        for (final Piece piece : pieceList) {

            if (piece.isMarkedForDeletion()) continue;

            final TableRow tr = new TableRow(rootView.getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tr.setLayoutParams(lp);
            // The row id equals the number of unmarked pieces before this one; delete and
            // getCompareList count the same way, so id i and their index j point to the same
            // piece.
            tr.setId(i);
            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The clicked row's id is its index into the tick array.
                    int x = view.getId();
                    checkedForDeleteOrCompare[x] = !checkedForDeleteOrCompare[x];
                    View v = rootView.findViewById(x);
                    if (checkedForDeleteOrCompare[x]) {
                        v.setBackgroundColor(getResources().getColor(R.color.yellow));
                    }
                    else {
                        // Workout type 100 rows are drawn light grey (see below), so unticking one
                        // restores grey instead of white.
                        if (piece.getWorkoutType() == 100) {
                            v.setBackgroundColor(getResources().getColor(R.color.LightGrey));
                        }
                        else v.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }
            });

            String workoutName;
            String distance_time;
            String date1;

            // Drops the first two characters and keeps the next nine; the date string needs at
            // least 11 characters or substring throws.
            date1 = piece.getDate().substring(2, 11);

            workoutName = (piece.getWorkoutName());
            // A missing name is shown and filtered as the literal text "null".
            if (workoutName == null) workoutName = "null";
            // Math.min keeps names shorter than 14 characters whole; for example, a 20 character
            // name keeps its first 14.
            String shortWorkoutName = workoutName.substring(0, Math.min(14, workoutName.length()));

            // Split type 0 shows distance in meters; any other split type shows the formatted
            // time.
            if (piece.getSplitType() == 0) {
                distance_time = piece.getDistance() +
                        getActivity().getString(R.string.m_for_meters);
            }
            else {
                distance_time = VPM.formatTime(piece.getTime(), 1);
            }

            // Strings for the row's columns
            String[] tv_list_content = { date1, shortWorkoutName, distance_time, ">  "};
            // Three cells per row; equal weights of 1.0 make the columns share the row width.
            for (int j = 0; j <= 2; j++) {
                // Creating a TextView and filling it with the next String from tv_list_content
                TextView tv = new TextView(rootView.getContext());
                tv.setText(tv_list_content[j]);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) newscale);
                tv.setTextColor(Color.BLACK);
                // Some layout settings for each TextView in the row
                switch (j) {
                    case 0:
                        tv.setPadding(10, 10, 5, 10);
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        break;
                    case 1:
                        tv.setPadding(5, 10, 5, 10);
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        break;
                    case 2:
                        tv.setPadding(5, 10, 10, 10);
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        break;
                }
                TableRow.LayoutParams mlp = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                tv.setLayoutParams(mlp);
                // bold text
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tr.addView(tv);
            }
            // Overwrites the piece's id in the in-memory list with its row index.
            piece.setId(i);
            tr.setOnTouchListener(this);
            if (piece.getWorkoutType() == 100) {
                tr.setBackgroundColor(getResources().getColor(R.color.LightGrey));
            }
            // The match is case-insensitive, and an empty filter matches every name. A row that
            // fails the filter is not added, but i still advances, so later row ids stay in step
            // with the delete and compare walks.
            if (workoutName.toUpperCase().contains(filter.toUpperCase()))
                root.addView(tr, new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            i++;
        }


        // Posting defers the scroll until after layout, when the rebuilt rows give the view
        // something to scroll; the position comes from the last onTouch.
        logSummaryScroll.post(new Runnable() {
            @Override
            public void run() {
                logSummaryScroll.scrollTo(logSummaryScrollPosition[0], logSummaryScrollPosition[1]);
            }
        });

    }


    /**
     * Marks every ticked, currently shown workout for deletion in the database, keyed by its date
     * long, and redraws. Marked pieces stay in the database but are skipped by the table, the CSV
     * and the summation.
     */
    public void delete() {
        int j = 0;
        for (int i=0; i< pieceList.size(); i++) {
            // Must only delete those from currently displayed workout names
            Piece piece = pieceList.get(i);
            if (piece.isMarkedForDeletion()) continue;
            // j counts only unmarked pieces, the same count that set the row ids, so it indexes
            // the tick array correctly.
            if (checkedForDeleteOrCompare[j]) {
                long workoutId = piece.getDateLong();
                dbErg.setPieceMarkedForDeletion(workoutId);
            }
            j++;
        }
        // The redraw leaves out the newly marked pieces and clears all ticks.
        printLogSummary();
    }

    /**
     * Collects the date longs of the ticked rows, walking the list with the same unmarked-only
     * count as delete; the result is also stored in compareList.
     */
    private ArrayList<Long> getCompareList() {
        compareList = new ArrayList<>();
        int j = 0;
        for (int i = 0; i < pieceList.size(); i++) {
            if (pieceList.get(i).isMarkedForDeletion()) continue;
            if (checkedForDeleteOrCompare[j]) {
                compareList.add(pieceList.get(i).getDateLong());
            }
            j++;
        }
        return compareList;
    }



    /**
     * Runs after the graph or details button has attached its child fragment, and picks its path
     * from the visibility flags. Graphing needs the graph purchase, and graphing more than one
     * workout needs the analytics purchase. Details takes exactly one workout. Each path launches
     * GraphWorkoutLauncher with the date longs and a graph flag. Nothing happens when no row is
     * ticked.
     */
    public void graphOrDetails() {
        compareList = getCompareList();
        if (compareList.size() == 0) return;
        if (graphFragmentVisible) {
            // Without the graph purchase the purchase list opens in place of the graph.
            if (!MainActivity.settingsFile.getBoolean("premium_graph_purchased", false)) {
                Intent intent = new Intent(getActivity(), BuyList.class);
                startActivity(intent);
                return;
            }
            // Comparing more than one workout also needs premium_analytics_purchased; without it
            // a toast is shown and only the first ticked workout is graphed.
            if (compareList.size() > 1 && !MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false)) {
                Toast.makeText(rootView.getContext(), getActivity().getString(R.string.to_graph_more_than_one_workout), Toast.LENGTH_LONG).show();
                Long firstTicked = compareList.get(0);
                compareList = new ArrayList<>();
                compareList.add(firstTicked);
            }
            Intent intent = new Intent(getActivity(), GraphWorkoutLauncher.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("compareList", compareList);
            bundle.putBoolean("graph", true);
            bundle.putInt("workoutType", 0);
            intent.putExtras(bundle);
            // Both child fragments are removed before the launcher starts; fullScreen then keeps
            // onAttach and onConfigurationChanged from acting on them until onResume.
            fullScreen = true;
            graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
            detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
            startActivity(intent);
        }
        else if (detailsFragmentVisible) {
            // For example, ticking two rows and pressing details only shows a toast; nothing is
            // launched.
            if (compareList.size() > 1) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                Toast.makeText(rootView.getContext(),
                        getActivity().getString(R.string.can_only_display_one_workout),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                Intent intent = new Intent(getActivity(), GraphWorkoutLauncher.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("compareList", compareList);
                bundle.putBoolean("graph", false);
                bundle.putInt("workoutType", 0);
                bundle.putBoolean("blah", false);
                ArrayList<Long> test = new ArrayList<>();
                test.add(1L);
                bundle.putSerializable("test", test);
                intent.putExtras(bundle);
                fullScreen = true;
                graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
                detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touch comes before click, so the scroll position is saved before the row's click
        // listener runs. Returning false lets the click still be delivered.
        logSummaryScrollPosition = new int[]{logSummaryScroll.getScrollX(), logSummaryScroll.getScrollY()};
        idSelected = view.getId();
        if (logScreenState == LogScreenState.ViewAllWorkouts &&
                motionEvent.getAction() == MotionEvent.ACTION_UP) {
        }
        return false;
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        inflater.inflate(R.menu.logbook_options_menu, menu);
    }

    /**
     * Both helpers do nothing until onCreateOptionsMenu has stored the menu, or when the item is
     * not in it.
     */
    private void hideOption(int id) {
        if (menu == null) return;
        MenuItem item = menu.findItem(id);
        if(item != null) item.setVisible(false);
    }

    private void showOption(int id) {
        if (menu == null) return;
        MenuItem item = menu.findItem(id);
        if(item != null) item.setVisible(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.emailWorkouts:
                emailWorkouts();
                break;
            case R.id.syncWorkouts:
                // Sync runs off the main thread; its onPostExecute shows the result and redraws.
                new synchronize().execute();
                break;
            case R.id.upload_selected_to_strava:
                new sendWorkoutToStrava().execute();
                break;
            // Switches to the summation view with the details table selected, so printSummation
            // builds a table rather than feeding the graph.
            case R.id.summation:
                summation = true;
                rootView.findViewById(R.id.summationcontainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.logbookcontainer).setVisibility(View.GONE);
                summationDetailsVisible = true;
                summationGraphVisible = false;
                rootView.findViewById(R.id.summationdetailsButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.button_enabled));
                rootView.findViewById(R.id.summationgraphButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
                rootView.findViewById(R.id.summationtitlebar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.summationscroll).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.summation_child_fragment).setVisibility(View.GONE);
                if (summation) {
                    printSummation();
                }
                else printLogSummary();
                break;
            // Returns to the log list and removes any graph child; a details child stays attached.
            case R.id.log:
                summation = false;
                rootView.findViewById(R.id.logbook_child_fragment).setVisibility(View.GONE);
                rootView.findViewById(R.id.graphButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
                rootView.findViewById(R.id.detailsButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
                rootView.findViewById(R.id.summationcontainer).setVisibility(View.GONE);
                rootView.findViewById(R.id.logbookcontainer).setVisibility(View.VISIBLE);
                graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
                break;
            case R.id.getInfo:
                Uri uri = Uri.parse("http://www.product-info.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Handles the action buttons and the summation period radio buttons; table rows use their own
     * click listener instead.
     */
    @Override
    public void onClick(View view) {
        idSelected = view.getId();
        if (idSelected == 0) {
            printLogSummary();
            return;
        }
        FragmentTransaction fragmentTransaction;
        Bundle bundle;

        // One transaction is prepared for each click, but only the graph, details and summation
        // graph cases add to it and commit it.
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        bundle = new Bundle();
        bundle.putString("hello", "hello");

        switch(view.getId()) {
            case R.id.deleteButton:
                if (getActivity() == null || getActivity().isFinishing()) break;
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getActivity().getString(R.string.delete_workouts))
                        .setPositiveButton(getActivity().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                delete();
                            }

                        }).setNegativeButton(getActivity().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });

                alert.create().show();
                break;

            case R.id.graphButton:
                // Graph and details share one container, so the other child is removed first.
                detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
                if (!graphFragmentVisible) {
                    graphFragment = new GraphWorkout();
                    graphFragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.logbook_child_fragment, graphFragment).commitAllowingStateLoss();
                    graphFragmentVisible = true;
                }
                // Runs the add at once so the child is attached before graphOrDetails launches the
                // full-screen view.
                getChildFragmentManager().executePendingTransactions();
                graphOrDetails();
                break;

            case R.id.detailsButton:
                graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
                if (!detailsFragmentVisible) {
                    detailsFragment = new DetailsFragment();
                    bundle.putBoolean("blah", false);
                    ArrayList<Long> test = new ArrayList<>();
                    test.add(1L);
                    bundle.putSerializable("test", test);
                    detailsFragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.logbook_child_fragment, detailsFragment).commitAllowingStateLoss();
                    detailsFragmentVisible = true;
                }
                getChildFragmentManager().executePendingTransactions();
                graphOrDetails();
                break;

            case R.id.mapButton:
                // The map needs its purchase; without it, a toast is shown and the purchase list
                // opens.
                if (!MainActivity.settingsFile.getBoolean("premium_map_purchased", false)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.map_upgrade_required), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), BuyList.class);
                    startActivity(intent);
                    return;
                }
                Intent map = new Intent(getActivity(), Map.class);
                compareList = getCompareList();
                if (compareList.size() == 0) {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.please_select_workout_to_map),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each ticked piece is looked up by its date long. One indoor workout blocks the
                // whole map launch, so for example ticking two outdoor rows and one erg row only
                // shows a toast.
                for (long workoutID : compareList) {
                    if (!dbErg.getPiece(workoutID).isOutDoorExercise()) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.cant_map_erg_workouts),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                bundle.putSerializable("compareList", compareList);
                map.putExtras(bundle);
                startActivity(map);
                break;

            case R.id.summationdetailsButton:
                // Shows the period table, hides the graph container and highlights the details
                // button.
                summationDetailsVisible = true;
                summationGraphVisible = false;
                rootView.findViewById(R.id.summationdetailsButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.button_enabled));
                rootView.findViewById(R.id.summationgraphButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
                rootView.findViewById(R.id.summationtitlebar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.summationscroll).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.summation_child_fragment).setVisibility(View.GONE);
                printSummation();
                break;

            case R.id.summationgraphButton:
                summationDetailsVisible = false;
                summationGraphVisible = true;
                rootView.findViewById(R.id.summationdetailsButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbackground));
                rootView.findViewById(R.id.summationgraphButton)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.button_enabled));
                rootView.findViewById(R.id.summationtitlebar).setVisibility(View.GONE);
                rootView.findViewById(R.id.summationscroll).setVisibility(View.GONE);
                rootView.findViewById(R.id.summation_child_fragment).setVisibility(View.VISIBLE);
                // Any log-view children are removed, and a new GraphWorkout goes into the
                // summation container. The pending transaction is run at once so printSummation
                // can hand it the points straight away.
                detailsFragmentVisible = removeFragment(detailsFragmentVisible, detailsFragment);
                graphFragmentVisible = removeFragment(graphFragmentVisible, graphFragment);
                graphFragment = new GraphWorkout();
                graphFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.summation_child_fragment, graphFragment).commitAllowingStateLoss();
                graphFragmentVisible = true;
                getChildFragmentManager().executePendingTransactions();
                printSummation();
                break;

            case R.id.radioweek:
                // Week, month and year totals need the analytics purchase; without it the radio
                // group is reset to day, the purchase list opens, and summationPeriod keeps its
                // old value.
                if (!MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false)) {
                    RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.radioday);
                    radioButton.setChecked(true);
                    Intent intent = new Intent(getActivity(), BuyList.class);
                    startActivity(intent);
                    return;
                }
                summationPeriod = SummationPeriod.week;
                printSummation();
                break;

            case R.id.radiomonth:
                if (!MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false)) {
                    RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.radioday);
                    radioButton.setChecked(true);
                    Intent intent = new Intent(getActivity(), BuyList.class);
                    startActivity(intent);
                    return;
                }
                summationPeriod = SummationPeriod.month;
                printSummation();
                break;

            case R.id.radioday:
                // Day totals are available without any purchase.
                summationPeriod = SummationPeriod.day;
                printSummation();
                break;

            case R.id.radioyear:
                if (!MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false)) {
                    RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.radioday);
                    radioButton.setChecked(true);
                    Intent intent = new Intent(getActivity(), BuyList.class);
                    startActivity(intent);
                    return;
                }
                summationPeriod = SummationPeriod.year;
                printSummation();
                break;
        }
    }

    /**
     * Period codes used by printSummation for grouping and for its date format.
     */
    public class SummationPeriod {
        public static final int day = 0;
        public static final int week = 1;
        public static final int month = 2;
        public static final int year = 3;
    }


    /**
     * Writes logbook.csv and offers it through a share chooser, prefilled with the address stored
     * under the "email" setting (empty when unset).
     */
    public void emailWorkouts() {
        settingsFile = MainActivity.settingsFile;
        String email = settingsFile.getString("email", "");
        writeCSV();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/xml");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.boatcoach_logbook));
        String filelocation = getContext().getFilesDir() + "/logbook.csv";
        File file = new File(filelocation);
        // The file is shared as a content URI; the authority string must match a FileProvider the
        // app declares.
        Uri uri = FileProvider.getUriForFile(getContext(), "com.briviren.boatcoach.provider", file);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.heres_your_boatcoach_logbook));
        startActivity(Intent.createChooser(i, "Email:"));
    }




    /**
     * Overwrites logbook.csv in the app's files directory with every piece from dbErg.getAll()
     * that is not marked for deletion, one line per piece.
     */
    public void writeCSV() {
        OutputStreamWriter out = null;
        try {
            File data = getContext().getFilesDir();
            String csvstring = data.toString() + "/logbook.csv";
            File outfile = new File(csvstring);
            // createNewFile does nothing if the file exists; the FileOutputStream below truncates
            // it, so each export replaces the last one.
            outfile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outfile);
            out = new OutputStreamWriter(fos);
            out.append("Date, Workout Name, Workout Type, Piece Number, Split Type, Time(s), Distance(m), Speed(m/s), Watts, Calories, Stroke Rate, Heart Rate\n");
            for (Piece piece : dbErg.getAll()) {
                if (piece.isMarkedForDeletion()) continue;
                String workoutType = "null";
                String splitType = "null";
                int workoutTypeInt, splitTypeInt;
                String speed = "0";

                workoutTypeInt = piece.getWorkoutType();
                // Codes 0 to 11 map through WorkoutTypeStrings, 100 becomes "RowingOnTheWater",
                // and any other code stays "null".
                if (workoutTypeInt < WorkoutTypeStrings.length) {
                    workoutType = WorkoutTypeStrings[piece.getWorkoutType()];
                }
                else if (piece.getWorkoutType() == 100) {
                    workoutType = "RowingOnTheWater";
                }


                splitTypeInt = piece.getSplitType();
                // Split codes outside 0 to 2 are written as "rest", so three or -1 both give
                // "rest".
                if (splitTypeInt < SplitTypeStrings.length && splitTypeInt >= 0) {
                    splitType = SplitTypeStrings[piece.getSplitType()];
                }

                else splitType = "rest";
                // Speed is the inverse of pace: a pace of 0.5 gives "2.000". On-the-water pieces
                // (100) already hold the speed. A pace of zero or below leaves speed at "0".
                if (piece.getPace() > 0) {
                    speed = String.format("%.3f", piece.getWorkoutType() == 100 ? piece.getPace() : 1.0 / piece.getPace());
                }
                String name = piece.getWorkoutName();
                // a name with a comma is quoted, so it stays one field
                if (name != null && name.contains(",")) name = "\"" + name.replace("\"", "\"\"") + "\"";
                // Only the name field is quoted; the workout type is joined with a bare comma and
                // the other fields with comma and space, so readers should trim fields.
                out.append(piece.getDate() + ", " + name + ", " + workoutType +
                        "," + piece.getPieceNumber() + ", " +
                        splitType + ", " + piece.getTime() + ", " +
                        piece.getDistance() + ", " + speed +
                        ", " + piece.getWatts() + ", " + piece.getCalories() +
                        ", " + piece.getStrokeRate() + ", " + piece.getHeartRate() + "\n");
            }
            out.close();
            fos.close();
        }
        catch(SQLiteException e1) {
            Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");

        } catch (IOException e) {
            if (getActivity() == null || getActivity().isFinishing()) return;
            Toast.makeText(getActivity(),"Unable to create file" + e, Toast.LENGTH_SHORT).show();
        } finally {
            // closes the file after an error too; after the closes above this does nothing
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
    }

    /**
     * Runs Sync2 against the shared databases off the main thread and keeps its status text for
     * the dialog.
     */
    private class synchronize extends AsyncTask<Void, Integer, Void> {
        @Override
        protected synchronized Void doInBackground(Void... arg) {
            sync = new Sync2(getActivity(), dbErg, dbGraphData);
            syncStatus=sync.synchronize();
            return null;
        }


        @Override
        protected void onPostExecute(Void value){
            if (getActivity() == null || getActivity().isFinishing()) return;
            AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();
            alertDialog.setTitle(getActivity().getString(R.string.concept2_online_logbook_status));
            alertDialog.setMessage(syncStatus);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            alertDialog.show();

            // Sync may have changed the stored pieces, so the table is rebuilt after the dialog
            // opens.
            printLogSummary();
        }

        @Override
        protected void onProgressUpdate(Integer... value){

        }
    }

    private class sendWorkoutToStrava extends AsyncTask<Void, Integer, Void> {
        // The row selection, read when the task is made, on the UI thread that redraws the list.
        final ArrayList<Long> selected = getCompareList();
        @Override
        protected synchronized Void doInBackground(Void... arg) {
            // Publishes the selection taken when the task was made, so rows ticked or cleared
            // later do not change this upload.
            compareList = selected;
            GpxMaker gpxMaker = new GpxMaker(getActivity(), getActivity(), compareList);
            // The returned text is shown as-is in the result dialog.
            stravaUploadResults = gpxMaker.generateGPX();
            return null;
        }


        @Override
        protected void onPostExecute(Void result){
            if (getActivity() == null || getActivity().isFinishing()) return;
            AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();
            alertDialog.setTitle(getActivity().getString(R.string.strava_sync_status));
            alertDialog.setMessage(stravaUploadResults);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.show();
            printLogSummary();
        }

        @Override
        protected void onProgressUpdate(Integer... value){

        }
    }




    /**
     * One bar or table row of the summation: total seconds and meters for a period, and the
     * period's first day at GMT midnight.
     */
    public class SummationPoint {
        public int seconds;
        public double meters;
        public Calendar cal;
    }

    /**
     * Groups unmarked pieces into periods of summationPeriod and totals time and distance for
     * each. The totals go to the graph child when the graph view is selected, or into the
     * summation table otherwise. Pieces are taken in list order. One whose day comes before the
     * open period's start closes that period and opens a new one, and any other piece is added to
     * the open period, so grouping holds when the list runs newest to oldest.
     */
    public void printSummation() {
        Calendar calendar = Calendar.getInstance();
        // GMT for both the calendar and the parser keeps day numbers free of local offsets and
        // daylight saving.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat ft =
                new SimpleDateFormat ("yyyy-MM-dd HH:mm");
        // Read in GMT like the calendar, so each workout counts on the day its date names
        ft.setTimeZone(TimeZone.getTimeZone("GMT"));
        pieceList = dbErg.getTotals();
        // An empty list leaves the table or graph as it was.
        if (pieceList.size() == 0) return;

        List<SummationPoint> summationPoints = new ArrayList<>();

        SummationPoint summationPoint = null;
        // Larger than any day number, so the first piece always opens a period.
        int currentPeriodStart = 999999999;
        int currentValue;
        boolean firstTime = true;

        for (Piece piece : pieceList) {


            if (piece.isMarkedForDeletion()) continue;
            String date = piece.getDate();
            try {
                // On a parse failure the calendar keeps its previous time, so that piece counts on
                // the previously parsed day, or on the current time when it is the first piece.
                calendar.setTime(ft.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Whole days since 1970 at GMT; milliseconds are divided by 1000, 60, 60 and 24.
            currentValue = (int) (calendar.getTimeInMillis()/1000/60/60/24);
            if (currentValue < currentPeriodStart) {
                // The period that was open is complete; the very first piece has nothing to close
                // yet.
                if (!firstTime) summationPoints.add(summationPoint);

                // For month, a piece on the 15th gives 14 and moves back to the 1st; for year,
                // DAY_OF_YEAR minus one moves back to the first day of January.
                int daysIntoMonth = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a week moves back
                // between zero and six days, to its Sunday.
                int daysIntoWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int daysIntoYear = calendar.get(Calendar.DAY_OF_YEAR) - 1;
                // move to the first day of the period containing this piece
                switch (summationPeriod) {
                    case SummationPeriod.day:
                        break;
                    case SummationPeriod.week:
                        // For example, a Wednesday has DAY_OF_WEEK 4, so its day number moves back
                        // 3 to the Sunday that starts its week.
                        currentValue -= daysIntoWeek;
                        break;
                    case SummationPeriod.month:
                        currentValue -= daysIntoMonth;
                        break;
                    case SummationPeriod.year:
                        currentValue -= daysIntoYear;
                        break;
                    default:
                        currentValue = currentPeriodStart;
                        break;
                }
                // Only the graph gets zero points for empty periods; the table shows just periods
                // that have workouts.
                if (summationGraphVisible & !firstTime) {
                    // add empty points for the periods between the previous one and this one
                    while (true) {
                        // Stepping back one day lands in the previous period, and the switch then
                        // moves to that period's first day. For days, with the last start at 50
                        // and a new piece on day 47, this yields 49 and 48 as zero points and
                        // stops at 47.
                        currentPeriodStart--;
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                        cal.setTimeInMillis(currentPeriodStart * (long) 1000 * 60 * 60 * 24);

                        daysIntoMonth = cal.get(Calendar.DAY_OF_MONTH) - 1;
                        daysIntoWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                        daysIntoYear = cal.get(Calendar.DAY_OF_YEAR) - 1;
                        switch (summationPeriod) {
                            case SummationPeriod.week:
                                currentPeriodStart -= daysIntoWeek;
                                break;
                            case SummationPeriod.month:
                                currentPeriodStart -= daysIntoMonth;
                                break;
                            case SummationPeriod.year:
                                currentPeriodStart -= daysIntoYear;
                                break;
                        }
                        // Reaching the new piece's period or passing it ends the gap; that period
                        // gets its own point below.
                        if (currentPeriodStart <= currentValue) break;

                        SummationPoint emptyPoint = new SummationPoint();
                        emptyPoint.seconds = 0;
                        emptyPoint.meters = 0;
                        emptyPoint.cal = Calendar.getInstance();
                        emptyPoint.cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                        emptyPoint.cal.setTimeInMillis(currentPeriodStart * (long) 1000 * 60 * 60 * 24);
                        summationPoints.add(emptyPoint);
                    }
                }
                // The new period starts with this piece's time and distance, and its start day
                // becomes the bound for the next comparison.
                summationPoint = new SummationPoint();
                summationPoint.seconds += piece.getTime();
                summationPoint.meters += piece.getDistance();
                summationPoint.cal = Calendar.getInstance();
                summationPoint.cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                summationPoint.cal.setTimeInMillis(currentValue * (long) 1000 * 60 * 60 * 24);
                currentPeriodStart = currentValue;
            }
            else {
                // Same period as the open point, so the piece adds to its totals.
                summationPoint.seconds += piece.getTime();
                summationPoint.meters += piece.getDistance();
            }

            firstTime = false;
        }

        // every piece was marked for deletion
        if (firstTime) return;

        // The last open period is added here, since no earlier piece closed it.
        summationPoints.add(summationPoint);

        // In graph mode graphFragment is the child that the summation graph button has just added;
        // the table is not touched.
        if (summationGraphVisible) {
            graphFragment.setSummationList(summationPeriod, summationPoints);
            return;
        }

        // The table is cleared first, so each call replaces the earlier rows.
        TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.summationtable);
        tableLayout.removeAllViews();
        double newscale = getResources().getDimension(R.dimen.font_size_logrow);

        // Day and week rows both show a full date, with a week shown as its starting Sunday; month
        // rows show year and month, and year rows only the year.
        SimpleDateFormat periodFormat=null;
        switch (summationPeriod) {
            case SummationPeriod.day:
                periodFormat = new SimpleDateFormat("yyyy-MMM-dd");
                break;
            case SummationPeriod.week:
                periodFormat = new SimpleDateFormat("yyyy-MMM-dd");
                break;
            case SummationPeriod.month:
                periodFormat = new SimpleDateFormat("yyyy-MMM");
                break;
            case SummationPeriod.year:
                periodFormat = new SimpleDateFormat("yyyy");
                break;
        }
        periodFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        for (SummationPoint point : summationPoints) {
            final TableRow tr = new TableRow(rootView.getContext());
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tr.setLayoutParams(lp);


            // Distance is shown in kilometers with two decimals, so 12345 meters prints as 12.35,
            // using the default locale's decimal separator.
            String[] tv_list_content = {periodFormat.format(point.cal.getTime())
                    , VPM.formatTime(point.seconds, 0)
                    , String.format("%.2f", point.meters / 1000.)};

            // Iterate over the String array and create a new TextView for every String in the array
            for (int j = 0; j <= 2; j++) {
                // Creating a TextView and filling it with the next String from tv_list_content
                TextView tv = new TextView(rootView.getContext());
                tv.setText(tv_list_content[j]);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) newscale);
                tv.setTextColor(Color.BLACK);
                // Some layout settings for each TextView in the row
                switch (j) {
                    case 0:
                        tv.setPadding(10, 10, 5, 10);
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        break;
                    case 1:
                        tv.setPadding(5, 10, 5, 10);
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        break;
                    case 2:
                        tv.setPadding(5, 10, 10, 10);
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        break;
                }
                TableRow.LayoutParams mlp = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                tv.setLayoutParams(mlp);
                // bold text
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tr.addView(tv);
            }

            // adds rows to table
            tableLayout.addView(tr, new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Only calls the base class; the timer and child fragments are already handled in onPause.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

}

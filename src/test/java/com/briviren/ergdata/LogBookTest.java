/*
 * Tests the logbook page of MainActivity under Robolectric. setUp stores four workouts in the
 * piece database, starts the activity in erg mode, moves the pager to the logbook page and finds
 * the LogBook fragment, and each test then drives it through its views and menu items. The list,
 * filter, delete, CSV email, totals table and bar graph are checked on the main activity. Details
 * are checked by replaying the intent the details button starts into a GraphWorkoutLauncher. The
 * default time zone and the settings preferences are global, so setUp sets them and tearDown
 * clears and restores them.
 */
package com.briviren.ergdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.briviren.boatcoach.BuyList;
import com.briviren.boatcoach.GraphWorkoutLauncher;
import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;
import com.briviren.utilities.Utils;
import com.jjoe64.graphview.GraphView;

import org.junit.After;
import com.briviren.FileProviderCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The logbook page and its workout details, from the erg launcher, on workouts stored here. */
@RunWith(RobolectricTestRunner.class)
public class LogBookTest {

    /**
     * The tests use this both as shown text and, through Utils.getLongDate, as the key the
     * workout's pieces are stored and looked up under.
     */
    static final String ON_THE_WATER = "2026-12-16 20:30";
    SharedPreferences settings;
    ActivityController<MainActivity> main;
    LogBook logBook;
    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can put
     * back the zone the JVM had.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // A static cache, cleared so nothing from an earlier test in the same JVM carries over.
        FileProviderCache.clear();
        // West of GMT, so an evening workout is already the next day in GMT
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Tests write the email address and the analytics purchase flag here, so clearing first
        // means each test starts unpurchased and without a recipient.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        settings.edit().clear().commit();
        // VPM keeps this as static state, so it is reset before each launch.
        VPM.storedNewWorkout = false;

        // Four workouts: a 2000m piece with two 1000m splits, the 12:00 and 30:00 pieces without
        // splits, and a type 100 (on the water) 25:00 piece with two 2500m splits. The on-water
        // one is in the evening, which the totals test needs to fall on its local day.
        DBAdapterPiece db = new DBAdapterPiece(RuntimeEnvironment.getApplication()).open();
        store(db, 0, 1, "2000m", "2026-12-14 07:30", 2000, 480, .24, 1000, 240);
        store(db, 0, 0, "12:00", "2026-12-16 07:00", 3000, 720, .24, 0, 0);
        store(db, 100, 0, "25:00", ON_THE_WATER, 5000, 1500, 3.333, 2500, 750);
        store(db, 0, 0, "30:00", "2025-06-02 10:00", 7000, 1800, .257, 0, 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("iWantToErg", true);
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the pager is moved.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(3, false);
        // Idling lets the work posted by the page change finish before the fragment is searched
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Later getNextStartedActivity calls then see only the intents the test itself causes.
        shadowOf(main.get()).clearNextStartedActivities(); // the start-up permission request
        // The LogBook is found by type among the attached fragments; if none is attached, logBook
        // stays null and every test fails on its first use.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof LogBook) logBook = (LogBook) f;
        }
    }

    /** A workout as the app stores it: summary piece 0 and, with splitDistance, two equal splits. */
    static void store(DBAdapterPiece db, int type, int splitType, String name, String date,
                      int distance, double time, double pace, int splitDistance, double splitTime) {
        // Piece number 0 is the summary. The trailing values 200, 900, 24, 150 and "H" are the
        // same for every piece, and the CSV test expects 200, 900, 24, 150 in each row.
        Piece piece = new Piece(-1, splitType, type, name, date, 0, true, distance, time, pace,
                200, 900, 24, 150, "H", false, false);
        // The details test expects the workout type text to end with this boat.
        if (type == 100) piece.setBoat("1x");
        db.insertPiece(piece);
        // The loop runs zero times when splitDistance is 0 and twice otherwise, numbering the
        // splits 1 and 2 with the same date as the summary.
        for (int n = 1; splitDistance > 0 && n <= 2; n++) {
            db.insertPiece(new Piece(-1, splitType, type, name, date, n, true, splitDistance,
                    splitTime, pace, 200, 900, 24, 150, "H", false, false));
        }
    }

    @After
    public void tearDown() {
        // Destroying the activity keeps one test's fragments and posted work from reaching the
        // next.
        main.pause().stop().destroy();
        settings.edit().clear().commit();
        TimeZone.setDefault(zone);
    }

    /**
     * Rows and columns count from 0. The casts need every row to be a TableRow of TextViews and
     * throw ClassCastException otherwise.
     */
    String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void storedWorkoutsListedNewestFirstAndDeletedOnesHidden() {
        // Only summaries are listed, newest first: the evening on-water piece, the morning 12:00
        // piece the same day, the 2000m piece two days earlier, then the previous year's 30:00
        // piece.
        TableLayout rows = logBook.rootView.findViewById(R.id.root);
        assertEquals(4, rows.getChildCount());
        // The date column drops the century and keeps a trailing space.
        assertEquals("26-12-16 ", cell(rows, 0, 0));
        assertEquals("25:00", cell(rows, 0, 1));
        assertEquals("12:00", cell(rows, 1, 1));
        // The distance column adds "m" to the stored 3000.
        assertEquals("3000m", cell(rows, 1, 2));
        assertEquals("2000m", cell(rows, 2, 1));
        assertEquals("30:00", cell(rows, 3, 1));

        // The filter keeps the matching names
        ((EditText) logBook.rootView.findViewById(R.id.edittext_filter)).setText("0m");
        assertEquals(1, rows.getChildCount());
        ((EditText) logBook.rootView.findViewById(R.id.edittext_filter)).setText("");

        // Select "12:00" and delete it: it is marked in the database and leaves the list
        rows.getChildAt(1).performClick();
        logBook.rootView.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the confirm button lets the list rebuild, leaving 2000m as row 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows.getChildCount());
        assertEquals("2000m", cell(rows, 1, 1));
        // getPiece still finds the deleted workout by its date key, so deleting only marks it.
        long deleted = Utils.getLongDate("2026-12-16 07:00");
        assertTrue(MainActivity.dbErg.getPiece(deleted).isMarkedForDeletion());
    }

    @Test
    public void emailWorkoutsSendsTheLogbookAsCsv() throws Exception {
        settings.edit().putString("email", "rower@example.com").commit();
        TableLayout rows = logBook.rootView.findViewById(R.id.root);
        // The 12:00 workout is deleted first, so the CSV must skip marked pieces.
        rows.getChildAt(1).performClick();
        logBook.rootView.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        logBook.onOptionsItemSelected(new RoboMenuItem(R.id.emailWorkouts));
        // The send intent is wrapped in a chooser under EXTRA_INTENT, as Intent.createChooser
        // does.
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("rower@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI under the provider authority. The test reads the same
        // file straight from the files directory.
        assertEquals("com.briviren.boatcoach.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/logbook.csv"));
        String csv = new String(Files.readAllBytes(
                new File(main.get().getFilesDir(), "logbook.csv").toPath()));

        String[] lines = csv.split("\n");
        // header, the on-water workout and its 2 splits, 2000m and its 2 splits, 30:00; not the deleted one
        assertEquals(8, lines.length);
        assertTrue(lines[0].startsWith("Date, Workout Name"));
        // on the water the stored pace is the speed already
        assertTrue(csv.contains("\n" + ON_THE_WATER + ", 25:00, RowingOnTheWater,0, Time, 1500.0, 5000, 3.333, 200, 900, 24, 150\n"));
        // For this erg split the stored pace 0.24 is not written: 1000 m / 240 s = 4.167, so the
        // column becomes distance over time.
        assertTrue(csv.contains("\n2026-12-14 07:30, 2000m, JustRowNoSplits,1, Distance, 240.0, 1000, 4.167, 200, 900, 24, 150\n"));
        assertFalse(csv.contains("12:00"));
    }

    /** The y values of the bars the totals graph shows, oldest first. */
    static List<Double> bars(LinearLayout graph) throws Exception {
        // GraphView keeps its series in a private field, read by reflection. The GraphView must be
        // the graph layout's first child, and the bars are the first series.
        java.lang.reflect.Field field = GraphView.class.getDeclaredField("series");
        field.setAccessible(true);
        List<Double> values = new ArrayList<>();
        for (GraphView.GraphViewData point : ((List<GraphView.GraphViewSeries>) field.get(graph.getChildAt(0))).get(0).values) {
            values.add(point.valueY);
        }
        return values;
    }

    @Test
    public void totalsPerDayWeekMonthAndYearAsTableAndBars() throws Exception {
        // Totals open per day by default, so each row is one local day.
        logBook.onOptionsItemSelected(new RoboMenuItem(R.id.summation));
        TableLayout totals = logBook.rootView.findViewById(R.id.summationtable);
        // Days are the workouts' own (local) days: the evening one stays on the 16th
        assertEquals(3, totals.getChildCount());
        assertEquals("2026-Dec-16", cell(totals, 0, 0));
        assertEquals(VPM.formatTime(2220, 0), cell(totals, 0, 1));
        assertEquals("8.00", cell(totals, 0, 2));
        assertEquals("2026-Dec-14", cell(totals, 1, 0));
        assertEquals("2025-Jun-02", cell(totals, 2, 0));

        // Week, month and year need the analytics purchase
        logBook.rootView.findViewById(R.id.radioweek).performClick();
        assertEquals(BuyList.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((RadioButton) logBook.rootView.findViewById(R.id.radioday)).isChecked());
        assertEquals(3, totals.getChildCount());

        settings.edit().putBoolean("premium_analytics_purchased", true).commit();
        // Weeks run Sunday to Saturday and are shown by their Sunday
        logBook.rootView.findViewById(R.id.radioweek).performClick();
        // The three recent workouts fall in one Sunday-started week: 2000 + 3000 + 5000 = 10000 m,
        // shown as 10.00.
        assertEquals(2, totals.getChildCount());
        assertEquals("2026-Dec-13", cell(totals, 0, 0));
        assertEquals("10.00", cell(totals, 0, 2));
        assertEquals("2025-Jun-01", cell(totals, 1, 0));
        logBook.rootView.findViewById(R.id.radiomonth).performClick();
        assertEquals("2026-Dec", cell(totals, 0, 0));
        assertEquals("10.00", cell(totals, 0, 2));
        assertEquals("2025-Jun", cell(totals, 1, 0));
        logBook.rootView.findViewById(R.id.radioyear).performClick();
        assertEquals("2026", cell(totals, 0, 0));
        // Year rows are newest first, so row 1 is the older year with its single 7000 m workout.
        assertEquals("7.00", cell(totals, 1, 2));

        // As bars: one per year, then one per week with empty weeks between as zero
        logBook.rootView.findViewById(R.id.summationgraphButton).performClick();
        LinearLayout graph = logBook.rootView.findViewById(R.id.graph1);
        assertEquals(List.of(7.0, 10.0), bars(graph));
        logBook.rootView.findViewById(R.id.radioweek).performClick();
        List<Double> weeks = bars(graph);
        // The two weeks with workouts plus 79 empty weeks between them give 81 bars, so the last
        // one, index 80, is the recent week.
        assertEquals(2 + 79, weeks.size());
        assertEquals(7.0, weeks.get(0), 0);
        assertEquals(0.0, weeks.get(1), 0);
        assertEquals(10.0, weeks.get(80), 0);
    }

    @Test
    public void detailsShowTheSplitTableAndSaveRenameAndComment() {
        TableLayout rows = logBook.rootView.findViewById(R.id.root);
        // Two selected: details show only one workout
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        logBook.rootView.findViewById(R.id.detailsButton).performClick();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(main.get().getString(R.string.can_only_display_one_workout), ShadowToast.getTextOfLatestToast());

        // The second click on row 1 clears it, leaving only the on-water row 0 selected.
        rows.getChildAt(1).performClick();
        logBook.rootView.findViewById(R.id.detailsButton).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GraphWorkoutLauncher.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so a missing extra would also fail: details must
        // ask for the table view, not the graph.
        assertFalse(next.getBooleanExtra("graph", true));

        ActivityController<GraphWorkoutLauncher> launcher =
                Robolectric.buildActivity(GraphWorkoutLauncher.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        DetailsFragment details = (DetailsFragment) launcher.get().getSupportFragmentManager()
                .findFragmentById(R.id.logbook_child_fragment);
        TableLayout splits = details.rootView.findViewById(R.id.root);
        // the summary and its two splits: time, distance, speed in km/h, stroke rate, heart rate
        assertEquals(3, splits.getChildCount());
        assertEquals("2500m", cell(splits, 1, 1));
        // Row 1 is the first 2500m split. 3.333 m/s × 3.6 = 11.9988, which prints as 12.00 km/h.
        assertEquals("12.00", cell(splits, 1, 2));
        assertEquals(ON_THE_WATER, ((TextView) details.rootView.findViewById(R.id.dateworkoutbar_datevalue)).getText().toString());
        assertTrue(((TextView) details.rootView.findViewById(R.id.dateworkoutbar_workouttype)).getText().toString().endsWith(" 1x"));
        // other speed units: 3.333 m/s at 24 strokes a minute
        String[][] units = {{"7", "8.33"}, {"0", "3.33"}, {"6", VPM.formatTime(1609 / 3.333, 0)}, {"3", "7.46"}};
        for (String[] unit : units) {
            settings.edit().putLong("speedSetting", Long.parseLong(unit[0])).commit();
            details.getSettings();
            details.printLogDetails();
            assertEquals(unit[1], cell(splits, 1, 2));
        }

        // editName shows the edit fields and saveName writes them. The loop checks that the
        // summary and both splits under the date key got the new name and comment.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.editName));
        ((EditText) details.rootView.findViewById(R.id.edittext_name)).setText("Long row");
        ((EditText) details.rootView.findViewById(R.id.edittext_comment)).setText("Calm water");
        details.onOptionsItemSelected(new RoboMenuItem(R.id.saveName));
        long dateLong = Utils.getLongDate(ON_THE_WATER);
        for (Piece piece : MainActivity.dbErg.getPieces(dateLong)) {
            assertEquals("Long row", piece.getWorkoutName());
            assertEquals("Calm water", piece.getComments());
        }
        assertEquals("Calm water", ((TextView) details.rootView.findViewById(R.id.textview_comment)).getText().toString());

        // a new list while shown keeps one redraw loop, which pause stops
        details.setCompareList(new ArrayList<>(List.of(dateLong)));
        launcher.pause();
        // The flag is cleared after pause. If it is still false after a second of idling, no
        // redraw ran once paused.
        details.detailsPageRendered = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(details.detailsPageRendered);
        launcher.stop().destroy();
    }

    @Test
    public void aLogbookDateParsesToTheDateLongItWasStoredUnder() {
        // getTotals lists the newest workout first, which here is the on-water one.
        Piece stored = MainActivity.dbErg.getTotals().get(0);
        assertEquals(ON_THE_WATER, stored.getDate());
        assertEquals(Utils.getLongDate(stored.getDate()), stored.getDateLong());
        // the online logbook's form of the same minute, with seconds, gives the same key
        assertEquals(stored.getDateLong(), Utils.getLongDate(ON_THE_WATER + ":41"));
        assertEquals(0, Utils.getLongDate("empty"));
    }
}

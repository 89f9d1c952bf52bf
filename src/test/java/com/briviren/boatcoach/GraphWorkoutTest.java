package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.briviren.data.GraphWorkoutData;
import com.briviren.data.Piece;
import com.briviren.ergdata.LogBook;
import com.briviren.utilities.Utils;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LineGraphView;
import com.jjoe64.graphview.PointGraphView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Logbook Graph: the charts of stored workouts, their menu and GraphSettings. */
@RunWith(RobolectricTestRunner.class)
public class GraphWorkoutTest {

    static final String DAY1 = "2026-05-02 07:30", DAY2 = "2026-05-03 07:30";
    SharedPreferences settings;
    ActivityController<MainActivity> main;
    ActivityController<GraphWorkoutLauncher> launcher;

    @Before
    public void setUp() throws Exception {
        FileProviderCache.clear();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        settings.edit().putBoolean("firstTimeUser", false).putBoolean("premium_graph_purchased", true).commit();
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("iWantToErg", true)).setup();
        // Stored as VDB stores a session on the water: piece 0 in the logbook, 10 s samples in the graph data
        store(DAY1, 60, 3.0);
        store(DAY2, 40, 4.0);
    }

    @After
    public void tearDown() {
        if (launcher != null) launcher.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    static void store(String date, int samples, double speed) {
        MainActivity.dbErg.insertPiece(new Piece(-1, 0, 100, "10:00", date, 0, true, samples * 33, samples * 10,
                speed, 0, 0, 24, 140, "75", false, false));
        for (int i = 0; i < samples; i++)
            MainActivity.dbGraphData.insertData(new GraphWorkoutData(-1, date, i * 10, i * 33.0,
                    speed + (i % 10) / 10.0, 51.5 + i * 0.0003, -0.1, 120 + i, 22 + i % 5, i * 4, 0, i / 20,
                    -1.0, "", Utils.getLongDate(date), 0, 0));
    }

    /** Logbook page, the given rows ticked (newest first), Graph pressed: what it starts. */
    Intent pressGraph(int... rows) {
        main.get().viewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(main.get()).clearNextStartedActivities();
        LogBook logBook = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof LogBook) logBook = (LogBook) f;
        for (int row : rows) ((ViewGroup) logBook.getView().findViewById(R.id.root)).getChildAt(row).performClick();
        logBook.getView().findViewById(R.id.graphButton).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    GraphWorkout graphFromLogBook(int... rows) {
        launcher = Robolectric.buildActivity(GraphWorkoutLauncher.class, pressGraph(rows)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (GraphWorkout) launcher.get().getSupportFragmentManager().findFragmentById(R.id.logbook_child_fragment);
    }

    static GraphView chart(GraphWorkout graph) {
        return (GraphView) ((ViewGroup) graph.getView().findViewById(R.id.graph1)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    static List<GraphView.GraphViewSeries> series(GraphWorkout graph) throws Exception {
        Field field = GraphView.class.getDeclaredField("series");
        field.setAccessible(true);
        return (List<GraphView.GraphViewSeries>) field.get(chart(graph));
    }

    void menu(int id) {
        shadowOf(launcher.get()).clickMenuItem(id);
    }

    @Test
    public void graphButtonDrawsSpeedStrokeAndHeartOfTheTickedWorkout() throws Exception {
        GraphWorkout graph = graphFromLogBook(1); // the older workout, DAY1

        assertTrue(chart(graph) instanceof LineGraphView);
        assertEquals("Speed (km/hr) vs. Distance (km)", graph.graphTitle);
        List<GraphView.GraphViewSeries> lines = series(graph);
        assertEquals(3, lines.size());
        assertEquals(60, lines.get(0).values.length);
        // x in km; the speed of sample 1 is the mean of samples 0..4 (3 each side), 3.2 m/s
        assertEquals(0.033, lines.get(0).values[1].valueX, 1e-9);
        assertEquals(3.6 * 3.2, lines.get(0).values[1].valueY, 1e-9);
    }

    @Test
    public void nextGraphCyclesStrokeHeartSpeedAgainstStrokeAndBackToSpeed() throws Exception {
        GraphWorkout graph = graphFromLogBook(1);

        menu(R.id.nextGraph);
        assertTrue(graph.strokePrimary);
        assertEquals("Stroke rate vs. Distance (km)", graph.graphTitle);
        menu(R.id.nextGraph);
        assertTrue(graph.heartPrimary);
        assertEquals("Heart rate vs. Distance (km)", graph.graphTitle);

        menu(R.id.nextGraph);
        assertTrue(chart(graph) instanceof PointGraphView);
        assertEquals("Speed (km/hr) vs. Stroke rate", graph.graphTitle);
        List<GraphView.GraphViewSeries> scatter = series(graph);
        assertEquals(60, scatter.get(0).values.length);
        assertTrue(scatter.get(1).description, scatter.get(1).description.endsWith(" km/hr/Stroke  slope"));

        menu(R.id.nextGraph);
        assertTrue(chart(graph) instanceof LineGraphView);
        assertTrue(graph.speedPrimary);
        assertEquals("Speed (km/hr) vs. Distance (km)", graph.graphTitle.replace("  ", " "));
    }

    @Test
    public void comparedWorkoutsGetALineEachThenDistanceAgainstTimeAndSpeedHistogram() throws Exception {
        settings.edit().putBoolean("premium_analytics_purchased", true).commit();
        GraphWorkout graph = graphFromLogBook(0, 1);

        List<GraphView.GraphViewSeries> lines = series(graph);
        assertEquals(2, lines.size());
        assertEquals("2026-05-03", lines.get(0).description);
        assertEquals(40, lines.get(0).values.length);
        assertEquals("2026-05-02", lines.get(1).description);
        assertEquals(60, lines.get(1).values.length);

        menu(R.id.nextGraph); // stroke
        menu(R.id.nextGraph); // heart
        menu(R.id.nextGraph);
        assertTrue(graph.distanceVsTime);
        // minutes against km: sample 30 of DAY2 is at 5 min and 0.99 km
        assertEquals(5.0, series(graph).get(0).values[30].valueX, 1e-9);
        assertEquals(0.99, series(graph).get(0).values[30].valueY, 1e-9);

        menu(R.id.nextGraph);
        assertTrue(graph.speedDistribution);
        for (GraphView.GraphViewSeries histogram : series(graph)) {
            double percent = 0;
            for (GraphView.GraphViewData bar : histogram.values) percent += bar.valueY;
            assertEquals(100, percent, 1e-9);
        }
        menu(R.id.nextGraph);
        assertTrue(graph.speedPrimary && !graph.speedDistribution);
    }

    @Test
    public void gatesAndMissingData() {
        // two ticked without the analytics upgrade: a toast, and the first ticked is graphed alone
        Intent alone = pressGraph(0, 1);
        assertEquals("To graph more than one workout, please upgrade", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(Utils.getLongDate(DAY2)), alone.getSerializableExtra("compareList"));

        // a compared workout without samples stops the comparison
        settings.edit().putBoolean("premium_analytics_purchased", true).commit();
        MainActivity.dbGraphData.deleteGraphDataByDateLong(Utils.getLongDate(DAY1));
        GraphWorkout graph = graphFromLogBook();
        assertEquals("One or more workouts have no data to graph", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) graph.getView().findViewById(R.id.graph1)).getChildCount());

        // without the graph upgrade Graph leads to the upgrades
        settings.edit().putBoolean("premium_graph_purchased", false).commit();
        assertEquals(BuyList.class.getName(), pressGraph(0).getComponent().getClassName());
    }

    @Test
    public void axisMenuSwitchesToMinutesAndDemoDataIsDrawnAndKept() throws Exception {
        GraphWorkout graph = graphFromLogBook(1);

        menu(R.id.yAxis);
        assertEquals("Speed (km/hr) vs. Time (min)", graph.graphTitle);
        assertEquals(59 * 10 / 60.0, series(graph).get(0).values[59].valueX, 1e-9);
        menu(R.id.xAxis);
        assertEquals(59 * 0.033, series(graph).get(0).values[59].valueX, 1e-9);

        // demo data needs no upgrade
        settings.edit().putBoolean("premium_graph_purchased", false).commit();
        menu(R.id.demodata);
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        assertEquals(250, series(graph).get(0).values.length);
        // a second press keeps the demo data, and the charts still change
        menu(R.id.demodata);
        settings.edit().putBoolean("premium_graph_purchased", true).commit();
        GraphView shown = chart(graph);
        menu(R.id.nextGraph);
        assertNotSame(shown, chart(graph));
        assertEquals(250, series(graph).get(1).values.length);
    }

    @Test
    public void liveDistanceRedrawsNeitherAGraphWithoutWorkoutNorTheTotalsBars() {
        assertNull(pressGraph()); // nothing ticked: the logbook page keeps a graph of no workout
        MainActivity.gs.distance += 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowToast.getTextOfLatestToast());

        LogBook logBook = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof LogBook) logBook = (LogBook) f;
        logBook.onOptionsItemSelected(new RoboMenuItem(R.id.summation));
        logBook.getView().findViewById(R.id.summationgraphButton).performClick();
        MainActivity.gs.distance += 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenCaptureSavesAJpegAndOffersItByEmail() {
        settings.edit().putString("email", "cox@club.example").commit();
        GraphWorkout graph = graphFromLogBook(1);
        for (int i = 0; i < 3; i++) menu(R.id.nextGraph); // speed against stroke

        menu(R.id.screenCapture);

        Intent chooser = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cox@club.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Rowing workout graph", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File jpeg = new File(launcher.get().getFilesDir(), uri.getLastPathSegment());
        assertTrue(jpeg.getName(), jpeg.getName().matches("boatcoach_graph_.*\\.jpg") && jpeg.length() > 0);

        // the chart captured is still the one shown, so Next graph goes on from it to speed
        menu(R.id.nextGraph);
        assertTrue(chart(graph) instanceof LineGraphView);
        assertEquals("Speed (km/hr) vs. Distance (km)", graph.graphTitle.replace("  ", " "));
    }

    @Test
    public void graphSettingsStoresTheLimitsTheGraphThenUses() throws Exception {
        GraphWorkout graph = graphFromLogBook(1);
        menu(R.id.nextGraph); // stroke chart
        assertEquals(3, graph.speedSmoothSetting);

        menu(R.id.settings);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(GraphSettings.class.getName(), next.getComponent().getClassName());
        launcher.pause();
        ActivityController<GraphSettings> graphSettings = Robolectric.buildActivity(GraphSettings.class, next).setup();
        // the smoothing shown is the one in force
        assertEquals(1, ((Spinner) graphSettings.get().findViewById(R.id.spinner_speedsmooth)).getSelectedItemPosition());
        ((Spinner) graphSettings.get().findViewById(R.id.spinner_speedmax)).setSelection(12); // 10.0
        ((Spinner) graphSettings.get().findViewById(R.id.spinner_shade)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        graphSettings.pause().stop().destroy();
        launcher.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12, settings.getLong("speedMaxSetting", 0));
        assertEquals(3, settings.getLong("shadeSetting", 0));
        assertEquals(1, settings.getLong("speedSmoothSetting", -1));
        assertEquals(3, graph.speedSmoothSetting);
        // speeds above 10 km/h are held at 10; the stroke chart is still shown under its own title
        assertTrue(graph.strokePrimary);
        assertEquals("Stroke rate vs. Distance (km)", graph.graphTitle);
        assertEquals(10.0, graph.speedMaxSetting, 0);
    }
}

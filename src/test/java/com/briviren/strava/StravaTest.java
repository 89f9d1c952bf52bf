/*
 * Robolectric tests that drive a Strava upload through the real screens. Each test seeds the app's
 * database with one workout or none, then opens the logbook page by going from WhatToDo to
 * MainActivity. It selects the first row, clicks the upload menu item and reads the message of the
 * AlertDialog that appears. setUp clears the RowingSettings preferences, starts a LogbookServer
 * and saves its address as serverAddress; the tests then check the server's stravaUploads list for
 * what the app posted. tearDown destroys any built activity, drains the main looper and only then
 * stops the server.
 */
package com.briviren.strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TableLayout;

import androidx.viewpager.widget.ViewPager;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.boatcoach.WhatToDo;
import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.GraphWorkoutData;
import com.briviren.data.Piece;
import com.briviren.ergdata.LogBook;
import com.briviren.utilities.SavedState;
import com.briviren.utilities.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import logbookserver.LogbookServer;

/** Strava upload from the logbook's menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StravaTest {

    /**
     * storeWorkout uses this date for the piece and its GPS rows, and the GPX assertion derives
     * the expected point time from it.
     */
    static final String DATE = "2026-04-12 08:15";

    Application app;
    LogbookServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing removes any values an earlier test left, such as a saved Strava token, so
        // withoutATokenTheUserIsAskedToLogIn really starts without one.
        app.getSharedPreferences("RowingSettings", 0).edit().clear().putBoolean("firstTimeUser", false).commit();
        // Port 0 lets the server pick a free port, which getPort then reports.
        server = LogbookServer.start(0);
        SavedState.setSavedString("serverAddress", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before uploadFirstRow builds MainActivity.
        if (controller != null) controller.pause().stop().destroy();
        // Running queued main-thread work before the server stops keeps late tasks of the
        // destroyed activity from running after teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    /** A stored workout; on the water it has three GPS points 10 s and about 40 m apart. */
    void storeWorkout(int workoutType, String name) {
        // Only workout type 100 also gets GPS rows; any other type returns after the piece, which
        // gives the no-GPS case in nothingIsSentWithoutASelectionOrWithoutGpsPoints.
        DBAdapterPiece db = new DBAdapterPiece(app);
        db.open();
        db.insertPiece(new Piece(-1, 0, workoutType, name, DATE, 0, true, 80, 20, 4.0, 0, 0, 22, 0, "H", false, false));
        if (workoutType != 100) return;
        DBAdapterGraphWorkoutData graph = new DBAdapterGraphWorkoutData(app);
        graph.open();
        long start = Utils.getLongDate(DATE);
        for (int i = 0; i < 3; i++) {
            // For i = 1 the row has time 10, distance 40, longitude -0.1005 and timestamp start +
            // 10000 ms, which is the track point that theGpxOfAnOnWaterWorkoutReachesStrava
            // expects.
            graph.insertData(new GraphWorkoutData(-1, DATE, i * 10, i * 40, 4.0, 51.5, -0.1 - i * 0.0005, 140, 22, i * 4,
                    1, 2, -1, "", start, start + i * 10000, 0));
        }
    }

    /** Ergometer from WhatToDo, the logbook page, the first row selected, then the menu's Strava upload; returns the report shown. */
    String uploadFirstRow() throws InterruptedException {
        // Clicking ergometer starts MainActivity; getNextStartedActivity returns that intent so
        // MainActivity is built with the same extras.
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.ergometer).performClick();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(whatToDo).getNextStartedActivity()).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3);
        // The pager attaches the page-3 fragment only when the looper runs, so the lookup below
        // would otherwise find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
        LogBook logBook = (LogBook) controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        TableLayout rows = (TableLayout) logBook.getView().findViewById(R.id.root);
        // With no stored workout the table is empty and no row gets selected, which yields the
        // no_workout_selected message.
        if (rows.getChildCount() > 0) rows.getChildAt(0).performClick();

        // Reset so an older dialog is not mistaken for this upload's report.
        ShadowDialog.reset();
        shadowOf(controller.get()).clickMenuItem(R.id.upload_selected_to_strava);
        // The upload runs off the main thread; up to 500 rounds of idling and 20 ms sleeps (about
        // 10 s) wait for its report dialog.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void theGpxOfAnOnWaterWorkoutReachesStrava() throws Exception {
        SavedState.setSavedString(StravaUtil.STRAVA_ACCESS_TOKEN, "strava-token-1");
        storeWorkout(100, "Morning row");

        assertEquals("Sent 1 workouts to Strava", uploadFirstRow());

        assertEquals(1, server.stravaUploads.size());
        JSONObject upload = server.stravaUploads.get(0);
        assertEquals("strava-token-1", upload.getString("token"));
        assertEquals("gpx", upload.getString("data_type"));
        assertEquals("Morning row", upload.getString("name"));
        String gpx = upload.getString("file");
        // Splitting on "<trkpt " yields one more piece than there are points, so 3 here means all
        // three stored GPS rows were written.
        assertEquals(3, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx, gpx.contains("<trkpt lon=\"-0.1005\" lat=\"51.5\"><time>" + Utils.XSDDateTime(Utils.getLongDate(DATE) + 10000) + "</time>"));
        assertTrue(gpx, gpx.contains("<gpxtpx:hr>140</gpxtpx:hr><gpxtpx:cad>22</gpxtpx:cad>"));
        assertTrue(gpx, gpx.endsWith("</trkseg></trk></gpx>"));
    }

    @Test
    public void withoutATokenTheUserIsAskedToLogIn() throws Exception {
        storeWorkout(100, "Morning row");
        assertEquals(app.getString(R.string.strava_please_log_in), uploadFirstRow());
        assertTrue(server.stravaUploads.isEmpty());
    }

    @Test
    public void nothingIsSentWithoutASelectionOrWithoutGpsPoints() throws Exception {
        SavedState.setSavedString(StravaUtil.STRAVA_ACCESS_TOKEN, "strava-token-1");
        assertEquals(app.getString(R.string.no_workout_selected), uploadFirstRow());
        // Destroyed so the next uploadFirstRow builds a fresh MainActivity that lists the newly
        // stored workout; tearDown then destroys only that second one.
        controller.pause().stop().destroy();

        storeWorkout(1, "Erg 20 s");
        // Type 1 has no GPS rows, so nothing is sent and a toast explains why.
        assertEquals("Sent 0 workouts to Strava", uploadFirstRow());
        assertEquals(app.getString(R.string.encountered_a_workout_with_no_gpx_data), ShadowToast.getTextOfLatestToast());
        assertTrue(server.stravaUploads.isEmpty());
    }
}

package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.briviren.data.GraphWorkoutData;
import com.briviren.data.Piece;
import com.briviren.ergdata.LogBook;
import com.briviren.utilities.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Logbook Map: the route of stored on-water workouts from their GPS points, in colour modes. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    static final String DAY1 = "2026-05-02 07:30", DAY2 = "2026-05-03 07:30";
    SharedPreferences settings;
    ActivityController<MainActivity> main;
    ActivityController<Map> map;

    @Before
    public void setUp() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        settings.edit().putBoolean("firstTimeUser", false).putBoolean("premium_map_purchased", true).commit();
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("iWantToErg", true)).setup();
    }

    @After
    public void tearDown() {
        if (map != null) map.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * A workout stored as VDB stores one: piece 0, then a sample every 10 s going north, the first
     * before the GPS fix (0, 0), with speed 3.0..3.9 m/s and a piece (effort 2) from sample 20 to 39.
     */
    static void store(String date, int type, double lon) {
        MainActivity.dbErg.insertPiece(new Piece(-1, 0, type, "10:00", date, 0, true, 1980, 600, 3.3, 0, 0, 24,
                140, "75", false, false));
        for (int i = 0; i < 60; i++)
            MainActivity.dbGraphData.insertData(new GraphWorkoutData(-1, date, i * 10, i * 33.0,
                    3.0 + (i % 10) / 10.0, i == 0 ? 0 : 51.5 + i * 0.0003, i == 0 ? 0 : lon, 130, 24, i * 4, 0,
                    i >= 20 && i < 40 ? 2 : 0, -1.0, "", Utils.getLongDate(date), 0, 0));
    }

    /** Logbook page, the given rows ticked (newest first), Map pressed: what it starts. */
    Intent pressMap(int... rows) {
        main.get().viewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(main.get()).clearNextStartedActivities();
        LogBook logBook = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof LogBook) logBook = (LogBook) f;
        for (int row : rows) ((ViewGroup) logBook.getView().findViewById(R.id.root)).getChildAt(row).performClick();
        logBook.getView().findViewById(R.id.mapButton).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    Map mapFromLogBook(int... rows) {
        map = Robolectric.buildActivity(Map.class, pressMap(rows)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return map.get();
    }

    /** The points drawn in each colour, in order, the shared end points of joined lines once. */
    static List<LatLng> drawn(Map screen, int color) {
        List<LatLng> points = new ArrayList<>();
        for (Polyline line : screen.polylines)
            if (line.options.color == color)
                for (LatLng p : line.options.points)
                    if (points.isEmpty() || points.get(points.size() - 1).latitude != p.latitude) points.add(p);
        return points;
    }

    @Test
    public void mapButtonDrawsTheRouteColouredBySpeed() {
        store(DAY1, 100, -0.1);
        Map screen = mapFromLogBook(0);

        assertEquals(1, settings.getLong("numTimesUsedMap", 0));
        // the fastest samples (3.9 m/s) in red, the slowest (3.0) nearly yellow-green
        int red = Color.rgb(255, 0, 0);
        assertEquals(5, drawn(screen, red).size() / 2);
        int slowest = Color.rgb((int) (255 * (3.0 - 0.6 * 3.9) / (0.2 * 3.9)), 255, 0);
        assertTrue(drawn(screen, slowest).size() > 0);
        // one joined route through the 59 fixes
        int points = 0;
        LatLng last = null;
        for (Polyline line : screen.polylines) {
            if (last != null) assertEquals(last.latitude, line.options.points.get(0).latitude, 0);
            last = line.options.points.get(line.options.points.size() - 1);
            points += line.options.points.size() - 1;
        }
        assertEquals(59 - 1, points);
        assertEquals(51.5 + 59 * 0.0003, last.latitude, 1e-9);
        // the camera shows the whole route, first and last fix included
        GoogleMap googleMap = screen.googleMap;
        assertEquals(51.5003, googleMap.getCamera().bounds.southwest.latitude, 1e-9);
        assertEquals(51.5 + 59 * 0.0003, googleMap.getCamera().bounds.northeast.latitude, 1e-9);
    }

    @Test
    public void colourByPieceOrWorkoutAndSatelliteOrStreet() {
        store(DAY1, 100, -0.1);
        store(DAY2, 100, -0.2);
        Map screen = mapFromLogBook(0, 1);

        // two workouts: a colour each, in the order ticked (newest first)
        assertEquals(59, drawn(screen, Color.RED).size());
        assertEquals(-0.2, drawn(screen, Color.RED).get(0).longitude, 0);
        assertEquals(-0.1, drawn(screen, Color.GREEN).get(0).longitude, 0);

        shadowOf(screen).clickMenuItem(R.id.satellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, screen.googleMap.getMapType());

        // by piece: the piece (samples 20 to 39) red, the rest green, the map type kept
        shadowOf(screen).clickMenuItem(R.id.piece);
        shadowOf(Looper.getMainLooper()).idle();
        List<LatLng> piece = drawn(screen, Color.RED);
        assertEquals(2 * 21, piece.size()); // 20 to 39 and the point where green starts again
        assertEquals(51.5 + 20 * 0.0003, piece.get(0).latitude, 1e-9);
        assertEquals(2 * 40, drawn(screen, Color.GREEN).size());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, screen.googleMap.getMapType());

        shadowOf(screen).clickMenuItem(R.id.street);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, screen.googleMap.getMapType());
        shadowOf(screen).clickMenuItem(R.id.workout);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(59, drawn(screen, Color.GREEN).size());
    }

    @Test
    public void mapNeedsTheUpgradeATickedWorkoutOnTheWaterAndGpsPoints() {
        store(DAY1, 0, -0.1); // an ergometer workout, row 1
        // on the water but without GPS points, as the online logbook sends them: row 0
        MainActivity.dbErg.insertPiece(new Piece(-1, 0, 100, "10:00", DAY2, 0, true, 2000, 600, 3.3, 0, 0, 24,
                140, "75", false, false));
        MainActivity.dbGraphData.insertData(new GraphWorkoutData(-1, DAY2, 10, 33, 3.3, 0, 0, 130, 24, 4, 0, 0,
                -1.0, "", Utils.getLongDate(DAY2), 0, 0));

        settings.edit().putBoolean("premium_map_purchased", false).commit();
        assertEquals(BuyList.class.getName(), pressMap(1).getComponent().getClassName());
        assertEquals("Map upgrade required", ShadowToast.getTextOfLatestToast());

        settings.edit().putBoolean("premium_map_purchased", true).commit();
        assertNull(pressMap()); // still ticked
        assertEquals("Can't map ergometer workouts", ShadowToast.getTextOfLatestToast());
        assertNull(pressMap(1)); // unticked
        assertEquals("Please select a workout to map", ShadowToast.getTextOfLatestToast());

        Map screen = mapFromLogBook(0);
        assertEquals("No data to map in this workout", ShadowToast.getTextOfLatestToast());
        assertNull(screen.googleMap.getCamera());
    }
}

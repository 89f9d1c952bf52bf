/*
 * Drives the on-water pages of MainActivity under Robolectric and checks what the app shows,
 * stores, speaks and sends. Its input is simulated accelerometer events and GPS fixes. Each test
 * starts in setUp from cleared settings with an accelerometer present, then reaches the pages
 * through startOnTheWater. stroke, fix and pass advance real time and the main looper together, so
 * the app's timestamps and timers agree. The peaks list, filled by stroke, lets assertRate check
 * the shown rate against the real time between acceleration peaks.
 */
package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.GraphWorkoutData;
import com.briviren.data.Piece;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Rowing on the water: GPS, strokes, pieces, programs, speech, layouts, demo data, raw data. */
@RunWith(RobolectricTestRunner.class)
public class OnWaterTest {

    /**
     * Fields are set afresh for each test by setUp or startOnTheWater; controller stays null until
     * startOnTheWater runs.
     */
    Application app;
    SharedPreferences settings;
    Sensor accelerometer;
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Current GPS latitude; each fix that moves the boat adds 0.00012 degrees here, one STEP
     * north.
     */
    double latitude = 51.5;

    @Before
    public void setUp() {
        // The settings are cleared and rewritten before any activity is built, so every page reads
        // the values set here.
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("RowingSettings", 0);
        // commit rather than apply, so the values are on disk before MainActivity starts and reads
        // them.
        settings.edit().clear().putBoolean("firstTimeUser", false).putBoolean(app.getString(R.string.dont_show_dialog), true)
                .putLong("distanceSetting", 0).putLong("speedSetting", 0).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric has no sensors by default; the accelerometer must be registered before
        // MainActivity starts, or it finds none to listen to.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // splashGuard is static, so a value set by one test would carry into the next without this
        // reset.
        MainActivity.splashGuard = false;
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves are skipped here by the isDestroyed check;
        // main is set whenever controller is.
        if (controller != null && !main.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Single scull on the start screen, then the on-water pages. */
    void startOnTheWater() {
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.singlescull).performClick();
        // The intent WhatToDo starts carries the boat choice, so MainActivity is built from it
        // rather than from a bare intent.
        Intent next = shadowOf(whatToDo).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // Lets the pages and their first timers settle before a test reads any view.
        idle(300);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real time pass together with the app's timers, as on a phone. */
    void pass(long ms) throws InterruptedException {
        // The sleep moves the wall clock that new Date reads, and idle moves the looper's clock by
        // the same amount, so timers and timestamps stay in step.
        Thread.sleep(ms);
        idle(ms);
    }

    void accelerate(float z) throws InterruptedException {
        // Only the z axis carries the value; every call is followed by 40 ms of real and looper
        // time, so a stroke's 12 samples span about 480 ms.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, z}).build());
        pass(40);
    }

    /** 0.00012 degrees of latitude in metres */
    static final double STEP = 0.00012 * Math.PI / 180 * 6371000;

    /**
     * Wall-clock time of each stroke's peak sample, in order; assertRate reads the last entries.
     */
    List<Long> peaks = new ArrayList<>();

    /** One stroke: the boat runs, surges forward, checks, then the next GPS fix comes 13 m on. */
    void stroke() throws InterruptedException {
        // 3f occurs once in the array, so each stroke adds exactly one peak; -3f does not match.
        for (float a : new float[]{0, 0, 0, 0, 1.5f, 3f, 1f, 0, -3f, -3f, 0, 0}) {
            if (a == 3f) peaks.add(new Date().getTime());
            // 9.8 is added so the z reading is gravity plus the surge.
            accelerate(9.8f + a);
        }
        // The fix comes after the acceleration samples, so each stroke moves the boat one STEP.
        fix(latitude += 0.00012);
        // With 480 ms of samples, 500 ms in fix and 900 ms here, a stroke lasts about 1.9 s, a
        // rate near 31.
        pass(900);
    }

    void fix(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-0.1);
        // A 5 m accuracy and the current time mark the fix as fresh and precise.
        location.setAccuracy(5);
        location.setTime(new Date().getTime());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // fixes come at most every 500 ms
        idle(500);
    }

    /** The rate shown fits the real time between the last peaks. */
    void assertRate(String shown, int periods) {
        long min = Long.MAX_VALUE, max = 0;
        // Needs more than periods peaks: it reads peaks.get(i - 1) from index size - periods. The
        // loop finds the shortest and longest of the last periods gaps.
        for (int i = peaks.size() - periods; i < peaks.size(); i++) {
            min = Math.min(min, peaks.get(i) - peaks.get(i - 1));
            max = Math.max(max, peaks.get(i) - peaks.get(i - 1));
        }
        // Removes the half sign, so a shown "31½" is read as 31.
        int rate = Integer.parseInt(shown.replace("\u00bd", ""));
        // Bounds use integer division with one stroke of slack: for gaps of 1850 to 1950 ms the
        // rate must be between 60000/1950 - 1 = 29 and 60000/1850 + 1 = 33.
        assertTrue(shown + " for periods " + min + ".." + max, rate >= 60000 / max - 1 && rate <= 60000 / min + 1);
    }

    Dashboard dashboard() {
        // Returns the first Dashboard among the attached fragments, or null; callers dereference
        // the result directly.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Dashboard) return (Dashboard) f;
        }
        return null;
    }

    String box(int i) {
        // Boxes are found by resource name, so box(i) reads the view with id dashboard_data<i> in
        // the current layout.
        int id = main.getResources().getIdentifier("dashboard_data" + i, "id", main.getPackageName());
        return ((TextView) dashboard().getView().findViewById(id)).getText().toString();
    }

    TextView button1() {
        return dashboard().getView().findViewById(R.id.button1);
    }

    @Test
    public void rowingAPieceShowsDistanceSpeedRateAndStoresPieceAndWorkout() throws Exception {
        startOnTheWater();
        long start = new Date().getTime();
        // The first fix only sets the starting point; each of the 6 strokes then moves one STEP.
        fix(latitude);
        for (int i = 0; i < 6; i++) stroke();
        // Seconds rowed by wall clock, used as the upper bound on time in the speed check.
        double rowed = (new Date().getTime() - start) / 1000.0;
        idle(300);
        // the first peak only starts the clock, so 6 strokes count 5
        assertEquals("5", box(6));
        assertRate(box(0), 3);
        // STEP = 0.00012 × π/180 × 6371000 ≈ 13.34 m, so six steps are about 80.06 m and show as
        // 80.
        assertEquals(String.valueOf(Math.round(6 * STEP)), box(2));
        double speed = Double.parseDouble(box(4));
        // 80 m in whole seconds of GPS time, at most the time rowed
        assertTrue("speed " + speed, speed >= 6 * STEP / rowed - 0.01 && speed <= 6 * STEP);
        // box 3 sets the speed unit: metres per stroke
        dashboard().getView().findViewById(R.id.dashboard_box3).performLongClick();
        // The menu item index selects the speed unit named in the comment above.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(7);
        idle(600);

        // The button cycles Start piece, Stop piece, Clear piece and then Start piece for the next
        // number, as the asserted texts show.
        button1().performClick();
        idle(200);
        assertEquals("Stop piece #1", button1().getText().toString());
        for (int i = 0; i < 6; i++) stroke();
        String calories = box(7);
        button1().performClick();
        idle(200);
        assertEquals("Clear piece #1", button1().getText().toString());
        // the held piece keeps its calories on show
        assertEquals(calories, box(7));
        // 5 steps in the piece's 6 strokes
        assertEquals("11.1", box(4));
        button1().performClick();
        idle(200);
        assertEquals("Start piece #2", button1().getText().toString());
        // two more fixes without a stroke: the last 10 strokes went 10 steps
        fix(latitude += 0.00012);
        fix(latitude += 0.00012);
        idle(300);
        // 10 × 13.34 m over 10 strokes is 13.3 m per stroke.
        assertEquals("13.3", box(3));

        // Destroying the activity ends the session, and the stored pieces are read only after
        // that.
        controller.pause().stop().destroy();
        List<Piece> stored = new DBAdapterPiece(app).open().getAll();
        assertEquals(2, stored.size());
        // Rows are told apart by piece number, not by list order: 1 is the piece and 0 is the
        // whole workout.
        Piece piece = stored.get(0).getPieceNumber() == 1 ? stored.get(0) : stored.get(1);
        Piece workout = stored.get(0).getPieceNumber() == 0 ? stored.get(0) : stored.get(1);
        // the fix after the start only sets the piece's starting point: 5 steps of 13.3 m
        assertEquals((int) (5 * STEP), piece.getDistance());
        assertTrue(piece.getTime() > 0);
        // 13 × 13.34 m is 173.5, truncated to 173.
        assertEquals((int) (13 * STEP), workout.getDistance());
        // Graph rows are keyed by the workout's date.
        List<GraphWorkoutData> rows = new DBAdapterGraphWorkoutData(app).open().getGraphWorkoutData(workout.getDateLong());
        assertTrue(rows.size() > 1);
        // one row every 3 seconds, none twice
        java.util.Set<Long> seconds = new java.util.HashSet<>();
        // Set.add returns false on a repeated elapsed time, so any duplicate row fails the test.
        for (GraphWorkoutData row : rows) assertTrue(seconds.add(row.getElapsedTime()));
    }

    @Test
    public void aKayakRateFitsTheTimeBetweenItsStrokes() throws Exception {
        // Boat setting 9 is stored before the activity starts, so the kayak rate logic is used
        // from the first stroke.
        settings.edit().putLong("boatSetting", 9).commit();
        startOnTheWater();
        fix(latitude);
        // from the 8th stroke on the rate spans the last strokes; three such rates make the median
        for (int i = 0; i < 11; i++) stroke();
        idle(300);
        // Eleven strokes give eleven peaks, so the last 6 gaps are all available.
        assertRate(box(0), 6);
    }

    @Test
    public void endingTheSessionEarlyInAPieceStillStoresTheWorkout() throws Exception {
        startOnTheWater();
        // Ten fixes, each one STEP north of the last, before the piece starts.
        for (int i = 0; i <= 9; i++) fix(latitude += 0.00012);
        button1().performClick();
        fix(latitude += 0.00012);
        fix(latitude += 0.00012);
        // A second of real and looper time passes with the piece still running before the activity
        // is destroyed.
        pass(1100);
        controller.pause().stop().destroy();
        List<Piece> stored = new DBAdapterPiece(app).open().getAll();
        // Only the workout row, number 0, is stored; its distance is the 10 steps made before the
        // piece began, 133 m after truncation.
        assertEquals(1, stored.size());
        assertEquals(0, stored.get(0).getPieceNumber());
        assertEquals((int) (10 * STEP), stored.get(0).getDistance());
    }

    @Test
    public void aProgramStepsThroughItsIntervalsAndSpeaksThem() {
        // programsoundSetting 1 is set before start so the program's cues go to text to speech.
        settings.edit().putLong("programsoundSetting", 1).commit();
        startOnTheWater();
        // The program is placed straight into the shared state instead of being chosen from the
        // programs page; workoutSelected makes button 1 offer it.
        MainActivity.gs.intervalList = Arrays.asList(
                new Interval(-1, 0, 50, "Two pieces", "", 0, 2, 1, 1, 0, 30, 0),
                new Interval(-1, 0, 50, "Two pieces", "", 1, 0, 1, 1, 0, 20, 0));
        MainActivity.gs.workoutSelected = true;
        fix(latitude);
        idle(200);
        assertEquals("Start program", button1().getText().toString());
        button1().performClick();
        idle(200);
        assertEquals("Stop program", button1().getText().toString());
        for (int i = 0; i < 4; i++) fix(latitude += 0.00012);
        idle(600);
        // After four fixes of one STEP the program has moved to its second interval, index 1.
        assertEquals(1, MainActivity.vDB.activeIntervalNum);
        assertEquals(String.valueOf(20), box(2));
        for (int i = 0; i < 3; i++) fix(latitude += 0.00012);
        idle(600);
        // Three more fixes finish the second interval and the program.
        assertEquals("Program over", button1().getText().toString());
        assertEquals(Arrays.asList("Start", "Low", "Stop"), shadowOf(MainActivity.tts).getSpokenTextList());
        List<Piece> stored = new DBAdapterPiece(app).open().getAll();
        assertEquals(2, stored.size());
        // Each stored interval piece carries the program name as its comment.
        for (Piece p : stored) assertEquals("Two pieces", p.getComments());
    }

    @Test
    public void spokenDataGoesToTextToSpeech() {
        // Frequency and selection are stored before start; the selection makes each report speak
        // five items.
        settings.edit().putLong("speakDataFrequencySetting", 1).putLong("speakDataSelectionSetting", 3).commit();
        startOnTheWater();
        fix(latitude);
        // Two steps after the starting fix: 2 × 13.34 m is 26.7 m, spoken as "Distance 27".
        fix(latitude += 0.00012);
        fix(latitude += 0.00012);
        idle(5000);
        List<String> spoken = shadowOf(MainActivity.tts).getSpokenTextList();
        // Only the last report is checked, so earlier reports spoken during the 5 s idle do not
        // matter.
        spoken = spoken.subList(spoken.size() - 5, spoken.size());
        // Only the prefix of the time is checked, because the seconds depend on how long the run
        // took.
        assertTrue(spoken.get(2).startsWith("Time 0:0"));
        assertEquals(Arrays.asList("Stroke 0", "Speed --", spoken.get(2), "Distance 27", "Heart Off"), spoken);
    }

    int boxes() {
        // Counts boxes from 0 upward until the next dashboard_data id gives no view in the current
        // layout.
        int n = 0;
        while (dashboard().getView().findViewById(main.getResources().getIdentifier("dashboard_data" + n, "id", main.getPackageName())) != null) n++;
        return n;
    }

    String title(int i) {
        int id = main.getResources().getIdentifier("dashboard_title" + i, "id", main.getPackageName());
        return ((TextView) dashboard().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void nextScreenCyclesTheLayoutsAndALongPressChangesABox() {
        startOnTheWater();
        assertEquals(8, boxes());
        // with a piece running, Stop piece is the wider part of the bar and "||" the narrower
        fix(latitude);
        button1().performClick();
        idle(200);
        // Pairs of expected values: the n-th press gives layout layouts[n] with boxes[n] boxes,
        // ending back at layout 0 with 8.
        int[] layouts = {1, 2, 3, 0}, boxes = {5, 4, 1, 8};
        for (int i = 0; i < 4; i++) {
            shadowOf(main).clickMenuItem(R.id.nextscreen);
            idle(300);
            assertEquals(layouts[i], settings.getLong("layoutSetting", -1));
            assertEquals(boxes[i], boxes());
            View pause = dashboard().getView().findViewById(R.id.button2);
            // A zero width would mean the pause button is hidden; it must show and be narrower
            // than button 1.
            assertTrue(pause.getWidth() > 0 && button1().getWidth() > pause.getWidth());
        }

        // box 3 of the 8 boxes: the speed unit
        dashboard().getView().findViewById(R.id.dashboard_box3).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        idle(300);
        // The choice index is stored as the setting and the box title follows it.
        assertEquals(4, settings.getLong("speedSetting", -1));
        assertEquals("Last 10 (/500m)", title(3));

        // box 0 of the 5 boxes: any choice
        shadowOf(main).clickMenuItem(R.id.nextscreen);
        idle(300);
        dashboard().getView().findViewById(R.id.dashboard_box0).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(11);
        idle(300);
        // The choice is stored per box under its own key and read back to set the title.
        assertEquals(11, settings.getLong("userChoiceRow50", -1));
        assertEquals("Heart rate", title(0));
    }

    @Test
    public void gpsSetting4ShowsDemoDataAndEndsWithTheSession() {
        // GPS setting 4 switches to demo data, so the boxes show fixed values without any fix or
        // stroke.
        settings.edit().putLong("GPSSetting", 4).commit();
        startOnTheWater();
        assertEquals("36", box(0));
        assertEquals("1520", box(2));
        assertEquals("1:44", box(4));
        assertEquals("152", box(6));
        assertEquals("720", box(7));

        // The VDB instance is kept before destroy so its sensor registration can be checked
        // afterwards.
        VDB vdb = MainActivity.vDB;
        controller.pause().stop().destroy();
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(vdb));
        idle(2000);
        // A zero next task time on the paused main looper means no task is left scheduled after
        // the session ends.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // demo data is not stored
        assertTrue(new DBAdapterPiece(app).open().getAll().isEmpty());
    }

    @Test
    public void rawDataMenuGivesAnEmailIntentWithTheCsv() throws Exception {
        // Raw data, an e-mail address and the heart rate strap setting are all stored before
        // start.
        settings.edit().putLong("rawSetting", 1).putString("email", "rower@club.example").putLong("HRSetting", 1).commit();
        // Bluetooth is off on entry: connecting the HxM strap turns it on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startOnTheWater();
        fix(latitude);
        button1().performClick();
        // the new file started after the e-mail is named by the second
        pass(1100);
        shadowOf(main).clickMenuItem(R.id.option8);

        // The menu item starts a chooser that wraps the send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("rower@club.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        android.net.Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is shared through the app's content provider, and the test reads it back through
        // the same URI.
        assertEquals("com.briviren.boatcoach.provider", uri.getAuthority());
        String csv = new String(main.getContentResolver().openInputStream(uri).readAllBytes());
        String[] lines = csv.split("\n");
        // The header is the third line, index 2.
        assertTrue(lines[2].startsWith("DateTime,TOTAL Time Since Start BoatCoach,"));
        // a row each second, and one at the piece start and at the e-mail
        String[] last = lines[lines.length - 1].split(",");
        // The last row has 17 fields; field 4 holds 1 and fields 15 and 16 hold the fix position
        // to six decimals.
        assertEquals(17, last.length);
        assertEquals("1", last[4]);
        assertEquals("51.500000", last[15]);
        assertEquals("-0.100000", last[16]);
        // the page ends while the screen opened from its menu is open: Bluetooth stays on
        controller.pause().stop().destroy();
        // Bluetooth was turned on when the app connected the strap and is still on after destroy.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void autoStartAndSoundSettingsAndTheSplashGuardAreStoredAndReadBack() {
        startOnTheWater();
        // A long press on button 1 opens the auto start settings; main is paused as it would be
        // when leaving for that page.
        button1().performLongClick();
        controller.pause();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsAutoStart.class.getName(), next.getComponent().getClassName());
        // callingActivity 0 identifies the on-water page as the caller.
        assertEquals(0, next.getIntExtra("callingActivity", -1));

        ActivityController<SettingsAutoStart> page = Robolectric.buildActivity(SettingsAutoStart.class, next).setup();
        int[] spinners = {R.id.spinner_auto, R.id.spinner_countdown, R.id.spinner_sound, R.id.spinner_dashboard_color,
                R.id.spinner_lock_screen, R.id.spinner_metronome, R.id.spinner_programsound, R.id.spinner_speakdatafrequency};
        // Spinner positions to choose, matched by index to spinners and to keys below.
        int[] chosen = {5, 2, 3, 1, 2, 1, 1, 2};
        for (int i = 0; i < spinners.length; i++) {
            ((Spinner) page.get().findViewById(spinners[i])).setSelection(chosen[i]);
            // Each selection is idled so its listener runs before the next.
            idle(10);
        }
        // The settings are asserted only after the page is destroyed.
        page.pause().stop().destroy();
        String[] keys = {"autoSetting", "countdownSetting", "soundSetting", "dashboardColorSetting", "lockScreenSetting",
                "metronomeSetting", "programsoundSetting", "speakDataFrequencySetting"};
        // Each setting is stored as the spinner position, as a long.
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], chosen[i], settings.getLong(keys[i], -1));
        // frequency 10 s allows at most speed with the rate
        assertEquals(0, settings.getLong("speakDataSelectionSetting", -1));

        // A new page built from the same intent must show the stored positions.
        page = Robolectric.buildActivity(SettingsAutoStart.class, next).setup();
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(chosen[i], ((Spinner) page.get().findViewById(spinners[i])).getSelectedItemPosition());
        }
        // the dashboard reads them: auto start at 20 strokes a minute
        page.pause();
        // Resuming main makes the dashboard read the new settings.
        controller.resume();
        idle(200);
        assertEquals("Auto start #1  @20 spm", button1().getText().toString());

        page.get().findViewById(R.id.splash_guard).performClick();
        assertTrue(MainActivity.splashGuard);
        // The splash guard button sets the static flag and closes the settings page.
        assertTrue(page.get().isFinishing());
        page.stop().destroy();
        // a splash on button 1 presses nothing; Back turns the guard off
        int[] at = new int[2];
        // The button's window position is where tap sends its touch, 5 px inside the corner.
        button1().getLocationInWindow(at);
        assertTrue(button1().getWidth() > 0);
        // With the guard on, the tap on button 1 starts no piece.
        tap(at);
        assertFalse(MainActivity.vDB.doingPiece);
        main.onBackPressed();
        assertFalse(MainActivity.splashGuard);
        // With the guard on, Back only clears it and leaves the activity open.
        assertFalse(main.isFinishing());
        tap(at);
        // With the guard off, the same tap starts a piece.
        assertTrue(MainActivity.vDB.doingPiece);
    }

    void tap(int[] at) {
        // Down at time 0 and up at time 10 make a short press at one point, dispatched through the
        // activity as a touch.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        idle(10);
    }

    @Test
    public void strokeAnalysisDrawsStrokeCurvesAndPauseStopsThem() throws Exception {
        startOnTheWater();
        // The menu item moves the view pager to the stroke analysis page, index 1.
        shadowOf(main).clickMenuItem(R.id.option2);
        idle(300);
        StrokeAnalysis analysis = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StrokeAnalysis) analysis = (StrokeAnalysis) f;
        }
        // Stroke analysis is the pager's second page.
        assertEquals(1, main.viewPager.getCurrentItem());
        for (int i = 0; i < 4; i++) stroke();
        TextView rate = analysis.getView().findViewById(R.id.stroke_rate);
        // Compares the shown rate with the last single gap between peaks.
        assertRate(rate.getText().toString(), 1);
        android.view.ViewGroup graph = analysis.getView().findViewById(R.id.graph1);
        assertEquals(1, graph.getChildCount());
        assertTrue(graph.getChildAt(0) instanceof com.jjoe64.graphview.LineGraphView);
        int strokes = analysis.strokeCount;
        // Four strokes yield three counted strokes here.
        assertEquals(3, strokes);

        Button pause = analysis.getView().findViewById(R.id.strokeAnalysisPause);
        // Pausing switches the button text to Resume and freezes the stroke count and the drawn
        // graph.
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        android.view.View drawn = graph.getChildAt(0);
        for (int i = 0; i < 2; i++) stroke();
        assertEquals(strokes, analysis.strokeCount);
        // Identity, not equality: the same graph view object must still be in place.
        assertTrue(drawn == graph.getChildAt(0));
    }
}

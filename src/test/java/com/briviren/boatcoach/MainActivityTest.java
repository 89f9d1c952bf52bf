/*
 * Runs MainActivity under Robolectric the way a user reaches it, from a mode button on WhatToDo.
 * setUp resets the settings file and the static flags and device list that outlive any one
 * activity. launch passes the intent the tap sent into MainActivity, and show moves the pager and
 * checks that the page is live. Each test then inspects static fields, shadows of system services,
 * or the fragments. tearDown runs the controller through pause, stop and destroy, then idles the
 * main looper, so work the activity started does not spill into the next test.
 */
package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.briviren.btle.BTLE;
import com.briviren.ergdata.ErgData;
import com.briviren.ergdata.ForcePlot;
import com.briviren.ergdata.LogBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** MainActivity, the hub: both modes from the launcher, and the rules it adds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    SharedPreferences settings;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("RowingSettings", 0);
        // Clears every setting, then sets firstTimeUser to false, so no test starts with values
        // written by an earlier one.
        settings.edit().clear().putBoolean("firstTimeUser", false).commit();
        // These fields are static, so they are reset here by hand rather than with the activity.
        MainActivity.splashGuard = false;
        MainActivity.alreadyShowedCradleDialog = false;
        BTLE.btPmDevices = null;
        // Bluetooth LE is reported as present so that the ergometer mode's Bluetooth path can run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        // Stops the VDB loops, VPM and BTLE that the activity started
        if (controller != null) controller.pause().stop().destroy();
        // Idling lets messages posted during shutdown run before the next test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a mode on WhatToDo and starts MainActivity with the intent it sends. */
    MainActivity launch(int button) {
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(button).performClick();
        // getNextStartedActivity returns the intent the tap sent, so MainActivity gets the same
        // extras it would get from the launcher.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(whatToDo).getNextStartedActivity());
        MainActivity main = controller.setup().get();
        // Lets work posted during start-up run before the caller checks any state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** Shows page i as a swipe would and returns its fragment. */
    Fragment show(MainActivity main, int i) {
        main.viewPager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so page 2
        // is found under the tag ending in :2.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
        // All three must hold, because a page the adapter keeps only as a neighbour can exist
        // without being resumed or visible.
        assertTrue(page.isResumed() && page.getView() != null && page.getUserVisibleHint());
        return page;
    }

    @Test
    public void singleScullOpensTheOnWaterPagesWithVdbStarted() {
        // Only location is granted, which is all the single scull mode needs for GPS and sensors.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch(R.id.singlescull);

        assertSame(main, BoatCoachApplication.mainActivity);
        assertNotNull(MainActivity.vDB);
        // btle stays null in this mode, because the on-water pages take their data from vDB.
        assertNull(main.btle);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // vDB must be registered as a sensor listener as well as asking for GPS updates.
        assertTrue(shadowOf(sensors).hasListener(MainActivity.vDB));
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        assertTrue(show(main, 0) instanceof Dashboard);
        assertTrue(show(main, 1) instanceof StrokeAnalysis);
        assertTrue(show(main, 2) instanceof WorkoutList);
        assertTrue(show(main, 3) instanceof LogBook);
        show(main, 0); // its view is made anew
    }

    @Test
    public void ergometerOpensTheErgPagesWithBtleStarted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = launch(R.id.ergometer);

        // The ergometer mode is the reverse: there is no vDB, and BTLE is created, enabled and
        // given a device list.
        assertNull(MainActivity.vDB);
        assertNotNull(main.btle);
        assertTrue(MainActivity.btlePmEnabled);
        assertNotNull(BTLE.btPmDevices);

        assertTrue(show(main, 0) instanceof ErgData);
        assertTrue(show(main, 1) instanceof ForcePlot);
        assertTrue(show(main, 2) instanceof WorkoutList);
        assertTrue(show(main, 3) instanceof LogBook);
        show(main, 0); // its view is made anew
    }

    @Test
    public void incrementUsageAddsIntLongAndDoubleAmounts() {
        MainActivity.settingsFile = settings;
        settings.edit().putLong("distanceUsedErg", 1000).commit();
        MainActivity.incrementUsage("distanceUsedErg", 1);
        MainActivity.incrementUsage("distanceUsedErg", 2L);
        // The total keeps no fraction: 1000 + 1 + 2 is 1003, and adding 1999.6 is stored as 3002
        // under the one long key.
        MainActivity.incrementUsage("distanceUsedErg", 1999.6);
        assertEquals(3002, settings.getLong("distanceUsedErg", 0));

        // A key that is not yet stored counts from 0, so one use gives 1.
        MainActivity.incrementUsage("numTimesUsedMap", 1);
        assertEquals(1, settings.getLong("numTimesUsedMap", 0));
    }

    @Test
    public void bluetoothStartsOnlyWhenItsPermissionsAreGranted() {
        // No permission is granted here, so start-up leaves btle null.
        MainActivity main = launch(R.id.ergometer);
        assertNull(main.btle);

        // Start-up answered with everything denied: Bluetooth asks for its own, still no BTLE
        String[] all = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // The test answers request codes 0, 1 and 2 in the order the activity asks: first all
        // start-up permissions, then scan, then connect.
        main.onRequestPermissionsResult(0, all, new int[] {denied, denied, denied, denied});
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_SCAN}, new int[] {denied});
        assertNull(main.btle);

        // Scan granted: BTLE is made, but does not start before connect is granted
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_SCAN}, new int[] {granted});
        assertNotNull(main.btle);
        // Creating BTLE and enabling it are separate steps: btle is set once scan is granted, but
        // btlePmEnabled only once connect is.
        assertFalse(MainActivity.btlePmEnabled);
        // A denial of connect leaves Bluetooth off, and a later grant still turns it on.
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {denied});
        assertFalse(MainActivity.btlePmEnabled);
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {granted});
        assertTrue(MainActivity.btlePmEnabled);
    }

    @Test
    public void redrawKeepsTheCurrentPage() {
        MainActivity main = launch(R.id.ergometer);
        Fragment page = show(main, 2);
        View oldView = page.getView();
        // redraw rebuilds the page views, so the same fragment must stay current and resumed but
        // get a new view.
        main.redraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, main.viewPager.getCurrentItem());
        assertTrue(page.isResumed() && page.getUserVisibleHint());
        assertNotNull(page.getView());
        assertTrue(page.getView() != oldView);
    }

    @Test
    public void splashGuardStopsTouchesUntilBack() {
        MainActivity main = launch(R.id.ergometer);
        // A touch on the middle of a box on the erg page
        View box = main.findViewById(R.id.info1_text);
        // A one-element array lets the lambda record the touch, because locals a lambda captures
        // must be effectively final.
        final boolean[] touched = {false};
        box.setOnTouchListener((v, e) -> touched[0] = true);
        int[] at = new int[2];
        box.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at the box's centre in window coordinates, so that the activity's dispatch
        // routes the event to that box.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f, 0);

        // With splashGuard set, the activity drops the touch before it reaches any view.
        MainActivity.splashGuard = true;
        main.dispatchTouchEvent(touch);
        assertFalse(touched[0]);

        // Back clears the guard instead of finishing the activity, and after that the same event
        // reaches the box.
        main.onBackPressed();
        assertFalse(MainActivity.splashGuard);
        assertFalse(main.isFinishing());
        main.dispatchTouchEvent(touch);
        assertTrue(touched[0]);
    }
}

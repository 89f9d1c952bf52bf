/*
 * These Robolectric tests drive the app's heart-rate paths end to end. Each test fakes a strap on
 * the shadow Bluetooth adapter, starts the start screen and then MainActivity, and feeds scan
 * results and GATT callbacks to the app by calling them directly. They check the app's visible
 * state: dialogs, toasts, saved preferences, the dashboard box, static fields, and how many GATT
 * connections each fake device received. The main looper is paused, so delayed work such as the 10
 * s rescan runs only when a test advances time with idle. Static connection fields outlive each
 * activity, so setUp and the tests reset them before starting one.
 */
package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briviren.btle.BTLE_HRM;
import com.briviren.btle.BTLE_PM;
import com.briviren.ergdata.VPM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

/** Heart rate on the water from a Bluetooth LE strap (HRSetting 2). */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

    /**
     * setUp attaches this descriptor to the heart-rate characteristic, and the first test expects
     * the app to write ENABLE_NOTIFICATION_VALUE into it once the strap connects.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These fields are rebuilt by setUp before every test, so each test starts with its own
     * preferences and its own fake strap.
     */
    Application app;
    SharedPreferences settings;
    BluetoothAdapter adapter;
    BluetoothDevice strap;
    BluetoothGattCharacteristic heartRate;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app reads its settings from the preferences file named here. Clearing it keeps a
        // strap remembered by an earlier test from skipping the choose dialog.
        settings = app.getSharedPreferences("RowingSettings", 0);
        // box 7 shows the heart rate (choice 7 + 4 = 11)
        settings.edit().clear().putBoolean("firstTimeUser", false).putBoolean(app.getString(R.string.dont_show_dialog), true)
                .putLong("HRSetting", 2).putLong("userChoiceRow7", 7).commit();
        // The permissions are granted before any activity is built, so the flows below run as they
        // would for a user who had already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // These static fields outlive each activity. A connection flag or dialog left over from an
        // earlier test would change what the next scan does.
        HrmBtle.bluetoothConnected = false;
        HrmBtle.chooseHrmDialog = null;
        HrmBtle.rememberHrmDialog = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled so the app's scan and connect code sees Bluetooth switched on.
        shadowOf(adapter).setEnabled(true);

        // Other tests use the addresses ending CC:DD and EE:FF for a second strap, so they never
        // clash with this one.
        strap = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(strap).setName("HRM-Strap 4711");
        BluetoothGattService hrService = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), 0);
        // The characteristic can only notify. The app has to switch notifications on through the
        // CCC descriptor added on the next line.
        heartRate = new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        heartRate.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        hrService.addCharacteristic(heartRate);
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic maker = new BluetoothGattCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The app is expected to read this value into its manufacturer-name field after
        // connecting.
        maker.setValue("ACME");
        info.addCharacteristic(maker);
        // The interceptor runs on each connectGatt to the strap and adds both services to the new
        // BluetoothGatt, so service discovery finds them. Every connection leaves one more entry
        // in getBluetoothGatts, and the tests count those entries as connection attempts.
        shadowOf(strap).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(hrService);
            shadowOf(gatt).addDiscoverableService(info);
        });
    }

    /**
     * This advances the paused main looper's clock and runs every task posted to fall due within
     * ms. Delayed work fires only once a test has idled past its delay.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The activity is built from the exact Intent the single-scull button started, so MainActivity
     * gets the same extras as when the app is used normally.
     */
    ActivityController<MainActivity> startOnTheWater() {
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.singlescull).performClick();
        Intent next = shadowOf(whatToDo).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    String heartRateBox(MainActivity main) {
        // Idling first lets posted dashboard updates reach the view before it is read. The method
        // returns null if no Dashboard fragment is attached.
        idle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Dashboard) return ((TextView) f.getView().findViewById(R.id.dashboard_data7)).getText().toString();
        }
        return null;
    }

    @Test
    public void aStrapFoundByTheScanIsChosenRememberedAndShowsTheHeartRate() {
        ActivityController<MainActivity> controller = startOnTheWater();
        MainActivity main = controller.get();
        // Calling onLeScan directly stands for the adapter reporting the strap. The 500 ms idle
        // lets the choose dialog appear.
        main.hrmBtle.onLeScan(strap, -60, new byte[0]);
        idle(500);

        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list shows the device name when one is set. The unnamed-strap test shows the address
        // instead.
        assertEquals("HRM-Strap 4711", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose).clickOnItem(0);
        AlertDialog remember = (AlertDialog) ShadowDialog.getLatestDialog();
        remember.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming the remember dialog stores the strap's name under btrememberedHrmSelection1.
        assertEquals("HRM-Strap 4711", settings.getString("btrememberedHrmSelection1", ""));

        // The simulated connection triggers service discovery, the descriptor write and the
        // manufacturer read before the assertions below.
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(HrmBtle.bluetoothConnected);
        assertEquals("ACME", HrmBtle.hrmManufacturerName);
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, heartRate.getDescriptor(CCC).getValue()));

        // the heart-rate upgrade is not bought
        heartRate.setValue(new byte[]{0x00, 72});
        // The notification goes to the callback the app registered, together with the GATT object
        // of its own connection.
        main.hrmBtle.mGattCallback.onCharacteristicChanged(gatt, heartRate);
        // Without premium_heart_purchased the box shows the upgrade text instead of the rate. The
        // next line sets the flag and the same bytes are sent again.
        assertEquals("Please Upgrade", heartRateBox(main));
        settings.edit().putBoolean("premium_heart_purchased", true).commit();
        main.hrmBtle.mGattCallback.onCharacteristicChanged(gatt, heartRate);
        assertEquals("72", heartRateBox(main));
        assertEquals(72, VDB.heartRate);
        // bit 0 of the flags byte: a 16-bit rate
        heartRate.setValue(new byte[]{0x01, 0x2C, 0x01});
        main.hrmBtle.mGattCallback.onCharacteristicChanged(gatt, heartRate);
        assertEquals(300, VDB.heartRate);
        controller.pause().stop().destroy();

        // next time the remembered strap is connected without asking
        HrmBtle.bluetoothConnected = false;
        // After the reset, getLatestDialog returns null unless the second start opens a new
        // dialog.
        ShadowDialog.reset();
        controller = startOnTheWater();
        controller.get().hrmBtle.onLeScan(strap, -60, new byte[0]);
        idle(500);
        assertNull(ShadowDialog.getLatestDialog());
        // Two connections: one from the first run and one made from the remembered name with no
        // dialog.
        assertEquals(2, shadowOf(strap).getBluetoothGatts().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void anUnnamedStrapIsRememberedByItsAddressAndFoundAgainByTheNextScan() {
        // No name is set on this device, so both the list and the saved selection fall back to its
        // address.
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:CC:DD");
        ActivityController<MainActivity> controller = startOnTheWater();
        HrmBtle hrmBtle = controller.get().hrmBtle;
        hrmBtle.onLeScan(unnamed, -60, new byte[0]);
        idle(500);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("00:11:22:33:CC:DD", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("00:11:22:33:CC:DD", settings.getString("btrememberedHrmSelection1", ""));

        // it never answered: the watchdog scans again after 10 s and connects to it
        idle(9600);
        hrmBtle.onLeScan(unnamed, -60, new byte[0]);
        idle(500);
        // The first connection came from the tap and the second from the rescan that found the
        // remembered address.
        assertEquals(2, shadowOf(unnamed).getBluetoothGatts().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void choosingTheRememberedStrapFromTheListLeavesTheListToShowAgain() {
        settings.edit().putString("btrememberedHrmSelection1", "HRM-Strap 4711").commit();
        // its name comes only after the list shows its address
        shadowOf(strap).setName(null);
        ActivityController<MainActivity> controller = startOnTheWater();
        HrmBtle hrmBtle = controller.get().hrmBtle;
        hrmBtle.onLeScan(strap, -60, new byte[0]);
        idle(500);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(strap).setName("HRM-Strap 4711");
        shadowOf(choose).clickOnItem(0);
        idle(100);
        // the strap it remembers: no remember dialog
        assertTrue(choose == ShadowDialog.getLatestDialog());

        // it never answered: the next scan finds another strap and lists it
        idle(9600);
        hrmBtle.onLeScan(adapter.getRemoteDevice("00:11:22:33:CC:DD"), -60, new byte[0]);
        idle(500);
        assertEquals("00:11:22:33:CC:DD", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        controller.pause().stop().destroy();
    }

    @Test
    public void aTapOnTheListStillOpenAfterARescanConnectsTheStrapItShows() {
        ActivityController<MainActivity> controller = startOnTheWater();
        HrmBtle hrmBtle = controller.get().hrmBtle;
        hrmBtle.onLeScan(strap, -60, new byte[0]);
        idle(500);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // the watchdog scans again after 10 s and finds another strap
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:CC:DD");
        // 500 + 9600 = 10100 ms since the first scan, past the 10 s rescan, while the first list
        // stays open.
        idle(9600);
        hrmBtle.onLeScan(other, -60, new byte[0]);
        idle(500);
        assertTrue(choose.isShowing());
        shadowOf(choose).clickOnItem(0);
        // The tap connects the strap that the open list showed, not the device found by the later
        // scan.
        assertEquals(1, shadowOf(strap).getBluetoothGatts().size());
        assertEquals(0, shadowOf(other).getBluetoothGatts().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFailedConnectionIsToldAndTheNextScanShowsTheListAgain() throws Exception {
        ActivityController<MainActivity> controller = startOnTheWater();
        HrmBtle hrmBtle = controller.get().hrmBtle;
        hrmBtle.onLeScan(strap, -60, new byte[0]);
        idle(500);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AlertDialog remember = (AlertDialog) ShadowDialog.getLatestDialog();
        // the failure comes on a binder thread
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        // An exception on another thread would not fail the test, so the handler saves it here and
        // the test checks it after join.
        Throwable[] thrown = new Throwable[1];
        // The status is not GATT_SUCCESS and the state is disconnected, as a failed connection
        // reports them.
        Thread binder = new Thread(() -> hrmBtle.mGattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        binder.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        binder.start();
        // join makes sure the callback has finished before the main looper runs whatever it
        // posted.
        binder.join();
        idle(100);
        assertNull(thrown[0]);
        assertEquals(app.getString(R.string.unable_to_connect_to_hrm_unknown_error), ShadowToast.getTextOfLatestToast());
        // The failure closes the remember dialog that the tap had opened.
        assertFalse(remember.isShowing());

        // 500 + 100 + 9500 = 10100 ms since the scan, so the rescan is due and the new device is
        // listed again.
        idle(9500);
        hrmBtle.onLeScan(adapter.getRemoteDevice("00:11:22:33:CC:DD"), -60, new byte[0]);
        idle(500);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        assertEquals("00:11:22:33:CC:DD", choose.getListView().getAdapter().getItem(0));
        controller.pause().stop().destroy();
    }

    /**
     * Only startWithTheHxm sets this. The AsyncTask work it queues runs only when a test calls
     * runAll.
     */
    PausedExecutorService background;

    /** The HxM strap (HRSetting 1): heartConnect runs on a thread of its own and posts the connect to the main thread. */
    ActivityController<MainActivity> startWithTheHxm() throws InterruptedException {
        settings.edit().putLong("HRSetting", 1).commit();
        // Routing AsyncTask through this paused executor keeps the background connect queued until
        // a test runs it.
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> controller = startOnTheWater();
        // heartConnect runs on its own thread, so this loop waits up to 50 × 20 ms = 1 s of real
        // time for the task to be queued. Each pass sleeps to let that thread run and idles to run
        // its posts to the main thread.
        for (int i = 0; i < 50 && !background.hasQueuedTasks(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        return controller;
    }

    @Test
    public void theHxmPinGoesOnlyToTheHxmStrap() throws Exception {
        // heartConnect registers the pairing receiver before it posts the connect
        ActivityController<MainActivity> controller = startWithTheHxm();
        BluetoothDevice hxm = adapter.getRemoteDevice("00:11:22:33:EE:FF");
        shadowOf(hxm).setName("HXM012345");
        for (BluetoothDevice device : new BluetoothDevice[]{strap, hxm}) {
            // Both devices send a pairing request. Only the one named HXM012345 may receive a PIN.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        idle(100);
        assertNull(shadowOf(strap).getPin());
        assertEquals("1234", new String(shadowOf(hxm).getPin()));
        controller.pause().stop().destroy();
    }

    @Test
    public void theHxmStrapConnectsInABackgroundTask() throws Exception {
        ActivityController<MainActivity> controller = startWithTheHxm();
        // nothing connected on the main thread
        assertEquals("Off", VDB.heartRateText);
        // runAll runs the queued connect task on this test thread.
        background.runAll();
        // the stand-in finds no strap
        assertEquals("no rx", VDB.heartRateText);
        controller.pause().stop().destroy();
    }

    @Test
    public void onTheErgometerTheRememberedStrapConnectsThroughBtleAndShowsTheHeartRate() {
        // The ergometer path remembers the strap by hardware address under its own key, and the
        // premium flag lets the rate through.
        settings.edit().putString("rememberedHrmHwAddress", "00:11:22:33:AA:BB").putBoolean("premium_heart_purchased", true).commit();
        // The LE feature is switched on so the ergometer screen uses its Bluetooth LE scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // These static fields outlive each activity, so they are reset before the ergometer start.
        BTLE_HRM.bluetoothConnected = false;
        BTLE_PM.bluetoothConnected = false;
        VPM.currentHeartRate = 0;
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.ergometer).performClick();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(whatToDo).getNextStartedActivity()).setup();

        // The scanned address matches the remembered one, so the app connects straight away. That
        // gives exactly one connection and no dialog.
        controller.get().btle.onLeScan(strap, -60, new byte[0]);
        idle(500);
        assertEquals(1, shadowOf(strap).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(BTLE_HRM.bluetoothConnected);
        assertEquals("ACME", BTLE_HRM.hrmManufacturerName);

        heartRate.setValue(new byte[]{0x00, 72});
        // The callback is taken from the shadow GATT, which holds the callback the app passed to
        // connectGatt.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate);
        assertEquals(72, VPM.currentHeartRate);
        assertEquals("72", VDB.heartRateText);
        heartRate.setValue(new byte[]{0x01, 0x2C, 0x01});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate);
        assertEquals(300, VPM.currentHeartRate);

        // a strap without the device information service shows its rate too
        BluetoothDevice noInfo = adapter.getRemoteDevice("00:11:22:33:CC:DD");
        // Only the heart-rate service is exposed, so there is no manufacturer characteristic to
        // read.
        shadowOf(noInfo).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(heartRate.getService()));
        // Connecting with the app's own callback runs its service handling on this second device.
        BluetoothGatt noInfoGatt = noInfo.connectGatt(app, false, shadowOf(gatt).getGattCallback());
        shadowOf(noInfo).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Flags 0 select the 8-bit form, so the rate is 80.
        heartRate.setValue(new byte[]{0x00, 80});
        shadowOf(noInfoGatt).getGattCallback().onCharacteristicChanged(noInfoGatt, heartRate);
        assertEquals(80, VPM.currentHeartRate);
        // a device without the heart rate service connects without a crash
        BluetoothDevice noHeartRate = adapter.getRemoteDevice("00:11:22:33:EE:FF");
        // This device offers only a device information service with no characteristics, and no
        // heart-rate service at all.
        shadowOf(noHeartRate).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(
                new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0)));
        noHeartRate.connectGatt(app, false, shadowOf(gatt).getGattCallback());
        shadowOf(noHeartRate).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The flag is still true after this connection. It is checked here with no crash raised
        // during connection and discovery.
        assertTrue(BTLE_HRM.bluetoothConnected);
        controller.pause().stop().destroy();
    }
}

/*
 * Runs the erg side of the app against a simulated rowing monitor. Robolectric's Bluetooth shadows
 * stand in for the adapter and the device, and a background thread answers each command the app
 * writes. Records for the multiplexed characteristic are built byte by byte by feed and passed
 * straight to the GATT callback, which updates the static VPM model read by the erg page, force
 * plot, logbook and databases. Because that model and BTLE_List.isActive are static, setUp and
 * tearDown reset them around every test. Screens advance by idling the main looper for set times,
 * while waits on the answering thread poll with Thread.sleep up to a bound.
 */
package com.briviren.ergdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.boatcoach.WorkoutList;
import com.briviren.btle.BTLE_List;
import com.briviren.btle.BTLE_PM;
import com.briviren.data.Piece;
import com.briviren.utilities.Utils;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewSeries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rowing on the ergometer: the PM5 over Bluetooth, the erg page, the logbook, programs, force curve. */
@RunWith(RobolectricTestRunner.class)
public class ErgometerTest {

    SharedPreferences settings;
    ActivityController<MainActivity> main;
    /**
     * Read by the answering thread on every pass; setting it false in tearDown ends that thread.
     */
    volatile boolean pmOn;
    /**
     * The reply to force-curve requests, swapped by the test while the thread runs; while it is
     * null, those requests get the clock reply.
     */
    volatile byte[] forceReply;
    /**
     * Set from the shadowed device in the first test; the other tests leave it null, so feed
     * passes null to the callback.
     */
    BluetoothGatt gatt;
    BluetoothGattCallback callback;
    BluetoothGattCharacteristic multiplexed;

    @Before
    public void setUp() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        settings.edit().clear().putBoolean("firstTimeUser", false).commit();
        // -1 is the value the disconnect check expects for no PM, so each test starts
        // disconnected.
        VPM.status = -1;
        VPM.workoutState = 0;
        VPM.strokeDataList.clear();
        VPM.listForcePlotLines.clear();
        BTLE_List.isActive = false;
    }

    @After
    public void tearDown() {
        pmOn = false;
        // The guard covers a test that fails before startErgometer runs.
        if (main != null) main.pause().stop().destroy();
        VPM.status = -1;
        VPM.workoutState = 0;
        BTLE_List.isActive = false;
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that span, so delayed
     * posts and watchdogs fire.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    MainActivity startErgometer() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("iWantToErg", true)).setup();
        return main.get();
    }

    /**
     * Finds a pager page by type among the attached fragments, or null if that page is not
     * attached yet.
     */
    static <T> T page(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static String box(ErgData ergData, int i) {
        return ((TextView) ergData.dataTV[i]).getText().toString();
    }

    static UUID pmUuid(int id) {
        // The id fills four hex digits of one UUID pattern; for example, 0x30 becomes 0030.
        return UUID.fromString(String.format("CE06%04X-43E5-11E4-916C-0800200C9A66", id));
    }

    /**
     * Adds a characteristic carrying a descriptor with the standard client configuration UUID; a
     * non-null value is preset as a string for the read-only device information.
     */
    static BluetoothGattCharacteristic add(BluetoothGattService service, int id, int properties, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(pmUuid(id), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        if (value != null) c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    // a multiplexed record: the selector, then (offset after the selector, length, value) little-endian
    void feed(int selector, int... fields) {
        // Every record is 20 bytes whatever its fields, unset bytes stay 0, and a field reaching
        // past byte 19 throws.
        byte[] record = new byte[20];
        record[0] = (byte) selector;
        // Each value is written low byte first: feed(0x31, 0, 3, 1234) stores 1234 = 0x04D2 as D2
        // 04 00 in bytes 1 to 3.
        for (int f = 0; f < fields.length; f += 3)
            for (int i = 0; i < fields[f + 1]; i++) record[1 + fields[f] + i] = (byte) (fields[f + 2] >> (8 * i));
        multiplexed.setValue(record);
        // The callback runs on the test thread, so the model has changed by the time feed returns.
        callback.onCharacteristicChanged(gatt, multiplexed);
    }

    @Test
    public void pm5FoundListedConnectedFillsTheBoxesStoresTheWorkoutAndTakesTheProgram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the erg screen starts, so that start already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        // the PM5: device information, CSAFE in and out, and the multiplexed rowing data
        BluetoothDevice pm = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(pm).setName("PM5 430000001");
        BluetoothGattService info = new BluetoothGattService(pmUuid(0x10), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService control = new BluetoothGattService(pmUuid(0x20), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService rowing = new BluetoothGattService(pmUuid(0x30), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, 0x15, BluetoothGattCharacteristic.PROPERTY_READ, "Concept2");
        add(info, 0x12, BluetoothGattCharacteristic.PROPERTY_READ, "430000001");
        add(info, 0x13, BluetoothGattCharacteristic.PROPERTY_READ, "907");
        add(info, 0x14, BluetoothGattCharacteristic.PROPERTY_READ, "PM5 firmware171.002");
        add(control, 0x21, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        BluetoothGattCharacteristic fromPm = add(control, 0x22, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        multiplexed = add(rowing, 0x80, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        // The interceptor runs when the app connects, so the three services can be discovered on
        // the gatt it opens.
        shadowOf(pm).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(info);
            shadowOf(g).addDiscoverableService(control);
            shadowOf(g).addDiscoverableService(rowing);
        });

        // kilograms, and the last box shows the peak force
        settings.edit().putLong("weightSelection", 0).putLong("userChoiceErg7", 8).commit();
        MainActivity activity = startErgometer();
        ErgData ergData = page(activity, ErgData.class);
        // the scan finds the PM; as long as no PM sends data, the erg page opens the device list
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(pm, -60, new byte[0]);
        idle(5100);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(pm, -60, new byte[0]);
        idle(600);
        Intent listIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BTLE_List.class.getName(), listIntent.getComponent().getClassName());
        BTLE_List list = Robolectric.buildActivity(BTLE_List.class, listIntent).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("PM5 430000001", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Not connected(-60dBm)", ((TextView) row.findViewById(R.id.status)).getText().toString());
        listView.performItemClick(row, 0, 0);
        idle(10);
        // Choosing the row finishes the list and makes that name the remembered selection.
        assertTrue(list.isFinishing());
        assertEquals("PM5 430000001", MainActivity.rememberedPMSelection);

        // connected: the setup chain reads the device information
        gatt = shadowOf(pm).getBluetoothGatts().get(0);
        callback = shadowOf(gatt).getGattCallback();
        // The connection change drives the app's setup chain synchronously through the shadow, so
        // the values preset above are already in VPM: the serial string gives 430000001 and the
        // firmware string gives 171.
        shadowOf(pm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(430000001, VPM.serialNumber);
        assertEquals(171, VPM.FWVersion);
        // Pausing is what writes the remembered selection to the preferences; resume brings the
        // screen back for the rest of the test.
        main.pause();
        assertEquals("PM5 430000001", settings.getString("rememberedPMSelection", ""));
        main.resume();

        // the PM answers every CSAFE command; its clock is 3 hours behind
        Calendar pmClock = Calendar.getInstance();
        pmClock.add(Calendar.HOUR_OF_DAY, -3);
        int hour = pmClock.get(Calendar.HOUR_OF_DAY), year = pmClock.get(Calendar.YEAR);
        // The reply gives the PM clock on a 12-hour dial with a PM flag, so hour 15 is sent as 3
        // with flag 1 and hour 0 as 12 with flag 0; the year goes high byte then low byte.
        byte[] reply = VPM.csafeFrame(new int[]{1, 0x1A, 9, 0x85, 7, hour % 12 == 0 ? 12 : hour % 12,
                pmClock.get(Calendar.MINUTE), hour >= 12 ? 1 : 0, pmClock.get(Calendar.MONTH) + 1,
                pmClock.get(Calendar.DAY_OF_MONTH), year >> 8, year & 0xFF});
        // A thread-safe list, because the answering thread adds to it while the test thread reads
        // and clears it.
        List<int[]> sent = new CopyOnWriteArrayList<>();
        pmOn = true;
        Thread fakePm = new Thread(() -> {
            byte[] last = null;
            while (pmOn) {
                byte[] w = shadowOf(gatt).getLatestWrittenBytes();
                // Writes are told apart by array identity, so each new write is answered once.
                if (w != null && w != last) {
                    last = w;
                    // Each write is kept in decoded form for the checks on the clock and program
                    // frames below.
                    sent.add(VPM.csafeContents(w));
                    // the force curve request is answered in three notifications of up to 20 bytes
                    boolean forceRequest = w.length > 7 && w[7] == 0x6B;
                    byte[] answer = forceRequest && forceReply != null ? forceReply : reply;
                    for (int n = 0; n < (forceRequest ? 3 : 1); n++) {
                        // Clock replies go out whole; a force reply is cut into 20-byte slices,
                        // and the last slice is shorter when the frame is.
                        fromPm.setValue(answer == reply ? reply : Arrays.copyOfRange(answer, 20 * n, Math.min(answer.length, 20 * n + 20)));
                        callback.onCharacteristicChanged(gatt, fromPm);
                    }
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so one left running cannot keep the test JVM alive.
        fakePm.setDaemon(true);
        fakePm.start();

        // a 2000 m piece with 1000 m splits: status, additional status and two strokes
        feed(0x31, 0, 3, 1234, 3, 3, 500, 6, 1, 3, 7, 1, 1, 8, 1, 1, 9, 1, 1, 10, 1, 2, 11, 3, 500, 14, 3, 2000, 17, 1, 0x80, 18, 1, 120);
        feed(0x32, 0, 3, 1234, 5, 1, 28, 6, 1, 150, 7, 2, 11140, 9, 2, 11320, 16, 2, 241);
        feed(0x35, 0, 3, 1234, 3, 3, 500, 6, 1, 140, 7, 1, 80, 8, 2, 160, 10, 2, 1000, 12, 2, 1865, 14, 2, 1180, 16, 2, 10);
        feed(0x36, 0, 3, 1234, 3, 2, 254, 5, 2, 1173, 7, 2, 10);
        feed(0x35, 0, 3, 1470, 3, 3, 600, 6, 1, 140, 7, 1, 80, 8, 2, 160, 10, 2, 1000, 12, 2, 2205, 14, 2, 1180, 16, 2, 11);
        // The boxes are read only after the looper has run 1.1 s of posted updates.
        idle(1100);
        assertEquals("28", box(ergData, 0));
        assertEquals("1:51", box(ergData, 3));
        assertEquals("1:53.2", box(ergData, 4));
        assertEquals("11", box(ergData, 6));
        // 220.5 lbf is 100 kg
        assertEquals("100", box(ergData, 7));
        // The info bar shows the serial number read during setup.
        assertTrue(((TextView) ergData.rootView.findViewById(R.id.info1_text)).getText().toString().contains("430000001"));

        // the force curve: the PM is polled for the stroke state and the points of the drive
        int[] force = new int[43];
        int[] head = {1, 0x7F, 3, 0xBF, 1, 2, 0x7E, 35, 0x6B, 33, 32};
        System.arraycopy(head, 0, force, 0, head.length);
        // Sixteen points, 10 to 160, placed in every other slot after the 11-entry head; point 5
        // is 60.
        for (int i = 0; i < 16; i++) force[11 + 2 * i] = 10 * (i + 1);
        forceReply = VPM.csafeFrame(force);
        // Waits up to 3 s (300 × 10 ms) for the answering thread to deliver all 16 points.
        for (int i = 0; i < 300 && MainActivity.vPM.forcePoints.size() < 16; i++) Thread.sleep(10);
        force[5] = 4;
        force[10] = 0;
        // A second reply that differs in two head entries; after it, the wait below expects a
        // finished plot line.
        forceReply = VPM.csafeFrame(force);
        for (int i = 0; i < 300 && VPM.listForcePlotLines.isEmpty(); i++) Thread.sleep(10);
        assertEquals(60, VPM.listForcePlotLines.get(0).forcePlotLine[5]);
        idle(1000);
        // The series list is private in GraphView, so it is read by reflection.
        Field series = GraphView.class.getDeclaredField("series");
        series.setAccessible(true);
        LinearLayout graph = page(activity, ForcePlot.class).rootView.findViewById(R.id.graph1);
        GraphViewSeries lastStroke = ((List<GraphViewSeries>) series.get(graph.getChildAt(0))).get(0);
        // The plot line stores 60 as sent, and the graph shows it in kilograms as 60 / 2.20462 ≈
        // 27.2.
        assertEquals(60 / 2.20462, lastStroke.values[5].valueY, 1e-9);

        // the PM clock is asked once; Yes sets it to the phone's
        AlertDialog clockDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(clockDialog);
        // The dialog shows the PM time as year-month-day and 24-hour time, rebuilt here from the
        // same Calendar.
        assertTrue(shadowOf(clockDialog).getMessage().toString().contains(
                String.format(Locale.US, "%d-%02d-%02d %02d:%02d", year, pmClock.get(Calendar.MONTH) + 1,
                        pmClock.get(Calendar.DAY_OF_MONTH), hour, pmClock.get(Calendar.MINUTE))));
        clockDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        int[] setTime = null;
        // Takes the last frame that starts with 0x11 and has more than two entries; its entry 2
        // must carry the phone's hour.
        for (int[] frame : sent) if (frame.length > 2 && frame[0] == 0x11) setTime = frame;
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), setTime[2]);

        // the end of the workout: two splits, the summary and its two additional records
        String date = VPM.gs.workoutDate;
        for (int split = 1; split <= 2; split++) {
            // Each split sends two records; the first split's time field, 2450, is stored as 245.0
            // s.
            feed(0x37, 6, 3, 2350 + 100 * split, 9, 3, 1000, 16, 1, 1);
            feed(0x38, 3, 1, 29 + split, 4, 1, 150, 6, 2, 1175, 8, 2, 60, 14, 2, 220, 17, 1, split);
        }
        // a repeated split record is dropped
        feed(0x38, 3, 1, 31, 4, 1, 150, 6, 2, 1175, 8, 2, 60, 14, 2, 220, 17, 1, 2);
        feed(0x39, 4, 3, 48000, 7, 3, 20000, 10, 1, 31, 12, 1, 150, 15, 1, 120, 17, 1, 3);
        feed(0x3A, 4, 2, 1000, 6, 1, 2, 7, 2, 120, 9, 2, 230, 16, 2, 900);
        feed(0x3C, 4, 2, 1200);

        long dateLong = Utils.getLongDate(date);
        List<Piece> pieces = MainActivity.dbErg.getPieces(dateLong);
        // Three rows for this date: the piece first, with the summary's 48000 stored as 480.0 s,
        // then the split rows.
        assertEquals(3, pieces.size());
        assertEquals("2000m", pieces.get(0).getWorkoutName());
        assertEquals(2000, pieces.get(0).getDistance());
        assertEquals(480.0, pieces.get(0).getTime(), 1e-9);
        assertEquals(1000, pieces.get(1).getDistance());
        assertEquals(245.0, pieces.get(1).getTime(), 1e-9);
        assertEquals(2000, pieces.get(2).getDistance());
        // Two stroke rows from the two stroke records fed earlier, plus one metadata row.
        assertEquals(2, MainActivity.dbErg.getStrokeData(dateLong).size());
        assertEquals(1, MainActivity.dbErg.getMetadata(dateLong).size());
        assertEquals(2, MainActivity.dbGraphData.getGraphWorkoutData(dateLong).size());
        // a second summary within 20 s is the same workout
        feed(0x3C, 4, 2, 1200);
        assertEquals(3, MainActivity.dbErg.getPieces(dateLong).size());

        // the logbook lists it
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        idle(300);
        boolean listed = false;
        // Matches on the date key, since the logbook lists other pieces too.
        for (Piece p : page(activity, LogBook.class).pieceList) listed |= p.getDateLong() == dateLong;
        assertTrue(listed);

        // the free program (number 7) selected while the PM is connected is sent to it
        pager.setCurrentItem(2);
        idle(300);
        feed(0x31, 8, 1, 0);
        // Cleared so that the frames starting with 0x1A are only those of this program.
        sent.clear();
        page(activity, WorkoutList.class).getView().findViewById(4100007).performClick();
        List<int[]> program = new ArrayList<>();
        // Polls for up to 5 s, rebuilding the program list from a fresh pass over sent each time,
        // until the last frame's entry 2 is 0x13.
        for (int i = 0; i < 500 && (program.isEmpty() || program.get(program.size() - 1)[2] != 0x13); i++) {
            Thread.sleep(10);
            program.clear();
            for (int[] frame : sent) if (frame.length > 4 && frame[0] == 0x1A) program.add(frame);
        }
        // a variable interval workout, one PM interval per program interval, then the workout screen
        assertEquals(1, program.get(0)[2]);
        assertEquals(8, program.get(0)[4]);
        long programmed = 0, expected = 0;
        for (int[] frame : program)
            if (frame[2] == 0x18)
                programmed += ((long) frame[11] << 24) + (frame[12] << 16) + (frame[13] << 8) + frame[14];
        for (com.briviren.boatcoach.Interval interval : MainActivity.gs.intervalList) expected += interval.getSeconds() * 100L;
        assertEquals(expected, programmed);
        assertEquals(0x13, program.get(program.size() - 1)[2]);

        // seven taps on the erg page's info bar list the PMs; tapping the connected one forgets it
        pager.setCurrentItem(0);
        idle(100);
        for (int i = 0; i < 7; i++) ErgData.rootView.findViewById(R.id.infobar).performClick();
        list = Robolectric.buildActivity(BTLE_List.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        listView = list.findViewById(android.R.id.list);
        // the list rescans while it is shown, and marks the linked PM
        idle(5100);
        row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Connected(-60dBm)", ((TextView) row.findViewById(R.id.status)).getText().toString());
        listView.performItemClick(row, 0, 0);
        idle(10);
        // Tapping the linked PM sets the selection to this fixed text.
        assertEquals("No default PM selection", MainActivity.rememberedPMSelection);
        shadowOf(pm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // 200 ms lets the disconnect's posted work reset the status and the info bar.
        idle(200);
        assertEquals(-1, VPM.status);
        assertTrue(((TextView) ErgData.rootView.findViewById(R.id.info1_text)).getText().toString().startsWith("No PM connected"));
    }

    @Test
    public void pm5WorkoutWithoutSplitsIsListedOnce() throws Exception {
        MainActivity activity = startErgometer();
        // The private Handler constructor yields a callback with no device or scan behind it; the
        // handler passed is null.
        Constructor<BTLE_PM> pm = BTLE_PM.class.getDeclaredConstructor(Handler.class);
        pm.setAccessible(true);
        // Only the GATT callback is kept, and records are fed into it as in the first test.
        callback = pm.newInstance((Handler) null).mGattCallback;
        // The service exists only to own the characteristic that feed writes into.
        multiplexed = add(new BluetoothGattService(pmUuid(0x30), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                0x80, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        // a 5:00 just row: the summary and its two additional records, no split records
        long dateLong = Utils.getLongDate(VPM.gs.workoutDate);
        // the PM's summary has no average heart rate: the app's own average is stored
        VPM.sumAvgHeartRate = 140;
        feed(0x39, 4, 3, 30000, 7, 3, 12000, 10, 1, 24, 17, 1, 0);
        feed(0x3A, 4, 2, 0, 6, 1, 0, 7, 2, 80);
        feed(0x3C, 4, 2, 1250);
        assertEquals(140, MainActivity.dbErg.getPieces(dateLong).get(0).getHeartRate());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idle(300);
        int listed = 0;
        for (Piece p : page(activity, LogBook.class).pieceList) if (p.getDateLong() == dateLong) listed++;
        // Exactly one row: the additional records must not add a second listing.
        assertEquals(1, listed);
    }

    @Test
    public void aPhoneWithoutABluetoothAdapterKeepsTheErgPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // No adapter, although LE is reported as a feature, so the start has to cope with getting
        // no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        settings.edit().putLong("HRSetting", 2).commit();
        startErgometer();
        // HRSetting 2 turns on the LE heart-rate path even though no adapter exists.
        assertTrue(MainActivity.btleHrmEnabled);
        // the watchdog's first look, 5 s after the start
        idle(5100);
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void withNoPmAndGpsSetting4TheErgPageShowsDemoData() {
        settings.edit().putLong("GPSSetting", 4).commit();
        ErgData ergData = page(startErgometer(), ErgData.class);
        idle(200);
        assertEquals("28", box(ergData, 0));
        assertEquals("1:51", box(ergData, 3));
        assertEquals("160", box(ergData, 6));
        // Demo mode fills 20 force curves as well as the boxes.
        assertEquals(20, VPM.listForcePlotLines.size());
    }

    @Test
    public void forceCurvePageDrawsTheLastStrokeAndTheQuarters() throws Exception {
        settings.edit().putBoolean("premium_analytics_purchased", true).commit();
        MainActivity activity = startErgometer();
        // five strokes, oldest first, each a flat curve of 100, 200 ... 500 lbf
        for (int k = 1; k <= 5; k++) {
            // Flat curves give each series the same value in every slot, so checking one slot per
            // series is enough.
            VPM.ForcePlotData stroke = new VPM.ForcePlotData();
            for (int i = 0; i < 50; i++) stroke.forcePlotLine[i] = 100 * k;
            VPM.listForcePlotLines.add(stroke);
        }
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ForcePlot forcePlot = page(activity, ForcePlot.class);
        idle(1100);
        Field series = GraphView.class.getDeclaredField("series");
        series.setAccessible(true);
        LinearLayout graph = forcePlot.rootView.findViewById(R.id.graph1);
        List<GraphViewSeries> drawn = (List<GraphViewSeries>) series.get(graph.getChildAt(0));
        assertEquals("Last stroke", drawn.get(0).description);
        assertEquals(500, drawn.get(0).values[10].valueY, 0);
        // The second series is the average of all five: (100 + 200 + 300 + 400 + 500) / 5 = 300.
        assertEquals(300, drawn.get(1).values[10].valueY, 0);

        // next graph: the average and the four quarters, oldest first
        forcePlot.onOptionsItemSelected(new RoboMenuItem(R.id.nextGraph));
        idle(1000);
        drawn = (List<GraphViewSeries>) series.get(graph.getChildAt(0));
        // The average plus four quarters; five strokes split into quarters of one, one, one and
        // two strokes, so the last quarter is (400 + 500) / 2 = 450.
        assertEquals(5, drawn.size());
        assertEquals(100, drawn.get(1).values[10].valueY, 0);
        assertEquals(200, drawn.get(2).values[10].valueY, 0);
        assertEquals(300, drawn.get(3).values[10].valueY, 0);
        assertEquals(450, drawn.get(4).values[10].valueY, 0);
        // Slots past the 50 that were set stay 0, so slot 60 is 0.
        assertEquals(0, drawn.get(4).values[60].valueY, 0);
    }
}

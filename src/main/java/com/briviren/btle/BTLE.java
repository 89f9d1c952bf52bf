/*
 * Scans for Bluetooth LE devices, sorts them into power-monitor (PM) and heart-rate-monitor (HRM)
 * lists, and opens GATT connections to the remembered ones. bt_onCreate registers a broadcast
 * receiver, builds the two GATT callback holders, arms a 5-second watchdog and starts a scan. Each
 * scan collects results in onLeScan for 500 ms. evaluateBTScan then stops the scan, rebuilds and
 * sorts both lists, and connects to a remembered device. Chooser selections arrive as broadcasts
 * and go through changeConnectionStatus. The device lists, connected devices and GATT handles are
 * static fields, and the scan logic reads the static connection flags of BTLE_PM and BTLE_HRM.
 */
package com.briviren.btle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.briviren.boatcoach.MainActivity;
import com.briviren.ergdata.ErgData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BTLE implements BluetoothAdapter.LeScanCallback {

    /**
     * Request code passed to startActivityForResult; bt_onActivityResult only starts a scan when
     * this same code comes back with RESULT_OK.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Any scanned device whose name begins with these two characters is filed as a PM; every other
     * device is filed as an HRM candidate.
     */
    private static final String PM_DEVICE_NAME = "PM";
    public static List<BTLE_Device> devices;
    /**
     * Rebuilt from scratch on each evaluateBTScan and sorted by name; changeConnectionStatus
     * indexes into this ordering, so a position is only meaningful against the latest list.
     */
    public static ArrayList<BTLE_Device> btPmDevices;
    static ArrayList<BTLE_Device> btHrmDevices;
    /**
     * Scan results keyed by BluetoothDevice.hashCode(), so repeated advertisements from one device
     * overwrite a single entry; emptied at the end of each evaluation.
     */
    private SparseArray<BTLE_Device> btSparseArray;
    private BluetoothAdapter mBluetoothAdapter;
    BroadcastReceiver mReceiver;
    IntentFilter filter;
    CountDownTimer evaluateBTScanTimer;
    CountDownTimer watchdogTimer;
    BTLE_PM btlePM;
    BTLE_HRM btleHRM;
     static Context context;
    /**
     * The PM last chosen or connected; it is re-added to the list when a scan misses it while its
     * link is up.
     */
    static BTLE_Device connectedPmDevice;
    static BTLE_Device connectedHrmDevice;
    /**
     * Handles returned by connectGatt, kept so a new selection or bt_onDestroy can disconnect the
     * previous link.
     */
    private static BluetoothGatt ConnectedGattPM;
    private static BluetoothGatt ConnectedGattHRM;
    static final String TAG = "BTLE";
    public static final int MSG_CONNECTED = 101;
    public static final int MSG_DISCONNECTED = 102;

    /**
     * The context is stored statically and must be an Activity, because startBluetoothAdapter
     * casts it to launch the enable-Bluetooth request.
     */
    public BTLE(Context c){
        context = c;
    }

    /**
     * The lists and the sparse array are created before watchdog and startBluetoothAdapter run,
     * because a scan evaluation reads them. The adapter is fetched before startBluetoothAdapter
     * checks it.
     */
    public void bt_onCreate() {

        filter = new IntentFilter("com.briviren.boatcoach.CONNECT_BTLE");
        mReceiver = new ConnectReceiver();
        // From API 33 on, the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }

        btPmDevices = new ArrayList<>();
        btHrmDevices = new ArrayList<>();
        btSparseArray = new SparseArray<>();

        // initialize all bt devices
        btlePM = new BTLE_PM(mHandler);
        btleHRM = new BTLE_HRM(mHandler);

        connectedPmDevice = null;
        connectedHrmDevice = null;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        watchdog();

        startBluetoothAdapter();

    }

    public void startBluetoothAdapter(){

        // Nothing happens unless PM or HRM use is enabled. When the adapter is missing or off, the
        // user is asked to turn it on, and the scan starts later from bt_onActivityResult.
        if (MainActivity.btleHrmEnabled || MainActivity.btlePmEnabled ) {
            if(mBluetoothAdapter ==null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                startBTScan();
            }
        }
    }

    public void bt_onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            startBTScan();
        }
    }
    /**
     * Timers are cancelled first so the watchdog cannot start a new scan while the connections are
     * being torn down.
     */
    public void bt_onDestroy(){
        Log.e(TAG, "bt_onDestroy");
        if(evaluateBTScanTimer != null) {
            evaluateBTScanTimer.cancel();
        }
        if(watchdogTimer != null) {
            watchdogTimer.cancel();
        }
        if(mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(this);
        }
        // The handles are only disconnected here; for the HRM, BTLE_HRM closes the handle when the
        // disconnect is reported.
        if(ConnectedGattPM != null) {
            ConnectedGattPM.disconnect();
            ConnectedGattPM = null;
        }
        if(ConnectedGattHRM != null) {
            ConnectedGattHRM.disconnect();
            ConnectedGattHRM = null;
        }
        if(mReceiver != null) {
            context.unregisterReceiver(mReceiver);
        }
    }
    /**
     * One scan entry. connected marks the entry that matches the remembered selection or the live
     * connected device, so it stands out in the list; it is not read from the link state.
     */
    public class BTLE_Device {
        BluetoothDevice device;
        int rssi;
        String name;
        boolean connected;
        String hwAddress;

        public BTLE_Device(BluetoothDevice device, int rssi, String name, boolean connected, String hwAddress){
            this.device = device;
            this.rssi = rssi;
            this.name = name;
            this.connected = connected;
            this.hwAddress = hwAddress;
        }

    }

    /**
     * One-shot 5-second timer that re-arms itself in onFinish, which makes the check repeat until
     * bt_onDestroy cancels it. A scan starts when the adapter is on and one of these holds: the PM
     * is enabled and unlinked while an erg is connected, the HRM is enabled and unlinked, or the
     * device chooser is open.
     */
    public void watchdog() {
        // Cancelling any earlier timer keeps a single watchdog chain running.
        if(watchdogTimer!=null){
            watchdogTimer.cancel();
        }

        watchdogTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                if ((((!BTLE_PM.bluetoothConnected && MainActivity.btlePmEnabled && MainActivity.ergConnected) || (!BTLE_HRM.bluetoothConnected && MainActivity.btleHrmEnabled))  || BTLE_List.isActive)
                        && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    startBTScan();

                }

                watchdog();

            }
        }.start();
    }
    /**
     * Starts scanning at once and schedules evaluateBTScan 500 ms later, which stops the scan.
     * Calling again cancels the pending evaluation, so only the newest one runs. The adapter must
     * be non-null here.
     */
    public void startBTScan(){
        mBluetoothAdapter.startLeScan(this);
        if(evaluateBTScanTimer!=null){
            evaluateBTScanTimer.cancel();
        }
        // evaluate the collected scan results shortly after starting
        evaluateBTScanTimer = new CountDownTimer(500, 500) {

            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                evaluateBTScan();
            }

        }.start();

    }

    // is called for each new device found while scanning
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        // Devices without a name are listed under their hardware address, so name is never null
        // for the prefix check and the sort later.
        String deviceName = device.getName() != null ? device.getName() : device.getAddress();
        BTLE_Device btleDevice = new BTLE_Device(device, rssi, deviceName, false, device.getAddress());

        btSparseArray.put(device.hashCode(), btleDevice);
    }


    // check and see if it is a PM or an HRM
    //
    private void evaluateBTScan() {
        // Ends the scan that startBTScan began 500 ms earlier before its results are sorted.
        mBluetoothAdapter.stopLeScan(this);

        // new array list to house all devices

        btPmDevices = new ArrayList<BTLE_Device>();
        btHrmDevices = new ArrayList<BTLE_Device>();
        // check to see if is on list PM or HRM
        for (int i = 0; i < btSparseArray.size(); i++) {

            String deviceName = btSparseArray.valueAt(i).name;
            String hwAddress = btSparseArray.valueAt(i).hwAddress;
            // For example, the name "PM5 430" gives the prefix "PM" and goes to the PM list; a
            // one-character name is compared whole and so never matches.
            String namePrefix = deviceName.length() >=2 ? deviceName.substring(0, 2) : deviceName;

            // add here when more devices are added
            if (PM_DEVICE_NAME.equals(namePrefix)) {

                // PMs are matched to the remembered selection by name; HRMs below are matched by
                // hardware address.
                btSparseArray.valueAt(i).connected = deviceName.equals(MainActivity.rememberedPMSelection);
                btPmDevices.add(btSparseArray.valueAt(i));

            } else {
                // HRMs are matched by HW address
                btSparseArray.valueAt(i).connected = hwAddress.equals(MainActivity.rememberedHrmHwAddress);
                btHrmDevices.add(btSparseArray.valueAt(i));
            }

        }

        // If the linked PM was not heard in this scan, it is appended so the chooser still shows
        // it; presence is checked by hardware address.
        if(BTLE_PM.bluetoothConnected && connectedPmDevice!=null){
            // Mark this as the "connected PM" so it stands out
            connectedPmDevice.connected = true;

            boolean containsConnectedDevice=false;
            if(btPmDevices != null) {
                for (BTLE_Device pmDevice : btPmDevices) {
                    if (pmDevice.hwAddress.equals(connectedPmDevice.hwAddress)) {
                        containsConnectedDevice = true;
                    }
                }
            }
            if (!containsConnectedDevice) {
                btPmDevices.add(connectedPmDevice);
            }
        }

        if(BTLE_HRM.bluetoothConnected && connectedHrmDevice!=null){
            // Mark this as the "connected Hrm" so it stands out
            connectedHrmDevice.connected = true;

            boolean containsConnectedDevice=false;
            if(btHrmDevices != null) {
                for (BTLE_Device hrmDevice : btHrmDevices) {
                    if (hrmDevice.hwAddress.equals(connectedHrmDevice.hwAddress)) {
                        containsConnectedDevice = true;
                    }
                }
            }
            if (!containsConnectedDevice) {
                btHrmDevices.add(connectedHrmDevice);
                Log.e(TAG, "adding connected HRM device name to array " + connectedHrmDevice.name);
            }
        }
        // and sort them (alphabetically)
        //
        Collections.sort(btPmDevices, new Comparator<BTLE_Device>() {
            public int compare(BTLE_Device btle_device1, BTLE_Device btle_device2) {
                return btle_device1.name.compareTo(btle_device2.name);
            }
        });

        Collections.sort(btHrmDevices, new Comparator<BTLE_Device>() {
            public int compare(BTLE_Device btle_device1, BTLE_Device btle_device2) {
                return btle_device1.name.compareTo(btle_device2.name);
            }
        });


        // If device chooser open then update the list.
        if(BTLE_List.isActive) {
            BTLE_List.updateScreen();
        }

        // Here we're going to go through the list and attempt a connection with any PM we find, if we're not connected.
        boolean foundConnectedPM = false;
        for (int item = 0; item < btPmDevices.size(); item++) {
            String itemDeviceName = btPmDevices.get(item).name;
            // Nothing connects while the PM is already linked or PM use is disabled.
            if (MainActivity.rememberedPMSelection.equals(itemDeviceName) && !BTLE_PM.bluetoothConnected && MainActivity.btlePmEnabled){
                ConnectedGattPM = btPmDevices.get(item).device.connectGatt(context,false, btlePM.mGattCallback);
                connectedPmDevice = btPmDevices.get(item);
                foundConnectedPM = true;
            }
        }

        if(!foundConnectedPM){

            for (int item = 0; item < btHrmDevices.size(); item++) {
                String itemDeviceName = btHrmDevices.get(item).name;
                String itemDeviceHwAddress = btHrmDevices.get(item).hwAddress;

                // The HRM is found by hardware address; after a cleared selection, the stored "No
                // default HW address" text matches no scanned address.
                if (MainActivity.rememberedHrmHwAddress.equals(itemDeviceHwAddress) && !BTLE_HRM.bluetoothConnected && MainActivity.btleHrmEnabled){
                    ConnectedGattHRM = btHrmDevices.get(item).device.connectGatt(context,false, btleHRM.mGattCallback);
                    connectedHrmDevice = btHrmDevices.get(item);
                }
            }

        }

        // The dialog asking the user to connect is dismissed once at least one PM has been seen.
        if(ErgData.pleaseConnectPhoneDialog != null && ErgData.pleaseConnectPhoneDialog.isShowing()) {
            if (btPmDevices.size() > 0)
                ErgData.pleaseConnectPhoneDialog.cancel();
        }


        // clear the sparse array so the next scan refills it
        //
        btSparseArray.clear();
    }

    /**
     * Toggles a selection made in the chooser. positionInArray indexes the current sorted list;
     * out-of-range positions and absent lists are ignored. A mode of "PM" or "PM_ONE_CLICK"
     * selects the PM list, and any other non-null value selects the HRM list; mode must not be
     * null. Choosing the remembered device again clears the selection and disconnects. Choosing
     * another device disconnects the old link, remembers the new one and connects if that device
     * type is enabled.
     */
    void changeConnectionStatus(int positionInArray, String mode){
        if(mode.equals("PM") || mode.equals("PM_ONE_CLICK")) {
            if (btPmDevices == null || positionInArray < 0 || positionInArray >= btPmDevices.size()) {
                return;
            }
            String deviceName = btPmDevices.get(positionInArray).name;
            if(deviceName.equals(MainActivity.rememberedPMSelection)) {
                if(ConnectedGattPM != null){
                    ConnectedGattPM.disconnect();
                }
                MainActivity.rememberedPMSelection = "No default PM selection";
                connectedPmDevice = null;
            } else {
                 if(ConnectedGattPM != null){
                    ConnectedGattPM.disconnect();
                }
                MainActivity.rememberedPMSelection = deviceName;
                connectedPmDevice = btPmDevices.get(positionInArray);
                if(MainActivity.btlePmEnabled) {
                    ConnectedGattPM = connectedPmDevice.device.connectGatt(context,false, btlePM.mGattCallback);
                }
            }
        } else {
            if (btHrmDevices == null || positionInArray < 0 || positionInArray >= btHrmDevices.size()) {
                return;
            }
            String deviceName = btHrmDevices.get(positionInArray).name;
            String deviceHW = btHrmDevices.get(positionInArray).hwAddress;

            if(deviceHW.equals(MainActivity.rememberedHrmHwAddress)) {
                if(ConnectedGattHRM != null){
                    ConnectedGattHRM.disconnect();
                }
                MainActivity.rememberedHRMSelection = "No default HRM selection";
                // We use this for checking for matches with stuff we encounter
                MainActivity.rememberedHrmHwAddress = "No default HW address";
                connectedHrmDevice = null;
            } else {
                if(ConnectedGattHRM != null){
                    ConnectedGattHRM.disconnect();
                }
                MainActivity.rememberedHRMSelection = deviceName;
                // We use this for checking for matches with stuff we encounter
                MainActivity.rememberedHrmHwAddress = deviceHW;
                connectedHrmDevice = btHrmDevices.get(positionInArray);
                if(MainActivity.btleHrmEnabled) {
                    ConnectedGattHRM = connectedHrmDevice.device.connectGatt(context,false, btleHRM.mGattCallback);
                }
            }
        }
    }


    public class ConnectReceiver extends BroadcastReceiver {
        public ConnectReceiver(){    }

        @Override
        public void onReceive(Context context, Intent intent) {
             // A missing action extra reads as 0. Action 0 applies a chooser selection with num as
             // the list position, 1 retries adapter start and scanning, and any other value is
             // ignored.
             int action = intent.getIntExtra("action",0);

             switch(action){
                 case 0:
                     int num = intent.getIntExtra("num",0);
                     String pmOrHrm = intent.getStringExtra("mode");
                     changeConnectionStatus(num,pmOrHrm);
                     break;
                 case 1:
                     startBluetoothAdapter();
                     break;
             }
        }
    }

    public static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_CONNECTED:
                    break;
                case MSG_DISCONNECTED:
                    break;
            }
        }
    };

}

package com.briviren.boatcoach;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.briviren.btle.BTLE;
import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterInterval;
import com.briviren.data.DBAdapterPiece;
import com.briviren.ergdata.ErgData;
import com.briviren.ergdata.ForcePlot;
import com.briviren.ergdata.LogBook;
import com.briviren.ergdata.VPM;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import billing.StoreBilling;
import permissions.dispatcher.PermissionUtils;

/**
 * Hosts the pages of one mode in a ViewPager: on the water (Dashboard, StrokeAnalysis, WorkoutList,
 * LogBook) or on the ergometer (ErgData, ForcePlot, WorkoutList, LogBook), chosen by the extra
 * iWantToErg from WhatToDo. It holds the statics the pages read, and runs VDB on the water and
 * BTLE on the ergometer.
 */
public class MainActivity extends FragmentActivity {

    public static SharedPreferences settingsFile;
    public static GlobalState gs;
    public static DBAdapterPiece dbErg;
    public static DBAdapterGraphWorkoutData dbGraphData;
    public static DBAdapterInterval dbInterval;
    public static VPM vPM;
    public static VDB vDB;
    public static TextToSpeech tts;
    public static View rootView;

    public static boolean phoneSupportsBTLE, btlePmEnabled, btleHrmEnabled, ergConnected;
    public static String rememberedPMSelection = "No default PM selection";
    public static String rememberedHRMSelection = "No default HRM selection";
    public static String rememberedHrmHwAddress = "No default HW address";

    public static String versionName, phone, phoneInfo;
    // Set by SettingsAutoStart. While it is on, touches do not reach the screen; Back turns it off.
    public static boolean splashGuard;
    public static boolean alreadyShowedCradleDialog, madeNewVDB;
    public static AlertDialog checkPermissionsDialog;

    public static String programPrice, graphPrice, capturePrice, bundlePrice, elitePrice,
            analyticsPrice, heartPrice, mapPrice;

    ViewPager viewPager;
    FragmentPagerAdapter pagerAdapter;
    BTLE btle;
    HrmBtle hrmBtle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoatCoachApplication.mainActivity = this;

        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);
        ergConnected = getIntent().getBooleanExtra("iWantToErg", false);

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        phone = (Build.MANUFACTURER + Build.MODEL).toLowerCase(Locale.US);
        phoneInfo = "_p" + phone;

        // The remembered monitors are kept in the settings; BTLE changes them, onPause stores them
        rememberedPMSelection = settingsFile.getString("rememberedPMSelection", "No default PM selection");
        rememberedHRMSelection = settingsFile.getString("rememberedHRMSelection", "No default HRM selection");
        rememberedHrmHwAddress = settingsFile.getString("rememberedHrmHwAddress", "No default HW address");

        programPrice = StoreBilling.getPrice(BuyList.SKUS.PROGRAM);
        graphPrice = StoreBilling.getPrice(BuyList.SKUS.GRAPH);
        capturePrice = StoreBilling.getPrice(BuyList.SKUS.CAPTURE);
        bundlePrice = StoreBilling.getPrice(BuyList.SKUS.BUNDLE);
        elitePrice = StoreBilling.getPrice(BuyList.SKUS.ELITE);
        analyticsPrice = StoreBilling.getPrice(BuyList.SKUS.ANALYTICS);
        heartPrice = StoreBilling.getPrice(BuyList.SKUS.HEART);
        mapPrice = StoreBilling.getPrice(BuyList.SKUS.MAP);

        gs = new GlobalState();
        gs.initializeData();
        gs.workoutDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

        dbErg = new DBAdapterPiece(this);
        dbErg.open();
        dbGraphData = new DBAdapterGraphWorkoutData(this);
        dbGraphData.open();
        dbInterval = new DBAdapterInterval(this);
        dbInterval.open();

        // VPM takes gs, so it comes after it
        vPM = new VPM(this);
        tts = new TextToSpeech(this, null);

        // Bluetooth is ready only once launchBTLE has run
        phoneSupportsBTLE = false;
        btlePmEnabled = false;
        btleHrmEnabled = false;

        vDB = null;
        if (!ergConnected) {
            vDB = new VDB();
            madeNewVDB = true;
            vDB.start(this, gs, tts);
        }
        incrementUsage(ergConnected ? "numTimesUsedErg" : "numTimesUsedRow", 1);

        setContentView(R.layout.main_activity);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // This behaviour calls setUserVisibleHint, which the pages use to know they are shown
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        if (ergConnected) return new ErgData();
                        return new Dashboard();
                    case 1:
                        if (ergConnected) return new ForcePlot();
                        return new StrokeAnalysis();
                    case 2:
                        return new WorkoutList();
                    default:
                        return new LogBook();
                }
            }
        };
        viewPager.setAdapter(pagerAdapter);

        // The cradle dialog once per run, unless the user said not to. Posted so that it runs
        // after the pager has laid out the Dashboard.
        if (!ergConnected && !alreadyShowedCradleDialog
                && !settingsFile.getBoolean(getString(R.string.dont_show_dialog), false)) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof Dashboard) ((Dashboard) fragment).cradleDialog();
                    }
                }
            });
        }

        // Below Android 12 there is no scan or connect permission to ask
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) launchBTLE();
        MainActivityPermissionsDispatcher.getBasicPermissionsWithPermissionCheck(this);
    }

    /**
     * Runs when the start-up permissions are answered (see onRequestPermissionsResult): GPS starts
     * if location was granted (VDB checks it), and from Android 12 on Bluetooth asks for its own.
     */
    void getBasicPermissions() {
        if (vDB != null) vDB.resume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ergConnected || settingsFile.getLong("HRSetting", 0) == 2)) {
            MainActivityPermissionsDispatcher.launchBTLEWithPermissionCheck(this);
        }
    }

    /**
     * Scanning is allowed: on the ergometer one BTLE is made, so its device lists exist before
     * ErgData reads them. The scan itself waits for launchBTLEv2, because reading the devices'
     * names and connecting need the connect permission.
     */
    void launchBTLE() {
        if (ergConnected && btle == null
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btle = new BTLE(this);
            btle.bt_onCreate();
            phoneSupportsBTLE = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MainActivityPermissionsDispatcher.launchBTLEv2WithPermissionCheck(this);
        } else {
            launchBTLEv2();
        }
    }

    /**
     * Connecting is allowed: BTLE looks for the PM (and the heart rate strap with HRSetting 2) on
     * the ergometer; on the water HrmBtle looks for the strap with HRSetting 2.
     */
    void launchBTLEv2() {
        boolean bleStrap = settingsFile.getLong("HRSetting", 0) == 2;
        if (btle != null && !btlePmEnabled) {
            btlePmEnabled = true;
            btleHrmEnabled = bleStrap;
            btle.startBluetoothAdapter();
        }
        if (!ergConnected && bleStrap && hrmBtle == null) {
            hrmBtle = new HrmBtle(this);
            hrmBtle.bt_onCreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        // The dispatcher goes on only when all are granted. Start-up goes on with what was granted:
        // storage is never granted from Android 13 on, and the Bluetooth ones do not exist below 12.
        if (requestCode == 0 && !PermissionUtils.verifyPermissions(grantResults)) {
            getBasicPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (btle != null) btle.bt_onActivityResult(requestCode, resultCode, data);
        if (hrmBtle != null) hrmBtle.bt_onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (vDB != null) vDB.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vDB != null) vDB.pause();

        SharedPreferences.Editor editor = settingsFile.edit();
        editor.putString("rememberedPMSelection", rememberedPMSelection);
        editor.putString("rememberedHRMSelection", rememberedHRMSelection);
        editor.putString("rememberedHrmHwAddress", rememberedHrmHwAddress);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vDB != null) vDB.stop();
        vPM.stop();
        if (btle != null) btle.bt_onDestroy();
        if (hrmBtle != null) hrmBtle.bt_onDestroy();
        tts.shutdown();
        if (BoatCoachApplication.mainActivity == this) BoatCoachApplication.mainActivity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        redraw();
    }

    /**
     * Rebuilds the pages' views (after a rotation or a layout change), keeping the page shown.
     * Setting the adapter again detaches the pages and attaches them anew, so each one runs
     * onCreateView again.
     */
    public void redraw() {
        int page = viewPager.getCurrentItem();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(page, false);
    }

    /**
     * While the splash guard is on, no touch reaches the screen, so water splashes press nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (splashGuard) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * With the splash guard on, Back turns it off instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (splashGuard) {
            splashGuard = false;
            return;
        }
        super.onBackPressed();
    }

    /**
     * Adds amount to the long setting key (usage counters and distances).
     */
    public static void incrementUsage(String key, double amount) {
        SharedPreferences.Editor editor = settingsFile.edit();
        editor.putLong(key, settingsFile.getLong(key, 0) + (long) amount);
        editor.commit();
    }
}

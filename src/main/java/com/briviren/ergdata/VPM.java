/*
 * Keeps the rowing machine monitor's live values in static fields that other code fills and reads,
 * and runs three activities around them. A one-second timer chain in printLoop watches the link,
 * detects the start of a workout, picks the current program interval and effort, averages heart
 * rate per split or interval and writes rows to the raw data files. A daemon thread polls the
 * monitor over CSAFE for stroke state and force points and turns each drive into a ForcePlotData
 * curve. Every CSAFE request goes through csafeCommand, which builds a frame, sends it and waits
 * on the shared USBEngine latch for the parsed reply. programWorkout uses the same path on its own
 * thread to load a program into the monitor.
 */
package com.briviren.ergdata;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briviren.boatcoach.GlobalState;
import com.briviren.boatcoach.Interval;
import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.boatcoach.VDB;
import com.briviren.btle.BTLE_PM;
import com.briviren.data.StrokeData;
import com.briviren.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
 * Virtual PM: the live state of the rowing machine's performance monitor, filled by BTLE_PM
 * from the PM's notifications, and the CSAFE commands sent to it.
 */
public class VPM {

    static String TAG = "VPM";

    // PM link: -1 no data from the PM, 1 data just arrived, 0 connected and waiting for the next
    public static int status = -1;
    /**
     * Shared by all instances and created only once; printLoop starts it again each time fresh
     * data is seen, so status falls back to -1 only after 5 s without new data.
     */
    public static CountDownTimer statusWatchdog;
    static final long STATUS_TIMEOUT_MS = 5000;

    // device information
    public static int serialNumber, HWVersion, FWVersion, minorFWVersion, PMVersion;
    public static boolean newFirmware, hrFirmware, isSkierg;
    // PM5 firmware major versions from which the app's features and the HR belt commands work
    static final int MIN_PM5_FW_VERSION = 170, MIN_PM5_HR_FW_VERSION = 170;

    // rowing status
    public static double workTime, splitAvg500MPace, lastSplitTime, strokeLength, strokeDriveTime,
            strokeRecoveryTime, strokeDistance, strokeSpeed, workPerStroke, stroke500MPace,
            totalAvg500MPace, restTime, strokePeakForce, strokeAverageForce;
    public static int workDistance, workoutIntervalCount, calories, latchedCalories, splitAvgPower,
            splitAvgCalories, totalAvgCalories, lastSplitDistance, strokeCount, strokePower,
            strokeCaloricBurnRate, projectedWorkTime, projectedWorkDistance, strokeRate,
            currentHeartRate, restDistance, totalAvgPower, workoutType, intervalType, workoutState,
            strokeState, totalWorkDistance, workoutDuration, workoutDurationType, dragFactor;

    // heart rate per split/interval (index = split or interval number - 1)
    public static int[] heartRateWork = new int[100], heartRateRest = new int[100];
    /**
     * Averages for the current split or interval and the sums they come from; addHeartRate resets
     * the work and rest sums whenever the split or interval index moves.
     */
    public static int splitIntWorkHeartRate, workHeartRateCount, workHeartRateSum, sumAvgHeartRate;
    static int restHeartRateSum, restHeartRateCount, allHeartRateSum, allHeartRateCount,
            heartRateIndex, lastHeartRateIndex, lastWorkHeartRateCount;

    public static List<StrokeData> strokeDataList = new ArrayList<StrokeData>();
    /**
     * Copy-on-write because the force-plot thread appends to it while the timer's thread clears it
     * in startOfWorkout.
     */
    public static List<ForcePlotData> listForcePlotLines = new CopyOnWriteArrayList<ForcePlotData>();
    public static GlobalState gs;
    public static boolean storedNewWorkout = false;
    /**
     * Starting at -1 makes checkStrokeData record the first stroke even when the count is 0; an
     * effort of 2 is used while working, 0 while resting.
     */
    static int lastStrokeCount = -1, currentEffort = 2;

    // one stroke's force curve, 100 points in lbf
    public static class ForcePlotData {
        /**
         * Points not filled stay 0: showSampleData fills 60 of them, pollForcePlot at most 100.
         */
        public int[] forcePlotLine = new int[100];
    }

    // CSAFE frame bytes and commands
    static final int CSAFE_EXT_FRAME_START = 0xF0, CSAFE_FRAME_START = 0xF1, CSAFE_FRAME_STOP = 0xF2,
            CSAFE_FRAME_STUFF = 0xF3;
    static final int CSAFE_SETTIME_CMD = 0x11, CSAFE_SETDATE_CMD = 0x12, CSAFE_SETUSERCFG1_CMD = 0x1A,
            CSAFE_GETPMCFG_CMD = 0x7E, CSAFE_GETPMDATA_CMD = 0x7F, CSAFE_GETSTATUS_CMD = 0x80;
    // PM specific commands inside CSAFE_GETPMDATA_CMD and CSAFE_GETPMCFG_CMD (force curve)
    static final int CSAFE_PM_GET_STROKESTATE = 0xBF, CSAFE_PM_GET_FORCEPLOTDATA = 0x6B,
            FORCE_PLOT_BYTES = 32, STROKESTATE_DRIVING = 2;
    static final long FORCE_PLOT_POLL_MS = 100;
    // PM specific commands, sent inside CSAFE_SETUSERCFG1_CMD
    static final int CSAFE_PM_SET_WORKOUTTYPE = 0x01, CSAFE_PM_SET_WORKOUTDURATION = 0x03,
            CSAFE_PM_SET_RESTDURATION = 0x04, CSAFE_PM_SET_SCREENSTATE = 0x13,
            CSAFE_PM_CONFIGURE_WORKOUT = 0x14, CSAFE_PM_SET_INTERVALTYPE = 0x17,
            CSAFE_PM_SET_WORKOUTINTERVALCOUNT = 0x18, CSAFE_PM_SET_EXTENDED_HRBELT_INFO = 0x39,
            CSAFE_PM_GET_DATETIME = 0x85;
    static final int VARIABLE_INTERVAL_WORKOUT = 8, MAX_PM_INTERVALS = 30;
    /**
     * How long csafeCommand waits for a reply before it gives up with null.
     */
    static final long CSAFE_TIMEOUT_MS = 500;

    // instance: what the erg page shows of the PM and the raw data files
    public boolean dimScreen = false;
    /**
     * Updated only after the monitor has answered setExtendedPMHRBeltInfo.
     */
    public long pmHRBeltInfo = 0;
    /**
     * Position in gs.intervalList of the interval being rowed, recomputed every second by
     * printLoop.
     */
    public int workoutIntervalIndex = 0;
    public boolean workoutSeemsToHaveStopped = true;
    public String fileDateString = "";

    static Context context;
    static SharedPreferences settingsFile;
    CountDownTimer secondTimer;
    Thread forcePlotThread;
    /**
     * Volatile because stop writes it from another thread while forcePlotLoop reads it in its
     * loop.
     */
    volatile boolean running = true;
    /**
     * Force points of the drive in progress; only the force-plot thread touches them.
     */
    List<Integer> forcePoints = new ArrayList<Integer>();
    boolean lastWorkoutActive = false;
    /**
     * rawSetting is the number of seconds between raw rows (0 is off); lastSeconds stops a second
     * row being written in the same clock second.
     */
    int rawSetting, lastSeconds = -1;
    String separator = ",", name = "", email = "";
    OutputStreamWriter csvWriter, gpxWriter;
    FileOutputStream csvOut, gpxOut;

    // made on the main thread (a CountDownTimer runs on the looper of the thread that makes it)
    public VPM(Context c) {
        context = c;
        // The watchdog is static, so a later VPM reuses the first one instead of making another.
        if (statusWatchdog == null) statusWatchdog = new CountDownTimer(STATUS_TIMEOUT_MS, STATUS_TIMEOUT_MS) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                status = -1;
            }
        };
        settingsFile = c.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
        gs = MainActivity.gs;
        // Both raw file names are built from this stamp, and emailRawFiles rebuilds the same names
        // to find them.
        fileDateString = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss").format(new Date());
        getSettings();
        if (rawSetting > 0) {
            try {
                createRawCSV();
                createRawGPX();
            } catch (IOException e) {
                Toast.makeText(c, c.getString(R.string.unable_to_create_raw_data_file) + e, Toast.LENGTH_LONG).show();
            }
        }
        // A single call starts the chain: each finished one-second timer calls printLoop again.
        printLoop();
        forcePlotThread = new Thread(new Runnable() {
            public void run() {
                forcePlotLoop();
            }
        });
        // Daemon so the polling thread does not keep the process alive; stop ends its loop through
        // running.
        forcePlotThread.setDaemon(true);
        forcePlotThread.start();
    }

    public void stop() {
        // The force-plot thread sees this after its current 100 ms sleep and leaves its loop.
        running = false;
        if (secondTimer != null) secondTimer.cancel();
        try {
            closeRawFiles();
        } catch (IOException e) {
            Log.e(TAG, "raw files " + e);
        }
    }

    public void getSettings() {
        // The stored setting is an index into this table, so it must be 0 to 7; for example, index
        // 3 gives 5, a raw row every 5 seconds.
        int[] conversion = {0, 1, 2, 5, 10, 20, 30, 5};
        rawSetting = conversion[(int) settingsFile.getLong("rawSetting", 0)];
        separator = settingsFile.getLong("csvLocaleSetting", 0) == 0 ? "," : ";";
        name = settingsFile.getString("name", "");
        email = settingsFile.getString("email", "");
    }

    // every second: link watchdog, workout start/stop, program interval, heart rate, raw data
    public void printLoop() {
        // Started before the work below, so an exception further down does not break the
        // one-second chain.
        secondTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                printLoop();
            }
        }.start();

        // Read again every second, so a changed raw interval or separator takes effect without a
        // restart.
        getSettings();
        // A value of 1 means data arrived since the last tick; it is turned into 0 and the
        // watchdog restarts its 5 s wait.
        if (status == 1) {
            status = 0;
            statusWatchdog.start();
        }

        // Active needs a live link and a workoutState between 1 and 9.
        boolean workoutActive = status != -1 && workoutState != 0 && workoutState < 10;
        workoutSeemsToHaveStopped = !workoutActive;
        // Only the change from inactive to active counts, so startOfWorkout runs once per workout.
        if (workoutActive && !lastWorkoutActive) startOfWorkout();
        lastWorkoutActive = workoutActive;

        boolean resting = (intervalType == 2) || (intervalType == 5);
        workoutIntervalIndex = 0;
        currentEffort = resting ? 0 : 2;
        // Without a selected program or a live link the index stays 0 and the effort follows the
        // resting flag.
        if (gs.workoutSelected && gs.intervalList != null && gs.intervalList.size() > 0 && status != -1) {
            // For workoutState 10 to 12 the index is set one past the program's last interval.
            if (workoutState >= 10 && workoutState <= 12) workoutIntervalIndex = gs.intervalList.size();
            else {
                // The program repeats on the monitor, so the count wraps: with 3 program
                // intervals, interval count 5 gives index 2.
                workoutIntervalIndex = workoutIntervalCount % gs.intervalList.size();
                currentEffort = gs.intervalList.get(workoutIntervalIndex).getEffort();
            }
        }
        // During rest the calories shown stay at the value they had when work stopped.
        if (!resting) latchedCalories = calories;

        if (workoutActive && currentHeartRate > 0) addHeartRate(resting);

        int seconds = Calendar.getInstance().get(Calendar.SECOND);
        // With rawSetting 30 rows are written at :00 and :30; the lastSeconds check keeps two
        // ticks in one second from writing twice.
        if (rawSetting > 0 && status != -1 && seconds % rawSetting == 0 && seconds != lastSeconds) {
            try {
                writeRawData();
            } catch (IOException e) {
                Log.e(TAG, "raw data " + e);
            }
        }
        lastSeconds = seconds;
    }

    void startOfWorkout() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        gs.workoutDate = formatter.format(new Date());
        // New arrays instead of clearing, so the previous workout's heart rates are dropped all at
        // once.
        heartRateWork = new int[100];
        heartRateRest = new int[100];
        splitIntWorkHeartRate = workHeartRateCount = workHeartRateSum = sumAvgHeartRate = 0;
        restHeartRateSum = restHeartRateCount = allHeartRateSum = allHeartRateCount = 0;
        heartRateIndex = lastHeartRateIndex = lastWorkHeartRateCount = 0;
        latchedCalories = 0;
        listForcePlotLines.clear();
    }

    // Split workouts: BTLE_PM clears the work sums at each split, which starts the next split.
    // Interval workouts: the PM's interval count is the index.
    static void addHeartRate(boolean resting) {
        // For split workouts the index moves on when the work count has gone from above 0 back to
        // 0, which happens when the work sums are cleared at a split.
        if (isSplitWorkout(workoutType)) {
            if (workHeartRateCount == 0 && lastWorkHeartRateCount > 0) heartRateIndex++;
        } else heartRateIndex = workoutIntervalCount;
        // A new split or interval starts both averages from scratch.
        if (heartRateIndex != lastHeartRateIndex) {
            workHeartRateSum = workHeartRateCount = 0;
            restHeartRateSum = restHeartRateCount = 0;
        }
        lastHeartRateIndex = heartRateIndex;
        // Capped at 99 so more than 100 splits or intervals keep writing into the last slot
        // instead of failing.
        int index = Math.min(heartRateIndex, heartRateWork.length - 1);
        if (resting) {
            restHeartRateSum += currentHeartRate;
            restHeartRateCount++;
            // Integer averages: rest samples 98 and 101 give 199 / 2 = 99.
            heartRateRest[index] = restHeartRateSum / restHeartRateCount;
        } else {
            workHeartRateSum += currentHeartRate;
            workHeartRateCount++;
            splitIntWorkHeartRate = workHeartRateSum / workHeartRateCount;
            heartRateWork[index] = splitIntWorkHeartRate;
        }
        lastWorkHeartRateCount = workHeartRateCount;
        allHeartRateSum += currentHeartRate;
        allHeartRateCount++;
        // Average over every sample of the workout, work and rest together.
        sumAvgHeartRate = allHeartRateSum / allHeartRateCount;
    }

    // called after each stroke packet (twice a stroke): one StrokeData and one graph sample per new stroke
    public static void checkStrokeData() {
        // Called twice a stroke, so the count check keeps one entry per stroke.
        if (strokeCount == lastStrokeCount) return;
        lastStrokeCount = strokeCount;
        strokeDataList.add(new StrokeData(-1, "", 0L, workDistance, workTime, stroke500MPace,
                strokeRate, currentHeartRate));
        // Pace is seconds per 500 m, so 500 / pace is meters per second: 111.4 s gives about 4.49
        // m/s; a pace of 0 gives 0 rather than dividing by zero.
        double speed = stroke500MPace > 0 ? 500 / stroke500MPace : 0;
        gs.addData((long) workTime, workDistance, speed, 0, 0, currentHeartRate, strokeRate,
                strokeCount, workoutIntervalCount + 1, currentEffort, System.currentTimeMillis(), strokePower);
    }

    public static void copyDataToGraphDatabase() {
        VDB.copyDataToGraphDatabase(gs);
        storedNewWorkout = true;
    }

    public static void calculateFirmwareValidity() {
        // Only PM5 and later depend on the firmware number; older monitors are given the features
        // but not the heart-rate belt commands.
        if (PMVersion >= 5) {
            newFirmware = FWVersion >= MIN_PM5_FW_VERSION;
            hrFirmware = FWVersion >= MIN_PM5_HR_FW_VERSION;
        } else {
            newFirmware = true;
            hrFirmware = false;
        }
    }

    // Demo values for the erg page when no PM sends data
    public void showSampleData() {
        workoutType = 1;
        intervalType = 255;
        workoutState = 1;
        strokeRate = 28;
        currentHeartRate = 152;
        workTime = 344;
        workDistance = 1520;
        stroke500MPace = 111.4;
        totalAvg500MPace = 113.2;
        splitAvg500MPace = 112.5;
        strokePower = 254;
        totalAvgPower = 241;
        splitAvgPower = 247;
        strokeCaloricBurnRate = 1173;
        calories = 112;
        strokeCount = 160;
        strokeLength = 1.42;
        strokeDriveTime = 0.82;
        strokeSpeed = 1.73;
        strokeAverageForce = 118;
        strokePeakForce = 186;
        dragFactor = 120;
        listForcePlotLines.clear();
        // Twenty curves, each half a sine over 60 points, peaking at 175 + k lbf so each is a
        // little higher than the last.
        for (int k = 0; k < 20; k++) {
            ForcePlotData line = new ForcePlotData();
            for (int i = 0; i < 60; i++)
                line.forcePlotLine[i] = (int) ((175 + k) * Math.sin(Math.PI * i / 60));
            listForcePlotLines.add(line);
        }
    }

    public static String getProgramName() {
        // The first interval carries the program's name.
        if (gs != null && gs.workoutSelected && gs.intervalList != null && gs.intervalList.size() > 0)
            return gs.intervalList.get(0).getWorkoutName();
        return "";
    }

    public static String getInfoBarString() {
        String info;
        // Otherwise a line such as PM5 BLE  FW 170.2  SN ... is built from the device fields.
        if (status == -1) info = "No PM connected";
        else info = "PM" + PMVersion + (BTLE_PM.bluetoothConnected ? " BLE" : " USB")
                + "  FW " + FWVersion + "." + minorFWVersion + "  SN " + serialNumber;
        String programName = getProgramName();
        if (programName.length() > 0) info = info + "  " + programName;
        return info;
    }

    // h:mm:ss, m:ss or :ss, with tenths when decimals is 1; no time (negative, NaN, infinite) is 0
    public static String formatTime(double time, int decimals) {
        // The !(time > 0) test also catches NaN, because NaN compares false.
        if (!(time > 0) || Double.isInfinite(time)) time = 0;
        long scale = (long) Math.pow(10, decimals);
        // The small addition keeps a value stored just below a tenth from losing it when
        // truncated.
        long units = (long) (time * scale + 1e-6);
        long whole = units / scale;
        long hours = whole / 3600;
        long minutes = (whole % 3600) / 60;
        long seconds = whole % 60;
        // Examples with one decimal: 3725.4 gives 1:02:05.4, 65 gives 1:05.0 and 5 gives :05.0,
        // since a zero minute is left out.
        String output = hours > 0 ? hours + ":" + pad(minutes) : (minutes == 0 ? "" : "" + minutes);
        output = output + ":" + pad(seconds);
        if (decimals > 0) output = output + "." + String.format("%0" + decimals + "d", units % scale);
        return output;
    }

    // h:mm:ss always, as a spreadsheet reads a duration
    public String formatTimeForCSV(double time, int decimals) {
        if (!(time > 0)) time = 0;
        long scale = (long) Math.pow(10, decimals);
        long units = (long) (time * scale + 1e-6);
        long whole = units / scale;
        // Hours are always present: 65 with one decimal gives 0:01:05.0.
        String output = whole / 3600 + ":" + pad((whole % 3600) / 60) + ":" + pad(whole % 60);
        if (decimals > 0) output = output + "." + String.format("%0" + decimals + "d", units % scale);
        return output;
    }

    static String pad(long c) {
        // Two digits for 0 to 9 only; larger values are printed as they are.
        return c < 10 ? "0" + c : "" + c;
    }

    // PM workout types: 0-1 just row, 2-3 fixed distance, 4-5 fixed time, 6 fixed time interval,
    // 7 fixed distance interval, 8 variable interval, 9 variable undefined rest interval,
    // 10 fixed calorie, 11 fixed watt-minutes, 12 fixed calorie interval; 100 on the water
    public static boolean isFixedIntervalWorkout(int workoutType) {
        return workoutType == 6 || workoutType == 7 || workoutType == 12;
    }

    public static boolean isVariableIntervalWorkout(int workoutType) {
        return workoutType == VARIABLE_INTERVAL_WORKOUT || workoutType == 9;
    }

    public static boolean isIntervalWorkout(int workoutType) {
        return isFixedIntervalWorkout(workoutType) || isVariableIntervalWorkout(workoutType);
    }

    // single pieces whose log record holds running totals of its splits
    public static boolean isLogFixedDataRecordWorkout(int workoutType) {
        // Types 0 to 5, 10 and 11 in the numbering above.
        return (workoutType >= 0 && workoutType <= 5) || workoutType == 10 || workoutType == 11;
    }

    public static boolean isOnTheWaterWorkout(int workoutType) {
        return workoutType == 100;
    }

    // single pieces divided into splits (not intervals)
    public static boolean isSplitWorkout(int workoutType) {
        // Same set as isLogFixedDataRecordWorkout, so addHeartRate counts splits for exactly those
        // types.
        return isLogFixedDataRecordWorkout(workoutType);
    }

    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static String toString(byte[] bytes) {
        // Bytes are shown as two-digit hex separated by spaces, such as 01 FF ; a null array gives
        // the text null.
        if (bytes == null) return "null";
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X ", b));
        return s.toString();
    }

    // ---------------------------------------------------------------- CSAFE

    // standard frame: start, contents and their XOR checksum with 0xF0-0xF3 stuffed, stop
    static byte[] csafeFrame(int[] contents) {
        // Checksum is the XOR of all content values, taken before any stuffing.
        int checksum = 0;
        for (int b : contents) checksum ^= b;
        int[] body = new int[contents.length + 1];
        System.arraycopy(contents, 0, body, 0, contents.length);
        body[contents.length] = checksum;
        List<Byte> frame = new ArrayList<Byte>();
        frame.add((byte) CSAFE_FRAME_START);
        for (int b : body) {
            // Values 0xF0 to 0xF3 would look like frame markers, so each is sent as 0xF3 and its
            // offset from 0xF0: 0xF1 becomes F3 01.
            if (b >= CSAFE_EXT_FRAME_START && b <= CSAFE_FRAME_STUFF) {
                frame.add((byte) CSAFE_FRAME_STUFF);
                frame.add((byte) (b - CSAFE_EXT_FRAME_START));
            } else frame.add((byte) b);
        }
        frame.add((byte) CSAFE_FRAME_STOP);
        byte[] out = new byte[frame.size()];
        for (int i = 0; i < out.length; i++) out[i] = frame.get(i);
        return out;
    }

    // the reply's contents (status byte first), unstuffed, without start, checksum and stop
    static int[] csafeContents(byte[] frame) {
        List<Integer> body = new ArrayList<Integer>();
        // Starts at 1 to skip the start byte, and stops at the first stop byte.
        for (int i = 1; i < frame.length; i++) {
            int b = frame[i] & 0xFF;
            if (b == CSAFE_FRAME_STOP) break;
            // Reverses the stuffing: F3 01 becomes 0xF1.
            if (b == CSAFE_FRAME_STUFF && i + 1 < frame.length) b = CSAFE_EXT_FRAME_START + (frame[++i] & 0xFF);
            body.add(b);
        }
        // The last value before the stop byte is the checksum and is dropped; an empty or too
        // short frame gives an empty array.
        int[] contents = new int[Math.max(body.size() - 1, 0)];
        for (int i = 0; i < contents.length; i++) contents[i] = body.get(i);
        return contents;
    }

    // PM specific commands inside CSAFE_SETUSERCFG1_CMD
    static int[] pmCommand(int... commands) {
        // pmCommand(0x85) gives {0x1A, 1, 0x85}: wrapper, count of the values that follow, then
        // the values.
        int[] contents = new int[commands.length + 2];
        contents[0] = CSAFE_SETUSERCFG1_CMD;
        contents[1] = commands.length;
        System.arraycopy(commands, 0, contents, 2, commands.length);
        return contents;
    }

    // sends one frame and waits for the reply: its contents, or null with no PM or no reply in time
    static synchronized int[] csafeCommand(int[] contents) {
        // Returns null at once when there is no Bluetooth link or writing is not allowed yet.
        if (!BTLE_PM.bluetoothConnected || !BTLE_PM.safeToWriteBluetoothCSAFE) return null;
        // Synchronized so only one request is in flight; the shared latch is replaced before
        // sending so the reply releases this request's latch.
        USBEngine.latch = new CountDownLatch(1);
        BTLE_PM.sendCSAFEcommand(csafeFrame(contents));
        try {
            // A timeout gives null.
            if (!USBEngine.latch.await(CSAFE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null;
        } catch (InterruptedException e) {
            return null;
        }
        // Parsed from the reply bytes kept in BTLE_PM.
        if (BTLE_PM.latchedBytesForCSAFE == null) return null;
        return csafeContents(BTLE_PM.latchedBytesForCSAFE);
    }

    // the data of the reply to command (each reply: command, byte count, data), looking inside
    // the PM wrappers; null when it is not there
    static int[] csafeResponse(int[] contents, int from, int to, int command) {
        int i = from;
        // Each step reads id and count at i; for reply {status, 0x7F, 3, 0xBF, 1, 2} from 1, the
        // 0x7F wrapper spans up to 6, and the search inside it finds 0xBF with data {2}.
        while (i + 1 < to) {
            int id = contents[i], end = Math.min(i + 2 + contents[i + 1], to);
            if (id == command) return Arrays.copyOfRange(contents, i + 2, end);
            // Only the wrapper commands are searched inside; any other reply is skipped whole.
            if (id == CSAFE_SETUSERCFG1_CMD || id == CSAFE_GETPMCFG_CMD || id == CSAFE_GETPMDATA_CMD) {
                int[] data = csafeResponse(contents, i + 2, end, command);
                if (data != null) return data;
            }
            // The end is clamped to the range, so a count larger than the data left cannot run
            // past it.
            i = end;
        }
        return null;
    }

    // the PM clock as "yyyy-MM-dd HH:mm", or null when the PM does not answer
    public String getDateTime() {
        int[] reply = csafeCommand(pmCommand(CSAFE_PM_GET_DATETIME));
        if (reply == null) return null;
        // hours 1-12, minutes, meridiem (1 pm), month, day, year high and low byte
        int[] d = csafeResponse(reply, 1, reply.length, CSAFE_PM_GET_DATETIME);
        if (d == null || d.length < 7) return null;
        // 12-hour clock to 24: 3 with meridiem 1 gives 15, 12 with meridiem 0 gives 0, 12 with
        // meridiem 1 gives 12.
        int hours = d[0] % 12 + (d[2] == 1 ? 12 : 0);
        // Year is two bytes, high first: 7 and 232 give 7 * 256 + 232 = 2024.
        return ((d[5] << 8) + d[6]) + "-" + pad(d[3]) + "-" + pad(d[4]) + " " + pad(hours) + ":" + pad(d[1]);
    }

    // While the PM sends data, asks for the stroke state and the force points of the drive (the
    // request BTLE_PM answers from three frames); a drive's points make one ForcePlotData.
    void forcePlotLoop() {
        while (running) {
            // Polls only over Bluetooth and while the watchdog still sees data.
            if (BTLE_PM.bluetoothConnected && status != -1) pollForcePlot();
            try {
                Thread.sleep(FORCE_PLOT_POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void pollForcePlot() {
        // One frame asks for the status, the stroke state inside CSAFE_GETPMDATA_CMD and up to 32
        // force-plot bytes inside CSAFE_GETPMCFG_CMD.
        int[] reply = csafeCommand(new int[]{CSAFE_GETSTATUS_CMD,
                CSAFE_GETPMDATA_CMD, 1, CSAFE_PM_GET_STROKESTATE,
                CSAFE_GETPMCFG_CMD, 3, CSAFE_PM_GET_FORCEPLOTDATA, 1, FORCE_PLOT_BYTES});
        if (reply == null) return;
        int[] state = csafeResponse(reply, 1, reply.length, CSAFE_PM_GET_STROKESTATE);
        int[] plot = csafeResponse(reply, 1, reply.length, CSAFE_PM_GET_FORCEPLOTDATA);
        // bytes read, then the force points low byte first (lbf)
        if (plot != null && plot.length > 0)
            for (int i = 1; i + 1 <= plot[0] && i + 1 < plot.length; i += 2)
                forcePoints.add(plot[i] + (plot[i + 1] << 8));
        // The first reply outside the drive closes the curve: a plot data with 4 bytes read gives
        // two points, and both go into the line once the stroke state is no longer driving.
        if (state != null && state.length > 0 && state[0] != STROKESTATE_DRIVING && forcePoints.size() > 0) {
            ForcePlotData line = new ForcePlotData();
            for (int i = 0; i < forcePoints.size() && i < line.forcePlotLine.length; i++)
                line.forcePlotLine[i] = forcePoints.get(i);
            listForcePlotLines.add(line);
            // Cleared so the next drive starts a new curve.
            forcePoints.clear();
        }
    }

    public void setDateTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The monitor takes the year less 1900 and months from 1, while Calendar counts months
        // from 0.
        csafeCommand(new int[]{
                CSAFE_SETTIME_CMD, 3, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                CSAFE_SETDATE_CMD, 3, c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)});
    }

    // beltInfo: manufacturer id, device type, then the 32-bit belt id in the low bits
    public void setExtendedPMHRBeltInfo(long beltInfo) {
        // Seven data bytes: a 0, then six bytes of beltInfo from bit 40 down, high first.
        int[] reply = csafeCommand(pmCommand(CSAFE_PM_SET_EXTENDED_HRBELT_INFO, 7, 0,
                (int) (beltInfo >> 40) & 0xFF, (int) (beltInfo >> 32) & 0xFF,
                (int) (beltInfo >> 24) & 0xFF, (int) (beltInfo >> 16) & 0xFF,
                (int) (beltInfo >> 8) & 0xFF, (int) beltInfo & 0xFF));
        // The stored value changes only when the monitor answered.
        if (reply != null) pmHRBeltInfo = beltInfo;
    }

    // Sends the selected program (null: gs.intervalList) to the PM as a variable interval
    // workout: one PM interval per program interval, no rest, repeated as the program says.
    public static void programWorkout(List<Interval> intervalList) {
        // Returns at once when there is no program.
        final List<Interval> list = intervalList != null ? intervalList : gs.intervalList;
        if (list == null || list.size() == 0) return;
        // Runs off the caller's thread because each csafeCommand can block for up to 500 ms.
        new Thread(new Runnable() {
            public void run() {
                // The repeat count is read from the program's last interval; 0 means repeat until
                // the 30-interval limit.
                int repeat = list.get(list.size() - 1).getRepeat();
                int count = 0;
                // Four intervals with repeat 2 give 8 monitor intervals; with repeat 0 they give
                // 30.
                for (int r = 0; (repeat == 0 || r < repeat) && count < MAX_PM_INTERVALS; r++) {
                    for (Interval interval : list) {
                        if (count >= MAX_PM_INTERVALS) break;
                        // The workout type is set once, before the first interval; if the monitor
                        // does not answer, nothing more is sent, not even the screen change.
                        if (count == 0 && csafeCommand(pmCommand(CSAFE_PM_SET_WORKOUTTYPE, 1, VARIABLE_INTERVAL_WORKOUT)) == null)
                            return;
                        boolean distance = interval.getType() == 1;
                        // Distance is in meters and time is seconds times 100: 90 s gives 9000,
                        // sent as 00 00 23 28 after the leading byte that tells distance from
                        // time.
                        long duration = distance ? interval.getMeters() : interval.getSeconds() * 100L;
                        csafeCommand(pmCommand(CSAFE_PM_SET_WORKOUTINTERVALCOUNT, 1, count,
                                CSAFE_PM_SET_INTERVALTYPE, 1, distance ? 1 : 0,
                                CSAFE_PM_SET_WORKOUTDURATION, 5, distance ? 0x80 : 0,
                                (int) (duration >> 24) & 0xFF, (int) (duration >> 16) & 0xFF,
                                (int) (duration >> 8) & 0xFF, (int) duration & 0xFF));
                        // Each interval gets zero rest and is then applied with the configure
                        // command.
                        csafeCommand(pmCommand(CSAFE_PM_SET_RESTDURATION, 2, 0, 0,
                                CSAFE_PM_CONFIGURE_WORKOUT, 1, 1));
                        count++;
                    }
                }
                // workout screen, prepare to row
                csafeCommand(pmCommand(CSAFE_PM_SET_SCREENSTATE, 2, 1, 1));
            }
        }).start();
    }

    // ---------------------------------------------------------------- raw data files

    public void createRawCSV() throws IOException {
        // A writer left open is closed first, so calling this again does not leak the old stream.
        if (csvWriter != null) csvWriter.close();
        File file = new File(context.getFilesDir(), "boatcoach_erg_" + fileDateString + ".csv");
        // The stream below creates the file too and starts it empty.
        file.createNewFile();
        csvOut = new FileOutputStream(file);
        csvWriter = new OutputStreamWriter(csvOut);
        csvWriter.append("Erg workout data for: " + name + "    Date: " + gs.workoutDate + "\n");
        csvWriter.append("DateTime" + separator + "Elapsed Time" + separator + "Distance(m)" + separator
                + "Stroke Rate" + separator + "Pace(/500m)" + separator + "Watts" + separator
                + "Calories" + separator + "Heart Rate" + separator + "Stroke Count" + separator
                + "Drag Factor\n");
    }

    public void createRawGPX() throws IOException {
        if (gpxWriter != null) gpxWriter.close();
        File file = new File(context.getFilesDir(), "boatcoach_erg_" + fileDateString + ".gpx");
        file.createNewFile();
        gpxOut = new FileOutputStream(file);
        gpxWriter = new OutputStreamWriter(gpxOut);
        gpxWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <gpx version=\"1.1\" creator=\"BoatCoach\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n");
        gpxWriter.append("<metadata><time>" + Utils.XSDDateTime(new Date().getTime()) + "</time></metadata>\n");
        gpxWriter.append("<trk><name>Ergometer</name><type>ROWING</type><trkseg>\n");
    }

    void writeRawData() throws IOException {
        // Each writer is checked on its own, so one file can still be written when the other
        // failed to open.
        if (csvWriter != null)
            csvWriter.append(Utils.getDateTimeString(new Date()) + separator
                    + formatTimeForCSV(workTime, 1) + separator + workDistance + separator
                    + strokeRate + separator + formatTime(stroke500MPace, 1) + separator
                    + strokePower + separator + calories + separator + currentHeartRate + separator
                    + strokeCount + separator + dragFactor + "\n");
        if (gpxWriter != null) {
            gpxWriter.append("<trkpt><time>" + Utils.XSDDateTime(new Date().getTime())
                    + "</time><extensions><gpxtpx:TrackPointExtension>");
            // The heart rate element is left out when there is no reading.
            if (currentHeartRate > 0) gpxWriter.append("<gpxtpx:hr>" + currentHeartRate + "</gpxtpx:hr>");
            gpxWriter.append("<gpxtpx:cad>" + strokeRate + "</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions></trkpt>\n");
        }
    }

    void closeRawFiles() throws IOException {
        // Setting the writers to null makes a second call do nothing, and makes emailRawFiles
        // return null afterwards.
        if (csvWriter != null) {
            csvWriter.close();
            csvWriter = null;
        }
        if (gpxWriter != null) {
            // The track and document are closed before the file, so the GPX is complete only after
            // this runs.
            gpxWriter.append("</trkseg></trk></gpx>");
            gpxWriter.close();
            gpxWriter = null;
        }
    }

    // closes the raw files and returns a mail intent with them, or null when none is open
    public Intent emailRawFiles() throws IOException {
        // After this the writers are null, so no more raw rows are written for this VPM.
        if (csvWriter == null && gpxWriter == null) return null;
        closeRawFiles();
        ArrayList<Uri> arrayUri = new ArrayList<Uri>();
        for (String extension : new String[]{".csv", ".gpx"}) {
            File file = new File(context.getFilesDir(), "boatcoach_erg_" + fileDateString + extension);
            // Files are shared through the app's FileProvider, and the flag below lets the mail
            // app read them.
            if (file.exists()) arrayUri.add(FileProvider.getUriForFile(context,
                    "com.briviren.boatcoach.provider", file));
        }
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
        email.putExtra(Intent.EXTRA_SUBJECT, "BoatCoach Raw Erg Data");
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return email;
    }
}

/*
 * Turns accelerometer readings into a live stroke rate and a graph of recent strokes. Each sensor
 * event in onSensorChanged goes to newStrokeDetected, which subtracts a moving-average gravity
 * estimate and reduces the reading to one signed value along the chosen axis. That method stores
 * the value in the current row of a ring of stroke rows and reports a stroke when a rising peak
 * passes adaptive thresholds. On a stroke, onSensorChanged computes the rate, carries the stroke's
 * final rising readings into the next row and redraws the rows with GraphView. Settings come from
 * MainActivity.settingsFile when the view is created; the options menu resizes or clears the ring
 * or shares a JPEG of the graph, and the pause button stops processing.
 */
package com.briviren.boatcoach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own accelerometer listener and as the click listener for the pause button.
 */
public class StrokeAnalysis extends Fragment implements SensorEventListener,
        OnClickListener {

    /**
     * Set from setUserVisibleHint and checked in onAttach.
     */
    boolean screenVisibleNow;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * strokeLength[r] is how many leading entries of ring row r belong to that stroke; zero marks
     * an empty row, which graphs as a flat line.
     */
    int rawSetting,
    /* auto setings */autoSetting, strokeLength[];
    /**
     * currentReading and lastReading are the latest two signed readings from newStrokeDetected;
     * xAvg, yAvg and zAvg are the moving means subtracted from raw values to remove gravity.
     * sensitivitySetting is the minimum peak and the starting peak and trough size.
     */
    double sensitivitySetting, currentReading, lastReading,
    // x y and z axis averages
    xAvg, yAvg, zAvg;
    /**
     * Times are milliseconds from Date.getTime. strokeRate is strokes per minute; minStrokeTime is
     * the shortest gap between peaks that can count as a new stroke, chosen in getBoat.
     */
    long strokeRate, currentTime, lastPeakTime, startTime, minStrokeTime;
    /**
     * pause makes onSensorChanged return at once; autoDirection lets newStrokeDetected switch
     * axisSetting; couldntFindStroke marks that the gap since the last peak was too long to use as
     * a stroke interval.
     */
    boolean pause, shareWorkout, showBeatingHeart, firstTimeUser,
    // automatic detection of stroke direction
    autoDirection, couldntFindStroke,
    // automatic detection of Sensitivity
    autoSense;
    String fileDateString, distanceString, speedString, name, club, email,
            timeformatSetting, boat, directionSetting, axisSetting, HRSetting,
            GPSSetting, demoMode;
    View rootView;
    /**
     * blockSize sizes both the readings per stroke row and the gravity window; count counts calls
     * to newStrokeDetected, so only its first call resets lastPeakTime.
     */
    private int count, blockSize = 120;
    /**
     * maxRecordedStrokes is how many ring rows are in use and graphed and must stay at most
     * MAXRECORDEDSTROKES, the rows allocated; the menu sets it to 4, 10 or 25. currentStrokeNumber
     * is the row being filled and currentReadingNumber the index in it.
     */
    int maxRecordedStrokes = 4, // number of strokes to
            // graph
            MAXRECORDEDSTROKES = 30, // max allocation for array of strokes
            background, currentStrokeNumber,
            // reading numbers in current Stroke
            currentReadingNumber, strokeCount, vectorNumber, longestStroke,
            last_latitude, last_longitude;
    /**
     * nextTroughValue is the lowest reading since the last detected stroke and lastTroughValue the
     * value it held at that detection; lastStrokeLength is the previous peak-to-peak time in ms;
     * timeChange is ms since the last peak.
     */
    double speedMultiplier, distanceMultiplier, nextTroughValue, GPSmultiplier,
            lastTroughValue, lastStrokeLength, scaleFactor, timeChange,
            xSum, ySum, zSum;
    /**
     * The three axis arrays are sliding windows of raw readings with the newest at index 0; xSum,
     * ySum and zSum are their running sums.
     */
    double[] distanceQueue, xAccelerometerValue, yAccelerometerValue,
            zAccelerometerValue;
    /**
     * accelerometerValue holds signed readings by [stroke row][reading]; csvData repeats them and
     * csvDataXYZ keeps the per-axis deviations, with 999 marking cleared entries; csvDataClock
     * holds each reading's time.
     */
    double[][] accelerometerValue, csvData;
    double[][][] csvDataXYZ;
    String[][] csvDataClock;
    double lastPeakValue = 0;
    LocationManager locmgr = null;
    static SharedPreferences settingsFile;
    long myID, timeQueue[];
    int diagonalPixels, displayWidth, displayHeight;
    float screenInches;
    GraphViewSeries horizontalLine;
    /**
     * foundRecovery starts true, so the first peak needs no prior dip; takeMaxReadings lets
     * lastPeakValue keep rising after a detection until a negative reading.
     */
    boolean strokeDataCapture, foundRecovery = true, initializedForGravity = false,
    takeMaxReadings;

    /**
     * Field initializers run before this body, so the rows are sized 30 by 120, enough for any
     * maxRecordedStrokes the menu can set.
     */
    public StrokeAnalysis() {

        accelerometerValue = new double[MAXRECORDEDSTROKES][blockSize];
        csvData = new double[MAXRECORDEDSTROKES][blockSize];
        csvDataXYZ = new double[MAXRECORDEDSTROKES][blockSize][3];
        csvDataClock = new String[MAXRECORDEDSTROKES][blockSize];

        strokeLength = new int[MAXRECORDEDSTROKES];
        lastPeakValue = 0;
        lastPeakTime = 0;
        startTime = 0;
        strokeRate = 0;
        currentStrokeNumber = 0;
        currentReadingNumber = 0;
        locmgr = null;
        strokeCount = 0;
        vectorNumber = 0;

        xAccelerometerValue = new double[blockSize];
        yAccelerometerValue = new double[blockSize];
        zAccelerometerValue = new double[blockSize];

        xSum = 0;
        ySum = 0;
        zSum = 0;

        initializedForGravity = false;
        foundRecovery = true;

        timeQueue = new long[11];
        distanceQueue = new double[11];

    }

    /**
     * Settings are loaded here when the view is created, and the accelerometer starts feeding
     * onSensorChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.strokeanalysis, container, false);
        Context mContext = rootView.getContext();
        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME sets the event rate, and so how many readings make up one stroke row.
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        getSettings();
        return rootView;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (screenVisibleNow) {
            getActivity();
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.screenVisibleNow = isVisibleToUser;
    }

    /**
     * Re-registers the accelerometer that onPause removed, wires the pause button and measures the
     * screen for the graph's scaling.
     */
    public void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        View view = rootView.findViewById(R.id.strokeAnalysisPause);
        view.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
         WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Density 2.0 gives 320 dpi; if xdpi is 400 and ydpi 410, both differ by more than 5%, so
        // both become 320.
        float densityDpi = metrics.density * 160f;
        float dpiX = metrics.xdpi;
        float dpiY = metrics.ydpi;
        // fall back to the density-based dpi when both reported values look off
        if (Math.abs(dpiX / densityDpi - 1) > 0.05
                && Math.abs(dpiY / densityDpi - 1) > 0.05) {
            dpiX = densityDpi;
            dpiY = densityDpi;
        }
        displayHeight = metrics.heightPixels;
        displayWidth = metrics.widthPixels;
        // 1080 by 1920 pixels gives about 2202; this and screenInches go to the graph's
        // setScaleRatio and setTextPixelSize.
        diagonalPixels = (int) Math.sqrt(displayWidth * displayWidth
                + displayHeight * displayHeight);
        double widthInches = metrics.widthPixels / dpiX;
        double heightInches = metrics.heightPixels / dpiY;
        // At 320 dpi, 1080 and 1920 pixels are 3.375 and 6 inches, about 6.9 inches diagonally.
        screenInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        // For this one device name the computed diagonal is replaced by 7 inches.
        if (MainActivity.phone == "alpsmd706")
            screenInches = 7;
    }

    /**
     * Unregistering stops readings while the fragment is not resumed.
     */
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    public void onSensorChanged(SensorEvent event) {

        if (pause) {
            return;
        }

        double x = event.values[0], y = event.values[1], z = event.values[2];
        currentTime = new Date().getTime();
        // The counter advances before the checks below, so skipped readings still take an index.
        currentReadingNumber++;

        // Readings 1 to 3 of each row never reach newStrokeDetected, so they are neither stored
        // nor added to the gravity window.
        if (currentReadingNumber < 4)
            return;
        // When a row fills with no stroke found, the index restarts at 0 and this reading is
        // dropped; the row is then overwritten from index 4 on, and strokeLength still comes from
        // the index at detection.
        if (currentReadingNumber == blockSize) {
            currentReadingNumber = 0;
            return;
        }

        // Find Local Maxima of Accelerometer Readings, Update UI values
        if (newStrokeDetected(x, y, z) == false)
            return;

        // The length runs to the reading that detected the stroke, stored at currentReadingNumber,
        // before the carried-over tail is removed below.
        strokeLength[currentStrokeNumber] = currentReadingNumber + 1;
        // timeChange is ms between this peak and the previous one and always exceeds minStrokeTime
        // here, so it is never zero; 2000 ms gives 30 strokes a minute.
        strokeRate = Math.round(60. / (timeChange / 1000.));
        strokeCount++;
        TextView textView = (TextView) rootView.findViewById(R.id.stroke_rate);

        // Rows form a ring of maxRecordedStrokes; with 4 in use, row 3 is followed by row 0, which
        // overwrites the oldest stroke.
        int nextStrokeNumber = currentStrokeNumber + 1;
        if (nextStrokeNumber == maxRecordedStrokes)
            nextStrokeNumber = 0;
        // Flushing out the next stroke.
        strokeLength[nextStrokeNumber] = 0;
        // Carry the trailing positive readings of this stroke over to the next one
        int readingNumber = strokeLength[currentStrokeNumber] - 1;
        // temp collects the carried readings newest first; it is sized blockSize, so temp[i]
        // exists for the copy below.
        double temp[] = new double[blockSize];
        int i = 0;
        // Walks back from the detecting reading over the positive run, stopping before index 1, so
        // strokeLength stays at least 2. Example: indices 47 to 50 positive and 46 negative,
        // detection at 50: strokeLength goes from 51 to 47 and i ends at 4.
        while (accelerometerValue[currentStrokeNumber][readingNumber] > 0
                && readingNumber - 1 > 0) {
            temp[i] = accelerometerValue[currentStrokeNumber][readingNumber];
            i++;
            readingNumber--;
            strokeLength[currentStrokeNumber]--;
        }

        textView.setText(Long.toString(strokeRate));

        // A new graph is built on every stroke and replaces the previous one in the layout.
        GraphView graphView = new LineGraphView(rootView.getContext(), "");
        GraphView.GraphViewData[][] GVData = new GraphViewData[maxRecordedStrokes][blockSize];
        // Start values any reading will cross, so they become the real min and max of the plotted
        // rows.
        double minY = 1000, maxY = -1000;

        longestStroke = 0;
        // For the Dragon boat only every fifth row is plotted.
        int graphedStrokesBetween = (boat == "Dragon") ? 5 : 1;

        for (int l = 0; l < maxRecordedStrokes; l = l + graphedStrokesBetween) {
            for (int m = 0; m < blockSize; m++) {
                // Entries past a row's strokeLength plot as 0, so each series has blockSize
                // points.
                double thisValue = (m < strokeLength[l]) ? accelerometerValue[l][m]
                        : 0;
                GVData[l][m] = new GraphViewData(m, thisValue, -1);

                minY = Math.min(minY, thisValue);
                maxY = Math.max(maxY, thisValue);
            }

            // The row of the just-finished stroke (currentStrokeNumber changes only at the end),
            // rounded down to a plotted row, is dark red and the rest green; with every fifth row
            // plotted, row 7 maps to row 5.
            if (l == currentStrokeNumber
                    - (currentStrokeNumber % graphedStrokesBetween)) {
                int color = Color.rgb(128, 0, 0);
                GraphViewSeries GVSeries = new GraphViewSeries("Series", color,
                        GVData[l]);
                graphView.addSeries(GVSeries);
            } else {
                int color = Color.rgb(0, 128, 0);
                GraphViewSeries GVSeries = new GraphViewSeries("Series", color,
                        GVData[l]);
                graphView.addSeries(GVSeries);
            }
            longestStroke = Math.max(longestStroke, strokeLength[l]);
        }

        // Adds a blue zero line across all blockSize indices.
        horizontalLine();
        graphView.addSeries(horizontalLine);

        // Rounds the longest stroke up to a multiple of 10 by integer division: 47 gives 56/10 =
        // 5, so 50 readings; 50 stays 50.
        graphView.setViewPort(0,
                Math.round((longestStroke + 9) / 10) * 10);
        graphView.setScrollable(true);
        graphView.setScalable(true);
        graphView.setTextSize(48);
        // Readings in the longest stroke times strokes per second: 50 readings at 30 strokes a
        // minute give 25, and the graph gets its reciprocal.
        scaleFactor = (double) longestStroke * strokeRate / 60.;
        graphView.setScaleFactor(1 / scaleFactor);
        graphView.setBitsPrecision(1);
        graphView.setScaleRatio(diagonalPixels);
        graphView.setTextPixelSize(screenInches);
        // Widens the y bounds to whole numbers outside the data: a minimum of -2.3 becomes -3 and
        // a maximum of 4.1 becomes 5.
        minY = Math.round(minY - .5);
        maxY = Math.round(maxY + .5);
        graphView.setManualYAxis(true);
        graphView.setManualYAxisBounds(maxY, minY);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.graph1);
        layout.removeAllViews();
        layout.addView(graphView);

        // Copies the carried readings into the next row in their original order at indices 1 to i;
        // u = i writes temp[i], still 0, to index 0. With i = 4, indices 1 to 4 get the old
        // indices 47 to 50.
        for (int u = 0; u <= i; u++) {
            accelerometerValue[nextStrokeNumber][(i) - u] = temp[u];
        }
        // Places after the carried readings up to index 3 are never written (see below), so the
        // readings an older stroke left there are cleared.
        for (int u = i + 1; u < 4; u++) {
            accelerometerValue[nextStrokeNumber][u] = 0;
        }

        // The next reading increments this to i + 1 and lands after the carried ones; the next row
        // becomes current only after the graph is drawn.
        currentReadingNumber = i;
        currentStrokeNumber = nextStrokeNumber;

    }

    /**
     * Builds the blue zero-value series kept in horizontalLine, one point per index up to
     * blockSize.
     */
    public void horizontalLine() {
        GraphView.GraphViewData blueValue[] = new GraphViewData[blockSize];

        for (int x = 0; x < blockSize; ++x) {
            blueValue[x] = new GraphViewData(x, 0.0D, -1);
        }
        int color = Color.BLUE;
        horizontalLine = new GraphViewSeries("Series", color, blueValue);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.strokeanalysis_options_menu, menu);

    }

    /**
     * Every menu choice, the share item included, ends by clearing all rows, so graphing starts
     * over. Choosing a ring size also restarts filling at row 0 while currentReadingNumber is
     * kept.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainActivity.incrementUsage("numTimesUsedStroke", 1);
        // Handle item selection
        if (item.getItemId() == R.id.option3) {
            maxRecordedStrokes = 4;
            currentStrokeNumber = 0;
        } else if (item.getItemId() == R.id.option4) {
            maxRecordedStrokes = 10;
            currentStrokeNumber = 0;
        } else if (item.getItemId() == R.id.option5) {
            maxRecordedStrokes = 25;
            currentStrokeNumber = 0;
        }

        // Shoot a screen capture and share it
        else if (item.getItemId() == R.id.option7) {
            shoot();
        }

        // Clears all MAXRECORDEDSTROKES rows, not just those in use, so rows from a larger ring
        // don't come back when the size grows again.
        for (int l = 0; l < MAXRECORDEDSTROKES; l++) {
            strokeLength[l] = 0;
            for (int m = 0; m < blockSize; m++) {
                accelerometerValue[l][m] = 0.;
                csvData[l][m] = 999.;
                for (int n = 0; n < 3; n++)
                    csvDataXYZ[l][m][n] = 999;
            }
        }

        return true;
    }

    /**
     * Each getter reads MainActivity.settingsFile and leaves its field unchanged when the stored
     * value matches no case.
     */
    public void getSettings() {
        getDirectionSetting();
        getAxisSetting();
        getSensitivitySetting();
        getNames();
        getAutoSetting();
        getBoat();
        getBackground();
    }

    /**
     * Even values 0 to 4 mean facing the bow and odd values the stern; 6 is automatic, starting as
     * facing the bow with autoDirection on.
     */
    public void getDirectionSetting() {

        autoDirection = false;
        settingsFile = MainActivity.settingsFile;
        switch ((int) settingsFile.getLong("directionSetting",
                0)) {
            case 0:
                directionSetting = "FACING BOW";
                break;
            case 1:
                directionSetting = "FACING STERN";
                break;
            case 2:
                directionSetting = "FACING BOW";
                break;
            case 3:
                directionSetting = "FACING STERN";
                break;
            case 4:
                directionSetting = "FACING BOW";
                break;
            case 5:
                directionSetting = "FACING STERN";
                break;

            case 6:
                directionSetting = "FACING BOW";
                autoDirection = true;

        }
    }

    /**
     * Reads the same directionSetting value as getDirectionSetting, so one choice fixes both
     * facing and axis: 0 and 1 use Z, 2 and 3 Y, 4 and 5 X, and 6 starts on Z for automatic
     * switching.
     */
    public void getAxisSetting() {

        settingsFile = MainActivity.settingsFile;
        switch ((int) settingsFile.getLong("directionSetting",
                0)) {
            case 0:
                axisSetting = "Z-AXIS";
                break;
            case 1:
                axisSetting = "Z-AXIS";
                break;
            case 2:
                axisSetting = "Y-AXIS";
                break;
            case 3:
                axisSetting = "Y-AXIS";
                break;
            case 4:
                axisSetting = "X-AXIS";
                break;
            case 5:
                axisSetting = "X-AXIS";
                break;
            // Automatic
            case 6:
                axisSetting = "Z-AXIS";
        }
    }

    /**
     * Values 0 to 2 give fixed thresholds of 1, 2 and 3; value 3 sets a lower threshold of 0.75
     * and autoSense.
     */
    public void getSensitivitySetting() {
        settingsFile = MainActivity.settingsFile;
        autoSense = false;
        switch ((int) settingsFile.getLong("sensitivitySetting",
                0)) {
            case 0:
                sensitivitySetting = 1;
                autoSense = false;
                break;
            case 1:
                sensitivitySetting = 2;
                autoSense = false;
                break;
            case 2:
                sensitivitySetting = 3;
                autoSense = false;
                break;
            case 3:
                sensitivitySetting = .75;
                autoSense = true;
                break;
        }
    }

    public void getNames() {
        settingsFile = MainActivity.settingsFile;
        name = settingsFile.getString("name", "");
        club = settingsFile.getString("club", "");
        email = settingsFile.getString("email", "");
    }

    /**
     * Maps the stored index to 0 or to 12 through 36 in steps of 2, then 40, 45, 50 and 60.
     */
    public void getAutoSetting() {
        settingsFile = MainActivity.settingsFile;
        switch ((int) settingsFile.getLong("autoSetting",
                0)) {
            case 0:
                autoSetting = 0;
                break;
            case 1:
                autoSetting = 12;
                break;
            case 2:
                autoSetting = 14;
                break;
            case 3:
                autoSetting = 16;
                break;
            case 4:
                autoSetting = 18;
                break;
            case 5:
                autoSetting = 20;
                break;
            case 6:
                autoSetting = 22;
                break;
            case 7:
                autoSetting = 24;
                break;
            case 8:
                autoSetting = 26;
                break;
            case 9:
                autoSetting = 28;
                break;
            case 10:
                autoSetting = 30;
                break;
            case 11:
                autoSetting = 32;
                break;
            case 12:
                autoSetting = 34;
                break;
            case 13:
                autoSetting = 36;
                break;
            case 14:
                autoSetting = 40;
                break;
            case 15:
                autoSetting = 45;
                break;
            case 16:
                autoSetting = 50;
                break;
            case 17:
                autoSetting = 60;
                break;
        }
    }

    /**
     * minStrokeTime is 1200 ms unless shortened to 500 for Dragon or 400 for Kayak and Canoe;
     * since a peak needs timeChange above it, 1200 ms keeps detected rates below 50 strokes a
     * minute and 400 ms below 150.
     */
    public void getBoat() {
        minStrokeTime = 1200;
        settingsFile = MainActivity.settingsFile;
        switch ((int) settingsFile.getLong("boatSetting", 0)) {
            case 0:
                boat = "1x";
                break;
            case 1:
                boat = "2x";
                break;
            case 2:
                boat = "4x";
                break;
            case 3:
                boat = "8+";
                break;
            case 4:
                boat = "4+";
                break;
            case 5:
                boat = "4-";
                break;
            case 6:
                boat = "2+";
                break;
            case 7:
                boat = "2-";
                break;
            case 8:
                boat = "Dragon";
                minStrokeTime = 500;break;
            case 9:
                boat = "Kayak";
                minStrokeTime = 400;break;
            case 10:
                boat = "Canoe";
                minStrokeTime = 400;break;
            case 11:
                boat = "Other";

        }
    }

    public void getBackground() {
        settingsFile = MainActivity.settingsFile;
        background = (int) settingsFile.getLong("backgroundSetting",
                0);
    }

    /**
     * Called per processed reading with raw axis values; stores the derived reading in the current
     * row and returns true only at a rising peak that passes every threshold, leaving timeChange
     * for the caller. Any direction other than facing the bow negates every reading.
     */
    public boolean newStrokeDetected(double x, double y, double z) {

        // Report backwards strokes if direction is selection
        int reverse = (directionSetting == "FACING BOW") ? 1 : -1;

        // fill up an array representing the last X readings
        if (initializedForGravity == false) {
            // On the first call the whole window is filled with this reading and thresholds start
            // from sensitivitySetting. The averages are still 0 then, so that first reading keeps
            // gravity in it.
            for (int g = 0; g < blockSize; g++) {
                xAccelerometerValue[g] = x;
                xSum += x;
                yAccelerometerValue[g] = y;
                ySum += y;
                zAccelerometerValue[g] = z;
                zSum += z;
            }
            initializedForGravity = true;
            lastStrokeLength = minStrokeTime;
            lastPeakValue = sensitivitySetting;
            lastTroughValue = -1 * lastPeakValue;
            couldntFindStroke = true;
        }

        // Calculate the reading
        double xThis = x - xAvg, yThis = y - yAvg, zThis = z - zAvg;
        // The deviations above use averages from earlier readings; the averages are updated only
        // after this reading is stored.
        lastReading = currentReading;
        // X-AXIS uses the full three-axis magnitude with the sign of x; Y-AXIS and Z-AXIS share
        // the y-z magnitude and differ only in whose sign they take. With yThis -0.6 and zThis
        // 0.8, facing the bow, Y-AXIS gives -1.0 and Z-AXIS +1.0.
        if (axisSetting == "X-AXIS") {
            currentReading = (reverse) * Math.signum(xThis)
                    * Math.sqrt(xThis * xThis + yThis * yThis + zThis * zThis);
        } else if (axisSetting == "Y-AXIS") {
            currentReading = (reverse) * Math.signum(yThis)
                    * Math.sqrt(zThis * zThis + yThis * yThis);
        } else if (axisSetting == "Z-AXIS") {
            currentReading = (reverse) * Math.signum(zThis)
                    * Math.sqrt(zThis * zThis + yThis * yThis);
        }
        // Used to record graph of the stroke
        accelerometerValue[currentStrokeNumber][currentReadingNumber] = currentReading;
        csvDataXYZ[currentStrokeNumber][currentReadingNumber][0] = xThis;
        csvDataXYZ[currentStrokeNumber][currentReadingNumber][1] = yThis;
        csvDataXYZ[currentStrokeNumber][currentReadingNumber][2] = zThis;
        csvData[currentStrokeNumber][currentReadingNumber] = currentReading;
        // hh is the 12-hour clock.
        SimpleDateFormat clockFormat = new SimpleDateFormat("hh:mm:ss.SSS");
        String clock = clockFormat.format(currentTime);
        csvDataClock[currentStrokeNumber][currentReadingNumber] = clock;

        // Shifts the windows one place, dropping the oldest; min and max cover the earlier
        // readings only, since the new one goes to index 0 after the loop.
        int loop = blockSize - 1;

        // for detecting minima and maxima of stroke
        double xMax = -999., zMax = -999., yMin = 999., xMin = 999,
                zMin = 999, yMax = -999;

        while (loop > 0) {
            xAccelerometerValue[loop] = xAccelerometerValue[loop - 1];
            xMin = Math.min(xMin, xAccelerometerValue[loop]);
            xMax = Math.max(xMax, xAccelerometerValue[loop]);

            yAccelerometerValue[loop] = yAccelerometerValue[loop - 1];
            yMin = Math.min(yMin, yAccelerometerValue[loop]);
            yMax = Math.max(yMax, yAccelerometerValue[loop]);

            zAccelerometerValue[loop] = zAccelerometerValue[loop - 1];
            zMin = Math.min(zMin, zAccelerometerValue[loop]);
            zMax = Math.max(zMax, zAccelerometerValue[loop]);

            --loop;
        }
        xAccelerometerValue[0] = x;
        yAccelerometerValue[0] = y;
        zAccelerometerValue[0] = z;

        // Moves to another axis when its span over the window is the larger of the other two, over
        // 1.3 times the current axis's span and over sensitivitySetting. On Z with spans X 1.0, Y
        // 3.0, Z 2.0 and sensitivity 1, Y wins since 3.0 > 2.6.
        if (autoDirection == true) {
            double thisXSpan = xMax - xMin;
            double thisYSpan = yMax - yMin;
            double thisZSpan = zMax - zMin;

            if (axisSetting == "X-AXIS") {
                if (Math.max(thisYSpan, thisZSpan) == thisYSpan && thisYSpan > thisXSpan * 1.3 && thisYSpan > sensitivitySetting)
                    axisSetting = "Y-AXIS";

                if (Math.max(thisYSpan, thisZSpan) == thisZSpan && thisZSpan > thisXSpan * 1.3 && thisZSpan > sensitivitySetting)
                    axisSetting = "Z-AXIS";
            }

            else if (axisSetting == "Y-AXIS") {

                if (Math.max(thisXSpan, thisZSpan) == thisXSpan && thisXSpan > thisYSpan * 1.3 && thisXSpan > sensitivitySetting)
                    axisSetting = "X-AXIS";

                if (Math.max(thisXSpan, thisZSpan) == thisZSpan && thisZSpan > thisYSpan * 1.3 && thisZSpan > sensitivitySetting)
                    axisSetting = "Z-AXIS";
            }

            else if (axisSetting == "Z-AXIS") {

                if (Math.max(thisXSpan, thisYSpan) == thisXSpan && thisXSpan > thisZSpan * 1.3 && thisXSpan > sensitivitySetting)
                    axisSetting = "X-AXIS";

                if (Math.max(thisXSpan, thisYSpan) == thisYSpan && thisYSpan > thisZSpan * 1.3 && thisYSpan > sensitivitySetting)
                    axisSetting = "Y-AXIS";
            }
        }

        // Running sums keep the mean of about the last blockSize raw readings as the gravity
        // estimate for the next call.
        xSum += x;
        xSum -= xAccelerometerValue[blockSize - 1];
        xAvg = xSum / blockSize;

        ySum += y;
        ySum -= yAccelerometerValue[blockSize - 1];
        yAvg = ySum / blockSize;

        zSum += z;
        zSum -= zAccelerometerValue[blockSize - 1];
        zAvg = zSum / blockSize;

        // Used to determine if it has been too long since the previous stroke.
        if (count == 0)
            lastPeakTime = currentTime;

        // On the first call lastPeakTime was just set, so timeChange is 0 and no stroke can be
        // found.
        timeChange = currentTime - lastPeakTime;

        // After a detection the peak keeps tracking the highest reading until the first negative
        // one, so lastPeakValue ends as the top of that positive run.
        if (currentReading < 0.)
            takeMaxReadings = false;
        if (takeMaxReadings == true)
            lastPeakValue = Math.max(currentReading, lastPeakValue);
        // Follows the lowest reading since the last detection; it starts at 0 before the first
        // one.
        nextTroughValue = Math.min(currentReading, nextTroughValue);
        count++;

        // Troughs are negative, so recovery needs a dip below two thirds of the last one: with
        // lastTroughValue -2, below -1.34.
        if (currentReading < lastTroughValue * .67)
            foundRecovery = true;
        // A gap over 1.5 times the last interval is not trusted, so the next stroke records
        // minStrokeTime instead of the measured gap.
        if (timeChange > lastStrokeLength * 1.5)
            couldntFindStroke = true;
        // After more than 5 seconds without a stroke all thresholds return to their starting
        // values.
        if (timeChange > 5000) {
            lastPeakValue = sensitivitySetting;
            lastTroughValue = -1 * lastPeakValue;
            foundRecovery = true;
            lastStrokeLength = minStrokeTime;
            couldntFindStroke = true;
        }

        // Example with sensitivity 1, lastPeakValue 3 and minStrokeTime 1200: a reading of 2.5
        // after 1.8, 1500 ms after the last peak and after a recovery dip, passes all six tests
        // since 2.5 > 2.01.
        if (currentReading > sensitivitySetting
                && timeChange > minStrokeTime
                && currentReading > lastPeakValue * .67 && lastReading > 0
                && currentReading > lastReading && foundRecovery == true) {
            // The trough just seen becomes lastTroughValue, and the next trough starts at minus
            // the sensitivity.
            takeMaxReadings = true;
            lastPeakTime = currentTime;
            lastTroughValue = nextTroughValue;
            nextTroughValue = -1 * sensitivitySetting;
            lastPeakValue = currentReading;
            foundRecovery = false;
            if (couldntFindStroke == true)
                lastStrokeLength = minStrokeTime;
            else
                lastStrokeLength = timeChange;
            couldntFindStroke = false;
            return true; // newStroke detected

        }

        else {
            return false;
        }
    }

    /**
     * Captures the view R.id.graph through its drawing cache, drops the last pixel column and row,
     * and creates the crop before the cache is destroyed.
     */
    public Bitmap takeScreenShot() {
        View graphView = rootView.findViewById(R.id.graph);
        graphView.setDrawingCacheEnabled(true);
        graphView.buildDrawingCache();
        Bitmap cache = graphView.getDrawingCache();

        Bitmap cropped = Bitmap.createBitmap(cache, 0, 0, cache.getWidth() - 1,
                cache.getHeight() - 1);

        // clean up
        graphView.destroyDrawingCache(); // clear drawing cache
        return cropped;
    }

    /**
     * Writes a JPEG at quality 90. A failure is printed and returns false, so nothing is shared.
     */
    public boolean savePic(Bitmap bitmap, String path) {
        {
            // try-with-resources closes the stream on success and on failure.
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                return true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Names the file month_day_year__hour_minute, with the year counted from 2000 and only minutes
     * padded, so 9:05 ends in 9_05; saves it in app-internal storage and offers it through a share
     * chooser.
     */
    public void shoot() {
        Date d = new Date();
        String whatTime = "" + d.getHours() + "_"
                + ((d.getMinutes() < 10) ? "0" : "") + d.getMinutes();
        fileDateString = "" + (d.getMonth() + 1) + "_" + d.getDate() + "_"
                + (d.getYear() - 100) + "__" + whatTime;
        // If the JPEG can't be written, nothing is shared.
        if (!savePic(takeScreenShot(),
                getContext().getFilesDir() + "/boatcoach_screenshot_"
                        + fileDateString + ".jpg"))
            return;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("image/jpeg");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.boatcoach_screen_capture));
        // Rebuilt from the same fileDateString, so it names the file just saved; FileProvider
        // turns it into a content URI the receiving app can read.
        File file = new File(getContext().getFilesDir()
                + "/boatcoach_screenshot_" + fileDateString + ".jpg");
        Uri uri_toAttach = FileProvider.getUriForFile(getContext(),
                "com.briviren.boatcoach.provider", file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri_toAttach);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.heres_your_boatcoach_screen_capture));
        startActivity(Intent
                .createChooser(emailIntent, "Email:"));

    }

    /**
     * Only the pause button is handled, though the usage counter counts every click. While paused,
     * onSensorChanged ignores readings, so the graph and rate freeze.
     */
    @Override
    public void onClick(View v) {
        MainActivity.incrementUsage("numTimesUsedStroke", 1);
        TextView pauseButton;
        pauseButton = (TextView) rootView
                .findViewById(R.id.strokeAnalysisPause);

        if (v.getId() == R.id.strokeAnalysisPause) {
            if (pause == false) {
                pause = true;
                pauseButton.setText(getString(R.string.resume));
            } else {
                pause = false;
                pauseButton.setText(getString(R.string.pause));
            }
        }

    }
};

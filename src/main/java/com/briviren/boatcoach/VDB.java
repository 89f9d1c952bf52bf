/*
 * Turns accelerometer samples, GPS fixes and heart-rate messages into live rowing figures, and
 * records them as pieces, whole workouts, graph points and raw CSV or GPX files. start() sets
 * everything up: it reads settings, registers this object as the accelerometer listener, begins a
 * heart-monitor connection on a background thread, opens raw files and starts two self-restarting
 * CountDownTimer loops, printLoop every 500 ms and toneLoop for the metronome. onSensorChanged
 * detects strokes and pushes a GPS snapshot for each stroke into queues, onLocationChanged adds
 * distance, and printLoop drives the clock, auto start and stop, interval programs and periodic
 * logging. Piece figures are the running totals minus offset_* snapshots taken when a piece
 * starts, and pausing grows those offsets so that paused time, strokes and distance do not count.
 */
package com.briviren.boatcoach;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.briviren.data.DBAdapterPiece;
import com.briviren.data.GraphWorkoutData;
import com.briviren.data.Piece;
import com.briviren.ergdata.VPM;
import com.briviren.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ZephyrProtocol;

/**
 * State lives in plain fields that are read and written by the sensor callback, the location
 * listener, the 500 ms printLoop and the heart-rate handler; each of them works from whatever
 * values the others last stored, including the shared static currentTime.
 */
public class VDB implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Static and reassigned by every get*Setting method, which all read the same "RowingSettings"
     * preferences file.
     */
    static SharedPreferences settingsFile;
	/**
	 * Static so that the static createDirIfNotExists and the heart-rate handler can reach
	 * resources; start() must set it before any settings are read.
	 */
	static Context context;

	LocationManager locmgr = null;
    private int count;
    /**
     * Length of the moving window used to estimate gravity on each axis; at the 25 ms sample
     * spacing kept by onSensorChanged, 200 samples span about 5 s.
     */
    private int blockSize = 200;
    String GPSStatus = "NOT INITIALIZED";
    String GPSButton = "RED";
    String rateString;
    double strokeRate;
    double strokeRate0;
    double strokeRate1;
    double strokeRate2;
    long strokeCount;
    static long currentTime;
    /**
     * Snapshots of the totals taken when a piece starts, so a piece figure is total minus offset;
     * while paused, the code adds the paused amounts to these, which keeps piece figures flat.
     */
    long offset_strokeCount, offset_elapsedTime, offset_beginGPSTimer;
    long beginTimer, beginRestTime, elapsedTime, elapsedTimeSec,
            beginGPSTimer, lastTime;
    long lastPeakTime;
    double lastPeakValue, nextTroughValue, currentReading;
    long minStrokeTime;
    double timeChange, lastReading, lastStrokeLength;
    /**
     * cumDistance is the workout distance in meters from GPS, already multiplied by GPSmultiplier.
     */
    double lastTroughValue, offset_cumDistance, offset_cumCalories, cumDistance, elapsedMeters;
    boolean autoDirection;
    int TotalDistanceSinceStartBoatCoach = 0;
    int TotalTimeSinceStartBoatCoach = 0;
    int pieceNumber = 0;
	boolean autoSense, zAxisMode;
	boolean strokeDataCapture, raceLayout, normalLayout, strokeLayout;
    int raw;
    double rawSetting;
    /**
     * lat1/long1 are the anchor that the next GPS step is measured from; lat2/long2 hold the
     * latest fix. A lat1 of 0 is treated as "no fix yet".
     */
    double lat1, long1, lat2, long2;
    long gpsTimeDifference;
    int minTravelDistance = 0;
    String distanceString, speedString, boatClass, timeformatSetting,
            boat, name, club, email, demoMode, dateString = "", fileDateString = "";
    double  distanceMultiplier,  speedMultiplier, velocityNormalize,
	GPSmultiplier;
    String currentTimeString, currentTimeString2, restTimeString;
    int autoSetting, caloriesPerHour, wattsPerHour, countdownSetting,
            countdownTimer, axis, sensitivity, soundSetting,
            programSoundSetting, layout, fiddleWithStrokeRate;
    String directionSetting, axisSetting;
    boolean synchronizedHistory;
    double sensitivitySetting, weight;
    long myID;
    String GPSSetting, elapsedTimeString, averageSpeedString = "--", cumDistanceString = "--",
            caloriesSetting, HRSetting, lastHRSetting, averageSpeedStringForCSV = "--",
            last10SpeedString = "--", last10SpeedStringForCSV = "--";
    boolean  takeMaxReadings, holdPiece, initPieceGPS, pausePiece,  doingPiece;
    BluetoothAdapter adapter = null;
    /**
     * Message code that heartRateHandler matches to pick out heart-rate messages.
     */
    private final int HEART_RATE = 0x100;
    public static String heartRateText;
    public static int heartRate;
    static boolean HRReceptionOK;
    boolean shareWorkout, firstTimeUser, strokeDetected, BTEnabledOnEntry = true;
    double joules, cumCalories;
    double GPStimeChange, averageSpeed, last10TimeChange, last10DistanceChange,
    	last10SpeedForGraph, last10SpeedForCalories;
    long last10TimeForCalories;
    TextToSpeech tts;
    CountDownTimer secondTimer, toneTimer;
    boolean doingProgram = false, programOver = false, SanderMode;
    int activeIntervalNum = 0, repetitionNum = 0, activeIntervalMeters;
    Interval activeInterval;
    String programName;
    boolean doingAutoPiece = false, fellBelowThreshold = true, startingAnotherActivity, couldntFindStroke;
    int background;
    
    boolean OKtoClearRestTime = true;
    String savedElapsedTimeString="", savedCumDistanceString="", savedLast10SpeedString="",
    		savedAverageSpeedString="", savedStrokeCount="", savedCumCalories="",
    		savedCaloriesPerHour="", savedJoules="", savedCalories="", savedDonuts="", savedHeartRateText="";
    String separator, mysqlTime; 
    DecimalFormat f1, f2, f6;
    DecimalFormatSymbols americanDecimalFormat = new DecimalFormatSymbols(Locale.US);
    File csvFile, gpxFile;
    FileOutputStream csvOut, gpxOut;
    OutputStreamWriter csvWriter, gpxWriter;
    DBAdapterPiece dbErg;

    float[] xTestVector = TestVector.xTestVector, yTestVector = TestVector.yTestVector,
    		zTestVector = TestVector.zTestVector;
    int vectorNumber = 0;

    /**
     * Ring buffers of the last blockSize raw readings per axis; index 0 is the newest sample after
     * each shift in newStrokeDetected.
     */
    double[] xAccelerometerValue = new double[blockSize];
    double[] yAccelerometerValue = new double[blockSize];
    double[] zAccelerometerValue = new double[blockSize];
    /**
     * Running sums over the buffers give the moving averages without summing 200 values on every
     * sample.
     */
    double xSum = 0, ySum = 0, zSum = 0, xAvg, yAvg, zAvg,
            xAreaUnderCurve, yAreaUnderCurve, zAreaUnderCurve;
    double xAccumulatedEnergy, yAccumulatedEnergy;
    double zAccumulatedEnergy;
	int last_latitude, last_longitude;
	boolean initializedForGravity;
    boolean foundRecovery = true;
    /**
     * Per-stroke history: index 0 is the latest stroke and index 10 is ten strokes back, which is
     * the span printLast10 measures over.
     */
    long[] timeQueue = new long[11], stroke_timeQueue = new long[11];
	double[] distanceQueue = new double[11],
            latQueue = new double[11], longQueue = new double[11];
	/**
	 * Decay factors of the leaky sums in newStrokeDetected; 0.95 forgets fast, 0.99 slowly.
	 */
	double DIMINISH_CONSTANT = 0.95, SLOW_DIMINISH_CONSTANT = 0.99;
	GlobalState gs;
	ZephyrProtocol hxmProtocol;
	NewConnectedListener hxmListener;
	BTClient hxmClient;
	static String TAG = "VDB";

    LocationListener onLocationChange = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
			lat2 = location.getLatitude();
			long2 = location.getLongitude();
			double accuracy = location.getAccuracy();
			currentTime = new Date().getTime();
            lastGPSTime = location.getTime();
            // Fixes worse than 60 m accuracy turn the indicator red and are dropped entirely, so
            // they neither move the anchor nor reset counterSinceLastGPSReading; better fixes
            // choose a colour by band, e.g. 15 m gives BLUE and 35 m YELLOW.
            if (accuracy>60) {GPSButton = "RED";
                return;
            }
            else if (accuracy<10) GPSButton = "GREEN";
            else if (accuracy<20) GPSButton = "BLUE";
            else if (accuracy<40) GPSButton = "YELLOW";
            else GPSButton = "ORANGE";

            // A piece has just started: the GPS clock offset is set so that printSpeed's elapsed
            // GPS time is zero at this fix, and this fix becomes the anchor without adding any
            // distance.
            if (initPieceGPS) {
				offset_beginGPSTimer = currentTime - beginGPSTimer;
				lat1 = lat2;
				long1 = long2;
            	initPieceGPS = false;
            	return;
            }
            else if (lat1==0) {
            	cumDistance = 0;
            	beginGPSTimer = currentTime;
            }
            else {

				double rlati = lat1 * (Math.PI/180);
				double rlatii = lat2 * (Math.PI/180);
				double rlongi = long1 * (Math.PI/180);
				double rlongii = long2 * (Math.PI/180);
				double dlong = rlongii - rlongi;
				// Great-circle distance by the spherical law of cosines on a sphere of radius
				// 6,371,000 m; two points 0.0001 degrees of latitude apart give about 11 m.
				double tempDistance = 6371000.0 * Math.acos(
					Math.sin(rlati)*Math.sin(rlatii) +
					Math.cos(rlati)*Math.cos(rlatii) * Math.cos(dlong));
				// Steps shorter than minTravelDistance return before the anchor moves, so several
				// small steps keep being measured from the same old point until together they pass
				// the threshold.
				if (tempDistance<minTravelDistance) return;

				// A jump of over 100 km adds no distance, yet the anchor still moves to the new
				// fix below, so the next step is measured from it.
				if (tempDistance > 100000) {
                    //ignore this glitch
                }
				else {
					// The step goes into the workout total and the since-start integer counter;
					// while paused, the same amount also goes into offset_cumDistance, so the
					// piece distance (cumDistance minus that offset) does not change.
					cumDistance +=tempDistance * GPSmultiplier;
                    TotalDistanceSinceStartBoatCoach +=(int)(tempDistance * GPSmultiplier);
					if (pausePiece) offset_cumDistance +=tempDistance * GPSmultiplier;		}

                // The display strings are refreshed only for steps that passed the distance check;
                // printCalories here uses gpsTimeDifference from the previous accepted step,
                // because it is updated only after these calls.
                printDistance();
                printSpeed();
                printLast10();
                printCalories();
				// Gap on the GPS clock between accepted steps; while oldGPSTime is still 0 the
				// first gap equals the whole epoch time, which makes the following printCalories
				// call return early at its 10,000,000 ms limit.
				gpsTimeDifference = lastGPSTime - oldGPSTime;
				oldGPSTime = lastGPSTime;
            }
			lat1 = lat2;
            long1 = long2;
            // Only fixes that reach this point reset the counter that printGPSButton increases on
            // each 500 ms tick.
            counterSinceLastGPSReading = 0;
        }

        @Override public void onProviderDisabled(String provider) {
        }

        @Override public void onProviderEnabled(String provider) {
            GPSStatus = "GPS ENABLED";
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle s) {
            // Provider status changes only update the status text; distance handling does not look
            // at GPSStatus.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE: {GPSStatus = "OUT OF SERVICE";break;}
                case LocationProvider.TEMPORARILY_UNAVAILABLE:{GPSStatus = "TEMPORARILY UNAVAILABLE";break;}
                case LocationProvider.AVAILABLE: {GPSStatus = "GPS AVAILABLE";break;}
            }
        }
    };

    /**
     * Has to run first: it stores the context that every get*Setting call needs, and it starts the
     * two timer loops that drive the rest of the class.
     */
    public void start(Context c, GlobalState gsobj, TextToSpeech ttsobj)
		{
		context = c;
		gs = gsobj;
		tts = ttsobj;
		getLayoutSetting();
		// createDirIfNotExists reads the static context, so this call has to come after the
		// assignment above.
		createDirIfNotExists("/boatcoach");
		settingsFile = c.getSharedPreferences("RowingSettings",Context.MODE_PRIVATE);
        // A csvLocaleSetting of 0 gives comma separators with US decimals; any other value gives
        // semicolons with German decimals, so a decimal comma such as 1,52 never splits a CSV
        // field.
        long csvLocaleSetting = settingsFile.getLong("csvLocaleSetting", 0);
        separator = csvLocaleSetting == 0 ? "," : ";";
        /* print() formats */
        NumberFormat f6tmp = NumberFormat.getNumberInstance(csvLocaleSetting == 0 ? Locale.US : Locale.GERMAN);
        NumberFormat f2tmp = NumberFormat.getNumberInstance(csvLocaleSetting == 0 ? Locale.US : Locale.GERMAN);
        NumberFormat f1tmp = NumberFormat.getNumberInstance(csvLocaleSetting == 0 ? Locale.US : Locale.GERMAN);

        // Fixed fraction digits with no grouping: f2 prints 1523.4 as 1523.40 with US symbols or
        // 1523,40 with German ones, and f6 is used for coordinates.
        f6 = (DecimalFormat)f6tmp; f6.setGroupingUsed(false); f6.setMaximumFractionDigits(6); f6.setMinimumFractionDigits(6);
        f2 = (DecimalFormat)f2tmp; f2.setGroupingUsed(false); f2.setMaximumFractionDigits(2); f2.setMinimumFractionDigits(2);
        f1 = (DecimalFormat)f1tmp; f1.setGroupingUsed(false); f1.setMaximumFractionDigits(1); f1.setMinimumFractionDigits(1);

		heartRateText = context.getString(R.string.off);
        getSettings();
		// The auto-start countdown begins full; checkAutoStart counts it down and restores it only
		// after a start.
		countdownTimer = countdownSetting;
		initializeButtons();
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Events arrive at the game rate, and onSensorChanged further drops any that come within
		// 25 ms of the last one it kept.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);

        currentTime = new Date().getTime();
         
        // Fills the display strings once so they hold values before the first timer tick.
        printStroke();
        printSpeed();
        printLast10();
        printDistance();
        printClock();
        printLoop();
        printCalories();

			// heartConnect can sleep and retry while Bluetooth turns on, so it runs off the
			// calling thread.
			new Thread(new Runnable() {
				public void run() {
					heartConnect();
				}
			}).start();
        
		// The date strings are built only once per instance, so the raw file name taken from
		// fileDateString stays the same if start runs again; the year part is getYear minus 100,
		// which gives a two-digit year for years from 2000 on.
		if (dateString.length()==0) {
			Date d = new Date();
			dateString = d.getMonth()+1+"/"+d.getDate()+"/"+
					(d.getYear()-100)+"  "+currentTimeString;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
			fileDateString = formatter.format(d);
			SimpleDateFormat mysqlTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mysqlTime = mysqlTimeFormat.format(d);
		}

		// If the raw file format changed since the files were opened, the old writers are closed
		// so that the block below reopens files in the new format.
		if (rawSettingFileOpen && !lastDataFormatSetting.equals(dataFormatSetting)) {
			try {
				if (csvWriter != null) csvWriter.close();
				if (csvOut != null) csvOut.close();
				if (gpxWriter != null) gpxWriter.close();
				if (gpxOut != null) gpxOut.close();
				rawSettingFileOpen = false;
			} catch (IOException e) {
				Toast.makeText(context, context.getString(R.string.unable_to_close_raw_data_file)+e, Toast.LENGTH_LONG).show();
				e.printStackTrace();
		}
		}

		// Raw files are created only when raw logging is on and none are open;
		// lastDataFormatSetting changes only after a successful create.
		if (rawSetting > 0 && !rawSettingFileOpen)
			try {
			createRawCSV();
			lastDataFormatSetting = dataFormatSetting;
			} catch (IOException e)
			{
				Toast.makeText(c,context.getString(R.string.unable_to_create_raw_data_file)+e,Toast.LENGTH_LONG).show();

			}
		
		// Starts the metronome timer chain, which then reschedules itself.
		toneLoop();
		}

	/**
	 * Registers for GPS fixes at most every 500 ms or 2 m, and only when GPS is on in settings and
	 * fine location permission is held; without the permission it registers nothing and shows no
	 * message.
	 */
	public void doLocationStuff () {
        if (GPSSetting == "ON") {
            try {
				locmgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 2, onLocationChange);
				}
            } catch (Exception e) {
				Toast.makeText(context,context.getString(R.string.gps_not_working),Toast.LENGTH_LONG).show();
            }
        }
    }
	
	/**
	 * Removes the same listener that resume re-registers through doLocationStuff.
	 */
	public void pause() {
		if (locmgr!=null) locmgr.removeUpdates(onLocationChange);
	}
	
	public void resume () {
		doLocationStuff();
	}
	
	/**
	 * Tears down in order: saves the workout (except in demo mode), stops sensor and heart-monitor
	 * callbacks, unregisters both Bluetooth receivers, turns Bluetooth off only if heartConnect
	 * switched it on and no other activity is taking over, cancels both timer loops, and finally
	 * adds this session's distance to the usage counter.
	 */
	public void stop() {
		if (demoMode != "ON") saveWorkoutState();
		if (mSensorManager != null) 
            mSensorManager.unregisterListener(this);
		if (hxmClient != null) {
			hxmClient.removeConnectedEventListener(hxmListener);
			if (hxmClient.IsConnected()) hxmClient.Close();
		}
		if (pairingReceiver != null) {
			// heartConnect registers both receivers together, so a non-null pairingReceiver means
			// bondReceiver is set as well.
			context.getApplicationContext().unregisterReceiver(pairingReceiver);
			context.getApplicationContext().unregisterReceiver(bondReceiver);
			pairingReceiver = null;
		}
    	if (BTEnabledOnEntry==false && startingAnotherActivity==false) adapter.disable();
    	if (secondTimer !=null) {
    		secondTimer.cancel();
    	}		
    	if (toneTimer !=null) {
    		toneTimer.cancel();
    	}	
		if (demoMode == "ON") return;
    	MainActivity.incrementUsage("distanceUsedRow", (int) cumDistance);
	}
	
	/**
	 * Stores an open piece first, while its offsets are still intact, then refreshes every display
	 * figure, writes the whole-workout record and moves the graph points to the database, which
	 * also clears them and stamps a new workout date.
	 */
	public void saveWorkoutState () {
		if (doingPiece) storePiece();
		doingAutoPiece = false;
		printElapsedTime();
		printStroke();
		printSpeed();
		printLast10();
		printDistance();
		printCalories();
		storeWorkout();
		copyDataToGraphDatabase();
		
	}
	
	/**
	 * Main clock of the class: the next 500 ms timer is started before the work is done, so the
	 * loop keeps running about twice a second; settings are read again on every tick, so a changed
	 * setting takes effect within about half a second.
	 */
	public void printLoop () {
        secondTimer = new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                printLoop();
            }
        }.start();

        getSettings();
		long tempTime = new Date().getTime();
		currentTime = tempTime;
		// On the first tick there is no previous time, so the step is zero.
		if (oldTime==0) oldTime = tempTime;
		// While paused, each tick's wall-clock step is added to both time offsets, so piece time
		// and the GPS speed clock stand still; a 40 s pause adds about 40,000 ms to each.
		if (pausePiece) {
			offset_elapsedTime += (tempTime - oldTime);
			offset_beginGPSTimer += (tempTime - oldTime);			
    	}
		oldTime = tempTime;
		printClock();
		printGPSButton();
		printElapsedTime();
		checkAutoStart();
		checkProgram();
		//raw data collection
		int seconds = (new Date()).getSeconds();
		if (rawSetting>0 && (seconds % rawSetting == 0) &&
				gs.ergActive==false && lastSeconds != seconds) writeRawCSV();
		// Every third second a graph point goes to GlobalState, with effort 2 during a piece or
		// the active interval's effort in a program; no point is added while gs.ergActive is set.
		if ((seconds % 3 == 0) && gs.ergActive==false && lastSeconds != seconds) {
			int effort = 0;
			if (doingAutoPiece || doingPiece) effort = 2;
			if (doingProgram) effort = activeInterval.getEffort();
			gs.addData(elapsedTime/1000, cumDistance, last10SpeedForGraph, lat1, long1,
                heartRate, strokeRate, (int)strokeCount, pieceNumber, effort, lastGPSTime, wattsPerHour);
			gs.distance = TotalDistanceSinceStartBoatCoach;
		}
		lastSeconds = seconds;

		// Reconnects the heart monitor when the setting has just changed from OFF to ON;
		// lastHRSetting keeps this edge-triggered.
		if (HRSetting == "ON" && lastHRSetting == "OFF") {

			new Thread(new Runnable() {
				public void run() {
					heartConnect();
				}
			}).start();
       }
       lastHRSetting = HRSetting;
	}
	
	/**
	 * Reschedules itself the same way printLoop does. When the metronome setting is on during a
	 * selected program with a target rate, the period becomes one beat, e.g. a target of 30
	 * strokes gives 60000/30 = 2000 ms, and a beep plays on its own thread in each period;
	 * otherwise it idles at 1000 ms.
	 */
	public void toneLoop() {
		int period = 1000;
		if (MainActivity.settingsFile.getLong("metronomeSetting", 0) == 1 &&
				doingProgram && gs.workoutSelected) {
			int strokeRateGoal = gs.intervalList.get(activeIntervalNum).getTargetStroke();
			if (strokeRateGoal>0) {
				period = 60000 / strokeRateGoal;
	            new Thread(new Runnable() {
	            	public void run() {
	            		try {
	            			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	            			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	            			toneGenerator.release();
	            		} catch (Exception e) {
	            			// a failed metronome beep is ignored
	            		}		
	            	}
	            }).start();
			}
		}
		toneTimer = new CountDownTimer(period, period) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                toneLoop();
            }
        }.start();
	}
	
	/**
	 * Advances an interval program once per printLoop tick. A type 0 interval ends when piece
	 * seconds reach its target and a type 1 interval when piece meters do; either way the finished
	 * interval is stored unless its effort is 0, the offsets move to the current totals so the
	 * next interval counts from zero, and the next effort level can be spoken.
	 */
	public void checkProgram() {
		// Deselecting the workout elsewhere ends a running program on the next tick.
		if (doingProgram && gs.workoutSelected==false) clearPiece();
		if (doingProgram == false) return;
		// A held piece freezes the program at its current interval.
		if (holdPiece) return;
		List<Interval> list = gs.intervalList;
		// Reached when the index is already past the end on entry, as with an empty interval list;
		// the piece is cleared and "finished" is spoken.
		if (activeIntervalNum>= list.size()) {
			clearPiece();
			programOver = false;
			if (programSoundSetting == 1) tts.speak(context.getString(R.string.finished), TextToSpeech.QUEUE_FLUSH, null);
			return;
		}
		activeInterval = list.get(activeIntervalNum);
		programName = list.get(0).getWorkoutName();
		switch (activeInterval.getType()) {
		case 0: // time interval
            activeIntervalMeters = 0;
            printDistance();
            // elapsedTimeSec is piece time with offset_elapsedTime removed, so a 300 s interval
            // ends on the first tick at or past 300.
            if (elapsedTimeSec>= activeInterval.getSeconds()) {
                if (activeInterval.getEffort() != 0) storePiece();
                pieceNumber++;
                activeIntervalNum++;
                offset_strokeCount = strokeCount;
                offset_cumDistance = cumDistance;
                offset_cumCalories = cumCalories;
                offset_elapsedTime = elapsedTime;
                if (beginGPSTimer==0) beginGPSTimer = currentTime;
                // The next GPS fix then restarts the speed clock and the anchor, so each
                // interval's average speed starts afresh.
                initPieceGPS = true;
                printElapsedTime();
                if (programSoundSetting == 1 && activeIntervalNum< list.size()) {
                    int nextEffort = list.get(activeIntervalNum).getEffort();
					if (nextEffort==0) tts.speak(context.getString(R.string.low), TextToSpeech.QUEUE_FLUSH, null);
					if (nextEffort==1) tts.speak(context.getString(R.string.medium), TextToSpeech.QUEUE_FLUSH, null);
					if (nextEffort==2) tts.speak(context.getString(R.string.high), TextToSpeech.QUEUE_FLUSH, null);
				}
			}
			break;
			case 1: // meter interval
                // Meters covered in this interval, e.g. an offset of 1200 and a total of 1710 give
                // 510, which ends a 500 m interval on this tick.
                elapsedMeters = cumDistance-offset_cumDistance;
                activeIntervalMeters = activeInterval.getMeters();
                printDistance();
                if (elapsedMeters>= activeInterval.getMeters()) {
                    if (activeInterval.getEffort() != 0) storePiece();
                    pieceNumber++;
                    activeIntervalNum++;
                    offset_strokeCount = strokeCount;
                    offset_cumDistance = cumDistance;
                    offset_cumCalories = cumCalories;
                	offset_elapsedTime = elapsedTime;
                	if (beginGPSTimer == 0) beginGPSTimer = currentTime;
                	initPieceGPS = true;
                	printDistance();
                    if (programSoundSetting == 1 && activeIntervalNum< list.size()) {
                    	int nextEffort = list.get(activeIntervalNum).getEffort();
						if (nextEffort==0) tts.speak(context.getString(R.string.low), TextToSpeech.QUEUE_FLUSH, null);
						if (nextEffort==1) tts.speak(context.getString(R.string.medium), TextToSpeech.QUEUE_FLUSH, null);
						if (nextEffort==2) tts.speak(context.getString(R.string.high), TextToSpeech.QUEUE_FLUSH, null);
					}
			}
		}
		
		// activeInterval is still the last interval of the list here, and its repeat count decides
		// the end: repeat 3 ends after the third pass, while repeat 0 never ends and restarts from
		// the first interval each time.
		if (activeIntervalNum>= list.size()) {
			repetitionNum++;
			if (repetitionNum>= activeInterval.getRepeat() && activeInterval.getRepeat() != 0) {
				storeWorkout();
				clearPiece();
				programOver = true;
				gs.workoutSelected = false;				
				resetValuesOnProgramStart();
				if (programSoundSetting == 1) tts.speak(context.getString(R.string.stop), TextToSpeech.QUEUE_FLUSH, null);
			}
        else {
                activeIntervalNum = 0;
                if (programSoundSetting == 1 && list.size()>0) {
        			int nextEffort = list.get(activeIntervalNum).getEffort();
					if (nextEffort==0) tts.speak(context.getString(R.string.low), TextToSpeech.QUEUE_FLUSH, null);
					if (nextEffort==1) tts.speak(context.getString(R.string.medium), TextToSpeech.QUEUE_FLUSH, null);
					if (nextEffort==2) tts.speak(context.getString(R.string.high), TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}
	}
	
	public void checkAutoStart() {
		// This runs before the autoSetting check, so the flag follows the rate even while auto
		// start is off.
		if (strokeRate<=autoSetting) fellBelowThreshold = true;
		if (autoSetting==0) return;
		if (doingProgram) return;
		// Starting needs the rate at or above the threshold and fellBelowThreshold set, so one
		// long burst cannot start twice; with countdownSetting 5 the start fires on the sixth such
		// tick, about 3 s in.
		if (doingAutoPiece == false && strokeRate >= autoSetting && fellBelowThreshold) {
            if (countdownTimer>0) {
                countdownTimer = countdownTimer - 1;
                return;
            }

			// A selected program saves the previous workout before the new start, as
			// button1Pressed does.
			if (gs.workoutSelected) saveWorkoutState();
			// elapsedTime is refreshed first so that startPiece snapshots the current time into
			// offset_elapsedTime, not the time from the last tick.
			elapsedTime = currentTime - beginTimer;
			startPiece();
			doingAutoPiece = true;
			countdownTimer = countdownSetting;
			if (gs.workoutSelected) {
				doingProgram = true;
				activeIntervalNum = 0;
				repetitionNum = 0;
				programOver = false;
				resetValuesOnProgramStart();
			}
			if (soundSetting == 1 || (soundSetting ==3 && programSoundSetting ==0))
				tts.speak(context.getString(R.string.start), TextToSpeech.QUEUE_FLUSH, null);
		}
		
		else if (doingAutoPiece == false) return;
		
		else {
			// More than 5 s since the last stroke peak forces every rate just below the threshold
			// and keeps the stall in fiddleWithStrokeRate, so storePiece divides strokes by time
			// minus the stall: 120 strokes over 360,000 ms with a 6,000 ms stall give
			// 120·60000/354000 ≈ 20.3, stored as 20.
			if (timeChange/1000 > 5) {
                fiddleWithStrokeRate = (int)timeChange;
                strokeRate2 = autoSetting-1;
                strokeRate1 = autoSetting-1; 
                strokeRate0 = autoSetting-1; 
                strokeRate = autoSetting-1;
            }
		
			// stop when the rate drops, strokes stall, or the set distance is reached
			if ((timeddistanceSetting !=0 || Math.round(strokeRate)>= autoSetting) && !(timeChange/1000 > 5)) {
				if (timeddistanceSetting ==0 || !((cumDistance-offset_cumDistance)>timeddistanceSetting)) return;
			}
			holdPiece();
			if ((soundSetting == 2 || (soundSetting ==3 && programSoundSetting ==0))) 
				tts.speak(context.getString(R.string.stop), TextToSpeech.QUEUE_FLUSH, null);
			doingAutoPiece = false;
			// Cleared so that another auto start first needs the rate to drop to or below the
			// threshold.
			fellBelowThreshold = false;
		}
	}
	
	/**
	 * Graph points are flushed before the totals are zeroed, so they are saved under the old
	 * workout date; beginTimer becomes now, so printElapsedTime counts from zero, and a zero
	 * beginGPSTimer lets the next piece start set the GPS clock.
	 */
	public void resetValuesOnProgramStart() {
		copyDataToGraphDatabase();
		elapsedTime = strokeCount = 0;
		cumDistance = cumCalories = 0;
		elapsedTime = 0;
		beginTimer = currentTime;
		beginGPSTimer = 0;
		pieceNumber = 1;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		gs.workoutDate = formatter.format(new Date());
	}
	
	/**
	 * Back to idle: no piece, hold or pause, and every offset 0, so piece figures equal the
	 * totals.
	 */
	public void initializeButtons() {
		doingPiece = false;
        holdPiece = false;
        initPieceGPS = false;
        pausePiece = false;
        offset_strokeCount = offset_elapsedTime = offset_beginGPSTimer = 0;
        offset_cumDistance = offset_cumCalories = 0;
	}
	
	/**
	 * One button cycles the states: during a program it stores and ends everything, during a piece
	 * it holds, while holding it clears, and when idle it starts a piece.
	 */
	public void button1Pressed() {
        if (doingProgram &&gs.workoutSelected) {//stop program
            storePiece();
            storeWorkout();
			clearPiece();
			programOver = true;
			gs.workoutSelected = false;
			resetValuesOnProgramStart();
			if (programSoundSetting == 1) tts.speak(context.getString(R.string.stop), TextToSpeech.QUEUE_FLUSH, null);
		}
        else if (doingPiece || holdPiece) {
            if (doingPiece) {
				holdPiece();
			}
            else if (holdPiece) {
				clearPiece();
			}
        }
        else {
            if (gs.workoutSelected) saveWorkoutState();
			startPiece();
		}
	}
	
	public void button2Pressed() {
        // Pause only flips the flag; the location listener, onSensorChanged, printLoop and
        // printCalories then route paused distance, strokes, time and calories into the offsets.
        pausePiece = !pausePiece;
	}
	
	/**
	 * Snapshots the totals into the offsets so piece values count from zero; with 3,400 m already
	 * rowed, cumDistance minus offset_cumDistance reads 0 and then grows.
	 */
	public void startPiece() {
		doingPiece = true;
		holdPiece = false;
		initPieceGPS = true;
		pausePiece = false;
		programOver = false;
		if (gs.workoutSelected) {
			if (programSoundSetting == 1) tts.speak(context.getString(R.string.start), TextToSpeech.QUEUE_FLUSH, null);
			doingProgram = true;
			activeIntervalNum = 0;
			repetitionNum = 0;
			resetValuesOnProgramStart();
		}
		else
			doingProgram = false;
		offset_strokeCount = strokeCount;
		offset_cumDistance = cumDistance;
		offset_cumCalories = cumCalories;
		offset_elapsedTime = elapsedTime;
		// The GPS clock is set only if it is not running yet; initPieceGPS then makes the next fix
		// zero the piece's GPS time through offset_beginGPSTimer.
		if (beginGPSTimer==0) beginGPSTimer = currentTime;
		cumDistanceString = averageSpeedString = "--";
		// Zeroing the start time makes the next heart reading begin a new piece average in
		// calculateHRStatistics.
		avgHRPiece = 0;
		HRPieceStartTime = 0;
		// The piece number advances after a stored piece or for the very first piece, so a start
		// that follows a piece too short to store reuses that piece's number.
		if (justStoredPieceSoIncrementPieceNumber || pieceNumber ==0) pieceNumber++;
		justStoredPieceSoIncrementPieceNumber = false;
		// Writes a raw row as a marker of the piece start.
		writeRawCSV();
	}
	
	public void holdPiece() { 
		// The raw row is written while doingPiece is still true, so it carries the piece number
		// rather than 0.
		writeRawCSV();
		doingPiece = false;
		holdPiece = true;
		pausePiece = false;
		storePiece();
		doingAutoPiece = false;
        // The rest clock restarts only when the flag allows it; storePiece and clearPiece set the
        // flag again, so repeated holds without a stored piece keep the earlier rest start.
        if (OKtoClearRestTime) {
			beginRestTime = currentTime;
			OKtoClearRestTime = false;
		}
		
		// Frozen copies of the piece's figures at the moment of the hold; the live fields keep
		// changing after this.
		savedElapsedTimeString = elapsedTimeString;
		savedCumDistanceString = cumDistanceString;
		savedLast10SpeedString = last10SpeedString;
		savedAverageSpeedString = averageSpeedString;
		savedStrokeCount = (strokeCount-offset_strokeCount)+"";
		savedCalories = (int)(cumCalories-offset_cumCalories)+"";
		savedCaloriesPerHour = caloriesPerHour+"";
		savedJoules = (int)(joules)+"";
		// Piece calories divided by 310 and rounded to one decimal, e.g. 465 calories give 1.5.
		savedDonuts = ((int)Math.round((cumCalories-offset_cumCalories) / 310.0 * 10) / 10.0)+"";
		savedHeartRateText = heartRateText;
	}
	
	public void clearPiece() {
		initializeButtons();
		// The anchor jumps to the latest fix, so the next GPS step is measured from there.
		lat1 = lat2;
        long1 = long2;

        doingAutoPiece = false;
        doingProgram = false;
        activeIntervalNum = repetitionNum = 0;
        // Zeroed rates let checkAutoStart see the threshold as crossed downward and make the next
        // strokes reseed the median in onSensorChanged.
        strokeRate0 = strokeRate1 = strokeRate2 = strokeRate = 0;
        OKtoClearRestTime = true;

        printDistance();
        printSpeed();
	}

	//detect stroke
	public void onSensorChanged(SensorEvent event) {
		// Keeps at most one sample per 25 ms, about 40 a second; this also updates the shared
		// currentTime used by the other methods.
		currentTime = (new Date()).getTime();
		if (currentTime - lastTime < 25) return;
		lastTime = currentTime;

		boolean newStrokeDetected = newStrokeDetected(event.values[0],event.values[1],event.values[2]);
      if (newStrokeDetected) {
          strokeDetected = true;
          strokeCount = strokeCount + 1;
          // Paused strokes are added to the offset as well, so the piece stroke count does not
          // change.
          if (pausePiece) offset_strokeCount = offset_strokeCount + 1;
          strokeRate2 = strokeRate1;
          strokeRate1 = strokeRate0;

          // Instant rate from the peak-to-peak gap that newStrokeDetected left in timeChange, e.g.
          // 2,000 ms gives 30 strokes per minute.
          strokeRate0 = 60.0 / (timeChange / 1000);
          if (boat == "Kayak") {
			  for (int i = 10; i > 0; i--) {
				  stroke_timeQueue[i] = stroke_timeQueue[i - 1];
			  }
			  stroke_timeQueue[0] = currentTime;
			  if (stroke_timeQueue[7] != 0) {
				  // Kayak rate spans the six gaps between the newest stamp and the seventh one
				  // back: six strokes in 12 s give 360/12 = 30. It applies only once the eighth
				  // slot is filled, and until then the single-gap rate stands.
				  strokeRate0 = 360.0 / ((stroke_timeQueue[0] - stroke_timeQueue[6]) / 1000.0);
			  }
		  }
          // At the start only one earlier rate exists, so all three slots take the new rate and
          // the median begins from a steady value.
          if (strokeRate1>0 && strokeRate2==0) { //didn't start taking readings yet
              strokeRate=strokeRate0;
              strokeRate1=strokeRate0;
              strokeRate2=strokeRate0;
          }
          else if (strokeRate0>=strokeRate1 && strokeRate0<=strokeRate2) strokeRate=strokeRate0;
          else if (strokeRate0<=strokeRate1 && strokeRate0>=strokeRate2) strokeRate=strokeRate0;
          else if (strokeRate1>=strokeRate2 && strokeRate1<=strokeRate0) strokeRate=strokeRate1;
          else if (strokeRate1<=strokeRate2 && strokeRate1>=strokeRate0) strokeRate=strokeRate1;
          else if (strokeRate2>=strokeRate0 && strokeRate2<=strokeRate1) strokeRate=strokeRate2;
          else if (strokeRate2<=strokeRate0 && strokeRate2>=strokeRate1) strokeRate=strokeRate2;

          printStroke();
			//push corresponding arrays
			for (int i=10; i>0; i--) {
				timeQueue[i] = timeQueue[i-1];
				distanceQueue[i] = distanceQueue[i-1];
				latQueue[i] = latQueue[i-1];
				longQueue[i] = longQueue[i-1];
			}

			// The GPS fix time is used rather than the sensor time, so the span matches the
			// positions that are stored with it.
			timeQueue[0] = lastGPSTime;
			distanceQueue[0] = cumDistance;
			latQueue[0] = lat2;
			longQueue[0] = long2;
		}
	}
	
	/**
	 * Peak detector on one signed acceleration signal from which gravity is removed by a
	 * 200-sample moving average. A stroke is a rising positive reading above sensitivitySetting,
	 * at least minStrokeTime after the last peak, above a fraction of the last peak, and only
	 * after the signal has dipped through a fraction of the last trough (foundRecovery). It
	 * returns true on the sample that meets all of these, and the caller then counts the stroke,
	 * using timeChange as its length.
	 */
	public boolean newStrokeDetected(double x, double y, double z) {//x y & z are accelerometer readings in g's 
		boolean newStrokeDetected = false;
		
		SanderMode = autoSense;
		
		int direction = -1;
    	// FACING BOW flips the sign so a drive reads positive for either seating direction.
    	if (directionSetting == "FACING BOW") direction = 1;

		// On the first sample every slot is filled with it, so the averages start at the resting
		// gravity vector instead of climbing up from zero.
		if (initializedForGravity == false) {

				for (int i = 0; i < blockSize ; i++){
					xAccelerometerValue[i] = x;
					xSum = xSum + x;
					yAccelerometerValue[i] = y;
					ySum = ySum + y;
					zAccelerometerValue[i] = z;
					zSum = zSum + z;
				}
			initializedForGravity = true;
			// Peak and trough references start at plus and minus sensitivity until real strokes
			// replace them.
			lastStrokeLength = minStrokeTime;
			lastPeakValue = sensitivitySetting;
			lastTroughValue = -sensitivitySetting;
			couldntFindStroke = true;
		}

		// Each reading is taken against the average before this sample is added below.
		double x1 = x - xAvg;
        double y1 = y - yAvg;
        double z1 = z - zAvg;
        lastReading = currentReading;


		// The magnitude of the gravity-free vector takes the sign of the chosen axis: x1 = 0.6, y1
		// = 0.8, z1 = 0 gives 1.0, positive as x1 is. The Y and Z choices both use only the y and
		// z parts.
		if (axisSetting == "X-AXIS")
            currentReading = direction * Math.signum(x1) * Math.sqrt(x1*x1 + y1*y1 + z1*z1);

		else if (axisSetting == "Y-AXIS")
            currentReading = direction * Math.signum(y1) * Math.sqrt(y1*y1 + z1*z1);

		else if (axisSetting == "Z-AXIS")
            currentReading = direction * Math.signum(z1) * Math.sqrt(y1*y1 + z1*z1);

		// Z-axis-only mode replaces the reading with the bare z deviation.
		if (zAxisMode==true)
            currentReading = direction * Math.signum(z1) * Math.sqrt(z1*z1);

		// Kayak uses the signed deviation of a single axis and a fixed sensitivity of 0.5;
		// getSensitivitySetting puts back the stored value on the next tick, and this line sets
		// 0.5 again on the next sample.
		if (boat == "Kayak") {
			sensitivitySetting = .5;
			if (axisSetting == "X-AXIS")
                currentReading = x1;

			else if (axisSetting == "Y-AXIS")
                currentReading = y1;

			else if (axisSetting == "Z-AXIS")
                currentReading = z1;
		}
		
		// Stroke capture stores the raw sample and the computed reading in the current cell of the
		// grid; the rate and speed fields stay empty unless a stroke is found below.
		if (strokeDataCapture) {
			if (CSVStrokeData[CSVRow][CSVCol]==null) {CSVStrokeData[CSVRow][CSVCol] = new CSVStrokeDatas();}
            CSVStrokeData[CSVRow][CSVCol].magnitude = currentReading;
            CSVStrokeData[CSVRow][CSVCol].x = x;
            CSVStrokeData[CSVRow][CSVCol].y = y;
            CSVStrokeData[CSVRow][CSVCol].z = z;
			SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss.SSS");
			String s = formatter.format(currentTime);
            CSVStrokeData[CSVRow][CSVCol].clock = s;
            CSVStrokeData[CSVRow][CSVCol].rate = 0;
            CSVStrokeData[CSVRow][CSVCol].speed = "";
            CSVStrokeData[CSVRow][CSVCol].avgSpeed = "";
		}
//end stroke data capture

		if (SanderMode) {
			// Clamps each sample to within 3 of its axis average before it enters the buffers,
			// e.g. an average of 1 and a reading of 5 give 4.
			x = Math.max(Math.min(x, xAvg+3), xAvg-3);
			y = Math.max(Math.min(y, yAvg+3), yAvg-3);
			z = Math.max(Math.min(z, zAvg+3), zAvg-3);
		}

        // The minimum and maximum are taken over the shifted older samples, before the new one is
        // placed at index 0.
        double xmin=999, xmax=-999, ymin=999, ymax=-999, zmin=999, zmax=-999; //reset for recalculation
		for (int i = blockSize-1; i > 0 ; i--) {
			xAccelerometerValue[i] = xAccelerometerValue[i-1];
			xmin = Math.min(xmin, xAccelerometerValue[i]);
			xmax = Math.max(xmax, xAccelerometerValue[i]);

			yAccelerometerValue[i] = yAccelerometerValue[i-1];
			ymin = Math.min(ymin, yAccelerometerValue[i]);
			ymax = Math.max(ymax, yAccelerometerValue[i]);

			zAccelerometerValue[i] = zAccelerometerValue[i-1];
			zmin = Math.min(zmin, zAccelerometerValue[i]);
			zmax = Math.max(zmax, zAccelerometerValue[i]);
		}
		xAccelerometerValue[0] = x;
		yAccelerometerValue[0] = y;
		zAccelerometerValue[0] = z;

		// Switches to another axis when its range beats the current one by 30% and exceeds
		// sensitivity: on X with an x range of 1.0 and sensitivity 1.0, a y range of 1.4 switches
		// to Y. Because printLoop calls getSettings each tick, getAxisSetting puts the stored axis
		// back about twice a second.
		if (autoDirection) {
			double xrange=xmax-xmin;
			double yrange=ymax-ymin;
			double zrange=zmax-zmin;
			if (axisSetting == "X-AXIS") {
				if (Math.max(yrange, zrange) == yrange && yrange>xrange*1.3 && yrange>sensitivitySetting) axisSetting = "Y-AXIS"; 
				if (Math.max(yrange, zrange) == zrange && zrange>xrange*1.3 && zrange>sensitivitySetting) axisSetting = "Z-AXIS";
			}
			else if (axisSetting == "Y-AXIS") {
				if (Math.max(xrange, zrange) == xrange && xrange>yrange*1.3 && xrange>sensitivitySetting) axisSetting = "X-AXIS";
				if (Math.max(xrange, zrange) == zrange && zrange>yrange*1.3 && zrange>sensitivitySetting) axisSetting = "Z-AXIS";
			}
			else if (axisSetting == "Z-AXIS") {
				if (Math.max(xrange, yrange) == xrange && xrange>zrange*1.3 && xrange>sensitivitySetting) axisSetting = "X-AXIS";
				if (Math.max(xrange, yrange) == yrange && yrange>zrange*1.3 && yrange>sensitivitySetting) axisSetting = "Y-AXIS";
			}
		}

		// The running sum takes the new sample and drops the buffer's last element, and dividing
		// by blockSize gives the moving average used on the next sample.
		xSum = xSum + x - xAccelerometerValue[blockSize-1];
		xAvg = xSum / blockSize;
		ySum = ySum + y - yAccelerometerValue[blockSize-1];
		yAvg = ySum / blockSize;
		zSum = zSum + z - zAccelerometerValue[blockSize-1];
		zAvg = zSum / blockSize;

		double xPlotValue = x - xAvg;
        double yPlotValue = y - yAvg;
        double zPlotValue = z - zAvg;

		// Leaky sums with decay 0.95: a steady deviation of 1 settles near 1/(1-0.95) = 20, so
		// brief spikes weigh less than sustained pushes.
		xAreaUnderCurve = xAreaUnderCurve*DIMINISH_CONSTANT + xPlotValue;
		yAreaUnderCurve = yAreaUnderCurve*DIMINISH_CONSTANT + yPlotValue;
		zAreaUnderCurve = zAreaUnderCurve*DIMINISH_CONSTANT + zPlotValue;

		// In auto-sense with auto direction, the axis with 30% more decaying absolute energy than
		// both others wins, and its leaky sum becomes the reading.
		if (SanderMode && autoDirection) {
			xAccumulatedEnergy = xAccumulatedEnergy*SLOW_DIMINISH_CONSTANT + Math.abs(xPlotValue);
			yAccumulatedEnergy = yAccumulatedEnergy*SLOW_DIMINISH_CONSTANT + Math.abs(yPlotValue);
			zAccumulatedEnergy = zAccumulatedEnergy*SLOW_DIMINISH_CONSTANT + Math.abs(zPlotValue);
			if (xAccumulatedEnergy>Math.max(yAccumulatedEnergy,zAccumulatedEnergy)*1.3) axisSetting = "X-AXIS"; 
			else if (yAccumulatedEnergy>Math.max(xAccumulatedEnergy,zAccumulatedEnergy)*1.3) axisSetting = "Y-AXIS";
			else if (zAccumulatedEnergy>Math.max(xAccumulatedEnergy,yAccumulatedEnergy)*1.3) axisSetting = "Z-AXIS";

            if (axisSetting == "X-AXIS") currentReading = xAreaUnderCurve;
            else if (axisSetting == "Y-AXIS") currentReading = yAreaUnderCurve;
            else if (axisSetting == "Z-AXIS") currentReading = zAreaUnderCurve;
		}

		// On the very first sample the peak clock starts now.
		if (count == 0)
            lastPeakTime = currentTime;//and begin taking readings

		timeChange = currentTime - lastPeakTime;

		// Peak tracking stops once the reading goes negative, so lastPeakValue keeps the maximum
		// of the last drive only.
		if (currentReading < 0) takeMaxReadings = false;

		if (takeMaxReadings) lastPeakValue = Math.max(currentReading, lastPeakValue);
		nextTroughValue = Math.min(currentReading,nextTroughValue);
		count=count+1;
		// Fraction of the last peak or trough that counts as a new stroke or a recovery: 0.67 by
		// default, 0.4 for Kayak, 0.35 in auto-sense.
		double startRowingTrigger = 0.67;
		if (boat == "Kayak") startRowingTrigger = .4;
		if (SanderMode) startRowingTrigger = .35;

		// Recovery is a dip below the scaled last trough, e.g. a trough of -2 with 0.67 needs a
		// reading under -1.34.
		if (currentReading < lastTroughValue * startRowingTrigger) {
            foundRecovery = true;
        }
		else if (boat == "Kayak" && currentReading < -sensitivitySetting) {
            foundRecovery = true;
        }
		// A gap over 1.5 times the last stroke length marks the rhythm as lost, so the next stroke
		// length falls back to minStrokeTime.
		if (timeChange> lastStrokeLength*1.5) couldntFindStroke = true;
		// After 5 s with no stroke every reference goes back to its starting value, so detection
		// restarts as if from rest.
		if (timeChange > 5000) {
			newStrokeDetected = false; strokeDetected = false;
			lastPeakValue = sensitivitySetting; lastTroughValue = -lastPeakValue; 
			foundRecovery = true;
			lastStrokeLength = minStrokeTime; couldntFindStroke = true;
		}
	    
	    // With sensitivity 1, a last peak of 3 and trigger 0.67, the reading must exceed 2.01, be
	    // rising from a positive previous reading and follow a recovery, and more than
	    // minStrokeTime must have passed since the last peak.
	    if (currentReading > sensitivitySetting && timeChange > minStrokeTime ) 
	    	if( (currentReading > lastPeakValue * startRowingTrigger || (boat == "Kayak" && lastPeakValue>sensitivitySetting )) 
	    			&& lastReading > 0 && currentReading > lastReading && foundRecovery) {;
	    		newStrokeDetected = true;
	    		takeMaxReadings = true;
	    		lastPeakTime = currentTime;
	    		// The trough collected during this stroke becomes the recovery reference, and a
	    		// fresh trough search starts at minus sensitivity.
	    		lastTroughValue = nextTroughValue;
	    		nextTroughValue = -sensitivitySetting;
	    		lastPeakValue = currentReading;
	    		foundRecovery = false;
	    	    if (couldntFindStroke) lastStrokeLength = minStrokeTime;
	    	    else lastStrokeLength = timeChange;
	    	    couldntFindStroke = false;
	    	    if (strokeDataCapture) {
			    	// strokeRate here is still the value from before this stroke; onSensorChanged
			    	// updates it only after this method returns.
			    	CSVStrokeData[CSVRow][CSVCol].rate = (int)Math.round(strokeRate);
	                CSVStrokeData[CSVRow][CSVCol].speed = last10SpeedStringForCSV;
	                CSVStrokeData[CSVRow][CSVCol].avgSpeed = averageSpeedStringForCSV;
	                CSVStrokeData[CSVRow][CSVCol].piece = pieceNumber;
	    		}
	    	}
	    
	    
		// The column advances on each sample and wraps to the next row after column 1999; once row
		// 30 is reached the row index stays there, so later samples overwrite that last row.
		if (strokeDataCapture) {
			int newCol, newRow;
			newCol = (CSVCol+1==CSVCOLS) ? 0 : CSVCol+1;
			newRow = (newCol==0) ? CSVRow+1 : CSVRow;
            CSVRow = (newRow==CSVROWS) ? CSVROWS-1 : newRow;//hold at end
            CSVCol = newCol;
		}
		return newStrokeDetected;
	}

	/**
	 * Rounds to the nearest half: 27.8 gives 28, 27.4 gives 27 with a half sign, 27.2 gives 27,
	 * and above 50 a fraction between .25 and .75 is simply dropped, e.g. 52.4 gives 52.
	 */
	public void printStroke() {
		int roundedStroke = (int)strokeRate;
		if (strokeRate-roundedStroke>.75) rateString = Integer.toString(roundedStroke + 1);
		else  {
			if (strokeRate-roundedStroke>.25 && strokeRate >50) rateString = Integer.toString(roundedStroke);
			else if (strokeRate-roundedStroke>.25) rateString = Integer.toString(roundedStroke) + half;
			else rateString = Integer.toString(roundedStroke);
		}
	}
	
	public void printClock() {
		Date date = new Date();
		int hours = date.getHours();
    	// Only hours above 12 are reduced, so hour 0 stays 0 and hour 12 stays 12.
    	if (timeformatSetting == "12 hour" && hours>12) {
    		hours -= 12;
    	}
	    int minutes = date.getMinutes();        
	    currentTimeString = hours + ":"  + ((minutes < 10) ? "0" : "") + minutes;
		currentTimeString2 = hours + "_"  + ((minutes < 10) ? "0" : "") + minutes;
		// Rest time as minutes and seconds since beginRestTime, with minutes kept under 60, e.g.
		// 75 s gives 1:15.
		long restTimeSeconds = (currentTime-beginRestTime)/1000;
		long restTimeMinutes = restTimeSeconds/60%60;
	    restTimeSeconds = restTimeSeconds % 60;
		restTimeString =  restTimeMinutes + ":"  + ((restTimeSeconds < 10) ? "0" : "") + restTimeSeconds;
	}
	  
	/**
	 * Piece time is total time minus offset_elapsedTime; the hour is shown only when nonzero, e.g.
	 * 3725 s gives 1:02:05 and 125 s gives 2:05.
	 */
	public void printElapsedTime() {
		if (beginTimer==0) beginTimer = currentTime;
		elapsedTime = currentTime - beginTimer; 
		TotalTimeSinceStartBoatCoach = (int)(currentTime - beginTimer)/1000;
        elapsedTimeSec = (elapsedTime - offset_elapsedTime)/1000;
        long displaySeconds = elapsedTimeSec;
		// time intervals of a program count down
		if (doingProgram && activeInterval!= null && activeInterval.getType() == 0) 
			displaySeconds = activeInterval.getSeconds()-elapsedTimeSec;
		long minutes = displaySeconds/60%60;
		long hours = displaySeconds/3600;
		long seconds = displaySeconds % 60;
		elapsedTimeString = (hours ==0? "" : hours+":") +
                (hours ==0? "" : ((minutes < 10) ? "0" : "")) + minutes + ":" +
                ((seconds < 10) ? "0" : "") + seconds;
	}
	
	/**
	 * Builds cumDistanceString in the chosen unit; in a meter interval of a program it counts
	 * down, e.g. 500 m with 120 done shows 380.
	 */
	public void printDistance() {
		//in meters
		double displayDistance;
		if (doingProgram && activeIntervalMeters>0) displayDistance = activeIntervalMeters - (cumDistance-offset_cumDistance);
		else displayDistance = cumDistance-offset_cumDistance;
		// km and mi keep two decimals, e.g. 1523.4 m shows 1.52 km; other units show a whole
		// number, and "ps" has a multiplier of 0, so it always shows 0.
		if (distanceString =="km" || distanceString =="mi") {
			double dist = (double)(Math.round(distanceMultiplier*displayDistance*100))/100;
			cumDistanceString = f2.format(dist);
		}
		else cumDistanceString = Long.toString(Math.round(distanceMultiplier* displayDistance));
	}

	public void printSpeed() {
		// Whole seconds on the piece's GPS clock, since the long division drops the fraction
		// before the value becomes a double.
		GPStimeChange = (currentTime-beginGPSTimer - offset_beginGPSTimer)/1000;
		averageSpeed = (double)(Math.round(speedMultiplier * (cumDistance-offset_cumDistance)*100/(GPStimeChange)))/100.0;
		// Nothing is shown until the piece has passed minTravelDistance, so averageSpeedString
		// keeps "--" from startPiece until then.
		if ((cumDistance - offset_cumDistance)>minTravelDistance) {
			if (speedString == "m/str" && strokeCount-offset_strokeCount>0) {
                // Meters per stroke to two places: 1000 m over 400 strokes gives 2.50; over 100
                // shows "--" and over 10 uses one decimal.
                double avgSpeed = Math.round(speedMultiplier *
                        (cumDistance-offset_cumDistance)*100/
                        ((strokeCount-offset_strokeCount)))/100.0;
                if (avgSpeed>100) {
                    averageSpeedString = "--";
				} else if (avgSpeed>10) {
					averageSpeedString = f1.format(avgSpeed);
				} else {
					averageSpeedString = f2.format(avgSpeed);
				}
				averageSpeedStringForCSV = averageSpeedString;
			}
			else if (speedString == "/500m" || speedString =="/km" || speedString =="/mi") {
					// Split time, seconds per 500 m, km or mile: 250 s over 1000 m with a 500
					// multiplier gives 125, shown as 2:05 and written to CSV as 00:02:05; splits
					// of an hour or more show "--".
					int avgSpeedFor500m =  (int)(Math.round(GPStimeChange*speedMultiplier/(cumDistance-offset_cumDistance))*100.0/100.0);
					int minutesFor500m = avgSpeedFor500m/60;
					int secondsFor500m = avgSpeedFor500m %60;
					if (minutesFor500m>59) {
                        averageSpeedString = "--";
                    }
					else {
					averageSpeedString = minutesFor500m + ":"  + ((secondsFor500m < 10) ? "0" : "") + secondsFor500m;
					}
					averageSpeedStringForCSV = "00:" +
					((minutesFor500m < 10) ? "0" : "") + minutesFor500m + ":" +
					((secondsFor500m < 10) ? "0" : "") + secondsFor500m;
			}
			else {
				// Plain speed units: 1000 m in 250 s at 3.6 gives 14.40 km/hr; over 700 shows "--"
				// and over 10 uses one decimal.
				if (averageSpeed>700) averageSpeedString = "--";
				else if (averageSpeed>10) averageSpeedString = f1.format(averageSpeed);
				else averageSpeedString = f2.format(averageSpeed);
				averageSpeedStringForCSV = averageSpeedString;
			}
		}
	}

	/**
	 * Speed over the last ten strokes from slots 0 and 10 of the stroke queues; until eleven
	 * strokes have been queued it returns at once, leaving the strings at "--".
	 */
	public void printLast10() {
		if (timeQueue[10] == 0) return;
		last10TimeChange = (double)(timeQueue[0]-timeQueue[10])/1000.0;
		// These locals hide the anchor fields of the same names, so the anchor is left untouched.
		double lat1 = latQueue[0] * (Math.PI/180);
		double lat2 = latQueue[10] * (Math.PI/180);
		double long1 = longQueue[0] * (Math.PI/180);
		double long2 = longQueue[10] * (Math.PI/180);
		double dlong = long2 - long1;
		last10DistanceChange = 6371000.0 * Math.acos(
				Math.sin(lat1)*Math.sin(lat2) +
				Math.cos(lat1)*Math.cos(lat2) * Math.cos(dlong));

		last10SpeedForGraph = 0.0;
		if (last10TimeChange != 0 && last10DistanceChange != 0) {
			// The graph speed in m/s is smoothed by its own five-value median, separate from the
			// display median.
			last10SpeedForGraph = metersPerSecMedian(last10DistanceChange / last10TimeChange);
            if (speedString == "m/str") {
                // Meters per stroke over ten strokes: 95 m gives 9.50.
                double last10SpeedForStrokes = Math.round(speedMultiplier *
                        last10DistanceChange * 100 / 10) / 100.0;
                last10SpeedForStrokes = median(last10SpeedForStrokes);
                if (last10SpeedForStrokes > 100 || last10SpeedForStrokes == 0) {
                    last10SpeedString = "--";
                }
                else if (last10SpeedForStrokes > 10) {
                    last10SpeedString = f1.format(last10SpeedForStrokes);
                } else {
                    last10SpeedString = f2.format(last10SpeedForStrokes);
                }
                last10SpeedStringForCSV = last10SpeedString;
            }
			// Raw m/s for printCalories, without the median.
			last10SpeedForCalories = last10DistanceChange / last10TimeChange;
			last10TimeForCalories = timeQueue[0]-timeQueue[1];
			if (speedString == "/500m" || speedString =="/km" || speedString =="/mi") {
				// Split over the last ten strokes: 200 m in 40 s with a 500 multiplier gives 100,
				// shown as 1:40.
				double last10SpeedFor500m =  (double)(Math.round(last10TimeChange*
					speedMultiplier/last10DistanceChange))*100/100.0;
				last10SpeedFor500m = median(last10SpeedFor500m);
				int last10MinutesFor500m = (int)last10SpeedFor500m/60;
				int last10SecondsFor500m = (int)last10SpeedFor500m %60;
				if (last10MinutesFor500m>59 || last10SpeedFor500m==0) last10SpeedString = "--";
				else
					last10SpeedString = last10MinutesFor500m + ":"  + ((last10SecondsFor500m < 10) ? "0" : "") + last10SecondsFor500m;
				last10SpeedStringForCSV = "00:" +
				((last10MinutesFor500m < 10) ? "0" : "") + last10MinutesFor500m + ":" +
				((last10SecondsFor500m < 10) ? "0" : "") + last10SecondsFor500m;
			}
			else if (speedString != "m/str") {
                // Plain units: 200 m in 40 s at 3.6 gives 18.0 km/hr.
                double last10Speed = Math.round(speedMultiplier * last10DistanceChange*100 / last10TimeChange)/100.0;
                last10Speed = median(last10Speed);
                if (last10Speed > 700 || last10Speed == 0) {
                    last10SpeedString = "--";
                } else if (last10Speed > 10) {
                    last10SpeedString = f1.format(last10Speed);
                }
                else last10SpeedString = f2.format(last10Speed);
                last10SpeedStringForCSV = last10SpeedString;
            }
		}
	}

    /**
     * Window of the two medians below.
     */
    int length = 5;
    double[] measurements = new double[length];
    
	/**
	 * Pushes the value into a five-slot history and returns the third-largest of the five; while
	 * the slots are still zero the result is 0, e.g. after one value v the sorted copy is
	 * v,0,0,0,0, so the callers show "--" until three values are in. The display branches of
	 * printLast10 share this history.
	 */
	public double median(double m) {
	    for (int i = length-2; i >= 0; i--) measurements[i+1] = measurements[i];
	    measurements[0] = m;
	    double[] median = new double[length];
	    for (int i = 0; i < measurements.length; i++) median[i] = measurements[i];
	    // A bubble sort into descending order on a copy leaves the stored history in time order.
	    for (int i = 0; i < median.length-1; i++) {
	    	for (int j = 0; j <= median.length-2-i; j++) {
	    		if (median[j] < median[j+1]) {
	    			double temp = median[j];
	    			median[j] = median[j+1];
	    			median[j+1] = temp;
	    		}
	    	}
	    }
	    return median[median.length/2]; 	    
	}
	
	double[] metersPerSecMeasurements = new double[length];
	
	/**
	 * Same median over its own history, so the graph speed does not mix with the display values.
	 */
	public double metersPerSecMedian(double m) {
	    for (int i = length-2; i >= 0; i--) metersPerSecMeasurements[i+1] = metersPerSecMeasurements[i];
	    metersPerSecMeasurements[0] = m;
	    double[] median = new double[length];
	    for (int i = 0; i < metersPerSecMeasurements.length; i++) median[i] = metersPerSecMeasurements[i];
	    for (int i = 0; i < median.length-1; i++) {
	    	for (int j = 0; j <= median.length-2-i; j++) {
	    		if (median[j] < median[j+1]) {
	    			double temp = median[j];
	    			median[j] = median[j+1];
	    			median[j+1] = temp;
	    		}
	    	}
	    }
	    return median[median.length/2]; 	    
	}
	
	int counterSinceLastGPSReading;

	/**
	 * Called every 500 ms by printLoop; after more than 30 ticks, about 15 s, without an accepted
	 * fix the indicator turns red.
	 */
	public void printGPSButton() {
		if (counterSinceLastGPSReading>30) GPSButton = "RED";
		counterSinceLastGPSReading++;
	}
	
	/**
	 * Every setting is reread from preferences; printLoop calls this on each tick, so any value a
	 * method below resets (axisSetting, sensitivitySetting) goes back to its stored value.
	 */
	public void getSettings () {
		getDistanceSetting();
		getSpeedSetting();
		getDirectionSetting();
		getAxisSetting();
    	getSensitivitySetting();
    	getGPSSetting();
    	getTimeFormatSetting();
    	getCaloriesSetting();
    	getBoat();
    	getHRSetting();
    	getNames();
    	getFirstTimeUser();
    	getAutoSetting();
		getMyID();
		getBackground();
		getRawSetting();
		getLayoutSetting();
		getSynchronizedHistory();
		getMessageNumber();
		getDataFormatSetting();
		getWeight();
	}
	
    /**
     * Index 1, kilometers, is the default; each case pairs a multiplier from meters with its unit
     * label.
     */
    public void getDistanceSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int distanceSetting = (int)settingsFile.getLong("distanceSetting", 1);
		switch (distanceSetting) {
		case 0: distanceMultiplier = 1;  distanceString =  "m"; break;
		case 1: distanceMultiplier = (double)1/1000; distanceString =  "km"; break;
		case 2: distanceMultiplier = 3.281; distanceString =  "ft"; break;
		case 3: distanceMultiplier = (double)1/1609; distanceString =  "mi"; break;
    	case 4:  distanceMultiplier = 0; distanceString =  "ps"; break;
		}
	}
    
    /**
     * Plain speeds multiply m/s; split units multiply seconds per meter by the split length, e.g.
     * 500 for /500m; m/str uses 1 on meters per stroke.
     */
    public void getSpeedSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int speedSetting = (int)settingsFile.getLong("speedSetting", 1);
		switch (speedSetting) {
		case 0: speedMultiplier = 1;  speedString =  "m/s"; break;
		case 1: speedMultiplier = 3.6;  speedString =  "km/hr"; break;
		case 2: speedMultiplier = 3.281;  speedString =  "ft/s"; break;
		case 3: speedMultiplier = 2.237414543194531;  speedString =  "mi/hr"; break;
		case 4: speedMultiplier = 500;  speedString =  "/500m"; break;
		case 5:	speedMultiplier = 1000;  speedString =  "/km"; break;
      	case 6:	speedMultiplier = 1609; speedString =  "/mi"; break;
		case 7: speedMultiplier = 1;  speedString =  "m/str"; break;
		}
	}
    
    /**
     * Indices 0 to 5 alternate between facing bow and facing stern; 6 is facing bow with automatic
     * axis choice.
     */
    public void getDirectionSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newDirectionSetting = (int)settingsFile.getLong("directionSetting", 0);
		autoDirection = false;
		switch (newDirectionSetting) {
		case 0: directionSetting =  "FACING BOW"; break;
		case 1:	directionSetting =  "FACING STERN"; break;
		case 2: directionSetting =  "FACING BOW"; break;
		case 3:	directionSetting =  "FACING STERN"; break;
		case 4:	directionSetting =  "FACING BOW"; break;
		case 5:	directionSetting =  "FACING STERN"; break;
		case 6: directionSetting =  "FACING BOW"; autoDirection = true;
		}
	}
    
    /**
     * Reads the same directionSetting key as getDirectionSetting: each pair of indices shares an
     * axis, 0 and 1 Z, 2 and 3 Y, 4 and 5 X, and 6 starts on Z for auto.
     */
    public void getAxisSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int axisTemp = (int)settingsFile.getLong("directionSetting", 0);
		axis = axisTemp;
		switch (axisTemp) {
		case 0: axisSetting =  "Z-AXIS"; break;
		case 1:	axisSetting =  "Z-AXIS"; break;
		case 2: axisSetting =  "Y-AXIS"; break;
		case 3:	axisSetting =  "Y-AXIS"; break;
		case 4:	axisSetting =  "X-AXIS"; break;
		case 5:	axisSetting =  "X-AXIS"; break;
		case 6: axisSetting =  "Z-AXIS"; break;//auto
		}
	}
    
    /**
     * Indices 0 to 2 set a fixed threshold; 3 and 4 use 0.75 and turn on auto-sense or Z-axis-only
     * mode, and both mode flags are cleared first so only one can hold.
     */
    public void getSensitivitySetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newSensitivitySetting = (int)settingsFile.getLong("sensitivitySetting", 0);
		autoSense = zAxisMode = false;
		switch (newSensitivitySetting) {
		case 0: sensitivitySetting = 1.0; break;
		case 1: sensitivitySetting = 2.0; break;
		case 2: sensitivitySetting = 3.0; break;
		case 3: sensitivitySetting = 0.75; autoSense = true; break;
        case 4: sensitivitySetting = 0.75; zAxisMode = true; break; }
		sensitivity = newSensitivitySetting;
	}
    
    /**
     * Index 2 turns GPS off and leaves minTravelDistance and GPSmultiplier at earlier values;
     * index 4 is demo mode, in which stop() neither saves the workout nor counts usage.
     */
    public void getGPSSetting () {//4 is demo mode
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newGPSSetting = (int)settingsFile.getLong("GPSSetting", 0);
		switch (newGPSSetting) {
		case 0: GPSSetting = "ON"; demoMode = "OFF"; minTravelDistance = 10; GPSmultiplier = 1; shareWorkout = true; break;
		case 1: GPSSetting = "ON"; demoMode = "OFF"; minTravelDistance = 10; GPSmultiplier = 1; shareWorkout = false; break;
		case 2: GPSSetting = "OFF"; demoMode = "OFF"; shareWorkout = false; break;
		case 3: GPSSetting = "ON"; demoMode = "OFF"; minTravelDistance = 50; GPSmultiplier = 1; shareWorkout = true; break;
		case 4: GPSSetting = "ON"; demoMode = "ON"; minTravelDistance = 10; GPSmultiplier = 1; shareWorkout = false; break;
		}
	}
    
    public void getTimeFormatSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newTimeFormatSetting = (int)settingsFile.getLong("timeSetting", 0);
		switch (newTimeFormatSetting) {
    		case 0: timeformatSetting = "12 hour"; break;
    		case 1:	timeformatSetting = "24 hour"; break; }
    }

    /**
     * Only rowing boats can have setting 1, which is turned into 2 for the rest; the result is ON
     * for rowing with 1, OFF for 0 or 2, and stays at the initial ON for any other stored value.
     */
    public void getHRSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newHRSetting = (int)settingsFile.getLong("HRSetting", 0);
		HRSetting = "ON";
		if (boatClass != "rowing" && newHRSetting ==1) newHRSetting =2;
		if (newHRSetting==0 && boatClass== "rowing") HRSetting = "OFF";
    	else if (newHRSetting==1) HRSetting = "ON";
        else if (newHRSetting==2) HRSetting = "OFF";
        else if (newHRSetting==0 && boatClass!= "rowing") HRSetting = "OFF";
	}

    public void getNames() {
    	settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
    	name = settingsFile.getString("name", "");
    	club = settingsFile.getString("club", "");
    	email = settingsFile.getString("email", "");
	}

    public void getFirstTimeUser() {
    	settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		firstTimeUser = settingsFile.getBoolean("firstTimeUser", true);
	}

    int timeddistanceSetting;

    /**
     * Maps stored indices to a stroke-rate threshold (0 turns auto start off), a target piece
     * distance in meters (0 means none) and a countdown of printLoop ticks.
     */
    public void getAutoSetting() {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
        int newAutoSetting = (int)settingsFile.getLong("autoSetting", 0);
            switch(newAutoSetting) {
                case 0: autoSetting = 0; break;
                case 1: autoSetting = 12; break;
                case 2: autoSetting = 14; break;
                case 3: autoSetting = 16; break;
                case 4: autoSetting = 18; break;
                case 5: autoSetting = 20; break;
                case 6: autoSetting = 22; break;
                case 7: autoSetting = 24; break;
                case 8: autoSetting = 26; break;
                case 9: autoSetting = 28; break;
                case 10: autoSetting = 30; break;
                case 11: autoSetting = 32; break;
                case 12: autoSetting = 34; break;
                case 13: autoSetting = 36; break;
                case 14: autoSetting = 40; break;
                case 15: autoSetting = 45; break;
                case 16: autoSetting = 50; break;
                case 17: autoSetting = 60; break;
            }
        newAutoSetting = (int)settingsFile.getLong("timeddistanceSetting", 0);
        switch(newAutoSetting) {
            case 0: timeddistanceSetting = 0; break;
            case 1: timeddistanceSetting = 250; break;
            case 2: timeddistanceSetting = 500; break;
            case 3: timeddistanceSetting = 1000; break;
            case 4: timeddistanceSetting = 1500; break;
            case 5: timeddistanceSetting = 2000; break;
            case 6: timeddistanceSetting = 3000; break;
            case 7: timeddistanceSetting = 4000; break;
            case 8: timeddistanceSetting = 5000; break;
            case 9: timeddistanceSetting = 1609; break;
            case 10: timeddistanceSetting = 3218; break;
            case 11: timeddistanceSetting = 4827; break;
        }
        
        newAutoSetting = (int)settingsFile.getLong("countdownSetting", 0);
            switch(newAutoSetting) {
                case 0: countdownSetting = 0; break;
                case 1: countdownSetting = 3; break;
                case 2: countdownSetting = 5; break;
                case 3: countdownSetting = 10; break;
            }
        soundSetting = (int)settingsFile.getLong("soundSetting", 0);
        programSoundSetting= (int)settingsFile.getLong("programsoundSetting", 0);
	}
    
    /**
     * Non-rowing boats keep velocityNormalize 0, so printCalories gets a speed of 0 and counts
     * only its fixed 300 term; they also get shorter minimum stroke times. The boat name is
     * written back to preferences on every call.
     */
    public void getBoat() {
			settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
			int newBoatSetting = (int)settingsFile.getLong("boatSetting", 0);
			velocityNormalize = 0; boatClass = ""; minStrokeTime = 1000;
			switch(newBoatSetting) {
			case 0: boat = "1x"; velocityNormalize = 1.25; boatClass = "rowing"; break;
			case 1: boat = "2x"; velocityNormalize = 1.16; boatClass = "rowing"; break;
			case 2: boat = "4x"; velocityNormalize = 1.04; boatClass = "rowing"; break;
			case 3: boat = "8+"; velocityNormalize = 1; boatClass = "rowing"; break;
			case 4: boat = "4+"; velocityNormalize = 1.12; boatClass = "rowing"; break;
			case 5: boat = "4-"; velocityNormalize = 1.09; boatClass = "rowing"; break;
			case 6: boat = "2+"; velocityNormalize = 1.22; boatClass = "rowing"; break;
			case 7: boat = "2-"; velocityNormalize = 1.19; boatClass = "rowing"; break;
            case 8: boat = "Dragon"; minStrokeTime = 500; break;
            case 9: boat = "Kayak"; minStrokeTime = 400; break;
            case 10: boat = "Canoe"; minStrokeTime = 400; break;
            case 11: boat = "Other"; break;
            }
			SharedPreferences.Editor editor = settingsFile.edit();
	        editor.putString("boat", boat);
	        editor.commit();
    }
    
    public void getMyID() {
    	settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
    	myID = settingsFile.getLong("myID", 0);
		SharedPreferences.Editor editor = settingsFile.edit();
		// The remainder by 10^16 keeps the ID to at most 16 digits, and the result is saved back.
		myID = myID % 10000000000000000L;//Keep ID at 16 digits or less
        editor.putLong("myID", myID);
        editor.commit();
    }

    public void getBackground() {
    	settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
        background = (int)settingsFile.getLong("backgroundSetting", 0);
	}

    public void getRawSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newRawSetting = (int)settingsFile.getLong("rawSetting", 0);
		// Index 7 logs rows every 5 s and also turns on stroke capture; all other indices turn it
		// off.
		strokeDataCapture = false; raw = newRawSetting;
		switch (newRawSetting) {
		case 0: rawSetting = 0; break;
		case 1: rawSetting = 1; break;
		case 2: rawSetting = 2; break;
		case 3: rawSetting = 5; break;
		case 4: rawSetting = 10; break;
		case 5: rawSetting = 20; break;
		case 6: rawSetting = 30; break;
		case 7: rawSetting = 5; strokeDataCapture = true; break;
		}
	}
    
    public void getLayoutSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newLayoutSetting = (int)settingsFile.getLong("layoutSetting", 0);
		layout = newLayoutSetting;
        raceLayout = normalLayout = strokeLayout = false;
        switch (newLayoutSetting) {
            case 0: normalLayout = true; break;
            case 1: raceLayout = true; break;
            case 2: strokeLayout = true; break; }
	}

    public void getSynchronizedHistory () {
    	settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
    	int newSynchronizedHistory = (int)settingsFile.getLong("synchronizedHistory", 0);
        switch (newSynchronizedHistory) {
            case 0:
                synchronizedHistory = false;
                break;
            case 1:
                synchronizedHistory = true;
                break;
        }
    }

    public void getMessageNumber () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		messageNumber = (int)settingsFile.getLong("messageNumber", 0);
	}

    String dataFormatSetting, lastDataFormatSetting = "";

    public void getDataFormatSetting () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int formatSetting = (int)settingsFile.getLong("formatSetting", 0);
		switch (formatSetting) {
		case 0: dataFormatSetting = "csv"; break;
		case 1: dataFormatSetting = "gpx"; break;
        case 2: dataFormatSetting = "csv and gpx"; break;
		}
	}

    /**
     * The stored index picks a value from the 20-entry table, so it must be between 0 and 19; the
     * default 8 gives 175.
     */
    public void getWeight () {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newWeightSetting = (int)settingsFile.getLong("weightSetting", 8);
        int[] weightArray = new int[]{
                90,100,110,120,130,145,155,
                165,175,185,200,210,220,
                230,240,255,265,275,285,300};
        weight = weightArray[newWeightSetting];
	}

    public void getCaloriesSetting() {
		settingsFile = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
		int newCaloriesSetting = (int)settingsFile.getLong("caloriesSetting", 0);
		switch (newCaloriesSetting) {
		case 0: caloriesSetting =  "calories"; break;
		case 1:	caloriesSetting =  "calories/hr"; break;
		case 2: caloriesSetting =  "donuts"; break;
		}
	}
    
    /**
     * Static so the static calculateHRStatistics can update them from the heart-rate handler;
     * startPiece zeroes the piece start time.
     */
    static long HRWorkoutStartTime, HRPieceStartTime, lastHRTime;
    static double avgHRWorkout, avgHRPiece;
    /**
     * Time-weighted averages that weigh each reading by the time since the previous one: after a
     * start, 150 one second later gives 150, and then 160 one more second later gives (160·1000 +
     * 150·1000)/2000 = 155. The first reading of a piece only sets its start time.
     */
    public static void calculateHRStatistics() {
		HRReceptionOK = true;
        if (HRPieceStartTime == 0) HRPieceStartTime = currentTime;
        if (HRWorkoutStartTime == 0)  HRWorkoutStartTime = currentTime;
        if (currentTime-HRPieceStartTime != 0) avgHRPiece = (heartRate*(currentTime-lastHRTime) + avgHRPiece*(lastHRTime-HRPieceStartTime)) / (currentTime-HRPieceStartTime);
        if (currentTime-HRWorkoutStartTime != 0) avgHRWorkout = (heartRate*(currentTime-lastHRTime) + avgHRWorkout*(lastHRTime-HRWorkoutStartTime)) / (currentTime-HRWorkoutStartTime);
			lastHRTime = currentTime;
	}

    final Handler heartRateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HEART_RATE:
                    heartRateText = msg.getData().getString("HeartRate");
                    // The reading arrives as a signed byte string, and masking with 0xFF gives 0
                    // to 255, e.g. "-56" becomes 200.
                    heartRate = Byte.parseByte(heartRateText) & 0xFF; //convert to unsigned
                    heartRateText = Integer.toString(heartRate);
                    // A rate of 0 marks poor reception and skips the averages.
                    if (heartRate == 0) {
                        HRReceptionOK = false;
						heartRateText = context.getString(R.string.bad_rx);
					}
					else calculateHRStatistics();
					break;
            }
        }
    };

    /**
     * Returns at once when heart rate is off or a client is already connected. Otherwise it turns
     * Bluetooth on if needed, records that it did so for stop(), registers the pairing receivers
     * once, chooses the monitor's address and hands the connection to ConnectHrmTask on the main
     * thread.
     */
    public void heartConnect()
    {
    	if (HRSetting=="OFF") {heartRateText = context.getString(R.string.off); return;}
    	if (hxmClient!=null && hxmClient.IsConnected()) return;
		adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == false) {//pause thread and try again
	        	heartRateText = context.getString(R.string.trying);
	        	BTEnabledOnEntry = false;
        		adapter.enable();
        		try{
        			Thread.sleep(1000);
        			}  catch(InterruptedException e){
        				e.printStackTrace();
        		}
        		// each try is one call deeper on this thread's stack: at most about 120 tries
        		if (Thread.currentThread().getStackTrace().length<120) heartConnect();
        }
        else {
            //need to do this for pairing to work
            if (hxmClient==null || hxmClient.IsConnected() == false) {
                // The receivers are registered on the application context only once; stop()
                // unregisters them and sets pairingReceiver back to null.
                if (pairingReceiver == null) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
                context.getApplicationContext().registerReceiver(pairingReceiver = new BTBroadcastReceiver(), filter);
                filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.getApplicationContext().registerReceiver(bondReceiver = new BTBondReceiver(), filter);
                }
                Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                String macId;
                // The first bonded device whose name starts with "HXM" wins; without one, the
                // fixed fallback address is passed on.
                if(pairedDevices.size() > 0) {
                    macId = "00:00:5E:00:53:01";
                    for(BluetoothDevice device : pairedDevices) {
                        if (device.getName().startsWith("HXM")) {
                            macId = device.getAddress();
                            break;
                        }
                    }
                }
                else {
                	macId = "00:00:5E:00:53:01";
                }
                final String macIdForRunnable = macId;
                new Handler(Looper.getMainLooper()).post(new Runnable() {//can't create handler inside thread that has not called Looper.prepare()
                        public void run() {
                        		hrm = new HRM(adapter, macIdForRunnable);
        						new ConnectHrmTask().execute(hrm);
                    	}
                    });
            }
        }
    }

	/**
	 * Sends the live figures, name and usage counters to the location upload task; position is
	 * sent only when the GPS setting allows sharing.
	 */
	public void addLocationToDatabase() {
        String speedStringWithUnits = last10SpeedString + speedString;
		String distanceStringWithUnits = cumDistanceString + distanceString;
		String strokeRateString = Integer.toString((int)Math.round(strokeRate));
		String timeString = elapsedTimeString;
		SharedPreferences settingsFile = MainActivity.settingsFile;
		// The usage string joins counters and setting indices; the last part runs four indices
		// together as digits, e.g. axis 6, sensitivity 3, layout 0, raw 2 give "_x6302".
		String usages = "v" + MainActivity.versionName +
			"_pm" + getPaymentSummary() +
			"_de" + (int)(settingsFile.getLong("distanceUsedErg", 0)/1000) +
			"_ne" + settingsFile.getLong("numTimesUsedErg", 0) +
			"_map" + settingsFile.getLong("numTimesUsedMap", 0) +
			"_dr" + (int)((settingsFile.getLong("distanceUsedRow", 0) + (long)cumDistance)/1000) +
			"_nr" + settingsFile.getLong("numTimesUsedRow", 0)+
			"_lb" + settingsFile.getLong("numTimesUsedLogbook", 0)+
			"_pr" + settingsFile.getLong("numTimesUsedPrograms", 0) +
			"_gr" + settingsFile.getLong("numTimesUsedGraph", 0) +
			"_st" + settingsFile.getLong("numTimesUsedStroke", 0) +
			MainActivity.phoneInfo + "_z" + (HRSetting=="ON" ? 1 : 0) +
			"_x" + axis + sensitivity + layout + raw;
		
		// Degrees are sent as whole millionths, e.g. 51.5 becomes 51500000.
		int latitudeToUse = (int)(lat1*1E6);
		int longitudeToUse = (int)(long1*1E6);
		if (!shareWorkout) {latitudeToUse = 0; longitudeToUse = 0;}
		Date date = new Date();
		// getTimezoneOffset gives minutes, so an offset of -60 moves the timestamp back by
		// 3,600,000 ms.
		long timeOfReading = date.getTime() + (date.getTimezoneOffset()*60*1000);

        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("name", name));
        pairs.add(new BasicNameValuePair("club", club));
        pairs.add(new BasicNameValuePair("boat", boat));
        pairs.add(new BasicNameValuePair("distance", distanceStringWithUnits));
        pairs.add(new BasicNameValuePair("speed", speedStringWithUnits));
        pairs.add(new BasicNameValuePair("stroke_rate", strokeRateString));
        pairs.add(new BasicNameValuePair("elapsed_time", timeString));
		pairs.add(new BasicNameValuePair("reading_time", Long.toString(timeOfReading)));
        pairs.add(new BasicNameValuePair("latitude", Integer.toString(latitudeToUse)));
        pairs.add(new BasicNameValuePair("longitude", Integer.toString(longitudeToUse)));
        pairs.add(new BasicNameValuePair("myID", Long.toString(myID)));
        pairs.add(new BasicNameValuePair("email", email));
        pairs.add(new BasicNameValuePair("usages", usages));

            try {
            	new UploadDataTask().execute(pairs);
            } catch (Exception e) {
                Log.e("log_tag", "Exception in UploadDataTask" + e.toString());
            }
      
	}

	long oldTime;
	long oldGPSTime;
    long lastGPSTime;
    int messageNumber;
    int lastSeconds;

    /**
     * Saves the current piece as a database row. Outside programs a piece needs at least 5 piece
     * strokes and 10 total strokes, and no row is written while an ergometer is connected; the row
     * itself is inserted only for more than 10 m.
     */
    public void storePiece() {
        if (!doingProgram && (strokeCount-offset_strokeCount<5||strokeCount<10)) return;
        if (MainActivity.ergConnected) return;
    	int typeInt = 1; String comments = "";
        if (gs.workoutSelected && doingProgram) {
        	comments = programName;
        	// In a program the row type follows the interval being stored, since checkProgram
        	// calls this before advancing the index.
        	if (gs.intervalList.get(activeIntervalNum).getType()==1) typeInt =1;
        	if (gs.intervalList.get(activeIntervalNum).getType()==0) typeInt = 0;
		}
    	// Average speed divides meters by whole seconds, e.g. 1000 m over 250,900 ms gives
    	// 1000/250 = 4.0; stroke rate subtracts the stall in fiddleWithStrokeRate from the piece
    	// time.
    	Piece piece =new Piece(-1,//id
    			typeInt,//type
    			100,//int sliderSetting,
    			gs.workoutSelected && doingProgram ? programName : elapsedTimeString,//elapsed time or program name
    			gs.workoutDate,
    			pieceNumber,//piecenum
    			true,//PM
                (int)(cumDistance-offset_cumDistance),//distance
                Math.round((elapsedTime - offset_elapsedTime)/1000),//time in seconds
                (cumDistance-offset_cumDistance) /
						((elapsedTime - offset_elapsedTime)/1000),
                (int)joules,
                (int)(cumCalories-offset_cumCalories),
                (int) Math.round((strokeCount-offset_strokeCount) * 60000.0 /
                        (( (elapsedTime - offset_elapsedTime) - fiddleWithStrokeRate))),
                (int)avgHRPiece,
				weight+"",
				false,
    			false);
		piece.setBoat(boat);
		piece.setComments(comments);
		MainActivity.dbErg.open();
		if (cumDistance-offset_cumDistance>10) MainActivity.dbErg.insertPiece(piece);
        // The stall applies to one piece only, and the flags let the next start advance the piece
        // number and restart the rest clock.
        fiddleWithStrokeRate = 0;
        OKtoClearRestTime = true;
        justStoredPieceSoIncrementPieceNumber = true;
    }
    
   	boolean justStoredPieceSoIncrementPieceNumber;
   	
	/**
	 * Saves the whole workout as piece 0, using full totals without offsets; in a program the
	 * program name replaces the formatted time.
	 */
	public void storeWorkout() {
		if (MainActivity.ergConnected) return;
    	int typeInt = 0; String comments = "";
		String timeFormatted = VPM.formatTime(elapsedTime/1000, 0);
		if (gs.workoutSelected && doingProgram) {
        	comments = programName;
			timeFormatted = comments;
        	if (gs.intervalList.get(0).getType()==1) typeInt =1;
        	if (gs.intervalList.get(0).getType()==0) typeInt = 0;
		}
    	Piece piece =new Piece(-1,
    			typeInt,//type
    			100,//int sliderSetting,
    			timeFormatted,//elapsed time
    			gs.workoutDate,
    			0,//pieceNum = 0 for whole workout
    			true,//PM
                (int)(cumDistance),//distance
                Math.round(elapsedTime/1000),//time in seconds
                cumDistance / (elapsedTime/1000),
                (int)joules,
                (int)(cumCalories),
                (int) Math.round((strokeCount) * 60000.0 / (elapsedTime )),
                (int)avgHRWorkout,
				weight+"",
				false,
				false);
		piece.setBoat(boat);
		piece.setComments(comments);
		MainActivity.dbErg.open();
		// Short free workouts of 100 m or less are not saved, while program workouts always are.
		if (cumDistance>100||doingProgram) MainActivity.dbErg.insertPiece(piece);
		justStoredPieceSoIncrementPieceNumber = false;
	}
	
	/**
	 * Sends whole-workout totals as piece 0 to the history upload task, with both raw numbers and
	 * the formatted display strings.
	 */
	public void uploadAmazonWorkout() {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("date", mysqlTime));
        pairs.add(new BasicNameValuePair("name", name));
        pairs.add(new BasicNameValuePair("club", club));
        pairs.add(new BasicNameValuePair("boat", boat));
        pairs.add(new BasicNameValuePair("piece", "0"));//whole workout
        pairs.add(new BasicNameValuePair("distance", (int)cumDistance+""));
        pairs.add(new BasicNameValuePair("distancef", cumDistanceString+distanceString));
        pairs.add(new BasicNameValuePair("speed", averageSpeed+""));
        pairs.add(new BasicNameValuePair("speedf", averageSpeedString+speedString));
        pairs.add(new BasicNameValuePair("sr", (int) Math.round(strokeCount * 60000.0 /
                (elapsedTime)) +""));
        pairs.add(new BasicNameValuePair("hr", (int)avgHRWorkout+""));
        pairs.add(new BasicNameValuePair("elapsed", (int)(elapsedTime/1000)+""));
        pairs.add(new BasicNameValuePair("elapsedf", elapsedTimeString));
        pairs.add(new BasicNameValuePair("myid", myID+""));
        new AmazonUploadTask().execute(pairs);
	}
	
	/**
	 * Same upload for the current piece, with offsets removed and the stall subtracted from the
	 * stroke-rate time.
	 */
	public void uploadAmazonPiece() {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("date", mysqlTime));
        pairs.add(new BasicNameValuePair("name", name));
        pairs.add(new BasicNameValuePair("club", club));
        pairs.add(new BasicNameValuePair("boat", boat));
        pairs.add(new BasicNameValuePair("piece", pieceNumber+""));
        pairs.add(new BasicNameValuePair("distance", (int)(cumDistance-offset_cumDistance)+""));
        pairs.add(new BasicNameValuePair("distancef", cumDistanceString+distanceString));
        pairs.add(new BasicNameValuePair("speed", averageSpeed+""));
        pairs.add(new BasicNameValuePair("speedf", averageSpeedString+speedString));
        pairs.add(new BasicNameValuePair("sr", (int)Math.round((strokeCount-offset_strokeCount) * 60000.0
                / (elapsedTime - offset_elapsedTime - fiddleWithStrokeRate)) +""));
        pairs.add(new BasicNameValuePair("hr", (int)avgHRPiece+""));
        pairs.add(new BasicNameValuePair("elapsed", (int)((elapsedTime - offset_elapsedTime)/1000)+""));
        pairs.add(new BasicNameValuePair("elapsedf", getElapsedString()));
        pairs.add(new BasicNameValuePair("myid", myID+""));
        new AmazonUploadTask().execute(pairs);
	}
	
	/**
	 * Closes the open raw files, adding the closing tags to GPX, so their contents are complete,
	 * then builds a send Intent with FileProvider URIs for them. It returns null when a needed
	 * writer was never opened or the stroke file fails; afterwards rawSettingFileOpen is false, so
	 * the next start opens new files.
	 */
	public Intent emailRawCSV() throws IOException
    {
        if (dataFormatSetting == "gpx") {
            return emailGPX();
		}
        //csv format - need to close these before emailing
        else if (dataFormatSetting == "csv") {
            if (csvWriter == null) return null;
			writeRawCSV();
			csvWriter.close();
			csvOut.close();
			rawSettingFileOpen = false;
		}
		else if (dataFormatSetting == "csv and gpx") {
			if (csvWriter == null) return null;
			writeRawCSV();
			csvWriter.close();
			csvOut.close();
            if (gpxWriter == null) return null;
			writeGPX();
			gpxWriter.append("</trkseg></trk></gpx>");
			gpxWriter.close();
			gpxOut.close();
			rawSettingFileOpen = false;
		}

		// With stroke capture on, the grid is written to its own file now, and that file is
		// attached in place of the raw CSV.
		if (strokeDataCapture) {
			try {
				Toast.makeText(context, context.getString(R.string.creating_large_data_file), Toast.LENGTH_LONG).show();
				createStrokeCSV();
			} catch (IOException e) {
				Toast.makeText(context,context.getString(R.string.unable_to_create_raw_data_file)+e,Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return null;
			}
		}

        Intent email;
        if (dataFormatSetting == "csv and gpx") {
			email  = new Intent(Intent.ACTION_SEND_MULTIPLE);
			email.putExtra(Intent.EXTRA_SUBJECT, "BoatCoach CSV and GPX");
			email.setType("text/xml");
			arrayUri = new ArrayList<>();
			File file = new File(context.getFilesDir() +  "/boatcoach_"+fileDateString+".csv");
			Uri fileURI = FileProvider.getUriForFile(context,
					"com.briviren.boatcoach.provider", file);
			arrayUri.add(fileURI);
			file = new File(context.getFilesDir() +  "/boatcoach_"+fileDateString+".gpx");
			Uri fileURI2 = FileProvider.getUriForFile(context,
					"com.briviren.boatcoach.provider", file);
			arrayUri.add(fileURI2);
			// Every app that can handle the multi-file Intent gets read and write access to both
			// URIs, since the Intent holds them as a list.
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resInfoList =
					pm.queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);

			for (Uri uri : arrayUri) {
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			}
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
		}
        else {
			email = new Intent(android.content.Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_SUBJECT, "BoatCoach Raw Workout Data");
			if (strokeDataCapture) {
				File file = new File(context.getFilesDir() + "/boatcoach_stroke_" + fileDateString + ".csv");
				Uri fileURI = FileProvider.getUriForFile(context,
						"com.briviren.boatcoach.provider", file);
				email.putExtra(Intent.EXTRA_STREAM, fileURI);
			} else {
				File file = new File(context.getFilesDir() + "/boatcoach_" + fileDateString + ".csv");
				Uri fileURI = FileProvider.getUriForFile(context,
						"com.briviren.boatcoach.provider", file);
				email.putExtra(Intent.EXTRA_STREAM, fileURI);
			}
		}
        email.setType("text/xml");
        email.putExtra(Intent.EXTRA_EMAIL  , new String[]{ this.email });
		// Resets the row counter after the files are handed over.
		lineNumber = 6;//Skip title and header rows. lineNumber increments after row written.

		return email;
	}

	/**
	 * Writes a last track point, closes the track and file, and attaches the GPX file with the
	 * user's address and a message.
	 */
	public Intent emailGPX() throws IOException {
        if (gpxWriter == null) return null;
		writeGPX();
		gpxWriter.append("</trkseg></trk></gpx>");
		gpxWriter.close();
		gpxOut.close();
		rawSettingFileOpen = false;

		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("text/xml");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
		email.putExtra(Intent.EXTRA_SUBJECT, "BoatCoach GPX file");

		File file = new File(context.getFilesDir() + "/boatcoach_" + fileDateString + ".gpx");
		Uri fileURI = FileProvider.getUriForFile(context,
				"com.briviren.boatcoach.provider", file);
		email.putExtra(Intent.EXTRA_STREAM, fileURI);
		email.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.heres_your_boatcoach_gpx_file));

		return email;
	}

	/**
	 * GPX is created for the "gpx" and "csv and gpx" formats and CSV for every format except
	 * "gpx".
	 */
	public void createRawCSV () throws IOException {
        if (dataFormatSetting == "gpx" || dataFormatSetting == "csv and gpx") createGPX();
        if (dataFormatSetting == "gpx") return;
        createCSV();
    }

	/**
	 * Creates whichever files are missing for the chosen format, then appends a GPX point and/or a
	 * CSV row; a file that cannot be created is skipped without a message.
	 */
	public void writeRawCSV () {
        if (dataFormatSetting == "gpx" || dataFormatSetting == "csv and gpx") {
            if (gpxWriter == null) try {
                createGPX();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (gpxWriter == null) return;
            writeGPX();
            if (dataFormatSetting == "gpx") return;
        }
        if (csvWriter == null) try {
            createCSV();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (csvWriter == null) return;
        //csv is the default format
        if (rawSetting> 0) {
            try {
                writeCSVRow();
            } catch (IOException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_write_raw_data_file) + e, Toast.LENGTH_LONG).show();
            }
        }
    }
	
	/**
	 * Overwrites any file with the same timestamped name and writes two title lines and the column
	 * header, using the locale separator chosen in start().
	 */
	public void createCSV () throws IOException
	{
		csvFile = new File(context.getFilesDir(), "/boatcoach_"+fileDateString+".csv");
		csvFile.createNewFile();
		csvOut = new FileOutputStream(csvFile);
				
		csvWriter = new OutputStreamWriter(csvOut);
		csvWriter.append("To determine when a piece begins or ends look for the piece number to change.\n");
        csvWriter.append("Workout data for: " + name + "    Club: " + club + "    Date: "+gs.workoutDate);
		csvWriter.append("\n");
        String header = "DateTime" + separator +
                "TOTAL Time Since Start BoatCoach" + separator +
                "TOTAL Distance Since Start BoatCoach(m)" + separator +
                "Elapsed Time" + separator +
                "Piece Number" + separator +
                "Stroke Rate" + separator +
                "Cumulative Stroke Count" + separator +
                "Piece Stroke Count" + separator +
                "Cumulative Distance(m)" + separator +
                "Piece Distance(" + distanceString + ")" + separator +
                "Average Speed(" + speedString + ")" + separator +
                "Last 10 Stroke Speed(" + speedString + ")" + separator +
                "Heart Rate" + separator +
                "Calories" + separator +
                "Calories/hr" + separator +
                "Latitude" + separator +
                "Longitude";
		csvWriter.append(header);
		csvWriter.append("\n");
		rawSettingFileOpen = true;
	}

	/**
	 * Piece time as zero-padded hours, minutes and seconds from beginTimer directly, e.g. 3725 s
	 * gives 01:02:05.
	 */
	public String getElapsedString () {
		long pieceTime = (currentTime - beginTimer - offset_elapsedTime)/1000;//piece time in seconds
        long hours = pieceTime/3600;
        long minutes = pieceTime/60 % 60; //remaining minutes
        long seconds = pieceTime % 60;//remaining seconds
        return 			(hours<10 ? "0" : "")+hours+":"+(minutes<10 ? "0" : "")+minutes+":" +
                (seconds<10 ? "0" : "")+seconds;
	}

	/**
	 * One CSV row per call: piece number 0 outside a piece, stroke rate to one decimal, the latest
	 * position to six decimals, and the display strings for speed.
	 */
	public void writeCSVRow () throws IOException
	{
		int lastPieceNumber = doingPiece ? pieceNumber : 0;// only log piece number when doingPiece
		String formattedDate = Utils.getDateTimeString(new Date());
		String elapsedString = getElapsedString();
		String rowOfData = formattedDate + separator +
                MainActivity.vPM.formatTimeForCSV(TotalTimeSinceStartBoatCoach,0) +	separator +
                TotalDistanceSinceStartBoatCoach + separator +
                elapsedString + separator +
                lastPieceNumber + separator +
                f1.format((double)(Math.round(strokeRate*10))/10) + separator +
                strokeCount + separator +
                (strokeCount-offset_strokeCount) + separator +
                (int)Math.round(cumDistance) + separator +
                cumDistanceString + separator +
                averageSpeedStringForCSV + separator +
                last10SpeedStringForCSV + separator +
                heartRate + separator +
                (int)cumCalories + separator +
                caloriesPerHour + separator +
                f6.format(lat2) + separator + f6.format(long2) + "\n";

		csvWriter.append(rowOfData);
		lineNumber++;
	}

	/**
	 * Writes the stroke grid transposed: for each used row, nine lines (clock, reading, three
	 * axes, rate, two speeds, piece) with one value per sample. It always uses commas and US
	 * decimals whatever the CSV locale.
	 */
	public void createStrokeCSV () throws IOException
	{
		File file = new File(context.getFilesDir() +  "/boatcoach_stroke_"+fileDateString+".csv");
		file.createNewFile();
		FileOutputStream strokeOut = new FileOutputStream(file);
		OutputStreamWriter strokeWriter = new OutputStreamWriter(strokeOut);
		DecimalFormat magnitudeFormat = new DecimalFormat("##.00", americanDecimalFormat);
		magnitudeFormat.setGroupingUsed(false);
		strokeWriter.append("Workout data for: " + name + "    Club: " + club + "    Date: " + dateString +"\n");
		strokeWriter.append("Stroke rate, speed, piece number only displayed when detecting a new stroke\n");
		strokeWriter.append("Each row is 2000 samples or approximately 1 minute in length\n");
		for (int i=0; i<CSVROWS; i++) {
			// Rows after the current CSVRow were never written, so the loop stops there.
			if (i>CSVRow) break; //dont print blank rows
			strokeWriter.append("\nRow_"+i + "");
			strokeWriter.append("\nClock" + ",");//use comma not separator here
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				String toPrint = s != null ? s.clock : "";
				strokeWriter.append(toPrint + ",");
			}
			strokeWriter.append("\nMagnitude" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				double m = 0;
				if (s != null) m = s.magnitude;
				String toPrint = magnitudeFormat.format(m) + ",";
				// Zero values print as empty cells, so a reading of exactly 0.00 looks the same as
				// a sample that was never captured.
				if (m!=0) strokeWriter.append(toPrint);
				else strokeWriter.append(",");
			}
			strokeWriter.append("\nX Accel" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				double m = 0;
				if (s != null) m = s.x;
				String toPrint = magnitudeFormat.format(m) + ",";
				if (m!=0) strokeWriter.append(toPrint);
				else strokeWriter.append(",");
			}
			strokeWriter.append("\nY Accel" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				double m = 0;
				if (s != null) m = s.y;
				String toPrint = magnitudeFormat.format(m) + ",";
				if (m!=0) strokeWriter.append(toPrint);
				else strokeWriter.append(",");
			}
			strokeWriter.append("\nZ Accel" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				double m = 0;
				if (s != null) m = s.z;
				String toPrint = magnitudeFormat.format(m) + ",";
				if (m!=0) strokeWriter.append(toPrint);
				else strokeWriter.append(",");
			}
			strokeWriter.append("\nStroke Rate" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				int r = 0;
				if (s != null) r = s.rate;
				String toPrint = r + ",";
				if (r!=0) strokeWriter.append(toPrint);
				else strokeWriter.append(",");
			}
			strokeWriter.append("\nLast 10 Speed" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				String r = "";
				if (s != null) r = s.speed;
				String toPrint = r + ",";
				strokeWriter.append(toPrint);
			}
			strokeWriter.append("\nAverage Speed" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				String r = "";
				if (s != null) r = s.avgSpeed;
				String toPrint = r + ",";
				strokeWriter.append(toPrint);
			}
			strokeWriter.append("\nPiece Number" + ",");
			for (int j=0; j<CSVCOLS; j++) {
				CSVStrokeDatas s = CSVStrokeData[i][j];
				int r = 0;
				if (s != null) r = s.piece;
				String toPrint = r + ",";
				if (r!=0) strokeWriter.append(toPrint);
				else strokeWriter.append(",");
			}
			strokeWriter.append("\n");
		}
		strokeWriter.close();
		strokeOut.close();
	}

    /**
     * Returns false, and shows a message, only when the folder is missing and mkdirs fails; an
     * existing folder returns true.
     */
    public static boolean createDirIfNotExists(String path) {//make sure this is called with context
        boolean ret = true;
        File file = new File(context.getFilesDir(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Toast.makeText(context, context.getString(R.string.problem_creating) + path +
                        " folder", Toast.LENGTH_LONG).show();
                ret = false;
            }
        }
        return ret;
    }

	/**
	 * Overwrites the timestamped GPX file and writes the header, metadata and an open track
	 * segment, which emailGPX or emailRawCSV later close.
	 */
	public void createGPX () throws IOException
	{
		gpxFile = new File(context.getFilesDir()+ "/boatcoach_"+fileDateString+".gpx");
		gpxFile.createNewFile();
		gpxOut = new FileOutputStream(gpxFile);
				
		gpxWriter = new OutputStreamWriter(gpxOut);
		gpxWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <gpx version=\"1.1\" creator=\"BoatCoach\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		String gpxTime = Utils.XSDDateTime(new Date().getTime());
		gpxWriter.append("<metadata><link href=\"www.rowing-app.example\"><text>BoatCoach</text></link><category>Rowing</category><time>" + gpxTime + "</time></metadata>\n");
		gpxWriter.append("<trk><name>" + escapeXml(name) + " " + escapeXml(club) + " " + escapeXml(boat) + "</name><type>ROWING</type><trkseg>\n");
		rawSettingFileOpen = true;
	}

	/**
	 * Ampersands are replaced first so that the entities added after them are not escaped again,
	 * e.g. A&B <x> becomes A&amp;B &lt;x&gt;; null becomes the text "null".
	 */
	private static String escapeXml(String text) {
		if (text == null) return "null";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Points are written only while raw logging is on, and a write error shows a message instead
	 * of throwing.
	 */
	public void writeGPX () {
        if (gpxWriter == null) return;
		if (rawSetting>0) try {
			writeGPXPoint();
		} catch (IOException e) {
			Toast.makeText(context,context.getString(R.string.unable_to_write_gpx_file)+e,Toast.LENGTH_LONG).show();
		}
	}

	public void writeGPXPoint () throws IOException
	{
		// No point is written before the first anchor exists; the point itself uses the latest fix
		// and its GPS time.
		if (lat1 ==0 || long1 ==0) return;
		String gpxTime = Utils.XSDDateTime(lastGPSTime);
		gpxWriter.append("<trkpt lon=\"" + long2 + "\" lat=\"" + lat2 +
			"\"><time>" + gpxTime + "</time><extensions> <gpxtpx:TrackPointExtension>");
		// Heart rate is added only when above 0; cadence is the stroke rate rounded.
		if (heartRate>0) gpxWriter.append("<gpxtpx:hr>" + Math.round(heartRate) + "</gpxtpx:hr>");
		gpxWriter.append("<gpxtpx:cad>"+(int)Math.round(strokeRate)+
		"</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions></trkpt>\n");
	}
	
/**
 * Pads one-digit numbers, e.g. 7 gives "07" and 12 stays "12".
 */
protected String pad(int c){return new Integer(c).toString().length()==1?"0"+c:c+"";}
  
	/**
	 * Adds calories for the gap between GPS steps. With the factor weight/170 at 1 and a
	 * normalized speed of 4 m/s, joules = 2.8·4³ = 179.2, power = 179.2·4/1.1639 ≈ 615.9, and a 2
	 * s gap adds (300+615.9)·2/3600 ≈ 0.51 calories, giving 915 per hour and 1063 watts per hour.
	 */
	public void printCalories () {
        // Gaps over 10,000,000 ms, such as the one measured against an oldGPSTime of 0, are
        // skipped.
        if (gpsTimeDifference>10000000) return;
		double theSpeed = velocityNormalize * last10SpeedForCalories;
		joules = 2.8 * Math.pow(
				Math.pow(weight/170,(1.0/4.5)) * theSpeed,
				3);
		double secondsPerMeasurement = gpsTimeDifference/1000.0;
		double power = joules * 4 / 1.1639;
		double calsPerMeasurement = (300 + power)
				* (secondsPerMeasurement/3600);
		cumCalories += calsPerMeasurement;
		// Paused calories go into the offset too, so the piece total stays flat.
		if (pausePiece) offset_cumCalories += calsPerMeasurement;
		// A zero gap adds nothing and leaves the hourly rates as they were.
		if (secondsPerMeasurement!=0) caloriesPerHour = (int)(calsPerMeasurement/(secondsPerMeasurement/3600));
		wattsPerHour = (int)(caloriesPerHour/0.86);
	} 
	
    /**
     * Skipped while an ergometer is connected, so only rowing data is flushed from here.
     */
    public void copyDataToGraphDatabase() {
        if (MainActivity.ergConnected) return;
        copyDataToGraphDatabase(gs);
    }

    // Also stores the ergometer's workouts, from VPM.
    public static void copyDataToGraphDatabase(GlobalState gs) {
            // Each collected point becomes one row stamped with the current workout date;
            // afterwards the list is emptied and a new date set, so the next points belong to a
            // new workout.
            for (GlobalState.Data d:gs.getList()) {
            	GraphWorkoutData graphData = new GraphWorkoutData(-1,
            			gs.workoutDate,
            			d.elapsedTime,
            			d.distance,
            			d.speed,
            			d.lat,
                        d.lon,
            			d.heartRate,
            			d.strokeRate,
            			d.strokeCount,
            			d.pieceNumber,
            			d.effort,
            			-1.0, "", Utils.getLongDate(gs.workoutDate),
						d.gpsTimeStamp,
						d.power);
            	MainActivity.dbGraphData.insertData(graphData);
	  		}

    	//empty the data passed on to the graph
        gs.initializeData();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        gs.workoutDate = formatter.format(new Date());
    }

	/**
	 * Fills the display fields with fixed sample values, independent of any sensor or GPS input.
	 */
	public void setSampleData() {
		rateString = "36";
		strokeRate = 36;
		elapsedTimeString = "5:44";
		cumDistanceString = "1520";
		last10SpeedString = "1:41";
		averageSpeedString = "1:44";
		currentTimeString = "12:40";
		strokeCount = 152;
		cumCalories = 720;
		caloriesPerHour = 1102;
		joules = 320;
		heartRateText = "184";
		last10DistanceChange = 1520;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {//do nothing
	}

	HRM hrm;
	BroadcastReceiver pairingReceiver, bondReceiver;

	/**
	 * Builds the heart-monitor client off the main thread; heartConnect creates and runs it from
	 * the main looper.
	 */
	private class ConnectHrmTask extends AsyncTask<HRM, Integer, Void>
	{
		BTClient btClient;

		@Override
		protected Void doInBackground(HRM... params)
		{
			String bondedDeviceMacID = params[0].getbhMacID();
			BluetoothAdapter BA = params[0].getAdapter();
			btClient = new BTClient(BA, bondedDeviceMacID);
			attachIfConnected();
			return null;

		}

		/**
		 * On a connection, the listener posts readings to heartRateHandler and the client starts.
		 * Otherwise the text shows "no rx" and any earlier client is detached and closed.
		 */
		protected void attachIfConnected()
		{
			if(btClient.IsConnected())
			{
				hxmClient = btClient;
				hxmListener = new NewConnectedListener(heartRateHandler, heartRateHandler);
				hxmClient.addConnectedEventListener(hxmListener);
				hxmClient.start();
				heartRateText = context.getString(R.string.trying);
			}
			else
			{
				heartRateText = "no rx";
				if (hxmClient != null) {
					hxmClient.removeConnectedEventListener(hxmListener);
					if (hxmClient.IsConnected()) hxmClient.Close();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}
	
	/**
	 * Answers pairing requests only for devices whose names start with "HXM", supplying a PIN
	 * through reflection on BluetoothDevice; any reflection failure is printed and the request
	 * goes on without it.
	 */
	private class BTBroadcastReceiver extends BroadcastReceiver {	    
		@Override
	    public void onReceive(Context context, Intent intent) {
	         try {
	        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	// the PIN is only for the heart monitor, named as heartConnect finds it
	        	if (device.getName() == null || !device.getName().startsWith("HXM")) return;
	 	        Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
	 	        byte[] pinBytes = (byte[]) m.invoke(device, "1234");
	 	        Method m2 = device.getClass().getMethod("setPin", pinBytes.getClass());
	 	        m2.invoke(device, pinBytes);	        
	         } catch (SecurityException e)
	         {
	 			e.printStackTrace();
	         } catch (NoSuchMethodException e)
	         {
	 			e.printStackTrace();
	         } catch (IllegalArgumentException e)
	         {
	 			e.printStackTrace();
	         } catch (IllegalAccessException e)
	         {
	 			e.printStackTrace();
	         } catch (InvocationTargetException e)
	         {
	 			e.printStackTrace();
	         }
	    }
	} 
		
	private class BTBondReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {	         
	         BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    }
	}
	
	/**
	 * A bit per purchase, e.g. program and graph purchases give 1 + 4 = 5, sent in the usage
	 * string.
	 */
	public static int getPaymentSummary() {
		int paymentSummary = 0;
		if (MainActivity.settingsFile.getBoolean("premium_program_purchased", false)) paymentSummary+= 1;
		if (MainActivity.settingsFile.getBoolean("premium_capture_purchased", false)) paymentSummary+= 2;
		if (MainActivity.settingsFile.getBoolean("premium_graph_purchased", false)) paymentSummary+= 4;
		if (MainActivity.settingsFile.getBoolean("premium_bundle_purchased", false)) paymentSummary+= 8;
		if (MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false)) paymentSummary+= 16;
		if (MainActivity.settingsFile.getBoolean("premium_heart_purchased", false)) paymentSummary+= 32;
		if (MainActivity.settingsFile.getBoolean("premium_map_purchased", false)) paymentSummary+= 64;
		return paymentSummary;
	}

    /**
     * One captured sensor sample: the raw axes, the computed reading, the clock, and the rate,
     * speeds and piece filled in only on a stroke sample.
     */
    class CSVStrokeDatas {
        double magnitude;
        double x, y, z;
        String clock;
        int rate;
        String speed, avgSpeed;
        int piece;
    }

    /**
     * Set when a raw file is created and cleared when files are closed; start() reads it to decide
     * whether to reopen files.
     */
    boolean rawSettingFileOpen = false;
    ArrayList<Uri> arrayUri = new ArrayList<>();

	/**
	 * Appended by printStroke for rates with a half.
	 */
	char half = '\u00bd';//"1/2"

    /**
     * Reset to 6 after every email; writeCSVRow adds one per row.
     */
    int lineNumber = 6;//title row, blank row, heading row. row increments after written.
    /**
     * The grid holds 31 × 2000 = 62,000 samples; once full, later samples overwrite the last row.
     */
    int CSVCOLS = 2000, CSVROWS = 31;
    int CSVRow = 0;
    int CSVCol = 0;

    CSVStrokeDatas[][] CSVStrokeData = new CSVStrokeDatas[CSVROWS][CSVCOLS];

    /**
     * Posts the live location fields to the server; the result is not used and errors are only
     * logged.
     */
    private class UploadDataTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(ArrayList<NameValuePair>... params) {
				try {
					Utils.getStringFromConn(Utils.httpPostDan("http://www.rowing-app.example/location/boatcoach_update_with_email.php",
						params[0]));
				} catch (Exception e) {
					Log.e("log_tag", "Error in http connection" + e.toString());
				}
	    	return true;   		
		}
        
        protected void onPostExecute(Long result) {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }
    
    /**
     * Posts one workout or piece summary to the history server; as with the location upload,
     * errors are only logged.
     */
    public class AmazonUploadTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(ArrayList<NameValuePair>... params) {
				try {
					Utils.httpPostDan("http://www.rowing-app.example/history/put.php",
						params[0]);
				} catch (Exception e) {
					Log.e("log_tag", "Error in http connection" + e.toString());
				}
	    	return true;   		
		}
        
        protected void onPostExecute(Long result) {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }
	}

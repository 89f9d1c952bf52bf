/*
 * Shows live workout data (stroke rate, pace, power, distance, time, calories and more) from the
 * shared VPM state on a configurable dashboard. It also lists and details logged workouts from a
 * piece database and raises dialogs about the monitor connection, the heart rate belt, the monitor
 * clock and firmware. onResume binds the database and VPM from MainActivity and starts printLoop,
 * a 100 ms CountDownTimer that re-creates itself on every finish. Each tick reloads settings,
 * builds display strings in printPage0, paints them with printScreen, rebuilds the logbook when
 * needed, updates the info bar and interval workout bar, and may speak data. The view, settings
 * file and some dialogs sit in static fields shared with MainActivity, and onPause cancels the
 * timers and saves the dashboard choices.
 */
package com.briviren.ergdata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.briviren.boatcoach.GlobalState;
import com.briviren.boatcoach.Interval;
import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.boatcoach.SettingsAutoStart;
import com.briviren.btle.BTLE;
import com.briviren.btle.BTLE_List;
import com.briviren.btle.BTLE_PM;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that is its own touch, click and long-click listener: dashboard boxes, logbook rows,
 * icons and the info bar all call back into the handlers below, which tell the sender apart only
 * by view id.
 */
public class ErgData extends Fragment implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Mirrors setUserVisibleHint; the connect-phone dialog, the firmware dialog and the automatic
	 * launch of the device list act only while this is true.
	 */
	boolean fragmentVisible;
	VPM vPM;
	GlobalState gs;
	/**
	 * Static so logcardInserted can build a dialog without an instance; it is also handed to
	 * MainActivity.rootView, and every findViewById in this class searches it.
	 */
	static View rootView;
	LinearLayout linearLayoutWrapper;		  
    boolean showSampleData = false;
    String versionName = "";
	int versionNumber;
	/**
	 * Cleared on each tick while another page is showing and set by initializePage2, so the
	 * logbook is rebuilt once per visit to page 2 rather than every 0.1 s.
	 */
	boolean page2Rendered = false;
	boolean page3Rendered = false;	    
	boolean alreadyAskedTerminateQuestion = false;
	/**
	 * Set once the monitor's date string parses, so the clock comparison in printLoop runs at most
	 * once per fragment instance.
	 */
	boolean alreadyCheckedTime = false;
	/**
	 * When true printScreen paints nothing; the next-screen menu item sets it just before the
	 * activity redraws.
	 */
	Boolean stopPrintScreen = false;
	boolean useBlackBackground = true;
	static AlertDialog areYouFinished;

	/**
	 * Reset in onPause so the old-firmware dialog can appear again after the fragment resumes.
	 */
	public boolean alreadyNotifiedFirmwareVersionIssue;
			
	/**
	 * printLoop branches on this: 0 or 1 repaint the dashboard, 2 shows the logbook;
	 * lastPageNumber copies it each tick.
	 */
	int pageNumber;
	int lastPageNumber;

	/**
	 * Counts printLoop ticks, about ten per second, and paces speakData; it is not reset on
	 * resume.
	 */
	int ticksSinceStart;
	CountDownTimer secondTimer;	
	CountDownTimer launchBTLEListTimer; 
	/**
	 * Keeps printLoop from starting a second chain of the self-repeating device-list timer.
	 */
	boolean alreadyLaunchedBTLEListTimer;
	CountDownTimer connectPhoneTimer; 
	TextToSpeech tts;
		
	// PAGE 0
	String strokeRateString;
	String heartRateString;
	String paceString;
	String paceAverageString;
	String powerString;
	String powerAverageString;
	String distanceDataString;
	String distanceUnitString;
	String timeDataString;
	String timeUnitString;
	String caloriesString;
	String caloriesPerHourString;
	/**
	 * Rebuilt each tick in the order stroke count, drive length, average force, drag factor, drive
	 * speed, peak force, drive time, projected result.
	 */
	String [] detailDataStrings;
	/**
	 * Views for up to eight dashboard boxes, found by resource name in initializeView; entries
	 * stay null where the inflated layout has fewer boxes.
	 */
	TextView [] dataTV = new TextView[8];	
	TextView [] titleTV = new TextView[8];	
	LinearLayout [] boxLL = new LinearLayout[8];	
	/**
	 * Per-box choice indices. Entries 0 to 3 are fixed to 0 to 3 and entries 4 to 7 come from
	 * settings; printScreen adds 4 to entries 4 to 7 in the eight-box layout. userChoiceErg5 holds
	 * the five-box layout's choices and is used without offset.
	 */
	int [] userChoiceErg = new int[8]; 
	int [] userChoiceErg5 = new int[8]; 
	String [] choiceTitles;
	String [] choiceUnits;

	String [] choiceTitleErg;
	String [] choiceTitleErg5;
	int unitsSelection;
	double weightConversion;
	String weightLabel;
	
	/**
	 * getSettings sets exactly one of normalLayout, layout5 and raceLayout for stored values 0 to
	 * 3 and never sets strokeLayout to true.
	 */
	Boolean normalLayout;
	Boolean layout5;
	Boolean raceLayout;
	Boolean strokeLayout;

	// dashboard choice dialog
	int boxSelected;
	/**
	 * Copies of changeDistanceSpeedSettings' arguments, so the dialog's anonymous listener can
	 * read which box it edits and what the previous choice was.
	 */
	String dialogTitle;
	int dialogArray;
	int dialogSelection;

	// info bar
	TextView info1;
	TextView info3;
	String statusText;
	String [] statusStrings;
	/**
	 * Incremented on every info-bar click and not reset here, so from the seventh tap on every tap
	 * opens the device list.
	 */
	int infobarTapCount;
	
	
	// settings
	static SharedPreferences settingsFile; 	
	String name;
	String password;
	/**
	 * Belt value remembered in settings and compared with the monitor's current value by
	 * evaluateHRBeltStatus; lastPMHRBeltInfo holds the value seen on the previous tick so a change
	 * can be detected.
	 */
	long storedHRBeltInfo;
	long lastPMHRBeltInfo;
	int weightInLb;
	String timeformatSetting;
 	/**
 	 * Mapped through a table in getSettings; this class only tests whether it is above zero.
 	 */
 	int rawSetting;
 	int programSoundSetting;
 	int speakDataSelection;
 	/**
 	 * Seconds between spoken reports after mapping in getSettings; 0 turns speaking off.
 	 */
 	int speakDataFrequency;
 	public static int weightClassSetting;
 	public static int rowerTypeSetting;

	// WORKOUT PAGE STUFF
	static double weight;
	boolean orientationPortrait;
	/**
	 * 0 selects kilogram labels, divides shown forces by 2.20462 and converts the stored weight to
	 * pounds for the logbook; any other value keeps pounds. weight itself is read from settings as
	 * a long.
	 */
	static int weightSelection;

	/**
	 * When true the details page shows weight-adjusted pace, watts or calories and adjusted split
	 * times, drawn in a separate colour.
	 */
	boolean weightAdjust;
	
	// PAGE 2
	public static DBAdapterPiece dbErg;  
	/**
	 * pieceList holds either the workout totals of the summary page or the pieces of one workout
	 * on the details page; clicked() searches whichever was loaded last. dbErg is bound from
	 * MainActivity in onResume.
	 */
	List<Piece> pieceList;
	int idSelected;
	TableLayout root;
	TextView dateworkoutbar_datevalue;
	TextView dateworkoutbar_workoutvalue;
	TableLayout dateworkoutbar;
	TableRow logSummaryHeader;
	TableRow logDetailsHeader;
	Button logbook_leftbutton;
	Button logbook_rightbutton;
	TextView logbook_title;
	ImageView donotenter;
	/**
	 * One of the LogScreenState values; decides whether a row tap opens details, whether delete
	 * icons show, and which table printPage2 draws.
	 */
	int logScreenState;
	/**
	 * Date key of the workout last opened or chosen for deletion; passed to getPieces and
	 * setPieceMarkedForDeletion.
	 */
	long date;
	/**
	 * 0, 1 or 2 picks whether the details table's third column shows pace, watts or calories per
	 * hour.
	 */
	int paceWattsCals;
	TextView pacewattscals;
	TextView weightadjusttext;
	LinearLayout weightadjust;
	ScrollView logSummaryScroll;
	/**
	 * Scroll x and y captured on each touch and restored after the summary table is rebuilt, so
	 * the list returns to where the user was.
	 */
	int [] logSummaryScrollPosition = {0,0};
	
	/**
	 * Integer constants for logScreenState: the plain list, the list with delete controls, and one
	 * workout's details.
	 */
	public class LogScreenState {
		final static int ViewAllWorkouts = 0;
		final static int EditWorkouts = 1;
		final static int ViewDetails = 2;		
	}

	/**
	 * True while one row's delete control is open; clicked() lets only one be open at a time and a
	 * tap elsewhere closes it.
	 */
	boolean workoutSelectedForDeletion = false;
	/**
	 * View id of the no-entry icon whose delete control is open, used to animate it back.
	 */
	int lastWorkoutSelected;

	boolean alreadyAskedToRememberBeltInfo = false;
	boolean alreadyStoredBeltInfo = false;
    boolean alreadyAskedToRememberBeltInfo2 = false;
	/**
	 * Set while the belt dialog is up so evaluateHRBeltStatus, called every tick, does not stack
	 * another dialog on top.
	 */
	boolean heartRateDialogOpen = false;
	/**
	 * Static and kept so onDestroy and onResume can dismiss it.
	 */
	public static AlertDialog pleaseConnectPhoneDialog;
	AlertDialog updateTimeDialog;		

	// WORKOUTBAR
	int displayWidth;
	int displayHeight;	

	LinearLayout workoutBar;
	/**
	 * Kind of the last work interval seen in a type 8 or 9 workout (0, 1 or 6); during the
	 * following rest it decides whether the last split is shown as distance or time.
	 */
	int lastIntervalType;
	int totalSeconds;
	/**
	 * Interval index from the previous tick; a change triggers the spoken effort cue in
	 * drawWorkoutBar.
	 */
	int lastWorkoutIntervalIndex;


/**
 * Asks the activity to redraw, since onCreateView picks a portrait or landscape dashboard and the
 * current views were inflated for the old orientation.
 */
@Override
public void onConfigurationChanged(Configuration configuration) {
	super.onConfigurationChanged(configuration);
	MainActivity mainActivity = (MainActivity)getActivity();
	mainActivity.redraw();
}

/**
 * Builds the view tree: the outer page layout, then one dashboard chosen by orientation and layout
 * flag. Then it reads version info through onNewIntent, enables sample data when the stored
 * GPSSetting is 4, listens for info-bar taps and starts the seven-second connect check. Returns
 * the wrapper rather than the inflated root.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

    //  telling Android that we have a menu item to contribute
	setHasOptionsMenu(true);

	rootView = inflater.inflate(R.layout.page0_page1_layout, container, false);		
	MainActivity.rootView = rootView;
				
	linearLayoutWrapper = (LinearLayout) rootView.findViewById(R.id.page01); 							
	
	// Must run before the layout choice below, because the flags it sets pick the dashboard file;
	// if none is set, newChild stays null.
	getSettings();
	
	Configuration config = getActivity().getResources().getConfiguration();
	View newChild = null;
	if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {			
		orientationPortrait = true;
		if (normalLayout) newChild = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dashboard_8_vertical, linearLayoutWrapper, false);							
		if (layout5) newChild = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dashboard_5_vertical, linearLayoutWrapper, false);
		if (raceLayout) newChild = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dashboard_4_vertical, linearLayoutWrapper, false);
	} else {
		orientationPortrait = false;
		if (normalLayout) newChild = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dashboard_8_horizontal, linearLayoutWrapper, false);
		if (layout5) newChild = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dashboard_5_horizontal,  linearLayoutWrapper, false);
		if (raceLayout) newChild = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dashboard_4_horizontal,  linearLayoutWrapper, false);
	}
	linearLayoutWrapper.addView(newChild);	
		
	// gs holds the selected interval workout that printScreen and drawWorkoutBar read.
	gs = MainActivity.gs;
						
	onNewIntent(getActivity().getIntent());

	// Check if it's possible to simulate data
	showSampleData = false;
	// Only records the wish; onResume starts the sample feed once, and only while VPM.status is
	// -1.
	if((int)MainActivity.settingsFile.getLong("GPSSetting", 0) == 4) showSampleData = true;

	View infobar = rootView.findViewById(R.id.infobar);
	infobar.setOnClickListener(this);

	connectPhoneTimer();
	
	return linearLayoutWrapper;
}

/**
 * The connect-phone dialog lives in a static field and can outlive the fragment, so it is
 * dismissed here if still showing.
 */
@Override
public void onDestroy() {	
	super.onDestroy();	
	if (pleaseConnectPhoneDialog != null) { 
		if (pleaseConnectPhoneDialog.isShowing()) pleaseConnectPhoneDialog.dismiss();
	}
	
}

/**
 * Reloads settings, returns the logbook to the all-workouts list and stores the package's version
 * code and name; if the lookup fails the previous values stay.
 */
public void onNewIntent(Intent intent) {
    getSettings();      
             
	logScreenState = LogScreenState.ViewAllWorkouts;
	
	PackageInfo pInfo;
	try {
		pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		versionNumber = pInfo.versionCode;
		versionName = pInfo.versionName;
	    
	} catch (PackageManager.NameNotFoundException e) {    		
		e.printStackTrace();
	}
}

/**
 * dbErg and vPM are bound before printLoop, whose first tick runs synchronously here and reads
 * both.
 */
@Override
public void onResume() {	
	super.onResume();
	if (pleaseConnectPhoneDialog != null) { 
		// A connect-phone dialog left over from a finishing activity is closed.
		if ((getActivity() != null) && (getActivity().isFinishing())) {
			pleaseConnectPhoneDialog.dismiss();
		}
	}	
	dbErg = MainActivity.dbErg;
	vPM = MainActivity.vPM;
	initializeView();	
	printLoop();	

	if(showSampleData) {
		if(VPM.status == -1) vPM.showSampleData();
	}        
	// Cleared so later resumes do not restart the sample feed.
	showSampleData = false; 
} 

/**
 * Cancels the three timers. Each repeating timer keeps its newest instance in its field, so
 * cancelling that instance stops the whole chain. Settings are saved and the firmware notice is
 * armed again.
 */
@Override
public void onPause() {	
	super.onPause();
	
	if (secondTimer != null) secondTimer.cancel();
	if (launchBTLEListTimer != null) launchBTLEListTimer.cancel();	
	if (connectPhoneTimer != null) connectPhoneTimer.cancel();
	
	saveSettings();
		
	alreadyNotifiedFirmwareVersionIssue = false;
			
}

@Override
public void onAttach(Context context) {	
	super.onAttach(context);

	if(fragmentVisible) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        fragmentVisible = true;
   	}	
}

/**
 * Records visibility so the timers and dialogs can stay silent while another page is in front.
 */
@Override
public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    fragmentVisible = isVisibleToUser;
}

/**
 * One dashboard tick. It schedules the next tick first, with a new 100 ms timer whose onFinish
 * calls printLoop again, so the loop runs until onPause cancels the latest timer. Then it
 * refreshes settings, checks the heart rate belt, builds the detail strings, repaints the current
 * page, updates the info bar, brightness and workout bar, and runs the one-time clock check,
 * spoken data and Bluetooth checks.
 */
public void printLoop()
{ 	
	// secondTimer launches this every 0.1 seconds	 	
	secondTimer = new CountDownTimer(100, 100) {
		@Override
		public void onTick(long arg0) {}

		@Override
		public void onFinish() {											
			printLoop();			
		}
	}; secondTimer.start();
	
	getSettings();
	
	// Belt checks run only while VPM reports a status other than -1.
	if(VPM.status != -1) evaluateHRBeltStatus();	
			
	// Set choiceTitles and Units
	choiceTitles = getResources().getStringArray(R.array.choice_array_titles);
	if (weightSelection == 0) choiceUnits = getResources().getStringArray(R.array.choice_array_units_metric);
	else choiceUnits = getResources().getStringArray(R.array.choice_array_units_imperial);
	// choiceUnits[7] carries the unit for the projected result: meters when a projected distance
	// exists, blank otherwise.
	if(VPM.projectedWorkDistance > 0) choiceUnits[7] = getActivity().getString(R.string.m_for_meters);
	else choiceUnits[7] = "";  
		
	weightConversion = 1;  
	// Forces are divided by this factor; with weightSelection 0 a peak force of 220 shows as
	// (int)(220/2.20462) = 99 and is labelled kg.
	if(weightSelection == 0) weightConversion = 2.20462;
	
	String projectedResult = "";
	// Distance is written first and then replaced by the formatted time when a projected time
	// exists, so time wins when both are positive.
	if (VPM.projectedWorkDistance > 0) projectedResult = projectedResult + VPM.projectedWorkDistance;
	if (VPM.projectedWorkTime > 0) projectedResult = VPM.formatTime(VPM.projectedWorkTime, 0);	
					
	// Forces are divided by weightConversion and truncated; drive length, speed and time are
	// formatted to two decimals.
	detailDataStrings =  new String[] {""+VPM.strokeCount, 
			String.format("%.2f", VPM.strokeLength), 
			""+(int)(VPM.strokeAverageForce/weightConversion), 
			""+VPM.dragFactor, 
			String.format("%.2f", VPM.strokeSpeed), 
			""+(int)(VPM.strokePeakForce/weightConversion), 
			String.format("%.2f", VPM.strokeDriveTime),
			projectedResult
		};		
	
	lastPageNumber = pageNumber; 
	// Pages 0 and 1 both show the dashboard; the views are looked up again each tick before
	// printing, so views replaced by a redraw are picked up.
	if ((pageNumber == 0) || (pageNumber == 1)) {	
		initializeView();
		printPage0();  
	}

	// If we're going to page 2 but haven't rendered it yet...
	if ((pageNumber != 2)) page2Rendered = false;
	// Besides a first visit to page 2, a newly stored workout forces a rebuild of the logbook, and
	// the flag is cleared so it happens once.
	if (((pageNumber == 2) && (page2Rendered == false)) || (VPM.storedNewWorkout)) {	 						
		printPage2();
		VPM.storedNewWorkout = false;
	}
					
	// If we're going to page 3 but haven't rendered it yet... 
	if ((pageNumber != 3)) page3Rendered = false;
	
	//info bar	
	initializeInfoBar();
	printInfoBar();
	
	// Dim screen?	
	WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
	// Window attributes are applied again on every tick; brightness is set to 0.1 when dimScreen
	// is on, and given back to the system when it is off.
	if (vPM.dimScreen == true)  attributes.screenBrightness = .1f;
	else attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	getActivity().getWindow().setAttributes(attributes);
	
	// Prompt to adjust time?
	if (updateTimeDialog != null) if (updateTimeDialog.isShowing() == true) if (VPM.status == -1) updateTimeDialog.dismiss();
	// A pending time dialog is closed once the monitor stops reporting (status -1). The comparison
	// itself needs a non-empty date string from the monitor.
	if(alreadyCheckedTime == false) {
		String PMDateTime = vPM.getDateTime();
		if ((PMDateTime != null) && (PMDateTime != "")) {
			try {
				Date pmDate = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH).parse(PMDateTime);
				Date phoneDate = new Date();
	
				// Difference in whole minutes, then in whole half hours by integer division: 45
				// minutes gives 1 and prompts, 29 minutes gives 0 and does not; the sign is
				// ignored, so a monitor clock ahead of the phone prompts too.
				long diffInMin = ((phoneDate.getTime() - pmDate.getTime())/1000)/60;
				long diffIn30Min = diffInMin/30;
	
				alreadyCheckedTime = true;
				if (Math.abs(diffIn30Min) >= 1) updateTimeQuestion(PMDateTime);
			} catch (Exception e) {
				Log.e("VPM", "date problem\n" + PMDateTime + e);
			}
		}
	}
	
	//draw workout bar	
	drawWorkoutBar();
	
	// Speak data
	if ((speakDataFrequency > 0)  && (ticksSinceStart%(speakDataFrequency*10) == 0)) {		
		// Ticks are 0.1 s apart, so a 10 s setting speaks every 100 ticks; tick 0 also passes the
		// modulo test, so data is spoken on the very first tick.
		speakData();
	}	
	
	
	ticksSinceStart = ticksSinceStart + 1;

	// See if we should launch the BTLE List activity
	if ((MainActivity.phoneSupportsBTLE) && (BTLE.btPmDevices.size() > 0) && (alreadyLaunchedBTLEListTimer == false)) {
		// Starts the repeating device-list timer once, the first time a Bluetooth monitor has been
		// found.
		launchBTLEListTimer();					
	}
	
	// See if there is old firmware
	if ((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected) && (VPM.PMVersion >= 5) && (VPM.FWVersion > 0) && (VPM.newFirmware == false)) {
		if (alreadyNotifiedFirmwareVersionIssue == false) notifyFirmwareVersionIssue();				
	}					
	
} 

/**
 * Needs initializeInfoBar to have filled info1 and info3; the text comes from VPM and the third
 * field is hidden.
 */
public void printInfoBar()
{		
	info1.setText(VPM.getInfoBarString());
	info3.setVisibility(View.GONE);
}

//////////////////////////////////////////////////////////////////////////////////////////
// PAGE 0
	
public void printPage0() {	
	// Turns VPM's values into the strings that printScreen and speakData use, then calls
	// printScreen. The time and distance boxes depend on VPM.workoutType, whether the interval is
	// a rest, whether the workout has ended, and whether a Bluetooth monitor is connected. It
	// returns early when the first data box was not found in the current layout.
	if( dataTV[0] == null) return;	
		
	boolean notResting = true;
	// Interval types 2 and 5 count as rest: pace, power and calories per hour then show the
	// interval label, e.g. "Int 3 ".
	if ((VPM.intervalType == 2) || (VPM.intervalType == 5)) notResting = false;
	
	boolean workoutEnded = false;
	// Workout states 10, 11 and 12 count as ended for the countdown cases below.
	if ((VPM.workoutState == 12) || 
			(VPM.workoutState == 10) ||
			(VPM.workoutState == 11))
		workoutEnded = true;
	
	strokeRateString = "" + VPM.strokeRate;								
	heartRateString = "" + VPM.currentHeartRate;
		
	String intervalRestStr = "Int " + VPM.workoutIntervalCount + " ";
	if(notResting) {	
		paceString = VPM.formatTime(VPM.stroke500MPace, 0);					
		powerString = "" + VPM.strokePower;
		caloriesPerHourString = "" + VPM.strokeCaloricBurnRate;			
	} else {
		paceString = intervalRestStr;
		powerString = intervalRestStr;
		caloriesPerHourString = intervalRestStr;			
	}

	// During rest the latched calorie count is shown instead of the running one.
	if(notResting) caloriesString = "" + VPM.calories;
	else caloriesString = "" + VPM.latchedCalories;
		
	// Split workouts show whole-workout averages; all others show the split averages.
	if (VPM.isSplitWorkout(VPM.workoutType)) {
		paceAverageString = VPM.formatTime(VPM.totalAvg500MPace, 1);
		powerAverageString = "" + VPM.totalAvgPower;	
	} else {
		paceAverageString = VPM.formatTime(VPM.splitAvg500MPace, 1);
		powerAverageString = "" + VPM.splitAvgPower;
	}		
			
	// Meters, Calories, Time, Status
	distanceDataString = "" + VPM.workDistance;
	distanceUnitString = getActivity().getString(R.string.m_for_meters);
			
	switch (VPM.workoutType) {			
	case 0:
	case 1:			
		timeDataString = VPM.formatTime(VPM.workTime, 0);
		timeUnitString = getActivity().getString(R.string.time);
		distanceDataString = "" + VPM.workDistance;
		distanceUnitString = getActivity().getString(R.string.m_for_meters);
		break;
			
	case 2:				
	case 3:		
		
		if((notResting)&&(!workoutEnded)) { 
			// With a Bluetooth monitor the distance counts down: duration 2000 and work distance
			// 650 show 1350. Without one, the distance done is shown.
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) distanceDataString = "" + (VPM.workoutDuration - VPM.workDistance);
			else distanceDataString = "" + VPM.workDistance;					
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
			timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
		} else { 		
			// After the piece ends, or during rest, the Bluetooth countdown reads 0 and the time
			// is formatted with mode 1.
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) distanceDataString = "0";
			else distanceDataString = "" + VPM.workDistance;											
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
			timeDataString = VPM.formatTime(VPM.workTime, 1);
			timeUnitString = getActivity().getString(R.string.time);											
		}			
		break;
		
	case 4:	
	case 5:	
		
		if((notResting)&&(!workoutEnded)) { 
			// Time counts down from workoutDuration/100: a duration of 180000 and work time 300
			// give formatTime(1500, 0).
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) timeDataString = "" + VPM.formatTime((VPM.workoutDuration/100) - VPM.workTime, 0);
			else timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
			distanceDataString = "" + VPM.workDistance;
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
		} else { 
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) timeDataString = VPM.formatTime(0, 0);
			else timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);		
			distanceDataString = "" + VPM.workDistance;
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
		}		
		break;

	case 6:
		
		if(notResting) {  
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) timeDataString = "" + VPM.formatTime((VPM.workoutDuration/100) - VPM.workTime, 0);
			else timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
			distanceDataString = "" + VPM.workDistance;
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
		} else {
			// Rest shows the rest time under the rest label and the distance of the last split.
			timeDataString = VPM.formatTime(VPM.restTime, 0);
			timeUnitString = getActivity().getString(R.string.rest);
			distanceDataString = "" + VPM.lastSplitDistance;																
			distanceUnitString = getActivity().getString(R.string.m_for_meters);			
		}			
		break;
		
	case 7:
		
		if(notResting) { 
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) distanceDataString = "" + (VPM.workoutDuration - VPM.workDistance);
			else distanceDataString = "" + VPM.workDistance;					
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
			timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);										
		} else {
			timeDataString = VPM.formatTime(VPM.restTime, 0);
			timeUnitString = getActivity().getString(R.string.rest);
			// During rest the distance box holds the last split's time, labelled as time.
			distanceDataString = VPM.formatTime(VPM.lastSplitTime, 1);
			distanceUnitString = getActivity().getString(R.string.time);
		}
		break;
			
	case 8:
	case 9:		
		// Variable intervals: each work interval type chooses a time, distance or calorie
		// countdown and records its kind in lastIntervalType for the rest that follows.
		if((VPM.intervalType == 0) ||
			(VPM.intervalType == 3)  ) {
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) timeDataString = "" + VPM.formatTime((VPM.workoutDuration/100) - VPM.workTime, 0);				
			else timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
			distanceDataString = "" + VPM.workDistance;
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
			lastIntervalType = 0;
		} else if((VPM.intervalType == 1) ||
				(VPM.intervalType == 4)) {
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) distanceDataString = "" + (VPM.workoutDuration - VPM.workDistance);
			else distanceDataString = "" + VPM.workDistance;					
			distanceUnitString = getActivity().getString(R.string.m_for_meters);
			timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
			lastIntervalType = 1;
		} else if((VPM.intervalType == 6) ||
				(VPM.intervalType == 7)) {
			// Both branches compute the remaining calories the same way: duration 300 with 120
			// burned shows 180.
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) caloriesString = "" +  (VPM.workoutDuration - VPM.calories);
			else caloriesString = "" + (VPM.workoutDuration - VPM.calories);
			timeDataString = "" + VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
			lastIntervalType = 6;			
		} else if((VPM.intervalType == 2) ||
				(VPM.intervalType == 5)) {
			// After a timed work interval (kind 0) the rest shows the last split distance; after a
			// distance (kind 1) or calorie (kind 6) interval it shows the last split time.
			if ((lastIntervalType == 0) || (lastIntervalType == 3)) {
				timeDataString = VPM.formatTime(VPM.restTime, 0);
				timeUnitString = getActivity().getString(R.string.rest);
				distanceDataString = "" + VPM.lastSplitDistance;
				distanceUnitString = getActivity().getString(R.string.m_for_meters);
			} 
			if ((lastIntervalType == 1) || (lastIntervalType == 4)) {
				timeDataString = VPM.formatTime(VPM.restTime, 0);
				timeUnitString = getActivity().getString(R.string.rest);
				distanceDataString = VPM.formatTime(VPM.lastSplitTime, 1);
				distanceUnitString = getActivity().getString(R.string.time);
			}
			if ((lastIntervalType == 6) || (lastIntervalType == 7)) {
				timeDataString = VPM.formatTime(VPM.restTime, 0);
				timeUnitString = getActivity().getString(R.string.rest);
				distanceDataString = VPM.formatTime(VPM.lastSplitTime, 1);
				distanceUnitString = getActivity().getString(R.string.time);
			}
		}			
		break;				
		
	case 10:
		if((notResting)&&(!workoutEnded)) { 	 
			// Calories count down while working; once the piece has ended or during rest the box
			// shows 0.
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) caloriesString = "" + (VPM.workoutDuration - VPM.calories);
			else caloriesString = "" + (VPM.workoutDuration - VPM.calories);

			timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
		} else {
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) caloriesString = "0";
			else caloriesString = "0";

			timeDataString = VPM.formatTime(VPM.workTime, 1);
			timeUnitString = getActivity().getString(R.string.time);
		} 
		break;

	case 12:
		
		if(notResting) { 
			if((MainActivity.phoneSupportsBTLE) && (BTLE_PM.bluetoothConnected)) caloriesString = "" + (VPM.workoutDuration - VPM.calories);
			else caloriesString = "" + (VPM.workoutDuration - VPM.calories);
			timeDataString = VPM.formatTime(VPM.workTime, 0);
			timeUnitString = getActivity().getString(R.string.time);
		} else {
			timeDataString = VPM.formatTime(VPM.restTime, 0);
			timeUnitString = getActivity().getString(R.string.rest);
			distanceDataString = VPM.formatTime(VPM.lastSplitTime, 1);
			distanceUnitString = getActivity().getString(R.string.time);			
		}
		break;
			
	default:
		// Unknown workout types show a zero time and an empty distance.
		timeDataString = VPM.formatTime(0, 0);
		timeUnitString = "";
		distanceDataString = "";
		distanceUnitString = getActivity().getString(R.string.m_for_meters);
		break;				
	}		
			
	printScreen();
}

/**
 * Writes a title and value into each box from 0 to lastBox, choosing the value by that box's
 * choice index. Each box first gets a plain background in the dashboard colour, which the interval
 * colouring below may replace.
 */
public void printScreen() {
				
	if (stopPrintScreen) return;
	
	int lastBox = 0;
	
	// lastBox is the index of the last box: 7 for eight boxes, 3 for the four-box race layout, 4
	// for five boxes; the last true flag wins.
	if(normalLayout) lastBox = 7;
	if(strokeLayout) lastBox = 0;
	if(raceLayout) lastBox = 3;
	if(layout5) lastBox = 4;
	
	int colorActual;
	
	colorActual = getResources().getColor(R.color.black);
	
	if (useBlackBackground == false) {
		colorActual = getResources().getColor(R.color.white);
	}
				
	GradientDrawable boxBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorActual, colorActual});  	         
 	// Radii are x,y pairs clockwise from top-left, so only the top two corners are rounded.
 	boxBackground.setCornerRadii(new float[] {10, 10, 10, 10, 0, 0, 0, 0});
 	boxBackground.setStroke(2, colorActual);	
	  		
	int choice;
		
	for (int i=0;i<=lastBox;i++) {	
	
		if(normalLayout) {
			// Example: box 5 with stored choice 1 shows case 5, the clock; the offset keeps boxes
			// 4 to 7 off the four fixed choices.
			if(i >= 4) choice = userChoiceErg[i] + 4; // skip first 4
			else choice = userChoiceErg[i];
		} else  if(layout5) choice = userChoiceErg5[i]; // don't skip
		else choice = userChoiceErg[i];	    	
    	
	    boxLL[i].setBackgroundDrawable(boxBackground);	
    	    		    
		switch (choice) {
		
		//Ergdata page 0
		case 0:	
			titleTV[i].setText(getActivity().getString(R.string.stroke_rate));
	    	dataTV[i].setText(strokeRateString);
	    	break;
	    case 1:
			titleTV[i].setText(timeUnitString);
	    	dataTV[i].setText(timeDataString);
	    	// WORKOUTBAR			
			if((gs.workoutSelected) && 
				(!vPM.workoutSeemsToHaveStopped) && 
				(vPM.workoutIntervalIndex < gs.intervalList.size()) &&
				(vPM.workoutIntervalIndex >= 0)) {   	
				// While an interval workout runs and the index lies within the list, a timed
				// interval (type 0) colours the time box by its effort at alpha 128, on the value
				// view in the eight-box layout and on the whole box otherwise.
				Interval currentInterval = gs.intervalList.get(vPM.workoutIntervalIndex);
				if (currentInterval.getType() == 0) {		
					GradientDrawable gd = getIntervalGradient(currentInterval.getEffort(), false, 128, true);
					
	    			if(normalLayout) dataTV[i].setBackgroundDrawable(gd); 
	    			else boxLL[i].setBackgroundDrawable(gd); 	    			    			
				}
			}
										
	    	break;
	    case 2:
			titleTV[i].setText(distanceUnitString);	    	
			dataTV[i].setText(distanceDataString);	    	
																					
			if((gs.workoutSelected) && 
				(!vPM.workoutSeemsToHaveStopped) && 
				(vPM.workoutIntervalIndex < gs.intervalList.size()) &&
				(vPM.workoutIntervalIndex >= 0)) { 				
				Interval currentInterval = gs.intervalList.get(vPM.workoutIntervalIndex);
				// Distance intervals (type 1) colour the distance box the same way and switch its
				// text to black.
				if (currentInterval.getType() == 1) {	
					GradientDrawable gd = getIntervalGradient(currentInterval.getEffort(), false, 128, true);
	    			if(normalLayout) dataTV[i].setBackgroundDrawable(gd); 
	    			else boxLL[i].setBackgroundDrawable(gd);
	    			
	    			dataTV[i].setTextColor(Color.BLACK);
				}
			}									
	    	break;	    
	    case 3:
	    	titleTV[i].setText(getActivity().getString(R.string.per_500m));
	    	dataTV[i].setText(paceString);
	    	break;
	    case 4:
	    	titleTV[i].setText(getActivity().getString(R.string.average_per_500m));    		    	
	    	dataTV[i].setText(paceAverageString);
	    	break;	  	
	    case 5:
	    	titleTV[i].setText(getActivity().getString(R.string.clock));
	    	dataTV[i].setText(getClock());	    	
	    	break;	    
	    case 6:
	    	titleTV[i].setText(getActivity().getString(R.string.stroke_count));
	    	dataTV[i].setText(""+VPM.strokeCount);	    	
	    	break;	    
	    case 7:
	    	titleTV[i].setText(getActivity().getString(R.string.calories));
	    	dataTV[i].setText(caloriesString);	    	
	    	break;
	    case 8:
	    	titleTV[i].setText(getActivity().getString(R.string.calories_hr));	    
	    	dataTV[i].setText(caloriesPerHourString);	    	
	    	break;
	    case 9:
	    	titleTV[i].setText(getActivity().getString(R.string.stroke_watts));
	    	dataTV[i].setText(powerString);
	    	break;
	    case 10:
	    	titleTV[i].setText(getActivity().getString(R.string.donuts));
	    	// Calories divided by 310 and rounded to one decimal: 620 calories give 2.0, 100 give
	    	// 0.3.
	    	double donuts = (double)Math.round( ((double)VPM.calories/310) * 10) / 10 ;
	    	dataTV[i].setText(""+donuts);
	    	break;	   
	    case 11:
	    	titleTV[i].setText(getActivity().getString(R.string.avg_force) + " (" + weightLabel + ")");
	    	String avgForceText = ""+(int)(VPM.strokeAverageForce/weightConversion);	    	
	    	dataTV[i].setText(avgForceText);
	    	break;
	    case 12:
	    	titleTV[i].setText(getActivity().getString(R.string.peak_force) + " (" + weightLabel + ")");
	    	String peakForceText = ""+(int)(VPM.strokePeakForce/weightConversion);
	    	dataTV[i].setText(peakForceText);
	    	break;
	    case 13:
	    	titleTV[i].setText(getActivity().getString(R.string.drive_length_m));
	    	String driveLengthText = String.format("%.2f", VPM.strokeLength);
	    	dataTV[i].setText(driveLengthText);
	    	break;
	    case 14:
	    	titleTV[i].setText(getActivity().getString(R.string.drive_speed_meters_per_sec));
	    	String driveSpeedText = String.format("%.2f", VPM.strokeSpeed);	    	
	    	dataTV[i].setText(driveSpeedText);
	    	break;
	    case 15:
	    	titleTV[i].setText(getActivity().getString(R.string.drag_factor));
	    	dataTV[i].setText(""+VPM.dragFactor);
	    	break;
	    case 16:
	    	titleTV[i].setText(getActivity().getString(R.string.heart_rate));
	    	dataTV[i].setText(heartRateString);
	    	break;
	    case 17:
	    	// The target stroke rate comes from the running interval; a target of 0, or no running
	    	// interval, shows the "none" string.
	    	if((gs.workoutSelected) && 
    			(!vPM.workoutSeemsToHaveStopped) && 
				(vPM.workoutIntervalIndex < gs.intervalList.size()) &&
    			(vPM.workoutIntervalIndex >= 0)) {   	                             				
    			Interval currentInterval = gs.intervalList.get(vPM.workoutIntervalIndex);	  					
    			titleTV[i].setText(getActivity().getString(R.string.target_stroke));
        		if(currentInterval.getTargetStroke() > 0) dataTV[i].setText("" + currentInterval.getTargetStroke());
        		else dataTV[i].setText(getActivity().getString(R.string.none));
        	}else {
        		titleTV[i].setText(getActivity().getString(R.string.target_stroke));
        		dataTV[i].setText(getActivity().getString(R.string.none));
        	}
	    	break;
	    case 18:
	    	titleTV[i].setText(getActivity().getString(R.string.total_average_watts));
	    	dataTV[i].setText(""+VPM.totalAvgPower);
	    	break;
	    case 19:
	    	titleTV[i].setText(getActivity().getString(R.string.split_average_watts));
	    	dataTV[i].setText(""+VPM.splitAvgPower);
	    	break;
	        case 20: // PROJECTED TIME OR DISTANCE	  	    			    			    			    			    			
	    		// Projected distance takes precedence over projected time; with neither the box is
	    		// empty.
	    		if(VPM.projectedWorkDistance > 0) titleTV[i].setText(getActivity().getString(R.string.projected_meters));
	    		else titleTV[i].setText(getActivity().getString(R.string.projected));

	    		if(VPM.projectedWorkDistance > 0) dataTV[i].setText("" + VPM.projectedWorkDistance);		    			
	    		else if(VPM.projectedWorkTime > 0) dataTV[i].setText(VPM.formatTime(VPM.projectedWorkTime, 0));
	    		else dataTV[i].setText("");
	    					    			    			    			    			    				    		    		
	    		break;	    		
		} // end of switch choice
		
		// resize text
		if (dataTV[i].getLineCount() > 1) {
			// A value that wraps to a second line shrinks by 5% in pixels. The check repeats every
			// tick, so the size steps down (40, 38, 36 px ...) until the text fits; nothing here
			// enlarges it again.
			float size1 = dataTV[i].getTextSize();
			int size2 = (int)(size1*.95); 
			dataTV[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
		}

		if (titleTV[i].getLineCount() > 1) {
			float size1 = titleTV[i].getTextSize();
			int size2 = (int)(size1*.95); 
			titleTV[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
			
		}
				
	} // end of for
			
}		

/**
 * Queues phrases with QUEUE_ADD so they play after anything already speaking. Level 0 says only
 * the stroke rate number; level 1 adds a "stroke" label and pace; level 2 adds time and distance;
 * level 3 adds heart rate. Uses the strings printPage0 last built.
 */
public void speakData() {
	
	tts = MainActivity.tts;
					
	if(speakDataSelection == 0) {
		tts.speak(strokeRateString, TextToSpeech.QUEUE_ADD, null);		
	} else {
		tts.speak(getActivity().getString(R.string.stroke) + strokeRateString, TextToSpeech.QUEUE_ADD, null);
	}
	
	if(speakDataSelection > 0) tts.speak(getActivity().getString(R.string.speed) + paceString, TextToSpeech.QUEUE_ADD, null); 
	if(speakDataSelection > 1) {
		tts.speak(getActivity().getString(R.string.time) + timeDataString, TextToSpeech.QUEUE_ADD, null); 
		tts.speak(getActivity().getString(R.string.meters) + distanceDataString, TextToSpeech.QUEUE_ADD, null);
	}
	if(speakDataSelection > 2) tts.speak(getActivity().getString(R.string.heart) + heartRateString, TextToSpeech.QUEUE_ADD, null); 
}

/**
 * Formats local time as hours and zero-padded minutes. In 12-hour mode hours above 12 lose 12, so
 * 14:05 gives "2:05" and 00:07 stays "0:07".
 */
public String getClock() {
	String returnString = "";
	
	Date date = new Date();
	
	int hours = date.getHours();
	if((timeformatSetting == "12 hour") && (hours > 12)) hours = hours - 12;   	
	int minutes = date.getMinutes();
	
	returnString = "" + hours + ":";	
	if (minutes < 10) returnString = returnString + "0";
	returnString = returnString + minutes;
	
	return returnString;
}

/**
 * Called every tick by printLoop just before printInfoBar, so the lookups always search the
 * current rootView.
 */
public void initializeInfoBar() {	
	info1 = (TextView)rootView.findViewById(R.id.info1_text);
	info3 = (TextView)rootView.findViewById(R.id.info3_text);
}

/**
 * Re-finds the dashboard views by resource name, reloads the box choices from settings, hides
 * controls this page does not use and applies the dashboard colours. Views absent from the current
 * layout come back null and are skipped where checked.
 */
public void initializeView() {
	int choiceResource;
	String tag;
	
	for (int i=0;i<=7;i++) {
		tag = "dashboard_data" + i;
	    // Ids are resolved by name, e.g. "dashboard_data3", so a layout only defines the boxes it
	    // shows.
	    choiceResource = getResources().getIdentifier(tag, "id", rootView.getContext().getPackageName());
		dataTV[i] = (TextView)rootView.findViewById(choiceResource);
		
		tag = "dashboard_title" + i;
	    choiceResource = getResources().getIdentifier(tag, "id", rootView.getContext().getPackageName());
	    titleTV[i] = (TextView)rootView.findViewById(choiceResource);	    
	    
	    tag = "dashboard_box" + i;
	    choiceResource = getResources().getIdentifier(tag, "id", rootView.getContext().getPackageName());
	    boxLL[i] = (LinearLayout)rootView.findViewById(choiceResource);
	    
	    // Allow setting dashboard with a long click
	    if(boxLL[i] != null) 	boxLL[i].setOnLongClickListener(this); 
	}
	
	choiceTitleErg = getResources().getStringArray(R.array.dashboard_choices_erg);
	choiceTitleErg5 = getResources().getStringArray(R.array.dashboard_choices_erg_all);
			
	settingsFile = MainActivity.settingsFile;
	// The first four boxes always show choices 0 to 3; boxes 4 to 7 default to stored 0 to 3,
	// which printScreen shifts to 4 to 7. Five-box choices default to 0 to 4.
	for (int i=0;i<=3;i++) userChoiceErg[i] = i;
	for (int i=4;i<=7;i++) userChoiceErg[i] = (int)settingsFile.getLong("userChoiceErg" + i, i - 4);
	for (int i=0;i<=4;i++) userChoiceErg5[i] = (int)settingsFile.getLong("userChoiceErg5" + i, i);
	
	rootView.findViewById(R.id.button1).setVisibility(View.GONE);	
	rootView.findViewById(R.id.button2).setVisibility(View.GONE);
	
	if (normalLayout) {
		rootView.findViewById(R.id.GPSButton).setVisibility(View.GONE);
		rootView.findViewById(R.id.strokeButton).setVisibility(View.GONE);
		rootView.findViewById(R.id.triangle2).setVisibility(View.GONE);
		rootView.findViewById(R.id.triangle3).setVisibility(View.GONE);
	}
		
	// kg when weightSelection is 0, lb otherwise; printScreen appends it to the force titles.
	weightLabel = getActivity().getString(R.string.lb);
	if (weightSelection == 0) weightLabel = getActivity().getString(R.string.kg);

	int colorActual;
	int colorNotActual;
		
	colorActual = getResources().getColor(R.color.white);
	colorNotActual = getResources().getColor(R.color.black);
	
	// On the black dashboard the background is black and text white; otherwise the reverse.
	if (useBlackBackground) {
		colorActual = getResources().getColor(R.color.black);
		colorNotActual = getResources().getColor(R.color.white);
	}
	
	for (int i=0;i<=7;i++) {
				
		if (titleTV[i] != null) titleTV[i].setTextColor(colorNotActual);							
		
	}
	
	for (int i=0;i<=7;i++) {
		
		if (dataTV[i] != null) dataTV[i].setTextColor(colorNotActual);
		
	}
		
	if(rootView.findViewById(R.id.dashboard_box0_header) != null) rootView.findViewById(R.id.dashboard_box0_header).setBackgroundColor(colorActual);
	if(rootView.findViewById(R.id.dashboard_box1_header) != null) rootView.findViewById(R.id.dashboard_box1_header).setBackgroundColor(colorActual);
	if(rootView.findViewById(R.id.dashboard_box2_header) != null) rootView.findViewById(R.id.dashboard_box2_header).setBackgroundColor(colorActual);
	if(rootView.findViewById(R.id.dashboard_box3_header) != null) rootView.findViewById(R.id.dashboard_box3_header).setBackgroundColor(colorActual);
	if(rootView.findViewById(R.id.mainlayout) != null) rootView.findViewById(R.id.mainlayout).setBackgroundColor(colorActual);

} // End of InitializeView

/**
 * A long press on button1 opens the auto-start settings with callingActivity 1. In the five-box
 * layout boxes 0 to 4 open the chooser over the full choice list; in other layouts only boxes 4 to
 * 7 can be changed, over the shorter list, since boxes 0 to 3 are fixed. The event is always
 * consumed.
 */
@Override
public boolean onLongClick(View v) {		
	int id = v.getId();
	
	if(id == R.id.button1) {
		
		Intent intent = new Intent(getActivity(), SettingsAutoStart.class);
		Bundle b = new Bundle();
		b.putInt("callingActivity", 1);
		intent.putExtras(b);
		
		startActivity(intent);
		
	} else	if(layout5) {
		switch(id) { // Matches the ID of the ErgDisplay to be changed.
			case R.id.dashboard_box0: changeDistanceSpeedSettings(0, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg_all, userChoiceErg5[0]); break;
			case R.id.dashboard_box1: changeDistanceSpeedSettings(1, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg_all, userChoiceErg5[1]); break;
			case R.id.dashboard_box2: changeDistanceSpeedSettings(2, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg_all, userChoiceErg5[2]); break;
			case R.id.dashboard_box3: changeDistanceSpeedSettings(3, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg_all, userChoiceErg5[3]); break;
			case R.id.dashboard_box4: changeDistanceSpeedSettings(4, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg_all, userChoiceErg5[4]); break;
		}
	} else {		
		switch(id) { // Matches the ID of the ErgDisplay to be changed.
			case R.id.dashboard_box4: changeDistanceSpeedSettings(4, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg, userChoiceErg[4]); break;
			case R.id.dashboard_box5: changeDistanceSpeedSettings(5, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg, userChoiceErg[5]); break;
			case R.id.dashboard_box6: changeDistanceSpeedSettings(6, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg, userChoiceErg[6]); break;
			case R.id.dashboard_box7: changeDistanceSpeedSettings(7, getActivity().getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_erg, userChoiceErg[7]); break; 
		}
	}
	return true;
}

/**
 * Shows a single-choice dialog preselecting the box's current choice. Picking a different item
 * stores it in the array of the current layout; saveSettings persists it and the next tick's
 * initializeView reads it back. Picking the same item only closes the dialog, and Cancel does
 * nothing.
 */
public void changeDistanceSpeedSettings(final int boxSelected, String dialogTitle, int dialogArray, int dialogSelection) {
	// No dialog is built when detached or finishing, as AlertDialog needs a live activity window.
	if (getActivity() == null) return;
	if (getActivity().isFinishing()) return;
	
	this.boxSelected = boxSelected;
	this.dialogTitle = dialogTitle;
	this.dialogArray = dialogArray;
	this.dialogSelection = dialogSelection;
			
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(dialogTitle)     
    	.setSingleChoiceItems(dialogArray, dialogSelection, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
           		if(ErgData.this.dialogSelection != item) { // selection has changed
        		if(layout5) userChoiceErg5[ErgData.this.boxSelected] = item;
    			else userChoiceErg[ErgData.this.boxSelected] = item;		
           		}
           		
            	// Saved even when the choice is unchanged; getSettings then refreshes the layout
            	// flags.
            	saveSettings();
            	getSettings();
            	
           	    dialog.dismiss();
           	}
       }).setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {	// Cancel button
           public void onClick(DialogInterface dialog, int id) {
       		
       		}            	
       }); 
       AlertDialog choiceDialog = builder.create();
       choiceDialog.show();	
}

/**
 * Every click first stores the view id in idSelected, which clicked() later matches against.
 */
@Override
public void onClick(View v) {
	int id = v.getId();	
 	idSelected = id;
 	
  	if((id >= 0) && (id <= 0)) {    		
		printLogSummary();
		return;
	} 
	
	// Seven or more taps enable Bluetooth monitor use and open the device list in PM mode, or show
	// a toast when the phone lacks Bluetooth Smart.
	if(id == R.id.infobar) {
		infobarTapCount = infobarTapCount + 1;
		
		if (infobarTapCount >= 7) {		
			if (!MainActivity.phoneSupportsBTLE) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.sorry_your_phone_does_not_support_bluetooth_smart), Toast.LENGTH_LONG).show();
			} else {
				MainActivity.btlePmEnabled = true;
				Intent intent = new Intent(getActivity(), BTLE_List.class);
				Bundle b = new Bundle();
				b.putString("mode", "PM");
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}	 	
}	
	 
/**
 * Reloads every setting from shared preferences on each call; printLoop calls it every tick, so
 * changes made on other screens show within 0.1 s. Missing keys fall back to the defaults given
 * here.
 */
public void getSettings() {
 	settingsFile = MainActivity.settingsFile;
	weight = settingsFile.getLong("weight", 170);
	name = settingsFile.getString("nameC2", "");
	password = settingsFile.getString("passwordC2", "");
	storedHRBeltInfo = settingsFile.getLong("storedHRBeltInfo", 0);
	
	weightSelection = (int)settingsFile.getLong("weightSelection", 1);
	weight = settingsFile.getLong("weight", 170);
		
	// 0 gives the 12-hour clock and 1 the 24-hour clock; any other value keeps the previous
	// setting.
	int timeSetting = (int)settingsFile.getLong("timeSetting", 0);								 
	if(timeSetting == 0) timeformatSetting = "12 hour";
	if(timeSetting == 1) timeformatSetting = "24 hour";

	// DEBUG SETTINGS 
	int [] conversion = {0,1,2,5,10,20,30,5};
	// Stored index mapped through the table: index 3 gives 5 and index 7 also gives 5. An index
	// outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	rawSetting = (int)settingsFile.getLong("rawSetting", 0);
	rawSetting = conversion[rawSetting];		
	
	/// DASHBOARD LAYOUT
 	int layoutSetting = (int)settingsFile.getLong("layoutSetting", 0);	
 	// Stored 0 and 3 both select the eight-box layout, 1 five boxes, 2 the race layout; any other
 	// value leaves every flag false.
 	layout5 = false;
 	strokeLayout = false;
 	raceLayout = false;
 	normalLayout = false;
 	
 	switch(layoutSetting) {
 	case 0: normalLayout = true; break;
 	case 1: layout5 = true; break;
 	case 2: raceLayout = true; break;
 	case 3: normalLayout = true; break;
 	}
    
 	programSoundSetting = (int)settingsFile.getLong("programsoundSetting", 0);

	speakDataSelection = (int)settingsFile.getLong("speakDataSelectionSetting", 0);
	// Index to seconds: stored 2 means 10 s, stored 5 means 60 s.
	int [] frequencySeconds = {0,5,10,20,40,60};			
	speakDataFrequency = (int)settingsFile.getLong("speakDataFrequencySetting", 0);
	speakDataFrequency = frequencySeconds[speakDataFrequency];
		
	weightClassSetting = (int)settingsFile.getLong("weightClassSetting", 0);	
	rowerTypeSetting = (int)settingsFile.getLong("rowerTypeSetting", 0);
	
	// DASHBOARD COLOR
	int dashboardColorSetting = (int)settingsFile.getLong("dashboardColorSetting", 0);
	// Only value 1 gives the black dashboard.
	useBlackBackground = false;
	if(dashboardColorSetting == 1) useBlackBackground = true;
		
}

/**
 * Writes units, the belt value, box choices and the layout index, and commits synchronously.
 * Choices 0 to 3 are not written because they are fixed. The layout flags are checked in order, so
 * the last true one decides the stored index.
 */
public void saveSettings() {	 
	SharedPreferences.Editor editor = settingsFile.edit();
	
	editor.putLong("unitsSelection", unitsSelection);
	editor.putLong("storedHRBeltInfo", storedHRBeltInfo);
	for (int i=4;i<=7;i++) editor.putLong("userChoiceErg" + i, userChoiceErg[i]);
	for (int i=0;i<=4;i++) editor.putLong("userChoiceErg5" + i, userChoiceErg5[i]);
	
	// Dashboard layout
	if (normalLayout) editor.putLong("layoutSetting", 0);
	if (layout5) editor.putLong("layoutSetting", 1);
	if (raceLayout) editor.putLong("layoutSetting", 2);
	if (strokeLayout) editor.putLong("layoutSetting", 3);
				
	editor.commit();
} 

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.ergdata, menu);
}

// callback method, that gets called whenever the user taps something from the menu
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Every path returns true, marking the item as handled.
	int id = item.getItemId(); 

	switch (id) {

	case R.id.getInfo:
		// Opens the app information page in a browser through ACTION_VIEW.
		Uri uri = Uri.parse("http://www.app-info.example");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));	
		break;
			
		
	case R.id.nextscreen:
		
		// Cycles eight-box (or stroke) to five-box to race and back to eight-box, stores the
		// choice and has the activity rebuild the views.
		if((strokeLayout) || (normalLayout)) {
			strokeLayout = false;
			normalLayout = false;
			raceLayout = false;
			layout5 = true;
		}
		else if(layout5) {			
			layout5 = false;
			raceLayout = true;
		}
		else if(raceLayout) {
			raceLayout = false;
			normalLayout = true;
		}		
		stopPrintScreen = true;		
		saveSettings();
		((MainActivity) getActivity()).redraw();
						
		break;
		
	case R.id.calculator:
		startActivity(new Intent(getActivity(), Calculator.class)); 		
		break;
			
	case R.id.email_raw_data:		
		// Toasts, choosers and intents need an attached, live activity.
		if (getActivity() == null) return true;
		if (getActivity().isFinishing()) return true;
		
		if (rawSetting > 0) {
			try {			
				Intent emailIntent;				

				// emailRawFiles returns null when there is nothing to send, which shows a toast
				// instead of the chooser.
				emailIntent = vPM.emailRawFiles();
				
				if (emailIntent == null) Toast.makeText(getActivity(), getActivity().getString(R.string.no_data_to_send), Toast.LENGTH_LONG).show();
				else startActivity(Intent.createChooser(emailIntent, "Send mail..."));					
				
			} catch (IOException e) {			
				Toast.makeText(getActivity(), getActivity().getString(R.string.unable_to_send_raw_data_file) + e, Toast.LENGTH_LONG).show();
			}
		} else Toast.makeText(getActivity(), getActivity().getString(R.string.not_capturing_raw_data), Toast.LENGTH_LONG).show();
			
		// Whatever happened above, raw capture restarts with new CSV and GPX files stamped
		// yyyy-MM-dd__HH-mm-ss from the current time.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
		vPM.fileDateString = sdf.format(date);

		try {
			vPM.createRawCSV() ;
			vPM.createRawGPX();		
		} catch (IOException e) {			
			Toast.makeText(getActivity(), getActivity().getString(R.string.unable_to_create_raw_data_file) + e, Toast.LENGTH_LONG).show();
		}					
		break;
		
	case R.id.autostartsettings:
		Intent intent = new Intent(getActivity(), SettingsAutoStart.class);
		Bundle b = new Bundle();
		b.putInt("callingActivity", 1);
		intent.putExtras(b);
		
		startActivity(intent);		
		break;
			
	}
		
	return true; 
}


//////////////////////////////////////////////////////////////////////////////////////////
// PAGE 2

public void printPage2( ) {		
	// The details table is drawn only in the details state; both the list and edit states draw the
	// summary.
	if (logScreenState == LogScreenState.ViewDetails) printLogDetails();
	else printLogSummary();		
}

/**
 * Finds the logbook views and empties the table. Returns false when the current layout has no
 * logbook table, and callers then draw nothing. Setting page2Rendered here is what stops printLoop
 * from rebuilding the page every tick.
 */
public boolean initializePage2() {
	root = (TableLayout)rootView.findViewById(R.id.root);
	if (root == null) return false;
						
	logSummaryHeader = (TableRow)rootView.findViewById(R.id.logsummaryheader);
	logDetailsHeader = (TableRow)rootView.findViewById(R.id.logdetailsheader);
	dateworkoutbar = (TableLayout)rootView.findViewById(R.id.dateworkoutbar);	
	dateworkoutbar_datevalue = (TextView)rootView.findViewById(R.id.dateworkoutbar_datevalue);	
	dateworkoutbar_workoutvalue = (TextView)rootView.findViewById(R.id.dateworkoutbar_workoutvalue);
	
	pacewattscals = (TextView)rootView.findViewById(R.id.logdetailsheader_pacewattscals);
	weightadjust = (LinearLayout)rootView.findViewById(R.id.weightadjust);
		
	logSummaryScroll = (ScrollView)rootView.findViewById(R.id.scroll);
			
	page2Rendered = true;
	root.removeAllViews();
	return true;
}
/**
 * Builds one row per workout total not marked for deletion: a no-entry icon shown only in edit
 * mode, date, workout name, distance or time, and a ">>>" cell that edit mode replaces with a
 * hidden delete icon. The ids encode the piece id so touches can be matched back in clicked().
 */
public void printLogSummary() {  
	// Fetched before the layout check, so pieceList is refreshed even when the table is absent.
	pieceList = dbErg.getTotals();
		
	if (!initializePage2()) return;
									
	logbook_leftbutton.setVisibility(View.VISIBLE);
	logbook_rightbutton.setVisibility(View.VISIBLE); 
	logSummaryHeader.setVisibility(View.VISIBLE);
	logDetailsHeader.setVisibility(View.GONE);
	dateworkoutbar.setVisibility(View.GONE);		
	weightadjust.setVisibility(View.GONE);
	
	logbook_leftbutton.setText(" " + getActivity().getString(R.string.sync_cap) + " ");
	if(logScreenState == LogScreenState.ViewAllWorkouts) logbook_rightbutton.setText(" " + getActivity().getString(R.string.edit_cap) + " ");
	else logbook_rightbutton.setText(" " + getActivity().getString(R.string.done_cap) + " ");
	  	  	
	logbook_title.setText(getActivity().getString(R.string.logbook_cap));

	workoutSelectedForDeletion = false;							
								
	int fontSize = (int)getResources().getDimension(R.dimen.font_size_logrow);
	
    for (Piece piece : pieceList) {
    	
    	if (piece.isMarkedForDeletion()) continue;
    	
    	TableRow row = new TableRow(rootView.getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    	    
    	donotenter = new ImageView(rootView.getContext());					
		donotenter.setImageResource(R.drawable.donotenter);
		TableRow.LayoutParams olp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		olp.gravity = Gravity.CENTER;
		donotenter.setLayoutParams(olp);
			
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();																
		
		// Square icon one twelfth of the display height, e.g. 160 px on a 1920 px high screen.
		donotenter.getLayoutParams().height = displayHeight/12;
		donotenter.getLayoutParams().width = displayHeight/12;
				
		int id = piece.getId();
		// Id scheme: piece 42 gets row 42, icon 1000042 and delete control 2000042.
		donotenter.setId(id + 1000000);
		donotenter.setOnTouchListener(this);		
    	donotenter.setOnClickListener(this);
    	
    	if (logScreenState == LogScreenState.EditWorkouts) donotenter.setVisibility(View.VISIBLE);
    	else donotenter.setVisibility(View.INVISIBLE);
    	    	
		row.addView(donotenter);

        // Add date
		String[] cells = new String[4];
		cells[0] = piece.getDate();
		cells[1] = piece.getWorkoutName();
        // Split type 0 shows the distance in meters; any other type shows the formatted time.
        if (piece.getSplitType() == 0) cells[2] = piece.getDistance() + getActivity().getString(R.string.m_for_meters);
        else cells[2] = VPM.formatTime(piece.getTime(), 1);
        cells[3] = ">>>  ";
        for(int i=0; i < cells.length; i++) {
            TextView tv = new TextView(rootView.getContext());
            tv.setText(cells[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            if(i==3) tv.setTextColor(Color.BLUE); 
            else tv.setTextColor(Color.BLACK);
            tv.setPadding(5, 0, 5, 0);
            // Text columns get weight 3 and the arrow column weight 1 so the arrow stays narrow.
            if(i!=3) tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 3));
            else tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            
            if(i < 2) tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            else tv.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
            
            if ((i == 3) && (logScreenState == LogScreenState.EditWorkouts)) {
            	ImageView delete = new ImageView(rootView.getContext());
            	delete.setImageResource(R.drawable.delete);
            	delete.setId(id + 2000000);
            	delete.setOnTouchListener(this);		
            	delete.setOnClickListener(this);
            	delete.setVisibility(View.INVISIBLE);

            	delete.setLayoutParams(olp);
            	delete.setPadding(5, 0, 5, 0);
            	row.addView(delete);
            }
            else
            {
            	row.addView(tv);	  
            }
            	            	          	             	                    
        }
        
        row.setId(id);        
		row.setOnTouchListener(this);  
		row.setOnClickListener(this);
		
        root.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }   
    
	/// scroll after window fully renders 
	logSummaryScroll.post(new Runnable() {

        @Override
        public void run() {
        	logSummaryScroll.scrollTo(logSummaryScrollPosition[0], logSummaryScrollPosition[1]);
        }
    });
    
    
}

/**
 * Marks the workout identified by date for deletion and redraws the summary, which skips marked
 * pieces, in its current state.
 */
public void delete() {
    dbErg.setPieceMarkedForDeletion(date);    
    workoutSelectedForDeletion = false;
    printLogSummary();
}
/**
 * Draws each piece of the workout at date as a row of time, distance, pace, watts or calories,
 * stroke rate and heart rate. The list must hold at least one piece, because its first entry fills
 * the date and workout header; that first row also gets its own background.
 */
public void printLogDetails() { 
	pieceList = dbErg.getPieces(date);
	
	if (!initializePage2()) return;
										
	int i=0;

	logScreenState = LogScreenState.ViewDetails;
	logSummaryHeader.setVisibility(View.GONE);
	logDetailsHeader.setVisibility(View.VISIBLE);
	dateworkoutbar.setVisibility(View.VISIBLE);
	dateworkoutbar_datevalue.setText(pieceList.get(0).getDate());
	dateworkoutbar_workoutvalue.setText(pieceList.get(0).getWorkoutName());
	logbook_rightbutton.setVisibility(View.GONE);
	logbook_leftbutton.setText(" < " + getActivity().getString(R.string.logbook_cap) + " ");
	logbook_title.setText(getActivity().getString(R.string.details_cap));
	weightadjust.setVisibility(View.VISIBLE);
	
	workoutSelectedForDeletion = false;
										
	weightadjusttext = (TextView)rootView.findViewById(R.id.weightadjust_switch);				
	// The label shows the stored weight truncated to whole units followed by the kg or lb label.
	weightadjusttext.setText(getActivity().getString(R.string.weight_adjust_to) + (int)weight + weightLabel);
									
	// FOREACH piece
	int fontSize = (int)getResources().getDimension(R.dimen.font_size_logrow);
	i = 0;
    for (Piece piece : pieceList) {    	
    	TableRow row = new TableRow(rootView.getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					    
        String[] cells = new String[5];
    	// Zero values show blanks; rest pieces (getWork false) get an "r" before the time, and
    	// split type 2 gets an "r" before the distance.
    	if(piece.getTime() != 0) cells[0] = VPM.formatTime(piece.getTime(), 1);
    	else cells[0] = "      ";
    	if(piece.getWork() == false) {
    		if(piece.getTime() != 0) cells[0] = "r" + VPM.formatTime(piece.getTime(), 1);
    	}
    	if(piece.getDistance() != 0) cells[1] = piece.getDistance() + "m";        
    	else cells[1] = "      "; 
    	if(piece.getSplitType() == 2) cells[1] = "r" + cells[1];
    	if(piece.getStrokeRate() != 0) cells[3] = "" + piece.getStrokeRate();
    	else cells[3] = "      ";
    	
    	int hr_display;
    	// The ending heart rate is preferred and the piece's heart rate is the fallback.
    	if(piece.getHr_ending() != 0) hr_display = piece.getHr_ending();
    	else hr_display = piece.getHeartRate();
    	
    	if(hr_display != 0) cells[4] = ""+hr_display;
    	else cells[4] = "      ";
        
    	// Weight in pounds: 77 kg gives (int)(77*2.20462) = 169.
    	if(weightSelection == 0) weightInLb = (int)(weight * 2.20462);
    	else weightInLb = (int)weight;
    	
    	// weight adjustment factor
    	double weightRatio = weightInLb / 270.0;
    	// The adjustment ratio is (lb/270) to the power 0.222: 170 lb gives 0.6296^0.222, about
    	// 0.902, so the adjusted pace is about 10% lower.
    	weightRatio = Math.pow(weightRatio, 0.222);
        
    	int paceWatts = 0;
    	int paceCals = 0;
        double revisedPace = piece.getPace() * weightRatio;
		if(revisedPace != 0) {
			// Watts are 2.8 over the cube of the adjusted pace: a pace of 0.2 gives 2.8/0.008 =
			// 350. Calories: 900 with 170 lb gives 900 - 300 + (int)291.38 = 891.
			paceWatts = (int)(2.8/(revisedPace*revisedPace*revisedPace)); 
			paceCals = piece.getCalories() - 300 + (int)(weightInLb*1.714);
		}		
			
        if(piece.getPace() == 0) cells[2] = "      "; // don't print watts for rest pieces
        else {				
        	switch (paceWattsCals) {
        	case 0: 
        		pacewattscals.setText("/500m");
            	if(weightAdjust == false) cells[2] = VPM.formatTime((piece.getPace()*500), 1);        	         	
            	else cells[2] = VPM.formatTime((revisedPace*500), 1);
        		break;
        	case 1: 
        		pacewattscals.setText("Watts");
        		if(weightAdjust == false) cells[2] = "" + piece.getWatts();        	         	
            	else cells[2] = "" + paceWatts;        
        		break;
        	case 2: 
        		pacewattscals.setText("Cal/Hr");
        		if(weightAdjust == false) cells[2] = ""  + piece.getCalories();        	         	
            	else cells[2] = "" + paceCals;
        		break;
        	}
        }
        
        // a row stays blank unless it has a distance or a time
        boolean blankRow = true;        
        boolean colorCell0 = false;
        // Rows after the first get weight-adjusted times for work pieces with a non-zero split
        // type: time × revisedPace / pace equals time × ratio, so 300 with ratio 0.902 becomes
        // about 270.6.
        if (i > 0) {
        	if (weightAdjust == true) {
        		if ((piece.getSplitType() != 0) && piece.getWork()) {
        			double adjustedTime = (piece.getTime() * revisedPace)/piece.getPace();
        			cells[0] = VPM.formatTime(adjustedTime, 1);
        			
        			colorCell0 = true;
        		}        		
        	}
        }
				       	                             
        for (int j = 0;j < cells.length; j++) {  
           	             	
        	// A piece with neither distance nor time adds no cells, leaving an empty row in the
        	// table.
        	if ((piece.getDistance() != 0) || (piece.getTime() != 0)) blankRow =  false;
        		        
            TextView tv = new TextView(rootView.getContext());
            tv.setText(cells[j]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(Typeface.DEFAULT_BOLD); 
            tv.setGravity(Gravity.RIGHT);
            
            tv.setPadding(15, 5, 15, 5);
            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
                                        
        	if ((weightAdjust) && ((j == 2) || ((j == 0) && colorCell0))) tv.setTextColor(getResources().getColor(R.color.DarkKhaki));              	             	            	
          
        	if(blankRow == false) row.addView(tv);
            
        }
        if(i == 0) row.setBackgroundColor(getResources().getColor(R.color.C2LightBlueTop));
        
        root.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));
        
        i = i + 1;        
    }                     
}
/**
 * Saves the summary scroll position, records the touched view's id, highlights on press and clears
 * on release, where clicked() does the work. Because it returns true for every event, the view's
 * own click handling does not run for touches handled here.
 */
@Override 
public boolean onTouch(View v, MotionEvent motionEvent) {
	logSummaryScrollPosition[0] = logSummaryScroll.getScrollX();
	logSummaryScrollPosition[1] = logSummaryScroll.getScrollY();
		
	idSelected = v.getId();

	switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:        	
        	v.setBackgroundColor(Color.YELLOW);
        	return true;
        case MotionEvent.ACTION_UP:
        	v.setBackgroundColor(getResources().getColor(R.color.white));    	
    		clicked();        	  
    		return true;

        case MotionEvent.ACTION_OUTSIDE: 
        	v.setBackgroundColor(getResources().getColor(R.color.white)); 
            return true;       	           
        	
        case MotionEvent.ACTION_CANCEL:
        	v.setBackgroundColor(getResources().getColor(R.color.white)); 		
    		return true;

	
	}
	return true;
}

/**
 * Matches idSelected against each piece's three ids. An icon tap in edit mode with no control open
 * turns the icon a quarter turn and grows the delete control; a delete tap stores the date and
 * deletes; a row tap in the list state opens that workout's details. Each match returns at once.
 */
public void clicked() {
	for (Piece piece : pieceList) {
		
				
		if ((workoutSelectedForDeletion == false) && (piece.getId() + 1000000 == idSelected) && (logScreenState == LogScreenState.EditWorkouts)) {
			donotenter = (ImageView)rootView.findViewById(idSelected);
			Animation rotateAnim = new RotateAnimation(0.0f, 90.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
	        rotateAnim.setInterpolator(new LinearInterpolator());
	        rotateAnim.setRepeatCount(0);
	        rotateAnim.setDuration(500);
	        rotateAnim.setFillAfter(true);
	        donotenter.startAnimation(rotateAnim);	        
			
			// Icon id plus 1000000 is the delete id, e.g. 1000042 becomes 2000042.
			ImageView delete = (ImageView)rootView.findViewById(idSelected + 1000000);			
			Animation zoomAnim = new ScaleAnimation(0.0f, 2.0f, 0.0f, 2.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
	        zoomAnim.setDuration(500);
	        zoomAnim.setRepeatCount(0);
	        zoomAnim.setFillAfter(true);
	        delete.setVisibility(View.VISIBLE);
			delete.startAnimation(zoomAnim);		
			
			workoutSelectedForDeletion = true;
			lastWorkoutSelected = idSelected;
			return;
		}
		if ((piece.getId() + 2000000 == idSelected) && (logScreenState == LogScreenState.EditWorkouts)) {			
			workoutSelectedForDeletion = false;			

			date = piece.getDateLong();					
			logSummaryScrollPosition = new int[]{0,0};
			logSummaryScrollPosition[0] = logSummaryScroll.getScrollX();
			logSummaryScrollPosition[1] = logSummaryScroll.getScrollY();		
			delete();
			return;
		} 
		if ((piece.getId() == idSelected) && (logScreenState == LogScreenState.ViewAllWorkouts)) {
			date = piece.getDateLong();
												
			logSummaryScrollPosition = new int[]{0,0};
			logSummaryScrollPosition[0] = logSummaryScroll.getScrollX();
			logSummaryScrollPosition[1] = logSummaryScroll.getScrollY();
			printLogDetails();
			return;							
		}
		 
	}
		
	// No match while a delete control is open, including a tap on another icon, turns the icon
	// back and hides the control.
	if (workoutSelectedForDeletion == true) {

		ImageView donotenterUndelete = (ImageView)rootView.findViewById(lastWorkoutSelected);
		Animation rotateAnim = new RotateAnimation(90.0f, 0.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setRepeatCount(0);
        rotateAnim.setDuration(400);
        rotateAnim.setFillAfter(true);        
		donotenterUndelete.startAnimation(rotateAnim);
		
		workoutSelectedForDeletion = false;
		
		ImageView deleteUndelete = (ImageView)rootView.findViewById(lastWorkoutSelected + 1000000);	
		Animation zoomAnim = new ScaleAnimation(2.0f, 0.0f, 2.0f, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomAnim.setDuration(500);
        zoomAnim.setRepeatCount(0);
        zoomAnim.setFillAfter(true);        
		deleteUndelete.startAnimation(zoomAnim);
		deleteUndelete.setVisibility(View.INVISIBLE);		
	}		
}

/**
 * Runs every tick while data flows. It compares the monitor's belt value with the stored one and
 * with last tick's value, then offers to remember a belt, sends the stored belt to the monitor, or
 * does nothing. The first matching branch wins, and lastPMHRBeltInfo is updated at the end unless
 * the early return is taken.
 */
public void evaluateHRBeltStatus() {		
	long tempStoredHRBeltInfo = storedHRBeltInfo;
	long tempPMHRBeltInfo = vPM.pmHRBeltInfo;
		 	
	if(VPM.hrFirmware == false) return; // HR belt handling needs HR-capable firmware
	
		
	// Equal values: nothing to ask, though lastPMHRBeltInfo is still updated below.
	if(storedHRBeltInfo == vPM.pmHRBeltInfo) {		
	}
	// Detect the scenario where the heart rate belt was just turned on so we can ask the user if they want to store it
	else if (((vPM.pmHRBeltInfo & 0xFFFF) > 0) && (storedHRBeltInfo == 0) && (alreadyAskedToRememberBeltInfo == false) && (heartRateDialogOpen == false)) {
		// A non-zero low 16 bits is the test for a belt being reported; with nothing stored yet
		// the user is asked once.
		rememberHeartRateBelt(getActivity().getString(R.string.remember_heart_rate_belt));
		alreadyAskedToRememberBeltInfo = true;			
	}
	else if (((vPM.pmHRBeltInfo & 0xFFFF) == 0) && (storedHRBeltInfo > 0) && (alreadyStoredBeltInfo == false)) {
		// PM is not using the stored information yet
		vPM.setExtendedPMHRBeltInfo(storedHRBeltInfo);
		// The monitor reports no belt while one is stored, so the stored value is sent once per
		// fragment instance.
		alreadyStoredBeltInfo = true;			
	} 
	// Detect the scenario the first time a new heart rate belt was turned on  
	else if ((lastPMHRBeltInfo != vPM.pmHRBeltInfo) && (vPM.pmHRBeltInfo != storedHRBeltInfo) && (heartRateDialogOpen == false) && ((vPM.pmHRBeltInfo & 0xFFFF) > 0)) {
		// The belt value changed since last tick and differs from the stored one, so the user is
		// asked again whenever no belt dialog is open.
		rememberHeartRateBelt("Remember New Heart Rate Belt?1 " + lastPMHRBeltInfo + " " + tempPMHRBeltInfo + " " + tempStoredHRBeltInfo);
	}
	// Detect any other scenario where had a heart rate belt remembered and it has been set back to that heart rate belt but we aren't storing it
	else if (((vPM.pmHRBeltInfo & 0xFFFF) > 0) && (storedHRBeltInfo > 0) && (alreadyAskedToRememberBeltInfo2 == false) && (heartRateDialogOpen == false)) {			
		// Any other mismatch with a stored belt is asked about only once.
		rememberHeartRateBelt("Remember New Heart Rate Belt?2 " + lastPMHRBeltInfo + " " + tempPMHRBeltInfo + " " + tempStoredHRBeltInfo);
		alreadyAskedToRememberBeltInfo2 = true;			
	} 
	
	lastPMHRBeltInfo = vPM.pmHRBeltInfo;
}

/**
 * Shows a yes/no dialog. Yes stores the monitor's current belt value in memory and in settings;
 * Yes, No and cancelling all clear heartRateDialogOpen so later ticks can ask again.
 */
public void rememberHeartRateBelt(String descriptor) {
	if (this.getActivity() == null) return;
	if (this.getActivity().isFinishing()) return;
	
	heartRateDialogOpen = true;
	
	final AlertDialog dialog = new AlertDialog.Builder(rootView.getContext()).create();     
	dialog.setMessage(descriptor);

	dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	heartRateDialogOpen = false;
		        							
		        	// Reads pmHRBeltInfo at the moment of the tap, which can differ from the value
		        	// when the dialog opened.
		        	storedHRBeltInfo = vPM.pmHRBeltInfo;			
		        							
		        	SharedPreferences.Editor editor = settingsFile.edit();    	    
		       	    editor.putLong("storedHRBeltInfo", storedHRBeltInfo);
		       	    editor.commit();
		        }
		    });
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	heartRateDialogOpen = false;
		        }
		    });

		// Back or a tap outside counts as No.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
		        	heartRateDialogOpen = false;
		        }
		    });

		dialog.show();	
}

/**
 * Offers to set the monitor's clock to the phone's current time; the dialog is kept in
 * updateTimeDialog so printLoop can close it when data stops.
 */
public void updateTimeQuestion(String PMDateTime) {
	if (this.getActivity() == null) return;
	if (this.getActivity().isFinishing()) return;
	
	updateTimeDialog = new AlertDialog.Builder(rootView.getContext()).create();		
		
	updateTimeDialog.setTitle(getActivity().getString(R.string.pm_time_is_out_of_date));
	updateTimeDialog.setMessage(getActivity().getString(R.string.do_you_want_to_update_them_PM) + PMDateTime + getActivity().getString(R.string.with_todays_date_and_time));

	updateTimeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.yes),
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
        		vPM.setDateTime(new Date());
	        }
	    });
		
	updateTimeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.no),
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// Just leave it the same
	       	}
	    });
	updateTimeDialog.show();
}

//////////////////////////////////////////////////////////////////////////////////
/////////////////////////////// CALLBACK: LOGCARD STUFF  ////////////////////////

public static void logcardInserted(final String message) {		
	// Static, so it needs no instance; it shows the message in an error dialog on the last
	// inflated view's context and does nothing when no view or context exists.
	if(rootView == null) return;
	if(rootView.getContext() == null) return;
		
	AlertDialog dialog = new AlertDialog.Builder(rootView.getContext()).create();		
		
	dialog.setTitle("Error");
	dialog.setMessage(message);

	dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	   	    	
	        }
	    });
	
	dialog.show(); 
}	

/**
 * Rebuilds the interval strip every tick: one coloured view per interval, sized by a layout weight
 * proportional to its length, with the running interval outlined. When the running index changes
 * it speaks the new interval's effort, or "stop" past the end.
 */
public void drawWorkoutBar() {	
		
	workoutBar = (LinearLayout)rootView.findViewById(R.id.dashboard_workoutbar);	
	if (workoutBar == null) return;
	workoutBar.removeAllViews();

	if (!gs.workoutSelected) {		
		workoutBar.setVisibility(View.GONE);
		return;
	}	
		
	workoutBar.setVisibility(View.VISIBLE);
		
	Display display = getActivity().getWindowManager().getDefaultDisplay();
	displayWidth = display.getWidth();
	displayHeight = display.getHeight();
			
	List<Interval> intervalList = gs.intervalList;		
	totalSeconds = 0;
	// Distance intervals count meters/4 as seconds: 60 s, 1000 m and 60 s total 370, with the 1000
	// m counting as 250.
	for (Interval i : intervalList) { 		
		if (i.getType() == 0) totalSeconds = totalSeconds + i.getSeconds();
		else if (i.getType() == 1) totalSeconds = totalSeconds + i.getMeters()/4;
	}	
	// A minimum of 10 keeps the division below from dividing by zero when the list is empty or
	// holds only other types.
	if (totalSeconds < 10) totalSeconds = 10;
				
	for (Interval i : intervalList) {
		int width;
				
		boolean intervalIsActive = false;
		// The running interval is matched by interval order, not by list position.
		if((vPM.workoutIntervalIndex == i.getIntervalOrder()) && (!vPM.workoutSeemsToHaveStopped)) intervalIsActive = true;
		
		TextView intervalView = new TextView(rootView.getContext());
			
		GradientDrawable gd = getIntervalGradient(i.getEffort(), intervalIsActive, 255, false);

		intervalView.setBackgroundDrawable(gd); 
		
		width = 0;		 
		if (i.getType() == 0) {
			// Used as a weight, not pixels: with displayWidth 1080 and total 370, a 60 s interval
			// gets 60*1080/370 = 175 and the 1000 m one 250*1080/370 = 729; other types get 0.
			width = i.getSeconds()*displayWidth/totalSeconds;   
		}
		else if (i.getType() == 1) {
			width = i.getMeters()/4*displayWidth/totalSeconds;
		}	
				
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, displayHeight/25, width);
		intervalView.setLayoutParams(lp1); 
		// Interval views are numbered from 10000000 upward by interval order.
		intervalView.setId(i.getIntervalOrder() + 10000000);
		
		intervalView.setOnClickListener(this);
		
		workoutBar.addView(intervalView);
		
	}
	
	// Spoken only with programSoundSetting 1 and a non-negative index; QUEUE_FLUSH cuts off
	// anything still being spoken.
	if((vPM.workoutIntervalIndex != lastWorkoutIntervalIndex) && (programSoundSetting == 1) && (vPM.workoutIntervalIndex >= 0)) {
		
		tts = MainActivity.tts;
				
		if(vPM.workoutIntervalIndex < intervalList.size()) {
			int effort = intervalList.get(vPM.workoutIntervalIndex).getEffort();
			
			if (effort == 0) tts.speak(getActivity().getString(R.string.low), TextToSpeech.QUEUE_FLUSH, null); 
			if (effort == 1) tts.speak(getActivity().getString(R.string.medium), TextToSpeech.QUEUE_FLUSH, null);
			if (effort == 2) tts.speak(getActivity().getString(R.string.high), TextToSpeech.QUEUE_FLUSH, null);			
		} else tts.speak(getActivity().getString(R.string.stop), TextToSpeech.QUEUE_FLUSH, null); 	
		
	}
	lastWorkoutIntervalIndex = vPM.workoutIntervalIndex;
}

/**
 * Returns a top-to-bottom two-colour gradient for effort 0, 1 or 2. Inactive intervals put alpha
 * into the top byte of each colour: alpha 128 shifts to 0x80000000, added to the RGB value. Active
 * ones are opaque with a 10 px outline, white on the black dashboard and black otherwise.
 * solidColors rounds all corners by 25.
 */
public GradientDrawable getIntervalGradient(int effort, boolean intervalIsActive, int alpha, boolean solidColors) {
	GradientDrawable gd = null;  
	int alphaOffset = alpha<<24;	
	
	if(intervalIsActive == false) {
		switch (effort) {
		case 0: gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alphaOffset+0x1C881C, alphaOffset+0x156615});  	         
			break;
		case 1: gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alphaOffset+0xFFB300, alphaOffset+0xED7710});  	         	 
			break;
		case 2: gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alphaOffset+0xFF5510, alphaOffset+0xFF0510});  	         	 
			break;
		}
	} else {// ACTIVE
		
		// switch to white outline if the background color option is set	
		int outlineColor = Color.BLACK;
		if(useBlackBackground) outlineColor = Color.WHITE;
	
		switch (effort) {
		case 0: 
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF1C881C, 0xFF156615});
			gd.setStroke(10, outlineColor);
			break;
		case 1: 
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFFFB300, 0xFFED7710});  	         			
			gd.setStroke(10, outlineColor);
			break;
		case 2: gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFFF5510, 0xFFFF0510});  	         			
			gd.setStroke(10, outlineColor);
			break;		
		}
	}
	 
	// gd stays null for an effort other than 0, 1 or 2, so callers must pass one of those three
	// values.
	if (solidColors) gd.setCornerRadii(new float[] {25, 25, 25, 25, 25, 25, 25, 25});		
  		
	return gd;
}

/**
 * One-shot 7 s check started from onCreateView: if no data arrives (status -1) and the phone
 * either lacks Bluetooth Smart or has no monitor connected over it, the connect dialog is shown
 * unless the permissions dialog is open.
 */
public void connectPhoneTimer() {                                                           
	connectPhoneTimer = new CountDownTimer(7000, 7000) {
		@Override
		public void onTick(long arg0) {};
		@Override
		public void onFinish() {
			if (((VPM.status == -1) && (MainActivity.phoneSupportsBTLE == false)) ||
					((VPM.status == -1) && (MainActivity.phoneSupportsBTLE == true) &&
					((MainActivity.phoneSupportsBTLE == true) && (BTLE_PM.bluetoothConnected == false)) ) ) {
			
				if (MainActivity.checkPermissionsDialog != null) { 
					if (MainActivity.checkPermissionsDialog.isShowing()) return;
				} 
				pleaseConnectPhoneDialog();
			}
		}	
	};	connectPhoneTimer.start(); 		
} 

/**
 * Re-arms itself every 5 s until onPause cancels it. While visible and no data arrives, with
 * Bluetooth monitors enabled and at least one found, it opens the device list in one-click mode
 * unless the list is already active.
 */
public void launchBTLEListTimer() {
	alreadyLaunchedBTLEListTimer = true;
	launchBTLEListTimer = new CountDownTimer(5000, 5000) {
		@Override
		public void onTick(long arg0) {};
		@Override
		public void onFinish() {			
			// Re-arming first keeps the chain going whatever the checks below decide.
			launchBTLEListTimer();
						
			// check if foreground activity
			if (fragmentVisible) { 						
				// VPM not receiving data
				if ((VPM.status == -1) && (MainActivity.phoneSupportsBTLE == true) && 
					(MainActivity.btlePmEnabled)) {
					
					if (BTLE.btPmDevices.size() > 0) {							
							
						if (BTLE_List.isActive == false) {
							// this will try to connect to PM
							Intent intent = new Intent(getActivity(), BTLE_List.class);
							Bundle b = new Bundle();
							b.putString("mode", "PM_ONE_CLICK");
							intent.putExtras(b);
							startActivity(intent);							
						}						
					}											
				}			
			}
		}	
	};	launchBTLEListTimer.start(); 		
} 

/**
 * Shows the HTML connection message with an OK button, only while visible and not finishing; the
 * dialog is kept in the static field so onResume and onDestroy can dismiss it.
 */
public void pleaseConnectPhoneDialog() { 
	if (fragmentVisible == false) return;		
	
	String message = getString(R.string.connect_phone);

	final TextView tv = new TextView(getContext());
	tv.setText(Html.fromHtml(message));
	tv.setPadding(10, 10, 10, 10);   


	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		     
	builder.setView(tv);
	builder.setTitle(getActivity().getString(R.string.pm_connection_required));
	
	builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {		         
        @Override
        public void onClick(DialogInterface dialog, int which) {
           dialog.dismiss();                       
        }
    });
					
	if (getActivity().isFinishing()) return;
	pleaseConnectPhoneDialog = builder.show();    
} 

/**
 * The flag is set before the visibility check, so a notice skipped while hidden is not retried
 * until onPause clears the flag.
 */
public void notifyFirmwareVersionIssue() {	
	alreadyNotifiedFirmwareVersionIssue = true;
	
	if (fragmentVisible == false) return;		
	
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setTitle(getActivity().getString(R.string.firmware_update_required));
	builder.setMessage(getActivity().getString(R.string.this_concept2_pm_has_old_firmware));		
	
	builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {		         
        @Override
        public void onClick(DialogInterface dialog, int which) {
           dialog.dismiss();                       
        }
    });
					
	if (getActivity().isFinishing()) return;
	builder.show();    	
} 

}

/*
 * Shows live workout figures in a grid of up to eight boxes, with start/stop buttons, two status
 * lights and a workout progress bar, all read from the VDB object shared through MainActivity.
 * onCreateView reads the layout setting and the screen orientation to inflate one of eight
 * dashboard resources and raises the music volume. onResume loads every preference into fields,
 * wires the buttons and boxes, then starts two self-rescheduling CountDownTimer loops: printLoop
 * every 200 ms redraws the boxes, lights and bar and may speak data, and buttonLoop every 100 ms
 * relabels and recolors the buttons from VDB's piece state. onPause cancels both loops and
 * restores the volume. Long presses open choice dialogs whose results are saved to
 * SharedPreferences and re-read, and the options menu switches layouts, mails raw data or opens
 * other screens.
 */
package com.briviren.boatcoach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One listener object serves taps on the two buttons and the workout-bar cells, and long presses
 * on button1 and the data boxes, so onClick and onLongClick each switch on the view id.
 */
public class Dashboard extends Fragment implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Shared workout state, copied from MainActivity.vDB in onResume and replaced in printScreen
     * if it is still null, so both loops read the same instance as the activity.
     */
    VDB vDB;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Called to have the fragment instantiate its user interface view. 
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // needed for option menu to show
        setHasOptionsMenu(true);
        // The layout flags must be known before inflating, because the if blocks below pick the
        // layout resource from them; exactly one flag is true when the stored setting is 0 to 3.
        getLayoutSetting();

        // The wrapper view is published to MainActivity.rootView as well as kept here; the chosen
        // dashboard is then added inside its dashboardwrapper LinearLayout.
        MainActivity.rootView = rootView = inflater.inflate(R.layout.dashboard_wrapper, container, false);
        this.linearLayoutWrapper = (LinearLayout) rootView.findViewById(R.id.dashboardwrapper);

        // Re-enables drawing after the nextscreen menu item set stopPrintScreen, since the layout
        // switch ends in a redraw that rebuilds this view.
        this.stopPrintScreen = false;
        View view = null;

        // Each layout exists as a vertical and a horizontal resource; the current configuration's
        // orientation picks the set, and orientationPortrait records which one.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationPortrait = true;
            // inflate the layout into this view
            if (strokeLayout) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_1_vertical, this.linearLayoutWrapper, false);
            }
            if (normalLayout) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_8_vertical, this.linearLayoutWrapper, false);
            }
            if (layout5) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_5_vertical, this.linearLayoutWrapper, false);
            }
            if (raceLayout) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_4_vertical, this.linearLayoutWrapper, false);

            }
        }

        else {
            orientationPortrait = false;
            if (strokeLayout) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_1_horizontal, this.linearLayoutWrapper, false);
            }
            if (normalLayout) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_8_horizontal, this.linearLayoutWrapper, false);
            }
            if (layout5) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_5_horizontal, this.linearLayoutWrapper, false);

            }
            if (raceLayout) {
                view = inflater.from(rootView.getContext()).inflate(R.layout.dashboard_4_horizontal, this.linearLayoutWrapper, false);
            }
        }

        // The dashboard is attached to the wrapper and the wrapper is returned, so findViewById on
        // rootView reaches the dashboard's boxes and buttons.
        this.linearLayoutWrapper.addView(view);

        // The current music-stream volume is saved in initialVolume before the stream is set to
        // its maximum with flag 0, which shows no volume UI; onPause writes the saved value back.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int amStreamMusicMaxVol = audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(audioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);

        // Both come from MainActivity statics; gs supplies the selected workout and its interval
        // list to printScreen, buttonLoop and drawWorkoutBar.
        settingsFile = MainActivity.settingsFile;
        gs = MainActivity.gs;

        // Return the layout to be displayed
        return this.linearLayoutWrapper;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The orientation lock is applied only when setUserVisibleHint last reported this page as
        // visible; lockScreenSetting 0 follows the sensor, 1 keeps landscape, 2 keeps portrait,
        // and any other value leaves the requested orientation unchanged.
        if(screenVisibleNow) {
            int lockScreenSetting = (int) MainActivity.settingsFile.getLong("lockScreenSetting", 0);
            switch (lockScreenSetting) {
                case 0:
                    // requested orientation set to the sensor, so the activity rotates whenever the user rotates the device
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    break;
                case 1:
                    // restricted to landscape
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case 2:
                    // restricted to portrait
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stored for onAttach, which changes the orientation lock only while this page is visible.
        screenVisibleNow = isVisibleToUser;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes such as rotation are passed to MainActivity.redraw, the same call
        // the nextscreen menu item makes after switching layouts.
        super.onConfigurationChanged(newConfig);
        ((MainActivity) getActivity()).redraw();
    }



    @Override 
    public void onResume() {
        super.onResume();      

        // vDB is re-read from MainActivity on every resume so the loops started below use the
        // activity's current instance.
        vDB = MainActivity.vDB;

        // Preferences are loaded first because the button labels and box contents drawn below
        // depend on autoSetting, the layout flags, the unit labels and the background color.
        getSettings();

        // demo mode shows sample data
        if(demoMode == "ON") {
            // With GPS setting 4, getGPSSetting sets demoMode to "ON", and VDB is asked to fill
            // itself with sample data.
            vDB.setSampleData();
        }

        // Order matters: initializeButtons finds the two buttons and builds the gradients
        // buttonLoop paints with, and initializeView fills dataTV, titleTV and boxLL before
        // printLoop draws into them.
        initializeButtons();
        initializeView();
        printLoop();
        buttonLoop();

        // Clears, both here and in VDB, the flag that onOptionsItemSelected sets when any menu
        // item is chosen.
        startingAnotherActivity = vDB.startingAnotherActivity = false;

        // The info bar is hidden every time the dashboard resumes.
        View r = rootView.findViewById(R.id.infobar);
        r.setVisibility(View.GONE);
    }




    @Override
    public void onPause()
    {
        super.onPause();
        // Puts back the music volume saved in onCreateView before it was raised to the maximum.
        audioManager.setStreamVolume(audioManager.STREAM_MUSIC, initialVolume, 0);

        // Each loop reschedules itself from onFinish and the field always holds the newest timer,
        // so cancelling it here ends the chain; both are null if onResume never ran.
        if(secondTimer != null) {
            secondTimer.cancel();
        }
        if(buttonTimer != null) {
            buttonTimer.cancel();
        }
    }

    /**
     * Counts printLoop ticks for the life of this fragment object; it is not reset on resume, so
     * the speech cadence continues across pauses.
     */
    int ticksSinceStart = 0;
    //==========================================================================
    public void printLoop()
    {
        // A one-shot 200 ms timer whose onFinish calls printLoop again, so the method repeats
        // until onPause cancels the newest timer.
        secondTimer = new CountDownTimer(200, 200) { // auto starts
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                printLoop();
            }
        }.start();

        // These four drawing steps run on every tick; the first three return early while
        // stopPrintScreen is set.
        printScreen();
        printGPSButton();
        printStrokeDetected();
        drawWorkoutBar();

        // Five 200 ms ticks make about one second, so speakDataFrequency acts as seconds between
        // readouts: with 10, speech happens at ticks 0, 50, 100 and so on, about every 10 s. A
        // frequency of 0 turns speech off.
        if(speakDataFrequency > 0) {
            if(ticksSinceStart % (5 * speakDataFrequency) == 0) {
                speakData();
            }
        }
        ++ticksSinceStart;
    }

    TextToSpeech tts;
    /**
     * Reads the text-to-speech engine from MainActivity on each call and queues every phrase with
     * QUEUE_ADD, so phrases play in order after any speech already playing instead of cutting it
     * off.
     */
    public void speakData() {
        tts = MainActivity.tts;
        // Selection levels add up: 0 speaks only the bare stroke rate; 1 speaks it with its label
        // and adds speed; 2 also adds elapsed time and distance; 3 or more also adds heart rate.
        if(speakDataSelection == 0) {
            tts.speak(vDB.rateString, TextToSpeech.QUEUE_ADD, null);
        }
        else {
            tts.speak(getString(R.string.stroke) + vDB.rateString, TextToSpeech.QUEUE_ADD, null);
        }
        if(speakDataSelection > 0) {
            tts.speak(getString(R.string.speed) + vDB.last10SpeedString, TextToSpeech.QUEUE_ADD, null);
        }
        if(speakDataSelection > 1) {
            tts.speak(getString(R.string.time) + vDB.elapsedTimeString, TextToSpeech.QUEUE_ADD, null);
            tts.speak(getString(R.string.distance) + vDB.cumDistanceString, TextToSpeech.QUEUE_ADD, null);
        }
        if(speakDataSelection > 2) {
            tts.speak(getString(R.string.heart) + VDB.heartRateText, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * boxSelected remembers which box opened the choice dialog, because the dialog's listener runs
     * later and reads it.
     */
    int layout, boxSelected = 0;
    int minTravelDistance;
    double velocityNormalize;
    double speedMultiplier;
    double sensitivitySetting;
    double rawSetting;
    double distanceMultiplier;
    double GPSmultiplier;
    /**
     * minStrokeTime is set per boat in getBoat: 1000 for rowing boats and Other, 500 for Dragon,
     * 400 for Kayak and Canoe.
     */
    long minStrokeTime,myID;
    int initialVolume;
    AudioManager audioManager;
    /**A private class used for second timer */
    CountDownTimer secondTimer;
    /**
     * Holds the newest timer of the 100 ms buttonLoop chain; onPause cancels it alongside
     * secondTimer.
     */
    CountDownTimer buttonTimer;
    double weight;

    String timeformatSetting, directionSetting, axisSetting, dialogTitle;
    String HRSetting,boat,boatClass,caloriesSetting;
    int dialogArray, dialogSelection,countdownSetting,autoSetting;
    int speedSetting,distanceSetting,sensitivity,countdownTimer,messageNumber;
    int axis,timeddistanceSetting, soundSetting;
    int speakDataFrequency,speakDataSelection;

    /**
     * Static and shared with MainActivity.settingsFile; nearly every get...Setting method
     * reassigns it from there before reading.
     */
    static SharedPreferences settingsFile;

    /**
     * Called to ask the fragment to save its current dynamic state, 
     * so it can later be reconstructed in a new instance of its process is restarted. 
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save states in case of configuration change.
        savedInstanceState.putLong("test", 1);
    }

    
    //========================================================================
    public void buttonLoop() {

        // function will handle the many states associated with the start-stop-pause-resume button

        // if pausing piece then button1 will be stop piece, and button2 is resume piece
        if(vDB.pausePiece) {
            tvButton1.setText(getActivity().getString(R.string.stop)); 
            // While paused, button2 shows Resume with layout weight 1 instead of the 2.3 used for
            // the pause symbol, changing its share of the button row relative to button1.
            tvButton2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            tvButton2.setText(getActivity().getString(R.string.resume));     
            tvButton1.setBackgroundDrawable(gdRed);
            tvButton2.setBackgroundDrawable(gdOrange);            
        }
        else { // start with button1 as stop (piece/program), button2 as pause piece; and then look for other cases.     
            // The stop label names the piece number for a single piece and uses the generic
            // stop-program text while a program runs.
            if (!vDB.doingProgram) {
                tvButton1.setText(getString(R.string.stop_piece_num)+vDB.pieceNumber);
            }
            else {
                tvButton1.setText(getString(R.string.stop_program));
            }
            tvButton2.setText("||");
            tvButton2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,2.3f));
        }

        // The state checks below run in sequence and each may overwrite the label and color set by
        // an earlier one, so their order decides which state wins.
        if(vDB.doingPiece && !vDB.pausePiece) { // button1 only is red: stop (piece/program)
            if (!vDB.doingProgram) {
                tvButton1.setText(getString(R.string.stop_piece_num)+vDB.pieceNumber);
            }
            else {
                tvButton1.setText(getString(R.string.stop_program));              
            }            
            tvButton1.setBackgroundDrawable(gdRed);

            // With manual start, button2 is shown again as an orange pause button; with autostart
            // the check after programOver hides it.
            if(autoSetting == 0) { // manual start
                tvButton2.setVisibility(View.VISIBLE);
                tvButton2.setText("||");
                tvButton2.setBackgroundDrawable(gdOrange);
                tvButton2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,2.3f));
            }
        }

        // While a piece is held, printScreen shows the saved values, and button1 offers clearing
        // the piece or program while button2 disappears.
        if(vDB.holdPiece) { // button1 only is blue: clear piece / program
            if (!vDB.doingProgram) {
                tvButton1.setText(getString(R.string.clear_piece_num)+vDB.pieceNumber);
            }
            else {
                tvButton1.setText(getString(R.string.clear_program));
            }
            tvButton1.setBackgroundDrawable(gdBlue);
            tvButton2.setVisibility(View.GONE);
        }

        // Idle state: the start label depends on whether gs has a workout program selected and
        // whether an autostart stroke-rate threshold is set.
        if(!vDB.doingPiece && !vDB.holdPiece && !vDB.pausePiece) { // button1 only is green: start
            if (! gs.workoutSelected) {
                // Next piece number: pieceNumber 3 with justStoredPieceSoIncrementPieceNumber true
                // gives 4; pieceNumber 0 with it false gives 0, which is shown as 1.
                int startingPieceNum = vDB.pieceNumber + (vDB.justStoredPieceSoIncrementPieceNumber ? 1 : 0);
                if(startingPieceNum == 0 ) {
                    startingPieceNum = 1;
                }
                if(autoSetting == 0) {
                    tvButton1.setText(getString(R.string.start_piece_num)+startingPieceNum);
                }
                else {
                    // With autostart the label also carries the threshold, for example autoSetting
                    // 20 gives the autostart text, the piece number, "  @20" and the spm unit.
                    tvButton1.setText(getString(R.string.autostart_num)+startingPieceNum+"  @"+autoSetting+getString(R.string.spm));
                }
            }
            else {
                if(autoSetting == 0) {
                    tvButton1.setText(getString(R.string.start_program));
                }
                else {
                    tvButton1.setText(getString(R.string.start_program_at)+autoSetting+getString(R.string.spm));
                }
            }
            tvButton1.setBackgroundDrawable(gdGreen);
            tvButton2.setVisibility(View.GONE);
        }

        // Checked after the other states, so when programOver is true its black label replaces
        // whatever they set.
        if(vDB.programOver) { // button1 only is black: program over
            tvButton1.setText(getString(R.string.program_over));
            tvButton1.setBackgroundDrawable(gdBlack);

        }


        // if autostarting piece then only button1 is stop piece
        if (autoSetting > 0) {
            tvButton2.setVisibility(View.GONE);
        }

        // Like printLoop, this one-shot 100 ms timer calls buttonLoop again from onFinish, so the
        // labels follow VDB state changes from button presses within about a tenth of a second.
        buttonTimer =  new CountDownTimer(100, 100) { // looping every 100ms
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                buttonLoop();
            }
        }.start();

    }
    
    boolean martinMode;
    //==========================================================================
    boolean normalLayout;
    /**
     * After getLayoutSetting with a stored value of 0 to 3, exactly one of the four layout flags
     * is true; the nextscreen menu item rotates which one, and saveSettings stores it back as 0 to
     * 3.
     */
    boolean strokeLayout;
    boolean useBlackBackground;
    boolean raceLayout;
    /**
     * Set when switching layouts from the menu so printScreen, printGPSButton and
     * printStrokeDetected stop touching the old views; onCreateView clears it.
     */
    boolean stopPrintScreen;
    boolean orientationPortrait;
    int background;
    String GPSSetting,demoMode,dataFormatSetting;
    boolean shareWorkout;
    String name,club,email,distanceString,speedString;

    boolean firstTimeUser;
    boolean screenVisibleNow;
    /**
     * Mirrors vDB.startingAnotherActivity: true after any options-menu choice until the next
     * onResume.
     */
    boolean startingAnotherActivity;
         

    Menu menu;
    View rootView; 
    LinearLayout linearLayoutWrapper;
    LinearLayout ergActiveLayout;
    GlobalState gs;

    TextView tvButton1, tvButton2,tvStrokeCountText,tvHeartRateText,tvCaloriesText;
    GradientDrawable gdBlue, gdGreen, gdOrange, gdRed, gdTransparent, gdBlack;
    String[] choiceTitleRow, choiceTitleRow5;


    // Dashboard boxes: each box has a data view, a title view and a layout (up to 8 boxes)
    TextView dataTV[] = new TextView[8];
    TextView titleTV[] = new TextView[8];
    LinearLayout boxLL[] = new LinearLayout[8];

    // following 2 variables hold user's choice for the data shown in each box
    int userChoiceRow[] = new int[8];
    int userChoiceRow5[] = new int[8];
    
    // true when the 5 box layout is shown
    boolean layout5 = false;

    //==========================================================================
    public void initializeView() {

        int boxID, titleID, dataID;

        // View ids are looked up by name, from dashboard_data0 to dashboard_data7 with matching
        // title and box names; later loops null-check each slot because a layout with fewer boxes
        // does not define every name.
        for (int i = 0; i <=7; i++ ) {
            dataID = getResources().getIdentifier("dashboard_data" + i, "id", rootView.getContext().getPackageName());
            titleID = getResources().getIdentifier("dashboard_title" + i, "id", rootView.getContext().getPackageName());
            boxID = getResources().getIdentifier("dashboard_box" + i, "id", rootView.getContext().getPackageName());
            dataTV[i] = (TextView) rootView.findViewById(dataID);
            titleTV[i] = (TextView) rootView.findViewById(titleID);
            boxLL[i] = (LinearLayout) rootView.findViewById(boxID);
            if(boxLL[i] != null) { boxLL[i].setOnLongClickListener(this); }

        }
                
        // Loaded from the same array resources that the long-press dialogs list.
        choiceTitleRow = getResources().getStringArray(R.array.dashboard_choices_row);
        choiceTitleRow5 = getResources().getStringArray(R.array.dashboard_choices_row_all);

        settingsFile = MainActivity.settingsFile;

        // set defaults for user selection of dashboard boxes for 8 piece or 5 piece layout, rowing version of dashboard
        for (int i = 0; i <= 3; i++) { userChoiceRow[i] = i;}
        // Boxes 0 to 3 always show choices 0 to 3; boxes 4 to 7 read their saved index, default 0
        // to 3, and printScreen adds 4 to it, so by default they show cases 4 to 7: average speed,
        // clock, stroke count and calories.
        for (int i = 4; i <= 7; i++) { userChoiceRow[i] = (int) settingsFile.getLong("userChoiceRow"+i, i-4);}
        // The five-box layout stores indices straight into the full list; the defaults show stroke
        // rate, elapsed time, distance, last-10 speed and average speed in boxes 0 to 4.
        for (int i = 0; i <= 4; i++) { userChoiceRow5[i] = (int) settingsFile.getLong("userChoiceRow5"+i, i);}


        int black = getResources().getColor(R.color.black);
        int white = getResources().getColor(R.color.white);
        // useBlackBackground swaps the pair: black background with white text, or white background
        // with black text.
        int backgroundColor = useBlackBackground ? black : white;
        int dashboardColor = useBlackBackground ? white: black;
        for (int i = 0; i <= 7; i++ ) {
            if(titleTV[i] != null) {
                titleTV[i].setTextColor(dashboardColor);
            }
        }
        for (int i = 0; i <= 7; i++ ) {
            if(dataTV[i] != null) {
                dataTV[i].setTextColor(dashboardColor);
            }
        }

        // Header strips, the two status-light images and the main layout take the background color
        // only if the current layout contains them.
        if(rootView.findViewById(R.id.dashboard_box0_header) != null) {
            rootView.findViewById(R.id.dashboard_box0_header).setBackgroundColor(backgroundColor);
        }
        if(rootView.findViewById(R.id.dashboard_box1_header) != null) {
            rootView.findViewById(R.id.dashboard_box1_header).setBackgroundColor(backgroundColor);
        }
        if(rootView.findViewById(R.id.dashboard_box2_header) != null) {
            rootView.findViewById(R.id.dashboard_box2_header).setBackgroundColor(backgroundColor);
        }
        if(rootView.findViewById(R.id.dashboard_box3_header) != null) {
            rootView.findViewById(R.id.dashboard_box3_header).setBackgroundColor(backgroundColor);
        }
        if(rootView.findViewById(R.id.strokeButton) != null) {
            rootView.findViewById(R.id.strokeButton).setBackgroundColor(backgroundColor);
        }
        if(rootView.findViewById(R.id.GPSButton) != null) {
            rootView.findViewById(R.id.GPSButton).setBackgroundColor(backgroundColor);
        }
        if(rootView.findViewById(R.id.mainlayout) != null) {
            rootView.findViewById(R.id.mainlayout).setBackgroundColor(backgroundColor);
        }
    }

    //========================================================================
    public void initializeButtons() {
        // initialize buttons

        tvButton1 =(TextView) rootView.findViewById(R.id.button1);
        tvButton2 =(TextView) rootView.findViewById(R.id.button2);
        // button1 gets both handlers: a tap goes to vDB.button1Pressed through onClick and a long
        // press opens the autostart settings; button2 handles taps only.
        tvButton1.setOnLongClickListener(this);
        tvButton1.setOnClickListener(this);
        tvButton2.setOnClickListener(this);

        // gradients for button backgrounds
        gdGreen = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xff1c881c,0xff156615});
        // Corner radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // each button has rounded top corners of 30 by 15 and square bottom corners; the stroke
        // uses the top gradient color.
        gdGreen.setCornerRadii(new float[]{30, 15,30, 15,0, 0, 0, 0});
        gdGreen.setStroke(2,0xff1c881c);
		
        gdRed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xffff5510,0xffff0510});
        gdRed.setCornerRadii(new float[]{30, 15,30, 15,0, 0, 0, 0});
        gdRed.setStroke(2,0xffff5510);

        gdBlue = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xff0064bf,0xff004f96});
        gdBlue.setCornerRadii(new float[]{30, 15,30, 15,0, 0, 0, 0});
        gdBlue.setStroke(2,0xff0064bf);

        gdBlack = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xff000000,0xff222222});
        gdBlack.setCornerRadii(new float[]{30, 15,30, 15,0, 0, 0, 0});
        gdBlack.setStroke(2,0xff000000);    

        gdOrange = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xffffb300,0xffed7710});
        gdOrange.setCornerRadii(new float[]{30, 15,30, 15,0, 0, 0, 0});
        gdOrange.setStroke(2,0xffffb300);
        
        // fully transparent gradient
        gdTransparent = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00ffffff,0x00ffffff});
        // Both gradient stops and the stroke have zero alpha, so this drawable paints nothing
        // visible.
        gdTransparent.setCornerRadii(new float[]{15, 15,15, 15,0, 0, 0, 0});
        gdTransparent.setStroke(2,0x00ffffff);    
    }

    
    @Override
    public void onClick(View view) { 
        // Only the two buttons act here; the workout-bar cells also register this listener but
        // their ids fall to default.
        switch (view.getId()) {
            case R.id.button1:
                vDB.button1Pressed(); break;
            case R.id.button2:
                vDB.button2Pressed(); break;
            default: break;
        }
    }

    boolean autoDirection, autoSense;
    int last_longitude,last_latitude,raw;


    public void printScreen() {

        // If vDB is still null, printScreen waits 200 ms once, on the calling thread, before
        // building a fresh VDB.
        if (vDB  == null) {
            try { Thread.sleep(200); }  catch (Exception exError) {};
        }

        // A new VDB is stored in MainActivity.vDB and copied here; a failing constructor or a
        // still-null result ends with an ArithmeticException carrying the message shown.
        if (vDB  == null) {
            try {
                MainActivity.vDB = new VDB();
            }
            catch (Exception exError) {
                throw new ArithmeticException("MainActivity.vDB = newVDB() fails");
            };


            vDB = MainActivity.vDB;
            if (vDB == null) {

                throw new ArithmeticException("tried sleeping and then tried for new VDB but VDB is still null "+MainActivity.madeNewVDB);
            }
        }
        // The box background is rebuilt on every tick from the current color choice: top corners
        // rounded by 10, square bottom, and a stroke in the same color so the edge blends in.
        int black = getResources().getColor(R.color.black);
        int white = getResources().getColor(R.color.white);
        int backgroundColor = useBlackBackground ? black : white;
        int dashboardColor = useBlackBackground ? white: black;
        GradientDrawable boxBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {backgroundColor,backgroundColor});
        boxBackground.setCornerRadii(new float[]{10, 10,10, 10,0, 0, 0, 0});
        boxBackground.setStroke(2,backgroundColor);

        // Skips the boxes after a layout switch until the new view is built; the vDB check above
        // still runs first.
        if(stopPrintScreen) {
            return;
        }

        // Highest box index per layout: 7 for eight boxes, 4 for five, 3 for race and 0 for
        // stroke, which shows only box 0.
        int maxBoxIteration = 0;
        if(normalLayout) maxBoxIteration = 7;
        if(strokeLayout) maxBoxIteration = 0;
        if(raceLayout) maxBoxIteration = 3;
        if(layout5) maxBoxIteration = 4;

        for (int i = 0; i <= maxBoxIteration; i++ ) {
            int choice = 0;
            // Maps the box to a case below. Eight boxes: boxes 0 to 3 use their fixed index, boxes
            // 4 to 7 add 4, so a saved 2 in box 6 selects case 6, stroke count. Five boxes use the
            // full-list index as stored. Race and stroke use userChoiceRow, whose first four
            // entries are always 0 to 3.
            if(normalLayout) {
                if (i >= 4) { choice = userChoiceRow[i] + 4; } else { choice = userChoiceRow[i];}
            }
            if(layout5) { choice = userChoiceRow5[i];}
            if(strokeLayout || raceLayout) { choice = userChoiceRow[i]; }
            // Resetting each box to the plain background on every tick means a box-level tint from
            // case 1 or 2 disappears as soon as its condition stops holding.
            boxLL[i].setBackgroundDrawable(boxBackground);

            switch (choice) {
                case 0:
                    // vDB.printStroke runs before rateString is read.
                    vDB.printStroke();
                    titleTV[i].setText(getString(R.string.stroke_rate));dataTV[i].setText(vDB.rateString); break;

                case 1:
                    titleTV[i].setText(getString(R.string.elapsed_time));
                    // While a piece is held, this and the following cases show the saved strings
                    // in place of the live ones.
                    if (!vDB.holdPiece) { dataTV[i].setText(vDB.elapsedTimeString); } else {dataTV[i].setText(vDB.savedElapsedTimeString); }
                    dataTV[i].setTextColor(dashboardColor); titleTV[i].setTextColor(dashboardColor);
                    // During a selected program the elapsed-time box is tinted with the current
                    // interval's effort color, but only for time intervals; case 2 does the same
                    // for distance intervals. Opacity 128 makes the tint about half transparent.
                    if(gs.workoutSelected && vDB.doingProgram) {
                        Interval currentInterval = gs.intervalList.get(vDB.activeIntervalNum);
                        if(currentInterval.getType() == 0) { // time interval
                            GradientDrawable gd = getIntervalGradient(currentInterval.getEffort(), false,128, true);
                            // In the eight-box layout only the data text gets the tint; in the
                            // other layouts the whole box does.
                            if (normalLayout) {
                                dataTV[i].setBackgroundDrawable(gd);
                            } else {
                                boxLL[i].setBackgroundDrawable(gd);
                            }
                            dataTV[i].setTextColor(dashboardColor);
                            titleTV[i].setTextColor(dashboardColor);
                        }
                    }
                    break;
                case 2:
                    // The title carries the unit label chosen in getDistanceSetting, km by
                    // default.
                    titleTV[i].setText(getString(R.string.distance) + "(" + distanceString + ")");
                    if (!vDB.holdPiece) { dataTV[i].setText(vDB.cumDistanceString); } else { dataTV[i].setText(vDB.savedCumDistanceString); } // piece training mode
                    dataTV[i].setTextColor(dashboardColor);
                    titleTV[i].setTextColor(dashboardColor);
                    if(gs.workoutSelected && vDB.doingProgram) {
                        Interval currentInterval = gs.intervalList.get(vDB.activeIntervalNum);
                        if(currentInterval.getType() == 1) { // distance interval
                            GradientDrawable gd = getIntervalGradient(currentInterval.getEffort(), false,128, true);
                            if (normalLayout) {
                                dataTV[i].setBackgroundDrawable(gd);
                            } else {
                                boxLL[i].setBackgroundDrawable(gd);
                            }
                            dataTV[i].setTextColor(dashboardColor);
                            titleTV[i].setTextColor(dashboardColor);
                        }
                    }
                    break;

                case 3:
                    titleTV[i].setText(getString(R.string.last10) + "(" + speedString + ")");
                    if (!vDB.holdPiece) {
                        // Dashes cover three cases: timeQueue[10] still zero, no time change or no
                        // distance change, so last10SpeedString is shown only when both changes
                        // are nonzero and the queue has reached index 10.
                        if (vDB.timeQueue[10] == 0) {
                            dataTV[i].setText("--");
                        } // data map not full yet
                        else {
                            if (vDB.last10TimeChange == 0 || vDB.last10DistanceChange == 0) {
                                dataTV[i].setText("--");
                            } // not moving
                            else {
                                dataTV[i].setText(vDB.last10SpeedString);
                            }
                        }
                    }
                    else { dataTV[i].setText(vDB.savedLast10SpeedString);}
                    break;

                case 4:
                    titleTV[i].setText(getString(R.string.avg_speed) + "(" + speedString + ")");
                    if (!vDB.holdPiece) {dataTV[i].setText(vDB.averageSpeedString); } else { dataTV[i].setText(vDB.savedAverageSpeedString);}
                    break;

                case 5:
                    vDB.printClock(); 
                    // The countdown replaces the clock only when autostart is on, the rate is
                    // above the threshold after having fallen below it, no auto piece is running
                    // yet and vDB.countdownTimer is still positive; for example autoSetting 20,
                    // strokeRate 22 and countdown 3 show 3.
                    if(autoSetting > 0 && vDB.strokeRate > autoSetting && vDB.fellBelowThreshold && !vDB.doingAutoPiece && vDB.countdownTimer > 0) {
                        titleTV[i].setText(getString(R.string.count_down)); dataTV[i].setText(Integer.toString(vDB.countdownTimer));                
                    }
                    else {
                        // Otherwise a held piece under autostart shows rest time, and any other
                        // state shows the wall clock from currentTimeString after vDB.printClock.
                        if(autoSetting > 0 && vDB.holdPiece) {
                            titleTV[i].setText(getString(R.string.rest_time)); dataTV[i].setText(vDB.restTimeString);
                        }
                        else {
                            titleTV[i].setText(getString(R.string.clock));  dataTV[i].setText(vDB.currentTimeString);
                        }
                    } 
                    break; 
                        
                case 6:
                    titleTV[i].setText(getString(R.string.stroke_count)); 
                    if(!vDB.holdPiece) {
                        // Live counts are relative to the piece: the offset is subtracted, so
                        // strokeCount 250 with offset 200 shows 50.
                        dataTV[i].setText(Long.toString(vDB.strokeCount-vDB.offset_strokeCount));
                    }
                    else {
                        dataTV[i].setText(vDB.savedStrokeCount);
                    }
                    break;
                case 7:
                    titleTV[i].setText(getString(R.string.calories));
                    if(!vDB.holdPiece) {
                        // Calories since the offset are shown as a whole number by truncation, so
                        // 123.9 shows 123.
                        dataTV[i].setText((int) (vDB.cumCalories-vDB.offset_cumCalories)+""); 
                    }
                    else {
                        dataTV[i].setText(vDB.savedCalories);
                    }
                    break;
                        
                 case 8:
                     titleTV[i].setText(getString(R.string.calories_hr));
                     if(!vDB.holdPiece) {
                         dataTV[i].setText(vDB.caloriesPerHour + "");
                     }
                     else {
                         dataTV[i].setText(vDB.savedCaloriesPerHour);
                     }
                    break;
                        
                case 9:
                    titleTV[i].setText(getString(R.string.watts)); 
                    if(!vDB.holdPiece) {
                        dataTV[i].setText((int) vDB.joules + "");
                    }                      
                    else {
                        dataTV[i].setText(vDB.savedJoules);
                    }
                    break;
                case 10:
                    titleTV[i].setText(getString(R.string.donuts));
                    // Calories since the offset divided by 310 and rounded to one decimal: 500
                    // gives 1.6129, times 10 is 16.129, rounded 16, shown as 1.6. It is computed
                    // even while held, but the saved string is shown then.
                    double numDonuts = Math.round((vDB.cumCalories-vDB.offset_cumCalories)/310d * 10d) / 10d;
                    if(!vDB.holdPiece) {
                        dataTV[i].setText(numDonuts + "");
                    }
                    else {
                        dataTV[i].setText(vDB.savedDonuts);
                    }
                    break;

                case 11:
                    titleTV[i].setText(getString(R.string.heart_rate));
                    if(!vDB.holdPiece) {
                        dataTV[i].setText(vDB.heartRateText + "");
                    }
                    else {
                        dataTV[i].setText(vDB.savedHeartRateText);
                    }
                    break;

                case 12:
                    titleTV[i].setText(getString(R.string.repetition));
                    // repetitionNum counts from 0, so the box shows it one-based.
                    dataTV[i].setText((vDB.repetitionNum + 1) + "");
                    break;

                case 13:
                    // The target comes from the active interval only while a selected program
                    // runs; a target of zero or less shows the none text.
                    if(gs.workoutSelected && vDB.doingProgram) {
                        Interval currentInterval = gs.intervalList.get(vDB.activeIntervalNum);
                        titleTV[i].setText(getString(R.string.target_stroke));
                        if(currentInterval.getTargetStroke() > 0) {
                            dataTV[i].setText(currentInterval.getTargetStroke()+"");
                        }
                        else {
                            dataTV[i].setText(getString(R.string.none));
                        }
                    }
                    else {
                        titleTV[i].setText(getString(R.string.target_stroke));
                        dataTV[i].setText(getString(R.string.none));
                    }
                    break;
                        
                default: break;
            }

            // make sure all lines of text are contained in the box
            if(dataTV[i].getLineCount() > 1) {
                float textsize = dataTV[i].getTextSize();
                // On each tick a wrapped text view loses 5% of its pixel size, truncated to an
                // int, so it shrinks step by step until it fits on one line: 40 px becomes 38,
                // then 36. This method never enlarges them again.
                dataTV[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(textsize * .95));
            }
            if(titleTV[i].getLineCount() > 1) {
                float textsize = titleTV[i].getTextSize();
                titleTV[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(textsize * .95));
            }



        }


    }

    public void printGPSButton() {

        // shows the GPS status color reported by vDB
        if(stopPrintScreen) {
            return;
        }

        // vDB.printGPSButton runs before vDB.GPSButton is read; only the eight-box layout shows
        // the GPS light, and a value other than the five color names leaves the image as it was.
        vDB.printGPSButton();

        ImageView GPSbuttonImageView = (ImageView) rootView.findViewById(R.id.GPSButton);

        if(normalLayout) {
            if(vDB.GPSButton == "RED") {
                GPSbuttonImageView.setImageResource(R.drawable.redbutton);
            }
            else if(vDB.GPSButton == "ORANGE") {
                GPSbuttonImageView.setImageResource(R.drawable.orangebutton);
            }
            else if(vDB.GPSButton == "YELLOW") {
                GPSbuttonImageView.setImageResource(R.drawable.yellowbutton);
            }
            else if(vDB.GPSButton == "BLUE") {
                GPSbuttonImageView.setImageResource(R.drawable.bluebutton);
            }
            else if(vDB.GPSButton == "GREEN") {
                GPSbuttonImageView.setImageResource(R.drawable.greenbutton);
            }
        }
        
    }


   public void printStrokeDetected() {

       if(stopPrintScreen) {
           return;
       }

       ImageView strokeDetectedButtonImageView = (ImageView) rootView.findViewById(R.id.strokeButton);

       // The stroke light is green while vDB reports a detected stroke and red otherwise, again
       // only in the eight-box layout.
       if (vDB.strokeDetected) {
           if(normalLayout) {
               strokeDetectedButtonImageView.setImageResource(R.drawable.greenbutton);
           }
       }
       else {
           if(normalLayout) {
               strokeDetectedButtonImageView.setImageResource(R.drawable.redbutton);
           }
       }
   }

    public void getSettings() {
 
        getDistanceSetting();
        getSpeedSetting();
        getDirectionSetting();
        getAxisSetting();
        getSensitivitySetting();
        getGPSSetting(); // will be used for demo mode
        getTimeFormatSetting();
        getCaloriesSetting();
        // getBoat must run before getHRSetting, which reads the boatClass that getBoat sets.
        getBoat(); // choose boat
        getHRSetting(); // whether to show hr beating heart in info bar 
        getNames();
        getFirstTimeUser();
        getAutoSetting();
        getMyID();
        getBackground();
        getRawSetting();
        // The layout flags are re-read here too, so a layout saved by the nextscreen item or
        // elsewhere is picked up on resume.
        getLayoutSetting();
        getSynchronizedHistory();
        getMessageNumber();
        getDataFormatSetting();
        getWeight();
        getSpeechSettings();
        // A stored 1 selects the black background; any other value, including the default 0, keeps
        // white.
        int dashboardColor = (int) settingsFile.getLong("dashboardColorSetting", 0);
        useBlackBackground =  dashboardColor == 1;
    }




    public void getDistanceSetting() {

        settingsFile = MainActivity.settingsFile;
        // Default 1 selects kilometers. Each case pairs a factor from meters to the shown unit
        // with its label: 1 m is 0.001 km, 3.281 ft or about 0.000621 mi.
        distanceSetting = (int) settingsFile.getLong("distanceSetting", 1);

        // An index outside 0 to 4 leaves the previous factor and label in place.
        switch(distanceSetting) {
            case 0:
                distanceMultiplier = 1.0;
                distanceString = getString(R.string.m);
                break;
            case 1:
                distanceMultiplier = .001;
                distanceString = getString(R.string.km);
                break;
            case 2:
                distanceMultiplier = 3.281;
                distanceString = getString(R.string.ft);
                break;
            case 3:
                distanceMultiplier = .0006215040397762585;
                distanceString = getString(R.string.mi);
                break;
            case 4:
                distanceMultiplier = .0;
                distanceString = getString(R.string.ps);
                break;
        }
    }
    
    public void getSpeedSetting() {

        settingsFile = MainActivity.settingsFile;
        // Default 1 selects km/h. Rate units are factors on m/s: 1 m/s is 3.6 km/h, 3.281 ft/s or
        // about 2.237 mph; cases 4 to 6 store the reference distances 500, 1000 and 1609 m for the
        // per-distance labels, and case 7 is per stroke.
        speedSetting = (int) settingsFile.getLong("speedSetting", 1);

        switch(speedSetting) {
            case 0:
                speedMultiplier = 1.0;
                speedString = getString(R.string.m_s);
                break;
            case 1:
                speedMultiplier = 3.6;
                speedString = getString(R.string.km_hr);
                break;
            case 2:
                speedMultiplier = 3.281;
                speedString = getString(R.string.ft_s);
                break;
            case 3:
                speedMultiplier = 2.237414543194531;
                speedString = getString(R.string.mi_hr);
                break;
            case 4:
                speedMultiplier = 500.0;
                speedString = getString(R.string.m500);
                break;
            case 5:
                speedMultiplier = 1000.0;
                speedString = getString(R.string.per_km);
                break;
            case 6:
                speedMultiplier = 1609.0;
                speedString = getString(R.string.per_mi);
                break;
            case 7:
                speedMultiplier = 1.0;
                speedString = getString(R.string.m_per_str);
                break;
        }
    }
       

    public void getDirectionSetting() {
        
        autoDirection = false;
        
        settingsFile = MainActivity.settingsFile;
        // The stored directionSetting encodes direction and sensor axis together: even values 0, 2
        // and 4 face the bow, odd values 1, 3 and 5 face the stern, and 6 faces the bow with
        // autoDirection on. getAxisSetting decodes the axis from the same key.
        int direction = (int) settingsFile.getLong("directionSetting", 0);

        switch(direction) {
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
                break;                    
        }
    }

    public void getAxisSetting() {
        
        // the axis is derived from the same stored setting as the direction
        settingsFile = MainActivity.settingsFile;
        // Pairs map to one axis: 0 and 1 Z, 2 and 3 Y, 4 and 5 X, and 6 Z, so for 0 to 5 the index
        // is twice the axis number (Z 0, Y 1, X 2) plus the direction bit.
        axis = (int) settingsFile.getLong("directionSetting", 0);
      
        switch(axis) {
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
            case 6:
                axisSetting = "Z-AXIS";
                break;
        }
       
    }
    
    
    
    public void getSensitivitySetting() {
        
        settingsFile = MainActivity.settingsFile;
        // The local variable shadows the double field: this.sensitivitySetting gets the factor
        // while the int field sensitivity keeps the raw index. Indices 3 and 4 both use 0.75 and
        // differ only in setting autoSense or martinMode; both flags are cleared first so at most
        // one ends true.
        int sensitivitySetting = (int) settingsFile.getLong("sensitivitySetting", 0);
        autoSense = false;
        martinMode = false;
        switch(sensitivitySetting) {
            case 0:
                this.sensitivitySetting = 1.0;
                break;
            case 1:
                this.sensitivitySetting = 2.0;
                break;
            case 2:
                this.sensitivitySetting = 3.0;
                break;
            case 3:
                this.sensitivitySetting = .75;
                autoSense = true;
                break; 
            case 4:
                this.sensitivitySetting = .75;
                martinMode = true;
                break;
                        
        }
        sensitivity = sensitivitySetting;

    }

    public void getGPSSetting() {

        settingsFile = MainActivity.settingsFile;
        // Modes: 0 and 1 turn GPS on with minimum travel 10, with sharing for 0 only; 2 turns GPS
        // off; 3 turns it on with 50 and sharing; 4 is demo mode with GPS on and a 0.96
        // multiplier. Mode 2 leaves minTravelDistance and GPSmultiplier at their earlier values.
        int GPSSetting = (int) settingsFile.getLong("GPSSetting", 0);
         switch(GPSSetting) {
            case 0:
                this.GPSSetting = "ON";
                demoMode = "OFF";
                shareWorkout = true;
                minTravelDistance = 10;
                GPSmultiplier = 1.0;
                break;
            case 1:
                this.GPSSetting = "ON";
                demoMode = "OFF";
                shareWorkout = false;
                minTravelDistance = 10;
                GPSmultiplier = 1.0;
                break;
            case 2:
                this.GPSSetting = "OFF";
                demoMode = "OFF";
                shareWorkout = false;
                break;
            case 3:
                this.GPSSetting = "ON";
                demoMode = "OFF";
                shareWorkout = true;
                minTravelDistance = 50;
                GPSmultiplier = 1.0;
                break;
            case 4:
                this.GPSSetting = "ON";
                demoMode = "ON";
                shareWorkout = false;
                minTravelDistance = 10;
                GPSmultiplier = .96;
                break;
        }
    }

    public void getTimeFormatSetting() {
      
        settingsFile = MainActivity.settingsFile;
        int timeformat = (int) settingsFile.getLong("timeformatSetting", 0);

        switch(timeformat) {
            case 0:
                timeformatSetting = "12 hour"; break;
            case 1:
                timeformatSetting = "24 hour"; break;
        }
    }
    
    boolean showBeatingHeart;
    public void getHRSetting() {
        
        settingsFile = MainActivity.settingsFile;
        // Starts from ON with the heart shown; only setting 0 turns both off, and settings 1 and 2
        // both end as ON.
        int HRSetting = (int) settingsFile.getLong("HRSetting", 0);
        this.HRSetting = "ON";  
        showBeatingHeart = true;
        
        if(boatClass != "rowing" && HRSetting == 1) { HRSetting = 2; } // outside rowing, setting 1 is treated as setting 2

        switch(HRSetting) {
            case 0:
                this.HRSetting = "OFF";
                showBeatingHeart = false;
                break;   
            case 1:
                this.HRSetting = "ON";
                showBeatingHeart = true;
                break;   
            case 2:
                break;
        }
    }

    public void getNames() {
         
        settingsFile = MainActivity.settingsFile;
        name = settingsFile.getString("name", "");   
        club = settingsFile.getString("club", "");  
        email = settingsFile.getString("email", ""); 
    }       
         
    public void getFirstTimeUser() {
         
        settingsFile = MainActivity.settingsFile;
        firstTimeUser = settingsFile.getBoolean("firstTimeUser", true);
    }
         

    
    //========================================================
    public void getAutoSetting() {

        settingsFile = MainActivity.settingsFile;
        // Maps the list index to a stroke-rate threshold in strokes per minute, the spm value
        // buttonLoop shows: 0 is manual start, 1 to 13 go from 12 to 36 in steps of 2, then 40,
        // 45, 50 and 60. Other indices leave the previous value.
        int setting = (int) settingsFile.getLong("autoSetting", 0);

        switch (setting) {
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

    
        // Timed-distance index to meters; 0 means none, and 9 to 11 give 1609, 3218 and 4827.
        setting = (int) settingsFile.getLong("timeddistanceSetting", 0);

        switch (setting) {
            case 0:
                timeddistanceSetting = 0;
                break;
            case 1:
                timeddistanceSetting = 250;
                break;
            case 2:
                timeddistanceSetting = 500;
                break;
            case 3:
                timeddistanceSetting = 1000;
                break;
            case 4:
                timeddistanceSetting = 1500;
                break;
            case 5:
                timeddistanceSetting = 2000;
                break;
            case 6:
                timeddistanceSetting = 3000;
                break;
            case 7:
                timeddistanceSetting = 4000;
                break;
            case 8:
                timeddistanceSetting = 5000;
                break;
            case 9:
                timeddistanceSetting = 1609;
                break; // 1 mile
            case 10:
                timeddistanceSetting = 3218;
                break;
            case 11:
                timeddistanceSetting = 4827; 
                        break; // 3 mile
        }

    
        // Countdown index to 0, 3, 5 or 10, and countdownTimer starts from that value on each
        // load.
        setting = (int) settingsFile.getLong("countdownSetting", 0);

        switch (setting) {
            case 0:
                countdownSetting = 0;
                break;
            case 1:
                countdownSetting = 3;
                break;
            case 2:
                countdownSetting = 5;
                break;
            case 3:
                countdownSetting = 10;
                break;
        }
        countdownTimer = countdownSetting;

        setting = (int) settingsFile.getLong("soundSetting", 0);

        // soundSetting keeps the raw stored index without mapping.
        soundSetting = setting;

    }
    //==========================================================================
    public void getBoat() {
         
         // Rowing boats keep minStrokeTime 1000 and get a velocity factor and boatClass "rowing",
         // for example 1.00 for an 8+ and 1.25 for a 1x; Dragon, Kayak and Canoe lower
         // minStrokeTime and keep velocityNormalize 0 and an empty boatClass.
         minStrokeTime = 1000;
            
         settingsFile = MainActivity.settingsFile;
         int boat = (int) settingsFile.getLong("boatSetting", 0);
         
         velocityNormalize = 0;
         boatClass = "";
         
         switch(boat) {
             case 0:
                 this.boat = "1x";  velocityNormalize = 1.25; boatClass = "rowing"; break;
             case 1:
                 this.boat = "2x";  velocityNormalize = 1.16; boatClass = "rowing"; break;
             case 2:
                 this.boat = "4x";  velocityNormalize = 1.04; boatClass = "rowing"; break;
             case 3:
                 this.boat = "8+";  velocityNormalize = 1.00; boatClass = "rowing"; break;
             case 4:
                 this.boat = "4+";  velocityNormalize = 1.12; boatClass = "rowing"; break;
             case 5:
                 this.boat = "4-";  velocityNormalize = 1.09; boatClass = "rowing"; break;
             case 6:
                 this.boat = "2+";  velocityNormalize = 1.22; boatClass = "rowing"; break;
             case 7:
                 this.boat = "2-";  velocityNormalize = 1.19; boatClass = "rowing"; break;         
             case 8:
                 this.boat = "Dragon"; minStrokeTime = 500; break;   
             case 9:
                 this.boat = "Kayak"; minStrokeTime = 400;  break;
             case 10:
                 this.boat = "Canoe";  minStrokeTime = 400;  break;
             case 11:
                  this.boat = "Other"; 
                break;
         }
        
         // The boat name is written back under the key boat on every settings load.
         SharedPreferences.Editor editor = settingsFile.edit();
         editor.putString("boat", this.boat);
         editor.commit(); 
    }

    
    public void getMyID() {
        
        settingsFile = MainActivity.settingsFile;
        // Keeps the last 16 decimal digits: 12345678901234567 becomes 2345678901234567. The
        // trimmed value is saved back, so later loads leave it unchanged.
        myID = settingsFile.getLong("myID",0);
        
        // keep at most 16 digits of the ID
        myID = myID % 10000000000000000L;
        
        SharedPreferences.Editor editor = settingsFile.edit();
        editor.putLong("myID", myID);
        editor.commit();
    }
    
    public void getMessageNumber() {

        settingsFile = MainActivity.settingsFile;
        messageNumber = (int) settingsFile.getLong("messageNumber", 0);
    }  

    public void getBackground() {

     settingsFile = MainActivity.settingsFile;
     background = (int) settingsFile.getLong("backgroundSetting", 0);

    }
  
    boolean strokeDataCapture;
    public void getRawSetting() {
        
        settingsFile = MainActivity.settingsFile;
        // raw keeps the stored index and rawSetting the mapped value: 0 means no capture, 1 to 6
        // give 1, 2, 5, 10, 20 and 30, and 7 gives 5 with strokeDataCapture true. The raw-data
        // menu item mails a file only when rawSetting is above 0.
        int setting = (int) settingsFile.getLong("rawSetting", 0);
        raw = setting;
        strokeDataCapture = false; // adjusted to true if capture stroke 

        
        switch(setting) {
            case 0:
                // stop data capture
                rawSetting = 0; break;       
            case 1:
                rawSetting = 1; break;
            case 2:
                rawSetting = 2; break;
            case 3:
                rawSetting = 5; break;
            case 4:
                rawSetting = 10; break;
            case 5:
                rawSetting = 20; break;
            case 6:
                rawSetting = 30; break;
            case 7:
                rawSetting = 5; strokeDataCapture = true; break;
        }   
        
    }

    public void getLayoutSetting() {

        // All flags are cleared first so exactly one is set for values 0 to 3; any other stored
        // value leaves all four false.
        normalLayout = false;
        strokeLayout = false;
        raceLayout = false;
        layout5 = false;

        settingsFile = MainActivity.settingsFile;
        int setting = (int) settingsFile.getLong("layoutSetting", 0);
        // layouts: 0 normal (8 boxes), 1 five boxes, 2 race (4 boxes), 3 stroke


        switch(setting) {
            case 0:
                normalLayout = true;
                break;
            case 1:
                layout5 = true;
                break;
            case 2:
                raceLayout = true;
                break;
            case 3:
                strokeLayout = true;
                break;
            }
     }
    
    boolean synchronizedHistory;
    public void getSynchronizedHistory() {
        
    settingsFile = MainActivity.settingsFile;
    // Only 1 turns synchronized history on and 0 turns it off; other values keep the previous
    // state.
    int setting = (int) settingsFile.getLong("synchronizedHistory", 0);
    switch(setting) {
        case 0:
            synchronizedHistory = false; break;
        case 1:
            synchronizedHistory = true; break;
        }
 
    }
    
    public void getDataFormatSetting() {
        
    settingsFile = MainActivity.settingsFile;
    // Export format index 0 to 2 becomes the text csv, gpx or both.
    int setting = (int) settingsFile.getLong("formatSetting", 0);
    switch(setting) {
        case 0:
            dataFormatSetting = "csv"; break;
        case 1:
            dataFormatSetting = "gpx"; break;
        case 2:
            dataFormatSetting = "csv and gpx"; break;
        }
 
    }
    
    public void getWeight() {

        settingsFile = MainActivity.settingsFile;
        // The index selects from a 20-entry weight table; the default 8 gives 175, and an index
        // outside 0 to 19 throws ArrayIndexOutOfBoundsException.
        int userChoiceValue = (int) settingsFile.getLong("weightSetting",8);
        
        int[] choice = {90,100,110,120,130,145,155,165,175,185,200,210,220,230,
       240,255,265,275,285,300};

        weight = choice[userChoiceValue];
  
    } 
       
    public void getCaloriesSetting() {
  
    settingsFile = MainActivity.settingsFile;
    // Which calorie measure is chosen: total, per hour or donuts.
    int setting = (int) settingsFile.getLong("caloriesSetting", 0);
    switch(setting) {
        case 0:
            caloriesSetting = "calories"; break;
        case 1:
            caloriesSetting = "calories/hr"; break;
        case 2:
            caloriesSetting = "donuts"; break;
        }
 
    }


    public void getSpeechSettings() {

        settingsFile = MainActivity.settingsFile;
        // speakData reads speakDataSelection as stored; the frequency index picks 0, 5, 10, 20, 40
        // or 60 seconds between readouts, with 0 meaning silent, and an index above 5 throws
        // ArrayIndexOutOfBoundsException.
        speakDataSelection = (int) settingsFile.getLong("speakDataSelectionSetting", 0);
        int speakDataFrequencySelection = (int) settingsFile.getLong("speakDataFrequencySetting", 0);
        int[] speakDataFrequencyArray = {0,5,10,20,40,60};
        speakDataFrequency = speakDataFrequencyArray[speakDataFrequencySelection];

    }
    //==========================================================================
    // methods for menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears because onCreateView called setHasOptionsMenu; this adds the dashboard
        // items.
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.dashboard_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Always returned as true, so every item, handled or not, is reported as consumed.
        boolean dontCallBaseClass = true;
        Intent anotherActivityIntent;
        Bundle extras;


        // Handle item selection

        startingAnotherActivity = vDB.startingAnotherActivity = true; // set to false when comes back

        // Before this check, every item marks that another activity is starting, in this fragment
        // and in vDB; onResume clears both. This item opens SettingsAutoStart with callingActivity
        // 0, the same as a long press on button1.
        if (item.getItemId() == R.id.autostartsettings) {

            anotherActivityIntent = new Intent(getActivity(), SettingsAutoStart.class);
            extras = new Bundle();
            extras.putInt("callingActivity", 0);
            anotherActivityIntent.putExtras(extras);
            startActivity(anotherActivityIntent);

        }

        // Moves MainActivity's pager to page 1.
        if (item.getItemId() == R.id.option2) {

            ((MainActivity) getActivity()).viewPager.setCurrentItem(1);
        }

        if (item.getItemId() == R.id.option8) {
            // Stops if the activity is gone or closing, since the chooser, toasts and strings
            // below need it.
            if(getActivity() == null || getActivity().isFinishing()) {
                return dontCallBaseClass;
            }

            // While capture is on, vDB builds a mail intent for the current raw CSV and a chooser
            // lets the user pick an app; an IOException shows a toast with the exception text.
            if (rawSetting > 0) {
                try {
                    Intent intent = vDB.emailRawCSV();
                    startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                } catch (IOException e) {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_send_raw_data_file) + e, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.not_capturing_raw_data), Toast.LENGTH_LONG).show();
            }

            // start a new raw data file
            Date dateNow = new Date();
            // Whether or not a file was mailed, a fresh raw file is started: its name stamp
            // follows year-month-day, two underscores, then hour-minute-second, and the data
            // format in use is recorded as the last one.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
            vDB.fileDateString = formatter.format(dateNow);
            try {
                vDB.createRawCSV();
                vDB.lastDataFormatSetting = vDB.dataFormatSetting;
            } catch (IOException e) {
                Toast.makeText(getActivity(), getString(R.string.unable_to_create_raw_data_file) + e, Toast.LENGTH_LONG).show();
            }
        }

       if(item.getItemId() == R.id.nextscreen) {
           // Cycles normal, five-box, race, stroke and back to normal. Drawing stops first so the
           // loops don't write into views that are about to be replaced; then the new flag is
           // saved and MainActivity.redraw is called.
           stopPrintScreen = true;

           if(normalLayout) {
               normalLayout = false;
               layout5 = true;
           }
           else if(layout5) {
               layout5 = false;
               raceLayout = true;
           }
           else if(raceLayout) {
              raceLayout = false;
              strokeLayout = true;
           }
           else if(strokeLayout) {
              strokeLayout = false;
              normalLayout = true;
           }
           saveSettings();

           ((MainActivity) getActivity()).redraw();

       }
       
        if(item.getItemId() == R.id.getInfo) {
            Uri uri = Uri.parse("http://www.rowing-info.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        return dontCallBaseClass;
    }


    @Override
    public boolean onLongClick(View v) {

        // A long press on button1 opens the autostart settings and returns early; other long
        // presses are routed by layout.
        if(v.getId()==R.id.button1) {

            Intent anotherActivityIntent = new Intent(getActivity(), SettingsAutoStart.class);
            Bundle extras = new Bundle();
            extras.putInt("callingActivity", 0);
            anotherActivityIntent.putExtras(extras);
            startActivity(anotherActivityIntent);
            return true;
        }



         // In the five-box layout each box offers the full data list, with the box's current
         // choice preselected.
         if(layout5) { // boxes are 0-4
            switch (v.getId()) {
                case R.id.dashboard_box0:
                    changeDistanceSpeedSettings(0, getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_row_all, userChoiceRow5[0]); break;
                case R.id.dashboard_box1:
                    changeDistanceSpeedSettings(1, getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_row_all, userChoiceRow5[1]); break;
                case R.id.dashboard_box2:
                    changeDistanceSpeedSettings(2, getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_row_all, userChoiceRow5[2]); break;   
                case R.id.dashboard_box3:
                    changeDistanceSpeedSettings(3, getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_row_all, userChoiceRow5[3]); break;  
                case R.id.dashboard_box4:
                    changeDistanceSpeedSettings(4, getString(R.string.select_data_to_be_shown), R.array.dashboard_choices_row_all, userChoiceRow5[4]); break;                
                }
            }
        else {
            // In the other layouts box 2 picks the distance unit, box 3 the speed unit and boxes 4
            // to 7 the data shown; boxes 0 and 1 do nothing.
            switch(v.getId()) {
                    case R.id.dashboard_box2:
                    changeDistanceSpeedSettings(2,getString(R.string.choose_distance_unit),R.array.distance_array, distanceSetting); break;
                    case R.id.dashboard_box3:
                    changeDistanceSpeedSettings(3,getString(R.string.choose_speed_unit),R.array.speed_array, speedSetting); break;
                    case R.id.dashboard_box4:
                    changeDistanceSpeedSettings(4,getString(R.string.select_data_to_be_shown),R.array.dashboard_choices_row, userChoiceRow[4]); break;
                    case R.id.dashboard_box5:
                    changeDistanceSpeedSettings(5,getString(R.string.select_data_to_be_shown),R.array.dashboard_choices_row, userChoiceRow[5]); break;
                    case R.id.dashboard_box6:
                    changeDistanceSpeedSettings(6,getString(R.string.select_data_to_be_shown),R.array.dashboard_choices_row, userChoiceRow[6]); break;
                    case R.id.dashboard_box7:
                    changeDistanceSpeedSettings(7,getString(R.string.select_data_to_be_shown),R.array.dashboard_choices_row, userChoiceRow[7]); break;
            }
        }
        // true is returned for every long press, so no click follows it.
        return true;
    }

    public void changeDistanceSpeedSettings(int buttonBoxSelected, String title, int whichArray, int currentSelection) {

        // Returns without a dialog when the fragment is not attached or its activity is gone or
        // closing.
        if(getActivity() == null || getActivity().isFinishing() || !isAdded() || getContext() == null) {
            return;
        }

        // The arguments go into fields because the anonymous listener below runs later and reads
        // boxSelected and dialogSelection from them.
        boxSelected = buttonBoxSelected;
        dialogTitle = title;
        dialogArray = whichArray;
        dialogSelection = currentSelection;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // single choice dialog for the data shown in the selected box
        builder.setTitle(dialogTitle)
                .setSingleChoiceItems(dialogArray, dialogSelection, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int index) {

                        // Tapping the already selected entry does nothing and keeps the dialog
                        // open. A different entry is stored by box: in the five-box layout into
                        // userChoiceRow5, otherwise box 2 as distanceSetting, box 3 as
                        // speedSetting and boxes 4 to 7 into userChoiceRow.
                        if(dialogSelection != index) {  // they did something different
                            if(layout5) {
                                userChoiceRow5[boxSelected] = index;
                            }
                            else {
                                switch (boxSelected) {
                                    case 2:
                                        distanceSetting = index;
                                        break;
                                    case 3:
                                        speedSetting = index;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        userChoiceRow[boxSelected] = index;
                                        break;
                                }
                            }
                            // Saving then reloading refreshes the multipliers and unit labels from
                            // the new indices; printScreen reads the changed choice arrays
                            // directly on its next tick.
                            saveSettings();
                            getSettings();
                            dialog.dismiss();
                        }
                    }
                })

                // Set the negative/no button click listener
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // An IllegalStateException from creating or showing the dialog is caught and ignored, so
        // the long press then has no visible effect.
        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (IllegalStateException e) {
        }

    }


    public final void saveSettings() {

        // Writes everything the dialogs and the layout switch can change: units, the four user
        // choices of the eight-box layout, the five choices of the five-box layout and the layout
        // index.
        settingsFile = MainActivity.settingsFile;
        SharedPreferences.Editor editor = settingsFile.edit();
        editor.putLong("distanceSetting", distanceSetting);
        editor.putLong("speedSetting", speedSetting);
 
        for (int j = 4; j <= 7; j++ ) {
            editor.putLong("userChoiceRow"+j,userChoiceRow[j]);
        }

        for (int j = 0; j <= 4; j++ ) {
            editor.putLong("userChoiceRow5"+j,userChoiceRow5[j]);
        }


        // layouts: 0 normal (8 boxes), 1 five boxes, 2 race (4 boxes), 3 stroke
        if (normalLayout) { editor.putLong("layoutSetting", 0);}
        if (layout5) { editor.putLong("layoutSetting", 1);}
        if (raceLayout) { editor.putLong("layoutSetting", 2);}
        if (strokeLayout) { editor.putLong("layoutSetting", 3);}


        // commit writes synchronously, so getSettings called right after reads the new values.
        editor.commit();

    }

    LinearLayout workoutBar;

    int totalSeconds;
    int displayWidth;
    int displayHeight;

    public void drawWorkoutBar() {

        // The bar is cleared and rebuilt from scratch on every 200 ms tick; layouts without it
        // return at once.
        workoutBar = (LinearLayout) rootView.findViewById(R.id.dashboard_workoutbar);

        if(workoutBar == null) { return; }
        workoutBar.removeAllViews();

        if(!gs.workoutSelected) {
            workoutBar.setVisibility(View.GONE);
            return;
        }
        else {
            workoutBar.setVisibility(View.VISIBLE);
        }


        // Screen width sets the pixel scale for the cells and screen height their height,
        // displayHeight / 25, so 1920 gives 76.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        List<Interval> intervalList = gs.intervalList;

        int width;
        TextView tvWorkoutSpace;
        if(intervalList == null) { return; }
        // add up the notional times so that each interval is a proportional portion of the bar
        // fixed intervals have their actual times; distance intervals use 4 meters per second

        totalSeconds = 0;
        // Sums notional seconds over all intervals; distance intervals count meters / 4 with
        // integer division. A 60 s interval and a 400 m interval give 60 + 100 = 160.
        for(Interval i:intervalList) {
            if(i.getType() == 0) {
                totalSeconds += i.getSeconds();
            }
            else if(i.getType() == 1) {
                totalSeconds += (i.getMeters()/4);
            }
        }
        // The floor of 10 keeps the width calculation below from dividing by zero when the list is
        // empty or very short.
        if(totalSeconds < 10) { totalSeconds = 10; }


        for(Interval i: intervalList) {

            // The interval at vDB.activeIntervalNum gets a thick contrasting border, and only
            // while a program runs; every cell is drawn at alpha 255.
            boolean isActiveInterval = (vDB.activeIntervalNum == i.getIntervalOrder()) && vDB.doingProgram;

            tvWorkoutSpace = new TextView(rootView.getContext());
            tvWorkoutSpace.setBackgroundDrawable(getIntervalGradient(i.getEffort(), isActiveInterval,255, false));


                width = 0;
                if (i.getType() == 0) {
                    // Multiplying before dividing keeps integer precision: with 160 total seconds
                    // on a 1080 px screen, the 60 s interval gets 60 × 1080 / 160 = 405 and the
                    // 400 m one 100 × 1080 / 160 = 675.
                    width = (i.getSeconds() * displayWidth) / totalSeconds;
                } else if (i.getType() == 1) {
                    width = ((i.getMeters() / 4) * displayWidth) / totalSeconds;
                }

                // Width 0 with the computed value as layout weight lets LinearLayout split the
                // bar's width in those proportions.
                tvWorkoutSpace.setLayoutParams(new LinearLayout.LayoutParams(0,(displayHeight/25),width));

            // Cell ids are 10000000 plus the interval order; they get this fragment's click
            // listener, whose switch has no case for them.
            tvWorkoutSpace.setId(10000000+i.getIntervalOrder());
            tvWorkoutSpace.setOnClickListener(this);
            workoutBar.addView(tvWorkoutSpace);
        }
    }

    public GradientDrawable getIntervalGradient(int effort, boolean currentInterval, int opacity, boolean cornerRadius) {

        // get the gradient based on effort level: 0 = green, 1 = orange, 2 = red
        // the current interval is drawn opaque with a thick border

        int opacityOffset = opacity*16777216; // alpha channel, used for semi-transparent drawing
        // opacity × 16777216 moves the value into the top byte of an ARGB int: 128 gives the bit
        // pattern 0x80000000, which wraps to a negative int but still reads as alpha 128, and
        // adding it to the zero-alpha colors below sets their transparency.
        GradientDrawable gd = null;

        // Non-current intervals use the given opacity and no border; effort values other than 0 to
        // 2 leave gd null.
        if(!currentInterval) {
            switch (effort) {
                case 0: {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x001c881c+opacityOffset, 0x00156615+opacityOffset}); // green
                    break;
                }
                case 1: {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00ffb300+opacityOffset, 0x00ed7710+opacityOffset}); // orange
                    break;
                }
                case 2: {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00ff5510+opacityOffset, 0x00ff0510+opacityOffset}); // red
                    break;
                }
            }
        }
        else {

            int color;
            // The current interval is fully opaque with a 25 px border in the text color: white on
            // a black background, black on a white one.
            if(useBlackBackground) {
                color = 0xffffffff;
            }
            else {
                color = 0xff000000;
            }

            switch (effort) {
                case 0: {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff1c881c, 0xff156615});
                    gd.setStroke(25, color);
                    break;
                }
                case 1: {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffffb300, 0xffed7710});
                    gd.setStroke(25, color);
                    break;
                }
                case 2: {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffff5510, 0xffff0510});
                    gd.setStroke(25, color);
                    break;
                }
            }



        }

        // With cornerRadius every corner gets radius 25; printScreen asks for this on its tinted
        // boxes, and the workout bar does not.
        if(cornerRadius) {
            gd.setCornerRadii(new float[]{25, 25, 25, 25, 25, 25, 25, 25});
        }

        return gd;

    }

    public void cradleDialog() {

        // The flag in MainActivity is set before the checks, so a dialog skipped because the
        // fragment was not visible still counts as shown.
        MainActivity.alreadyShowedCradleDialog = true;

        if(getActivity() == null || getActivity().isFinishing() || !isAdded() || !isVisible()) {
            return;
        }


        // The dialog body is a custom view holding the message text and the cradle image.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.rootView.getContext());

        // set title
        alertDialogBuilder.setTitle(getString(R.string.boatcoach_cradle));

        // inflate dialog_with_image.xml
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_image, null);
        TextView text = (TextView) promptView.findViewById(R.id.text);
        text.setText(getString(R.string.boatcoach_cradle_message));
        ImageView image = (ImageView) promptView.findViewById(R.id.image);
        image.setImageResource(R.drawable.cradle);
        alertDialogBuilder.setView(promptView);

        // If set, specifies the label and corresponding DialogInterface.OnClickListener to use for the positive button of the dialog.
        alertDialogBuilder.setPositiveButton(getString(R.string.learn_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Learn more and No thanks both store true under the key held in the
                // dont_show_dialog string; remind me later only dismisses.
                SharedPreferences.Editor editor = settingsFile.edit();
                editor.putBoolean(getString(R.string.dont_show_dialog), true);
                editor.commit();

                // The page opens only if the fragment is still attached and visible when the
                // button is tapped.
                if(getActivity() == null || getActivity().isFinishing() || !isAdded() || !isVisible()) {
                    return;
                }

                Uri uri = Uri.parse("http://www.rowing-info.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });


        alertDialogBuilder.setNeutralButton(getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // If set, specifies the label and corresponding DialogInterface.OnClickListener to use for the negative button of the dialog.
        alertDialogBuilder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = settingsFile.edit();
                editor.putBoolean(getString(R.string.dont_show_dialog), true);
                editor.commit();
                dialog.dismiss();
            }
        });

        // Attachment is checked again right before showing, since building the dialog used the
        // activity across several calls.
        if(getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            alertDialogBuilder.show();
        }
    }




}

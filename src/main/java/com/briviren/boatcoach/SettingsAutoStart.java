/*
 * Lets the user edit rowing settings kept as long values in the "RowingSettings" preferences. Each
 * resume loads every value into an int field with getAllSettings, then printSettings builds the
 * spinners from those fields. Each spinner's listener writes its selected position back into its
 * field, and onPause persists all fields with saveAllSettings. The speak-data frequency and
 * selection listeners adjust each other so that the two values stay compatible. The auto setting
 * enables or disables the countdown and sound spinners, and an intent extra can hide the
 * auto-start controls entirely.
 */
package com.briviren.boatcoach;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Every setting field holds a spinner position, with 0 as the first item, so the values only make
 * sense together with the order of items in the matching string array.
 */
public class SettingsAutoStart extends Activity implements View.OnClickListener {

    /**
     * Each of these fields is filled by getAllSettings, changed by a listener or
     * endWorkoutPressed, and written out under the same key by saveAllSettings.
     */
    int autoSetting;
    int dashboardColorSetting;
    int lockScreenSetting;
    int metronomeSetting;
    int countdownSetting;
    int soundSetting;
    int endWorkoutSetting;
    int programsoundSetting;
    int callingActivity;
    int speakdatafrequencySetting;
    int speakdataselectionSetting;

    /**
     * This field is reassigned on every load and save, so it always points at the same
     * "RowingSettings" file and carries no state of its own.
     */
    static SharedPreferences settingsFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key gives -1, so only an explicit 1 hides the auto-start controls in
        // setVisibility.
        callingActivity = getIntent().getExtras().getInt("callingActivity", -1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// Removes upper title bar
        overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);// Send new activity from bottom
        setContentView(R.layout.settingsautostart);

        // The splash guard button is the only view registered with this activity's onClick.
        findViewById(R.id.splash_guard).setOnClickListener(this);

        }

    @Override
    protected void onResume(){
        super.onResume();
        ActionBar actionBar = getActionBar();
        // Tabs mode is set first and then replaced by standard mode below, so the action bar ends
        // in standard navigation with a colored background and an up button.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final int color = getResources().getColor(R.color.DarkSlateBlue);
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getString(R.string.back_to_dashboard));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Loading has to come before printSettings, because the spinners take their initial
        // selection from these fields. Reloading on every resume is harmless because onPause has
        // already saved any edits.
        getAllSettings();
        printSettings();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.splash_guard:
                // This sets the static flag on MainActivity and closes the screen. onPause still
                // runs on the way out and saves the current fields.
                MainActivity.splashGuard = true;
                Toast.makeText(this, getString(R.string.splash_guard_activated), Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    /*  Get and Save Settings --------------------------------------------------------------------- */
    public final void getAllSettings() {
        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);
        // Values are stored as longs and narrowed to int. A missing key reads as 0, so a fresh
        // install starts every spinner on its first item.
        autoSetting = (int) settingsFile.getLong("autoSetting", 0);
        dashboardColorSetting = (int) settingsFile.getLong("dashboardColorSetting", 0);
        lockScreenSetting = (int) settingsFile.getLong("lockScreenSetting", 0);
        metronomeSetting = (int) settingsFile.getLong("metronomeSetting", 0);
        countdownSetting = (int) settingsFile.getLong("countdownSetting", 0);
        soundSetting = (int) settingsFile.getLong("soundSetting", 0);
        endWorkoutSetting = (int) settingsFile.getLong("endWorkoutSetting", 0);
        programsoundSetting = (int) settingsFile.getLong("programsoundSetting", 0);
        // The stored keys use a capital D and S, unlike the field names, and saveAllSettings
        // writes the same spelling.
        speakdatafrequencySetting = (int) settingsFile.getLong("speakDataFrequencySetting", 0);
        speakdataselectionSetting = (int) settingsFile.getLong("speakDataSelectionSetting", 0);
    }
    @Override
    protected void onPause(){
        super.onPause();
        // Saving here covers every way out: the up button, auto set to off, end workout and the
        // splash guard all pass through onPause.
        saveAllSettings();
    }

    public final void saveAllSettings() {
        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settingsFile.edit();
        settingsEditor.putLong("autoSetting", autoSetting);
        settingsEditor.putLong("dashboardColorSetting", dashboardColorSetting);
        settingsEditor.putLong("lockScreenSetting", lockScreenSetting);
        settingsEditor.putLong("metronomeSetting", metronomeSetting);
        settingsEditor.putLong("countdownSetting", countdownSetting);
        settingsEditor.putLong("soundSetting", soundSetting);
        settingsEditor.putLong("endWorkoutSetting", endWorkoutSetting);
        settingsEditor.putLong("programsoundSetting", programsoundSetting);
        settingsEditor.putLong("speakDataFrequencySetting", speakdatafrequencySetting);
        settingsEditor.putLong("speakDataSelectionSetting", speakdataselectionSetting);
        // commit writes synchronously, so the values are on disk before onPause returns and the
        // next activity reads them.
        settingsEditor.commit();
    }
/*  Print Settings ---------------------------------------------------------------------------- */

    Spinner auto;
    Spinner dashboardColor;
    Spinner lockScreen;
    Spinner metronome;
    Spinner countdown;
    Spinner sound;
    Spinner programsound;
    Spinner speakdatafrequency;
    Spinner speakdataselection;

    /**
     * Spinners report the current position once after layout. The inequality check ignores that
     * report, because the field already equals the restored position, so only a real user change
     * takes effect.
     */
    public class autoListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (autoSetting != pos) {
                autoSetting = pos;
                // Re-enabling happens before the closing check. Choosing position 0 disables
                // countdown and sound and then closes the screen, and onPause saves autoSetting as
                // 0.
                setVisibility();
                if (autoSetting == 0) {finish();}
            }
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    /* Choose Dashboard Color---------------------------------------------------------------------*/
    public class dashboardColorListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (dashboardColorSetting != pos) {
                dashboardColorSetting = pos;
            }
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    /* Choose Lock Screen ------------------------------------------------------------------------ */
    public class lockScreenListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (lockScreenSetting != pos) {
                lockScreenSetting = pos;
            }
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /* Choose Metronome Sound -------------------------------------------------------------------- */
    public class metronomeListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (metronomeSetting != pos) {
                metronomeSetting = pos;
            }
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    /* Choose countdown -------------------------------------------------------------------- */
    public class countdownListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (countdownSetting != pos) {
                countdownSetting = pos;
            }
        }
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /* Choose sound -------------------------------------------------------------------- */
    public class soundListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (soundSetting != pos) {
                soundSetting = pos;

            }
        }
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    /* Choose Program Sound -------------------------------------------------------------------- */
    public class programsoundListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (programsoundSetting != pos) {
                programsoundSetting = pos;
            }
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    /* Speak Data frequency */
    public class speakdatafrequencyListener implements OnItemSelectedListener {
        /**
         * The selection is capped by the new frequency. For example, with selection 2, choosing
         * frequency 2 gives min(2,1)=1, and choosing frequency 1 gives 0; frequency 0 or 3 and
         * above leaves it alone. Because the field is updated before setSelection, the selection
         * listener's equality check sees no change and does not push back.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (speakdatafrequencySetting != pos) {
                speakdatafrequencySetting = pos;
                if(speakdatafrequencySetting == 1) { speakdataselectionSetting = Math.min(speakdataselectionSetting, 0);}
                if(speakdatafrequencySetting == 2) { speakdataselectionSetting = Math.min(speakdataselectionSetting, 1);}
                speakdataselection.setSelection(speakdataselectionSetting);
            }
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    /* Speak Data Selection */
    public class speakdataselectionListener implements OnItemSelectedListener {
        /**
         * This is the reverse rule: selection 1 needs a frequency of at least 2, and selection 2
         * or more needs at least 3. For example, with frequency 1, picking selection 2 raises the
         * frequency to max(1,3)=3, and the frequency spinner is moved to match. Selection 0 leaves
         * the frequency unchanged.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (speakdataselectionSetting != pos) {
                speakdataselectionSetting = pos;
                if(speakdataselectionSetting == 1) { speakdatafrequencySetting = Math.max(speakdatafrequencySetting, 2);}
                if(speakdataselectionSetting >= 2) { speakdatafrequencySetting = Math.max(speakdatafrequencySetting, 3);}
                speakdatafrequency.setSelection(speakdatafrequencySetting);
            }
        }
        public void onNothingSelected(AdapterView parent) { }
    }

    /* Print Spinner Settings  ------------------------------------------------------------------- */
    public final void printSettings() {
        /* Print AUTO  ----------------------------------------------------------------------------*/
        auto = (Spinner) findViewById(R.id.spinner_auto);
        ArrayAdapter<CharSequence> adapterAuto = ArrayAdapter.createFromResource(this, R.array.auto_array, android.R.layout.simple_spinner_item);
        adapterAuto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        auto.setAdapter(adapterAuto);
        auto.setSelection(autoSetting);
        auto.setOnItemSelectedListener(new autoListener());

        /* Print Dashboard Color */
        dashboardColor = (Spinner) findViewById(R.id.spinner_dashboard_color);
        ArrayAdapter<CharSequence> adapterDashboardColor = ArrayAdapter.createFromResource(this, R.array.dashboard_color_array, android.R.layout.simple_spinner_item);
        adapterDashboardColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dashboardColor.setAdapter(adapterDashboardColor);
        dashboardColor.setSelection(dashboardColorSetting);
        dashboardColor.setOnItemSelectedListener(new dashboardColorListener());

        /* Print LOCK SCREEN */
        lockScreen = (Spinner) findViewById(R.id.spinner_lock_screen);
        ArrayAdapter<CharSequence> adapterLockScreen = ArrayAdapter.createFromResource(this, R.array.lock_screen_array, android.R.layout.simple_spinner_item);
        adapterLockScreen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lockScreen.setAdapter(adapterLockScreen);
        lockScreen.setSelection(lockScreenSetting);
        lockScreen.setOnItemSelectedListener(new lockScreenListener());

        /* Print METRONOME SOUND */
        metronome = (Spinner) findViewById(R.id.spinner_metronome);
        ArrayAdapter<CharSequence> adapterMetronome = ArrayAdapter.createFromResource(this, R.array.metronome_array, android.R.layout.simple_spinner_item);
        adapterMetronome.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        metronome.setAdapter(adapterMetronome);
        metronome.setSelection(metronomeSetting);
        metronome.setOnItemSelectedListener(new metronomeListener());

        /* Countdown */
        countdown = (Spinner) findViewById(R.id.spinner_countdown);
        ArrayAdapter<CharSequence> adapterCountdown = ArrayAdapter.createFromResource(this, R.array.countdown_array, android.R.layout.simple_spinner_item);
        adapterCountdown.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countdown.setAdapter(adapterCountdown);
        countdown.setSelection(countdownSetting);
        countdown.setOnItemSelectedListener(new countdownListener());

        /* sound */
        sound = (Spinner) findViewById(R.id.spinner_sound);
        ArrayAdapter<CharSequence> adapterSound = ArrayAdapter.createFromResource(this, R.array.sound_array, android.R.layout.simple_spinner_item);
        adapterSound.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sound.setAdapter(adapterSound);
        sound.setSelection(soundSetting);
        sound.setOnItemSelectedListener(new soundListener());

        /* Program Sounds */
        programsound = (Spinner) findViewById(R.id.spinner_programsound);
        ArrayAdapter<CharSequence> adapterProgramSound = ArrayAdapter.createFromResource(this, R.array.programsound_array, android.R.layout.simple_spinner_item);
        adapterProgramSound.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        programsound.setAdapter(adapterProgramSound);
        programsound.setSelection(programsoundSetting);
        programsound.setOnItemSelectedListener(new programsoundListener());
        /* Speak Data frequency */
        speakdatafrequency = (Spinner) findViewById(R.id.spinner_speakdatafrequency);
        ArrayAdapter<CharSequence> adapterSpeakDataFrequency = ArrayAdapter.createFromResource(this, R.array.speakdatafrequency_array, android.R.layout.simple_spinner_item);
        adapterSpeakDataFrequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speakdatafrequency.setAdapter(adapterSpeakDataFrequency);
        speakdatafrequency.setSelection(speakdatafrequencySetting);
        speakdatafrequency.setOnItemSelectedListener(new speakdatafrequencyListener());
        /* Print Speak Data selection */
        speakdataselection = (Spinner) findViewById(R.id.spinner_speakdataselection);
        ArrayAdapter<CharSequence> adapterSpeakDataSelection = ArrayAdapter.createFromResource(this, R.array.speakdataselection_array, android.R.layout.simple_spinner_item);
        adapterSpeakDataSelection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speakdataselection.setAdapter(adapterSpeakDataSelection);
        speakdataselection.setSelection(speakdataselectionSetting);
        speakdataselection.setOnItemSelectedListener(new speakdataselectionListener());

        /* Set Visibility ---------------------------------------------------------------------------*/
        setVisibility();
    }

    /**
     * Called from printSettings and from autoListener. It recomputes the enabled state from
     * autoSetting each time, so repeated calls are harmless.
     */
    public void setVisibility() {
        // Countdown and sound only enabled if auto is on

        if(autoSetting > 0) {
            countdown.setEnabled(true);
            sound.setEnabled(true);
        }
        else {
            countdown.setEnabled(false);
            sound.setEnabled(false);
        }

        // A callingActivity of 1 hides the auto-start wrapper, its three spinners and the splash
        // guard controls, leaving only the remaining settings.
        if(callingActivity == 1) {
            findViewById(R.id.autostartwrapper).setVisibility(View.GONE);
            auto.setVisibility(View.GONE);
            sound.setVisibility(View.GONE);
            countdown.setVisibility(View.GONE);
            findViewById(R.id.splash_guard).setVisibility(View.GONE);
            findViewById(R.id.splash_guard_text).setVisibility(View.GONE);
        }

    }

    /* Click on End Workout: toggle the setting, save and close -------------------------------- */
    public void endWorkoutPressed(View view) {
        // A value of 1 becomes 0, and any other value, including 0, becomes 1.
        if(endWorkoutSetting == 1) {endWorkoutSetting = 0;}
        else {endWorkoutSetting = 1;}
        // Saving explicitly before finish makes the toggle persist. onPause then writes the same
        // values again.
        saveAllSettings();
        finish();
    }
    /* Click Back Button on Top of screen */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar up button is enabled in onResume and simply closes the screen. Other
            // items go to the default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

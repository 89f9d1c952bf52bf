/*
 * Lets the user pick eight graph options from spinners: speed, stroke and heart ranges, speed
 * smoothing and shading. Each option is kept as a spinner position, an index into its string
 * array, and not as the value shown. onResume loads the positions from the "RowingSettings"
 * preferences with getAllSettings, then printSettings builds the spinners and selects them; that
 * order matters because the selections come from the fields. Each listener writes the picked
 * position into its field, and onPause writes all eight fields back through saveAllSettings, so
 * leaving the screen in any way keeps them.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class GraphSettings extends Activity {
    /**
     * Shared by all instances and reassigned on every load and save, always to the
     * "RowingSettings" file.
     */
    static SharedPreferences settingsFile;

    int speedMinSetting;
    int speedMaxSetting;
    int strokeMinSetting;
    int strokeMaxSetting;
    int speedSmoothSetting;
    int shadeSetting;
    int heartMinSetting;
    int heartMaxSetting;

    boolean onEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen hides the status bar while the settings are edited.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
        setContentView(R.layout.graphsettings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action bar is restyled on each resume. Its Up button finishes the screen, which
        // leads to onPause and the save.
        ActionBar ab = getActionBar();
        int actionBarColor = getResources().getColor(R.color.DarkSlateBlue);
        ab.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setTitle(getString(R.string.back_to_graph));
        ab.setDisplayShowHomeEnabled(false);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // restore the settings from the saved file
        getAllSettings();
        // Must run after getAllSettings, because each spinner's setSelection reads the field that
        // was just loaded.
        printSettings();
    }

    public final void getAllSettings() {

        // The defaults are spinner positions too: speed min 1, shade 1, speed smoothing 1, and 0
        // for the rest. The same "RowingSettings" file is used by FirstTimeUser.
        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);

        //Note the settings are stored as longs
        speedMinSetting = (int) settingsFile.getLong("speedMinSetting", 1);
        // The int cast keeps the low 32 bits of the stored long. Values written by saveAllSettings
        // start as ints, so they come back unchanged.
        speedMaxSetting = (int) settingsFile.getLong("speedMaxSetting", 0);
        strokeMinSetting = (int) settingsFile.getLong("strokeMinSetting", 0);
        strokeMaxSetting = (int) settingsFile.getLong("strokeMaxSetting", 0);
        heartMinSetting = (int) settingsFile.getLong("heartMinSetting", 0);
        heartMaxSetting = (int) settingsFile.getLong("heartMaxSetting", 0);
        shadeSetting = (int) settingsFile.getLong("shadeSetting", 1);
        speedSmoothSetting = (int) settingsFile.getLong("speedSmoothSetting", 1);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause covers every way of leaving, including Up, Back and switching apps, and
        // writes whatever the listeners stored last.
        saveAllSettings();
    }

    public final void saveAllSettings() {
        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);

        // putLong widens each int position. getAllSettings reads the same keys with getLong, so
        // the stored type must stay long on both sides.
        SharedPreferences.Editor editor = settingsFile.edit();
        editor.putLong("speedMinSetting", speedMinSetting);
        editor.putLong("speedMaxSetting", speedMaxSetting);
        editor.putLong("strokeMinSetting", strokeMinSetting);
        editor.putLong("strokeMaxSetting", strokeMaxSetting);
        editor.putLong("heartMinSetting", heartMinSetting);
        editor.putLong("heartMaxSetting", heartMaxSetting);
        editor.putLong("shadeSetting", shadeSetting);
        editor.putLong("speedSmoothSetting", speedSmoothSetting);
        // Commit the edits!
        editor.commit();
    }

    public final void printSettings() {
        // set the spinner and adapter for the speed box
        Spinner s = (Spinner) findViewById(R.id.spinner_speedmin);
        // Each spinner is rebuilt from its string array resource on every resume and then set to
        // the saved position. For example, a stored speedMinSetting of 1 selects the second entry
        // of speedmin_array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.speedmin_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(speedMinSetting);
        // The listener is attached after the saved selection is set. From then on, each pick is
        // copied into speedMinSetting until the next save.
        s.setOnItemSelectedListener(new speedMinListener());

        // set the spinner and adapter for the speed box
        s = (Spinner) findViewById(R.id.spinner_speedmax);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.speedmax_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(speedMaxSetting);
        s.setOnItemSelectedListener(new speedMaxListener());

        // set the spinner and adapter for the stroke box
        s = (Spinner) findViewById(R.id.spinner_strokemin);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.strokemin_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(strokeMinSetting);
        s.setOnItemSelectedListener(new strokeMinListener());
        // set the spinner and adapter for the stroke box
        s = (Spinner) findViewById(R.id.spinner_strokemax);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.strokemax_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(strokeMaxSetting);
        s.setOnItemSelectedListener(new strokeMaxListener());
        // set the spinner and adapter for the heart box
        s = (Spinner) findViewById(R.id.spinner_heartmin);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.heartmin_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(heartMinSetting);
        s.setOnItemSelectedListener(new heartMinListener());

        s = (Spinner) findViewById(R.id.spinner_heartmax);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.heartmax_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(heartMaxSetting);
        s.setOnItemSelectedListener(new heartMaxListener());

        // set the spinner and adapter for the speed smoothing choice
        s = (Spinner) findViewById(R.id.spinner_speedsmooth);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.speedsmooth_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        // speedsmooth_array is indexed the same way; with nothing saved yet, position 1, its
        // second entry, is selected.
        s.setSelection(speedSmoothSetting);
        s.setOnItemSelectedListener(new speedSmoothListener());

        // set the spinner and adapter for the shade choice
        s = (Spinner) findViewById(R.id.spinner_shade);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.shade_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        // With nothing saved yet, shadeSetting is 1, so the second entry of shade_array is
        // selected.
        s.setSelection(shadeSetting);
        s.setOnItemSelectedListener(new shadeListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {


            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up only closes the screen; the settings are saved by onPause, not here.
                finish();
                return true;

        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);

    }

    /**
     * There is one listener class per spinner. Each one only copies the picked position into its
     * own field, and the value reaches the preferences file when the screen pauses.
     */
    public class speedMinListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            /* Stores the selection; saved when the screen is left */
            speedMinSetting = pos;
        }

        /**
         * Nothing is written, so the field keeps its last position.
         */
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    public class speedMaxListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            /* Stores the selection; saved when the screen is left */
            speedMaxSetting = pos;

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }


    public class strokeMinListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            /* Stores the selection; saved when the screen is left */
            strokeMinSetting = pos;

        }

        public void onNothingSelected(AdapterView parent) {

            // Do nothing.
        }
    }

    public class strokeMaxListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            /* Stores the selection; saved when the screen is left */
            strokeMaxSetting = pos;
        }

        public void onNothingSelected(AdapterView parent) {

            // Do nothing.
        }
    }

    public class heartMinListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            // Stores the index into heartmin_array, which is saved under heartMinSetting on pause.
            heartMinSetting = pos;
        }

        public void onNothingSelected(AdapterView parent) {

            // Do nothing.
        }
    }

    public class heartMaxListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            // Stores the index into heartmax_array, which is saved under heartMaxSetting on pause.
            heartMaxSetting = pos;
        }

        public void onNothingSelected(AdapterView parent) {

            // Do nothing.
        }
    }

    public class shadeListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            // Stores the index into shade_array, which is saved under shadeSetting on pause.
            shadeSetting = pos;
        }

        public void onNothingSelected(AdapterView parent) {

            // Do nothing.
        }
    }

    public class speedSmoothListener implements Spinner.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            // This is the index into speedsmooth_array, which defaults to 1 when no value has been
            // saved.
            speedSmoothSetting = pos;
        }

        /**
         * Leaves speedSmoothSetting as it was, so the saved or default position is kept.
         */
        public void onNothingSelected(AdapterView parent) {

            // Do nothing.
        }
    }

}

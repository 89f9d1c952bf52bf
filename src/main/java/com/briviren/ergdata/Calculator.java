/*
 * A rowing calculator screen that solves time, distance or pace (seconds per 500 m) from the other
 * two, then shows weight-adjusted results and a table of projected times at fixed distances. Three
 * buttons pick which value is derived; text watchers on the edit fields parse input into shared
 * fields and call calculate, which writes the derived value back, fills the summary views and
 * rebuilds the table. Settings come from the "RowingSettings" preferences in onResume, and the
 * last time and distance are saved in onPause. The views must be looked up before shadeButtons and
 * setupEditText run.
 */
package com.briviren.ergdata;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briviren.boatcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Calculator extends Activity implements View.OnClickListener {

    String TAG = "Calculator";

    /**
     * Int codes for the value being derived. calculateMode holds one of them, and shadeButtons,
     * calculate and the watchers all switch on it.
     */
    class CalculateMode {
        final static int Time = 0;
        final static int Distance = 1;
        final static int Pace = 2;
    }

    SharedPreferences settingsFile;

    TextView time_tv;
    TextView distance_tv;
    TextView pace_tv;

    EditText time_et;
    EditText distance_et;
    EditText pace_et;
    EditText weight_et;

    /**
     * Total time in seconds, as returned by parseTime or derived in calculate.
     */
    double time = 0;
    /**
     * Seconds per 500 m, so time = pace * distance / 500.
     */
    double pace = 0;
    /**
     * Metres, as a whole number, since parseDistance and calculate both produce an int.
     */
    int distance = 0;
    /**
     * Taken as kilograms when weightSelection is 0 and as pounds otherwise; calculate converts it
     * to pounds before use.
     */
    double weight;
    int weightSelection;

    String[] editTexts;

    /**
     * Selects the derived value; it starts as Pace on every resume, so the chosen button is not
     * kept across pauses.
     */
    int calculateMode;

    @Override
    public void onStart()
    {

        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set the transition
        overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
        setContentView(R.layout.calculator);
        // The keyboard stays hidden when the screen opens, even though it holds edit fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getString(R.string.back_to_dashboard));
        actionBar.setDisplayShowHomeEnabled(false);

        // set background colour
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        int color = getResources().getColor(R.color.DarkSlateBlue);
        actionBar.setBackgroundDrawable(new ColorDrawable(color));

    }

    @Override
    public void onResume() {
        super.onResume();

        // buttons
        findViewById(R.id.timeButton).setOnClickListener(this);
        findViewById(R.id.distanceButton).setOnClickListener(this);
        findViewById(R.id.paceButton).setOnClickListener(this);

        time_et = (EditText) findViewById(R.id.time_et);
        distance_et = (EditText) findViewById(R.id.distance_et);
        pace_et = (EditText) findViewById(R.id.pace_et);
        time_tv = (TextView) findViewById(R.id.time_tv);
        distance_tv = (TextView) findViewById(R.id.distance_tv);
        pace_tv = (TextView) findViewById(R.id.pace_tv);
        weight_et = (EditText)findViewById(R.id.weight_et);
        TextView weight_unit_tv = (TextView)findViewById(R.id.weight_unit_tv);

        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);
        // The preference is stored as a long; 0 means kilograms, and any other value (default 1)
        // means pounds.
        weightSelection = (int) settingsFile.getLong("weightSelection", 1);
        weight = settingsFile.getLong("weight", 170);

        String weightUnit;
        // set the unit label to reflect the weight selection
        if (weightSelection == 0) {
            weightUnit = "kg";
        } else {
            weightUnit = "lb";
        }
        // Set before the watchers from setupEditText exist on a first resume, so this line does
        // not trigger calculate then.
        weight_et.setText((int)weight + "");
        weight_unit_tv.setText(weightUnit);

        calculateMode = CalculateMode.Pace;

        shadeButtons();
        // Watchers are attached before the saved values are written below, so those setText calls
        // run calculate. With the defaults of 440 s and 2000 m, pace is derived as 440 / (2000 /
        // 500) = 110 s.
        setupEditText();

        time = settingsFile.getFloat("calc_time", 440);
        // Assigned before either setText call, so the calculate run by the time watcher already
        // has the saved distance.
        distance = settingsFile.getInt("calc_distance", 2000);
        time_et.setText(VPM.formatTime(time, 1));
        distance_et.setText(distance + "");

    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor ed = settingsFile.edit();
        ed.putFloat("calc_time", (float)time);
        ed.putInt("calc_distance", distance);
        // commit writes synchronously, so the values are stored before the screen goes away. Only
        // time and distance are saved; pace is derived again on resume.
        ed.commit();
    }


    /**
     * Resets all three buttons and fields to the neutral state, then highlights and disables only
     * the one for calculateMode, so the user cannot type into the value being computed.
     */
    public void shadeButtons() {
        findViewById(R.id.timeButton).setBackgroundColor(getResources().getColor(R.color.grey));
        findViewById(R.id.distanceButton).setBackgroundColor(getResources().getColor(R.color.grey));
        findViewById(R.id.paceButton).setBackgroundColor(getResources().getColor(R.color.grey));

        // enable all
        time_et.setEnabled(true);
        distance_et.setEnabled(true);
        pace_et.setEnabled(true);

        time_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        distance_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        pace_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));

        switch(calculateMode) {

        case CalculateMode.Time:
            // disable the edit text and change the button colour
            findViewById(R.id.timeButton).setBackgroundColor(getResources().getColor(R.color.blue));
            time_et.setTextColor(getResources().getColor(R.color.blue));
            time_et.setEnabled(false);
            break;

        case CalculateMode.Distance:
            findViewById(R.id.distanceButton).setBackgroundColor(getResources().getColor(R.color.blue));
            distance_et.setTextColor(getResources().getColor(R.color.blue));
            distance_et.setEnabled(false);
            break;

        case CalculateMode.Pace:
            findViewById(R.id.paceButton).setBackgroundColor(getResources().getColor(R.color.blue));
            pace_et.setTextColor(getResources().getColor(R.color.blue));
            pace_et.setEnabled(false);
            break;
        }
    }

    /**
     * Only the shading changes here; the newly derived field is updated on the next edit that runs
     * calculate.
     */
    public void onClick(View v) {
        switch(v.getId()) {

        case R.id.timeButton:
            calculateMode = CalculateMode.Time;
            break;

        case R.id.distanceButton:
            calculateMode = CalculateMode.Distance;
            break;

        case R.id.paceButton:
            calculateMode = CalculateMode.Pace;
            break;
        }

        shadeButtons();
    }


    /* let the user enter all kinds of crap into the edit text box */
    public void setupEditText() {

        // Each watcher parses its text into the shared field, turns the text red when parsing
        // gives 0, and calls calculate. A real zero also shows red, because 0 is the failure
        // value.
        time_et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // calculate writes the derived field with setText, which fires that field's
                // watcher. This early return stops the watcher from parsing its own output again
                // and calling calculate in a loop.
                if (calculateMode == CalculateMode.Time)
                    return;

                String text = s.toString();
                // check if the time could be parsed
                time = parseTime(text);
                if (time != 0)
                    time_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                else
                    time_et.setTextColor(getResources().getColor(R.color.Red));

                calculate();
            }



        });

        distance_et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same guard as the time watcher: skips the call made when calculate writes the
                // derived distance.
                if (calculateMode == CalculateMode.Distance)
                    return;

                String text = s.toString();
                distance = parseDistance(text);
                if (distance != 0)
                    distance_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                else
                    distance_et.setTextColor(getResources().getColor(R.color.Red));

                calculate();
            }

        });

        pace_et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same guard for the derived pace, which calculate writes with setText.
                if (calculateMode == CalculateMode.Pace)
                    return;

                String text = s.toString();
                pace = parseTime(text);
                if (pace != 0)
                    pace_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                else
                    pace_et.setTextColor(getResources().getColor(R.color.Red));

                calculate();
            }

        });

        // Weight never gets derived, so this watcher has no mode guard; a weight change reruns
        // calculate with the current mode.
        weight_et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String text = s.toString();
                weight = parseWeight(text);
                if (weight != 0)
                    weight_et.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                else
                    weight_et.setTextColor(getResources().getColor(R.color.Red));

                calculate();
            }

        });

    }

    /**
     * Derives one value from the other two, falling back to 0 when either input is not positive,
     * then applies the weight factor and redraws the table. Example in Time mode: pace 110 s and
     * distance 2000 m give time 110 * 2000 / 500 = 440 s.
     */
    public void calculate() {
        switch(calculateMode) {

        case CalculateMode.Time:
            // calculate the time from distance and pace and update the text
            if (pace > 0 && distance > 0) {
                time = pace * distance / 500;
            } else
                time = 0;
            time_et.setText(VPM.formatTime(time, 1));
            break;

        case CalculateMode.Distance:
            // calculate the distance from time and pace and update the text
            if (pace > 0 && time > 0) {
                // Truncated to whole metres: 440 s at 110 s pace gives 440 / 110 * 500 = 2000.
                distance = (int) (time / pace * 500);
            } else
                distance = 0;

            distance_et.setText(distance + "");
            break;

        case CalculateMode.Pace:
            // calculate the pace from time and distance and update the text
            if (distance > 0 && time > 0) {
                pace = time / ((double) distance / 500);
            } else
                pace = 0;

            pace_et.setText(VPM.formatTime(pace, 1));
            break;
        }

        // weight in pounds
        int weightLb = (int)weight;
        // In kilograms, 75 kg becomes (int)(2.20462 * 75) = 165 lb.
        if (weightSelection == 0) {
            double kgLb = 2.20462;
            weightLb = (int) (kgLb * weight);
        }

        // The factor is (pounds / 270) ^ 0.222; 170 lb gives about 0.902, so a 110 s pace becomes
        // about 99.3 s. 270 lb gives 1, and a weight of 0 gives 0.
        double weightFactor = Math.pow((double)weightLb / 270, .222);

        double paceAdjusted = pace * weightFactor;

        // adjust time and distance for weight
        double timeAdjusted = paceAdjusted * distance / 500.0;

        // The adjusted time uses the adjusted pace over the same distance: 99.3 * 2000 / 500 is
        // about 397 s.
        time_tv.setText(VPM.formatTime(timeAdjusted, 1));
        distance_tv.setText(distance + "");
        pace_tv.setText(VPM.formatTime(paceAdjusted, 1));
        buildTable();
    }



    /**
     * Returns seconds, or 0 when no pattern parses the text.
     */
    public double parseTime(String toCheck) {

        // Tried in this order and the first pattern that parses wins.
        String[] patterns = { "H:mm:ss", "HHmm:ss", ":ss", "m:ss", "mm:ss", "mm", "m" };

        // if the text contains a "." append .S to the format
        int i = 0;
        for (i = 0; i < patterns.length; i++) {
            String pattern = patterns[i];
            // A typed "." means a fractional part, so every pattern gets ".S" appended for that
            // attempt. S reads the digits as milliseconds, so they are scaled by their count below.
            if (toCheck.contains("."))
                pattern += ".S";

            // Both the Calendar and SimpleDateFormat use the default time zone, so the hour,
            // minute and second fields read back as typed.
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                c.setTime(sdf.parse(toCheck));
                Log.e(TAG, "hms " + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + " " + c.get(Calendar.MILLISECOND));
                // When the digits "25" after the dot are read as 25 milliseconds, dividing by 10^2
                // gives 0.25 s; a single digit "5" gives 5 / 10 = 0.5 s.
                double fraction = toCheck.contains(".") ? c.get(Calendar.MILLISECOND) / Math.pow(10, toCheck.length() - toCheck.indexOf('.') - 1) : 0;
                return (c.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (c.get(Calendar.MINUTE) * 60) + c.get(Calendar.SECOND) + fraction;

            } catch (ParseException e) {
            }
        }

        return 0;
    }

    /**
     * Any text that Integer.parseInt rejects (empty, decimal, non-numeric or out of int range)
     * becomes 0, which the watcher shows as invalid.
     */
    public int parseDistance(String toCheck) {
        try {
            return Integer.parseInt(toCheck);
        } catch (Exception e) {
        }

        return 0;
    }
    /**
     * Whole numbers only, with 0 on failure; the int result is stored into the double weight
     * field.
     */
    public int parseWeight(String toCheck) {
        try {
            return Integer.parseInt(toCheck);
        } catch (Exception e) {
        }

        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button, shown as up by onCreate, closes this screen.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


    public void buildTable() {

        LinearLayout tableContainer = (LinearLayout)findViewById(R.id.root);

        // Clearing the container first means every call to calculate replaces the table and does
        // not add another below it.
        tableContainer.removeAllViews();

        TableLayout table = new TableLayout(this);
        // Only the metres column shrinks, so the time and pace columns keep their full width.
        table.setColumnShrinkable(0, true);

        // One params object with 5 dp margins is shared by every cell in the table.
        LayoutParams lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        lp.setMargins(margin, margin, margin, margin);


        int[] distances = { 500, 1000, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 15000, 20000, 21097, 30000, 40000, 42195, 50000, 100000 };

        TableRow tableRow = new TableRow(this);

        TextView textView = new TextView(this);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(getString(R.string.meters_cap));
        textView.setLayoutParams(lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(getString(R.string.time_cap));
        textView.setLayoutParams(lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(getString(R.string.pace_cap));
        textView.setLayoutParams(lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tableRow.addView(textView);

        table.addView(tableRow);

        for (int newDistance : distances) {
            // pace changes by 5 seconds for each doubling of the distance
            double ratio = (double) newDistance / distance;
            // Base-2 logarithm of the distance ratio, so each doubling of the distance adds 5 s to
            // the pace.
            double logRatio = Math.log(ratio) / Math.log(2);
            // With 110 s over 2000 m, the 500 m row gets 110 + 5 * log2(0.25) = 100 s and the 4000
            // m row gets 110 + 5 * 1 = 115 s.
            double paceAdj = pace + 5 * logRatio;

            tableRow = new TableRow(this);

            textView = new TextView(this);
            textView.setText(newDistance + "m     ");
            textView.setLayoutParams(lp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tableRow.addView(textView);

            textView = new TextView(this);
            // The row's time is its pace over its own distance: 115 s over 4000 m gives 115 * 4000
            // / 500 = 920 s.
            textView.setText(VPM.formatTime(paceAdj * (newDistance) / 500, 1) + "     ");
            textView.setLayoutParams(lp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tableRow.addView(textView);

            textView = new TextView(this);
            textView.setText(VPM.formatTime(paceAdj, 1));
            textView.setLayoutParams(lp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tableRow.addView(textView);
            table.addView(tableRow);
        }

        tableContainer.addView(table);
    }

}

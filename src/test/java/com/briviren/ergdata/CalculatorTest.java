/*
 * Checks the pace calculator end to end. It is opened from the erg page's options menu in a
 * MainActivity started in erg mode, then driven by typing into its fields and switching which
 * value it solves for. Each edit recomputes at once, so the assertions read the text views right
 * after setText. The weight settings make it also show a weight-adjusted pace and time, plus a
 * table of distances.
 */
package com.briviren.ergdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The pace calculator, opened from the erg page's menu. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Reads the shown text of a view; used for both the edit fields and the result views.
     */
    static String text(Calculator c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    @Test
    public void ergMenuOpensCalculatorThatGivesPaceTimeDistanceWeightAdjustmentAndTable() {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        settings.edit().clear().putBoolean("firstTimeUser", false)
                .putLong("weightSelection", 1).putLong("weight", 170).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("iWantToErg", true)).setup();
        Fragment ergData = main.get().getSupportFragmentManager().getFragments().get(0);
        ergData.onOptionsItemSelected(new RoboMenuItem(R.id.calculator));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // The intent is taken before the erg screen is torn down, and the calculator is built from
        // that intent alone.
        main.pause().stop().destroy();

        // With no earlier input it starts at 440 s over 2000 m, which is 4 five-hundreds: 440 / 4
        // = 110 s per 500 m, shown as 1:50.0.
        Calculator calc = Robolectric.buildActivity(Calculator.class, next).setup().get();
        // first launch: 440 s over 2000 m
        assertEquals("1:50.0", text(calc, R.id.pace_et));

        // the tenth typed is a tenth of a second: 6:30.5 over 2000 m is 1:37.625
        ((EditText) calc.findViewById(R.id.time_et)).setText("6:30.5");
        assertEquals("1:37.6", text(calc, R.id.pace_et));
        // 170 lb: the pace times (170/270)^0.222
        assertEquals("1:28.0", text(calc, R.id.pace_tv));
        // The same factor applied to the time: 390.5 s becomes about 352.4 s, shown as 5:52.3.
        assertEquals("5:52.3", text(calc, R.id.time_tv));
        // the table: 5 s slower per doubling of the distance, so 4000 m at 1:42.6
        TableLayout table = (TableLayout) ((LinearLayout) calc.findViewById(R.id.root)).getChildAt(0);
        // Row 6 holds 4000 m, and its time is 8 five-hundreds at 102.625 s = 821 s, shown as
        // 13:41.0.
        TableRow row4000 = (TableRow) table.getChildAt(6);
        assertEquals("4000m", ((TextView) row4000.getChildAt(0)).getText().toString().trim());
        assertEquals("13:41.0", ((TextView) row4000.getChildAt(1)).getText().toString().trim());
        assertEquals("1:42.6", ((TextView) row4000.getChildAt(2)).getText().toString());

        // time from pace and distance, then distance from time and pace
        calc.findViewById(R.id.timeButton).performClick();
        ((EditText) calc.findViewById(R.id.pace_et)).setText("1:45.0");
        // 1:45.0 is 105 s, and four five-hundreds make 420 s, shown as 7:00.0.
        assertEquals("7:00.0", text(calc, R.id.time_et));
        calc.findViewById(R.id.distanceButton).performClick();
        ((EditText) calc.findViewById(R.id.pace_et)).setText("2:00.0");
        // The time stays at 7:00.0, so 420 s at 120 s per 500 m covers 420 / 120 × 500 = 1750 m.
        assertEquals("1750", text(calc, R.id.distance_et));

        // an empty distance is invalid: no pace, and the table shows no times
        calc.findViewById(R.id.paceButton).performClick();
        ((EditText) calc.findViewById(R.id.distance_et)).setText("");
        // Zero seconds is formatted with no minutes, hence :00.0.
        assertEquals(":00.0", text(calc, R.id.pace_et));
        table = (TableLayout) ((LinearLayout) calc.findViewById(R.id.root)).getChildAt(0);
        assertEquals(":00.0", ((TextView) ((TableRow) table.getChildAt(6)).getChildAt(1)).getText().toString().trim());
    }

    @Test
    public void formatTimeRoundTripsThroughParseTime() {
        Calculator calc = Robolectric.buildActivity(Calculator.class).setup().get();
        for (double seconds : new double[]{45.3, 110.5, 421.0, 3725.4}) {
            // Each value has one decimal, so formatting to one place and parsing back returns it
            // to within 1e-9.
            assertEquals(seconds, calc.parseTime(VPM.formatTime(seconds, 1)), 1e-9);
        }
        // With no decimals, 110 s is formatted as whole seconds and parses back to 110.0.
        assertEquals(110.0, calc.parseTime(VPM.formatTime(110, 0)), 1e-9);
        // Text that is not a time parses as 0 rather than throwing.
        assertEquals(0.0, calc.parseTime("fast"), 0);
    }
}

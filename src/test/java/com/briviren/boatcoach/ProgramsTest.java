/*
 * Opens MainActivity on its erg pages, moves to the programs page and drives its WorkoutList
 * fragment and the WorkoutEdit activity it starts. Assertions read the program boxes, the shared
 * selection in MainActivity.gs and the stored intervals in MainActivity.dbInterval. The
 * premium_program_purchased setting decides whether paid programs, saving and deleting work or
 * lead to BuyList. Tests that edit hold the WorkoutList from setUp and build each editor from the
 * intent the list started, so the order is select a program, pick a menu item, then open the
 * editor.
 */
package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briviren.ergdata.VPM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The programs page (WorkoutList) and the program editor (WorkoutEdit), from the erg launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    SharedPreferences settings;
    ActivityController<MainActivity> main;
    WorkoutList list;

    @Before
    public void setUp() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        settings.edit().clear().commit();
        // VPM.status is static, so it is reset before each test starts the erg pages.
        VPM.status = -1;
        // iWantToErg makes MainActivity start on its erg pages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("iWantToErg", true);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Page 2 is the programs page; idling 500 ms lets its fragment build its program boxes.
        main.get().viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(main.get()).clearNextStartedActivities(); // the start-up permission request
        // Keeps the WorkoutList fragment; list stays null if it is not attached.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutList) list = (WorkoutList) f;
        }
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        // Clearing again keeps the purchase flag from reaching later tests.
        settings.edit().clear().commit();
    }

    /** The name shown in the box of program n. */
    String nameOf(int n) {
        // Program boxes have id 4100000 plus the program number; the name is the first TextView in
        // the box's first row.
        LinearLayout box = list.rootView.findViewById(4100000 + n);
        return ((TextView) ((LinearLayout) box.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void predefinedProgramsListedAndOnlyTheFreeOneSelectableWithoutPurchase() {
        // 2 headers and 11 programs: "My first program" first, then the predefined ones
        assertEquals(13, list.wrapper.getChildCount());
        // The wrapper's first child is the "My programs" header.
        assertEquals("My programs", ((TextView) list.wrapper.getChildAt(0)).getText().toString());
        assertEquals("My first program", nameOf(8));
        assertEquals("Pyramid to 5 minutes", nameOf(7));
        // The stored workouts number 11, the same as the listed programs.
        assertEquals(11, MainActivity.dbInterval.getWorkouts().size());

        // The menu's add, and a paid program, lead to BuyList and select nothing
        list.onOptionsItemSelected(new RoboMenuItem(R.id.addWorkout));
        // The menu's add item starts BuyList when the program purchase is missing.
        assertEquals(BuyList.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Program 3 is a paid program, so tapping it starts BuyList and selects nothing.
        list.rootView.findViewById(4100000 + 3).performClick();
        assertEquals(BuyList.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainActivity.gs.workoutSelected);

        // The free pyramid is selected with its 19 intervals; a second tap deselects it
        list.rootView.findViewById(4100000 + 7).performClick();
        // The free pyramid, program 7, starts no activity when tapped.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(MainActivity.gs.workoutSelected);
        assertEquals(7, MainActivity.gs.workoutNumberSelected);
        assertEquals(19, MainActivity.gs.intervalList.size());
        list.rootView.findViewById(4100000 + 7).performClick();
        // Tapping the selected program again clears the selection.
        assertFalse(MainActivity.gs.workoutSelected);
    }

    @Test
    public void marathonProgramRunsTheFullDistance() {
        settings.edit().putBoolean("premium_program_purchased", true).commit();
        // Ids below 4100000 belong to these two programs; each tap selects its program and sets
        // the first interval's distance.
        list.rootView.findViewById(4100000 - 2).performClick();
        assertEquals(42195, MainActivity.gs.intervalList.get(0).getMeters());
        list.rootView.findViewById(4100000 - 1).performClick();
        assertEquals(21097, MainActivity.gs.intervalList.get(0).getMeters());
    }

    @Test
    public void copyStoresANewProgramAndLeavesTheSelectionAlone() {
        settings.edit().putBoolean("premium_program_purchased", true).commit();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.copyWorkout));
        // With nothing selected, copy shows no dialog.
        assertNull(ShadowDialog.getLatestDialog()); // nothing selected: a toast only

        list.rootView.findViewById(4100000).performClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.copyWorkout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog's button before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy takes the next free number, 9, and its name is prefixed with "Copy of".
        assertEquals("Copy of 2000m x 3", nameOf(9));
        assertEquals(7, MainActivity.dbInterval.getIntervals(9).size());
        // Each copied interval records program 1 as its origin.
        assertEquals(1, MainActivity.dbInterval.getIntervals(9).get(0).getOrigin());
        // The selected original still is program 0 under its own name
        assertEquals(0, MainActivity.gs.intervalList.get(0).getWorkoutNumber());
        // Copying leaves the selected intervals, and the stored original, with their own number
        // and name.
        assertEquals("2000m x 3", MainActivity.gs.intervalList.get(0).getWorkoutName());
        assertEquals("2000m x 3", MainActivity.dbInterval.getIntervals(0).get(0).getWorkoutName());
    }

    /** Opens the editor the list asked for with the given menu item. */
    ActivityController<WorkoutEdit> openEditor(int menuItem) {
        // Precondition: the menu item must start WorkoutEdit, or the assertion fails before the
        // editor is built.
        list.onOptionsItemSelected(new RoboMenuItem(menuItem));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WorkoutEdit.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WorkoutEdit.class, next).setup();
    }

    @Test
    public void addedProgramIsSavedWithItsEditedIntervals() {
        settings.edit().putBoolean("premium_program_purchased", true).commit();
        ActivityController<WorkoutEdit> editor = openEditor(R.id.addWorkout);
        WorkoutEdit edit = editor.get();
        // A new program starts with three intervals.
        assertEquals(3, edit.intervalList.size());

        // Select the middle (time) interval, make it 2:30 and add a copy after it
        edit.findViewById(10000000 + 1).performClick();
        // setValue alone does not notify a NumberPicker's listener, so onValueChange is called by
        // hand after each change.
        edit.np[0].setValue(2);
        edit.onValueChange(edit.np[0], 1, 2);
        edit.np[1].setValue(3);
        // 2 minutes and 3 tens of seconds make 2:30, 150 s.
        edit.onValueChange(edit.np[1], 0, 3);
        // The copy of the selected interval is inserted after it, making four.
        edit.findViewById(R.id.add_interval).performClick();
        editor.pause().resume(); // the app left for a moment keeps the edits
        ((EditText) edit.findViewById(R.id.name_edittext)).setText("Long middle");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.saveWorkout));
        editor.pause().stop().destroy();

        // Pausing and resuming main makes the programs list reload, so the new name shows.
        main.pause().resume();
        List<Interval> saved = MainActivity.dbInterval.getIntervals(9);
        assertEquals(4, saved.size());
        assertEquals(150, saved.get(1).getSeconds());
        assertEquals(150, saved.get(2).getSeconds());
        assertEquals("Long middle", nameOf(9));
    }

    @Test
    public void editorPickersCarryMinutesAndIntervalsSwitchBetweenTimeAndDistance() {
        settings.edit().putBoolean("premium_program_purchased", true).commit();
        ActivityController<WorkoutEdit> editor = openEditor(R.id.addWorkout);
        WorkoutEdit edit = editor.get();
        // The editor opens with interval 0 selected, so the pickers change it.
        Interval first = edit.intervalList.get(0); // 1:00 of time, selected
        // Tens of seconds from 0 to 50 borrow a minute, and back to 0 carry it again
        edit.np[1].setValue(5);
        edit.onValueChange(edit.np[1], 0, 5);
        // Going from 1:00 to 0:50 borrows the minute; the distance follows at 4 m a second, 50 × 4
        // = 200.
        assertEquals(50, first.getSeconds());
        assertEquals(200, first.getMeters());
        edit.np[1].setValue(0);
        edit.onValueChange(edit.np[1], 5, 0);
        // Returning the tens to 0 from 5 carries back to 1:00.
        assertEquals(60, first.getSeconds());

        // As a distance the interval takes 4 m per second, to the closest 50 m, and back
        edit.findViewById(R.id.distanceButton).performClick();
        // Type 1 marks a distance interval.
        assertEquals(1, first.getType());
        // 60 s × 4 m is 240 m, rounded to the nearest 50, 250 m.
        assertEquals(250, first.getMeters());
        edit.findViewById(R.id.timeButton).performClick();
        // Switching back gives the interval 60 s of time again.
        assertEquals(60, first.getSeconds());

        // The repeat picker sets every interval's repeat
        edit.np[4].setValue(3);
        edit.onValueChange(edit.np[4], 1, 3);
        // Every interval takes the new repeat, not only the selected one.
        for (Interval interval : edit.intervalList) assertEquals(3, interval.getRepeat());
        editor.pause().stop().destroy();
    }

    @Test
    public void editedProgramIsSavedOrDeleted() {
        settings.edit().putBoolean("premium_program_purchased", true).commit();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.editProgram));
        // With no program selected, the menu's edit starts nothing.
        assertNull(shadowOf(main.get()).getNextStartedActivity()); // nothing selected

        // A program's edit icon (id 4000000 + number) opens that program in the editor
        list.rootView.findViewById(4000000 + 8).performClick();
        Intent iconEdit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WorkoutEdit.class.getName(), iconEdit.getComponent().getClassName());
        // Both extras carry 8 when program 8 is the highest number listed.
        assertEquals(8, iconEdit.getIntExtra("workoutNumber", -1));
        assertEquals(8, iconEdit.getIntExtra("maxWorkoutNumber", -1));

        // Selecting program 8 first gives the editProgram menu item a program to open.
        list.rootView.findViewById(4100000 + 8).performClick();
        ActivityController<WorkoutEdit> editor = openEditor(R.id.editProgram);
        WorkoutEdit edit = editor.get();
        assertEquals(3, edit.intervalList.size());
        // Interval 2 is selected and removed, leaving two; the high button then sets the selected
        // interval's effort.
        edit.findViewById(10000000 + 2).performClick();
        edit.findViewById(R.id.remove_interval).performClick();
        edit.findViewById(R.id.highButton).performClick();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.saveWorkout));

        // Saving stores the program under a new number in place of the old one
        assertEquals(0, MainActivity.dbInterval.getIntervals(8).size());
        List<Interval> saved = MainActivity.dbInterval.getIntervals(9);
        assertEquals(2, saved.size());
        // After the removal, index 1 is the interval marked high, effort 2.
        assertEquals(2, saved.get(1).getEffort());

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.deleteWorkout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete dialog's confirmation runs once the looper idles, deleting program 9 and
        // finishing the editor.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals(0, MainActivity.dbInterval.getIntervals(9).size());
        editor.pause().stop().destroy();
    }

    @Test
    public void renamedProgramIsOfferedForSavingOnLeaving() {
        settings.edit().putBoolean("premium_program_purchased", true).commit();
        list.rootView.findViewById(4100000 + 8).performClick();
        ActivityController<WorkoutEdit> editor = openEditor(R.id.editProgram);
        EditText name = editor.get().findViewById(R.id.name_edittext);
        // The name field gets focus before the edit, as a user's typing would.
        name.requestFocus();
        name.setText("Renamed");
        editor.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // With an unsaved name change, home opens a dialog instead of finishing.
        assertFalse(editor.get().isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming saves the renamed program under number 9.
        assertEquals("Renamed", MainActivity.dbInterval.getIntervals(9).get(0).getWorkoutName());
        editor.pause().stop().destroy();
    }

    @Test
    public void editorSaveAndDeleteNeedThePurchase() {
        // No purchase is set in this test, so only the free program 7 is selected and edited.
        list.rootView.findViewById(4100000 + 7).performClick();
        ActivityController<WorkoutEdit> editor = openEditor(R.id.editProgram);
        WorkoutEdit edit = editor.get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.saveWorkout));
        // Save starts BuyList instead of saving.
        assertEquals(BuyList.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.deleteWorkout));
        assertEquals(BuyList.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Program 7 keeps all 19 intervals: neither save nor delete changed it.
        assertEquals(19, MainActivity.dbInterval.getIntervals(7).size());
        editor.pause().stop().destroy();
    }
}

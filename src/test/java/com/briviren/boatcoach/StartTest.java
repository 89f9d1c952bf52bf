/*
 * Drives the app's entry points under Robolectric and checks what each one leaves behind: the
 * intent it starts, values in the "RowingSettings" preferences, a dialog, or a static flag. setUp
 * marks the user as returning, so WhatToDo starts no first-run screen unless a test clears the
 * preferences. Each screen is built with buildActivity(...).setup(). A screen it starts is read
 * from the shadow's queue of started intents and, where needed, built from that intent. The main
 * looper is idled after clicks whose effects are posted rather than run at once.
 */
package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.briviren.utilities.SavedState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: launcher chooser, first run, review prompt, boot and the application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The same preferences file the screens read and write, opened in mode 0.
     */
    SharedPreferences settings;

    @Before
    public void setUp() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        // With this flag false, WhatToDo goes straight to its own page; commit writes
        // synchronously, so the activity built next already sees it.
        settings.edit().putBoolean("firstTimeUser", false).commit();
    }

    @Test
    public void ergometerStartsMainActivityInErgMode() {
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        // The screen's content comes from a fragment in fragment_content, so this fails early if
        // the fragment was never attached.
        assertNotNull(whatToDo.getSupportFragmentManager().findFragmentById(R.id.fragment_content));

        whatToDo.findViewById(R.id.ergometer).performClick();

        Intent next = shadowOf(whatToDo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("iWantToErg", false));
        // Choosing the erg must leave the returning-user flag alone; the default of true in the
        // read makes a missing key fail too.
        assertFalse(settings.getBoolean("firstTimeUser", true));
    }

    @Test
    public void firstRunShowsFirstTimeUserWhoseNextLeadsBackToSettings() {
        // Clearing removes firstTimeUser altogether, which WhatToDo treats as a first run.
        settings.edit().clear().commit();
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        Intent next = shadowOf(whatToDo).getNextStartedActivity();
        assertEquals(FirstTimeUser.class.getName(), next.getComponent().getClassName());

        FirstTimeUser first = Robolectric.buildActivity(FirstTimeUser.class, next).setup().get();
        // The control is reached by position: the first child of the first view in the content
        // frame, so reordering that layout breaks this line.
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
        page.getChildAt(0).performClick();
        // Next only finishes and starts nothing, so the user falls back to the WhatToDo screen
        // underneath.
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void settingsPageStoresWhatTheRowingScreensRead() {
        ActivityController<WhatToDo> start = Robolectric.buildActivity(WhatToDo.class).setup();
        WhatToDo whatToDo = start.get();
        ((Spinner) whatToDo.findViewById(R.id.GPSSetting)).setSelection(4);
        ((Spinner) whatToDo.findViewById(R.id.HRSetting)).setSelection(2);
        ((EditText) whatToDo.findViewById(R.id.name)).setText("Ada");
        // Idling lets the spinners' selection callbacks, which are posted, run before the scull
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        whatToDo.findViewById(R.id.singlescull).performClick();
        // The values are checked only after pause, the point at which the screen is expected to
        // have stored them.
        start.pause();

        assertEquals(4, settings.getLong("GPSSetting", 0));
        assertEquals("Ada", settings.getString("name", ""));
        // The BLE strap was chosen: the Bluetooth receivers are asked to turn on
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.briviren.boatcoach.CONNECT_BTLE", broadcast.getAction());

        // GPS setting 4 is read by the rowing screen's model as demo data
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(whatToDo).getNextStartedActivity()).setup();
        // vDB is static, so the model built for this MainActivity is read directly.
        assertEquals("ON", MainActivity.vDB.demoMode);
        // No @After tears screens down in this class, so the rowing screen is ended here.
        main.pause().stop().destroy();
    }

    @Test
    public void reviewPromptAfter15KilometresInTotal() {
        // 14.5 km on the water and 0.9 km on the erg are past 15 km together
        settings.edit().putLong("distanceUsedRow", 14500).putLong("distanceUsedErg", 900).commit();
        Robolectric.buildActivity(WhatToDo.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);

        // Remind me later records nothing: the prompt comes back
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SavedState.getSavedBoolean("alreadyAskedForReview"));

        Robolectric.buildActivity(WhatToDo.class).setup();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is a final answer and sets the flag, unlike remind me later.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SavedState.getSavedBoolean("alreadyAskedForReview"));

        // reset drops the last dialog, so a null below means this launch opened none.
        ShadowDialog.reset();
        Robolectric.buildActivity(WhatToDo.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noReviewPromptBelow15Kilometres() {
        // 14000 + 900 = 14900 m, 100 m short of 15 km, so no prompt appears.
        settings.edit().putLong("distanceUsedRow", 14000).putLong("distanceUsedErg", 900).commit();
        Robolectric.buildActivity(WhatToDo.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bootStartsWhatToDo() {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the boot action, and the start is queued on the
        // application, the context it was given.
        new BootUpReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent next = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(WhatToDo.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void applicationHasSavedStateAndObservesForegroundAndBackground() {
        SavedState.setSavedString("probe", "ready");
        assertEquals("ready", SavedState.getSavedString("probe"));
        // A key that was never set reads as the empty string, not null.
        assertEquals("", SavedState.getSavedString("neverSet"));

        // The process lifecycle is driven by hand; the cast holds because ProcessLifecycleOwner's
        // lifecycle is a LifecycleRegistry.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(BoatCoachApplication.inForeground);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(BoatCoachApplication.inForeground);
    }
}

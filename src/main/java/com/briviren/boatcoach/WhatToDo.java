/*
 * Start screen where the user picks on-water rowing or the ergometer. The choice is passed to
 * MainActivity as the "iWantToErg" extra, and this screen then closes itself. redraw picks a
 * vertical or horizontal layout from the display rotation and embeds a Settings fragment, and it
 * runs again on configuration changes. A firstTimeUser flag in "RowingSettings" launches
 * FirstTimeUser on create until a mode is chosen. Once the combined distance reaches 15 thousand
 * stored units, each resume offers a rating prompt until the user answers yes or no.
 */
package com.briviren.boatcoach;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.briviren.utilities.SavedState;

public class WhatToDo extends FragmentActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        View.OnTouchListener {

    GradientDrawable blueButton;
    static SharedPreferences settingsFile;
    /**
     * Set after MainActivity is started. It makes redraw and onClick return early, and onResume
     * closes this screen when it comes back to the front.
     */
    boolean finish;

    Fragment fragment;
    FragmentTransaction ft;
    LinearLayout fragmentContainer;

    int idSelected;


    /**
     * Written by the ergometer and single scull buttons just before it is sent to MainActivity.
     */
    public boolean erg = false;

    /**
     * Read from preferences by getSettings. It is true when the key is missing, so a fresh install
     * sees the first-time screen.
     */
    public static boolean firstTimeUser;

    /**
     * Filled in onCreate and shown in the info dialog.
     */
    static String versionName;
    int versionNumber;

    // Campaign source param
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";

    // Screen label
    private static final String SCREEN_LABEL = "WhatToDo";

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// Removes upper title bar
        // If the package lookup fails, versionName stays null and versionNumber stays 0, and the
        // info text prints them as they are.
        try {
            PackageInfo pinfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionNumber = pinfo.versionCode;
            versionName = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // redraw runs first, then getSettings loads the flag that decides whether FirstTimeUser
        // opens on top.
        redraw();
        getSettings();
        if (firstTimeUser) startActivity(new Intent(this, FirstTimeUser.class));
    }
    /**
     * Reads the two distance totals from settingsFile, so getSettings must have run first, which
     * onCreate and onResume both ensure.
     */
    private void askForReview() {
        // After 15 km in total. Ask once if you want to give us 5 stars or not
        int distanceRow= (int) settingsFile.getLong("distanceUsedRow", 0);
        int distanceErg = (int) settingsFile.getLong("distanceUsedErg", 0);
        boolean alreadyAskedForReview = SavedState.getSavedBoolean("alreadyAskedForReview");

        // Integer division truncates the sum. For example, 9000 + 5999 = 14999 gives 14 and no
        // prompt, while 15000 gives 15 and shows the dialog.
        if ((distanceErg + distanceRow) / 1000 >= 15  && !alreadyAskedForReview) {
            AlertDialog.Builder nextAlert = new AlertDialog.Builder(this);
            nextAlert.setTitle(getString(R.string.hi_big_user));
            nextAlert.setMessage(getString(R.string.use_a_lot));

            // Positive. We want to review you app
            nextAlert.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            // The store app link is tried first. If no activity can handle it, the
                            // catch opens the same store page in a browser.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_NO_HISTORY);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            dialog.dismiss();
                            // Yes and No both set the saved flag, so the prompt never returns
                            // after either answer.
                            SavedState.setSavedBoolean("alreadyAskedForReview", true);
                        }
                    });

            // Negative
            nextAlert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SavedState.setSavedBoolean("alreadyAskedForReview", true);
                }
            });

            // Neutral. Remind me later
            nextAlert.setNeutralButton(getString(R.string.remind_me_later),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Remind me later leaves the flag unset, so the dialog shows again on
                            // the next resume.
                            dialog.dismiss();
                        }
                    });
            // Display message
            nextAlert.show();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom); // Send activity from top

        // Reloading here refreshes settingsFile and firstTimeUser before askForReview reads the
        // distances.
        getSettings();
        //Check if I need to send a Message
        askForReview();
        // Close once the next activity has been started
        if(finish) { finish();}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilding inflates the layout for the new rotation and attaches a fresh Settings
        // fragment.
        redraw();
    }
    public void redraw() {
        // Don't redraw if you are loading a new activity.
        if (finish) {return;}

        // Rotation 0, the display's natural orientation, gets the vertical layout, and every other
        // rotation gets the horizontal one.
        if (this.getWindowManager().getDefaultDisplay().getOrientation() == 0) {
            setContentView(R.layout.what_do_you_want_to_do_vertical);}
        else {
            setContentView(R.layout.what_do_you_want_to_do_horizontal);}

        // Listen When the buttons are clicked
        findViewById(R.id.singlescull).setOnClickListener(this);
        findViewById(R.id.ergometer).setOnClickListener(this);
        findViewById(R.id.info).setOnClickListener(this);

        // Emulate button and have it change while the user touches (but press and motion is the same)
        findViewById(R.id.singlescull).setOnTouchListener(this);
        findViewById(R.id.ergometer).setOnTouchListener(this);

        // Load Settings Fragment on your Main Page
        fragment = new Settings();
        ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, fragment);
        ft.commit();

        // get layout for container
        fragmentContainer = (LinearLayout) findViewById(R.id.fragment_content);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
    @Override
    public void onClick(View view) {
        // Ignores further taps once MainActivity has been launched, so one choice cannot start it
        // twice.
        if (finish) { return;}

        switch (view.getId()) {
            case R.id.info:
                // The info dialog shows HTML built from string resources plus the version name and
                // code, rendered in a WebView.
                WebView wv = new WebView(this);

                String webviewtext = getString(R.string.boatcoach_information)
                        + getString(R.string.you_are_using_boatcoach_version)
                        + versionName
                        + " n"
                        + versionNumber
                        + "."
                        + getString(R.string.boatcoach_is_copyright)
                        + getString(R.string.your_questions)
                        + "<br><a href=\"http://www.rowingapp.example\">www.rowingapp.example</a>.";

                wv.loadData(webviewtext, "text/html", null);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setView(wv);
                alert.setTitle(getString(R.string.information));
                alert.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });
                alert.show();

                // Returning here keeps the info button from falling through to the code that
                // launches MainActivity.
                return;

            case R.id.ergometer:
                erg = true;
                break;

            case R.id.singlescull:
                erg = false;
                break;
        }

        // Any mode choice marks the user as no longer new, so FirstTimeUser stops opening on later
        // starts.
        settingsFile = this.getSharedPreferences("RowingSettings", MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settingsFile.edit();
        settingsEditor.putBoolean("firstTimeUser", false);
        settingsEditor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("iWantToErg", erg);
        intent.putExtras(extras);

        startActivity(intent);
        // Set after startActivity, so the next onResume closes this screen.
        finish = true;
    }

    // Emulate button and have it change while the user touches (but press and motion is the same)
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        idSelected = view.getId();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Now Change to gradients

                blueButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff4682b4, 0xff66a2b4});
                blueButton.setStroke(2, 0xff4682b4);
                blueButton.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
                view.setBackgroundDrawable(blueButton);
                break;
            case MotionEvent.ACTION_UP:
                // Set background for unpressed button
                view.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case MotionEvent.ACTION_CANCEL:
                // Set background for unpressed button
                view.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // Set background for unpressed button
                view.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            default:
                break;
        }
        return false;
    }
    public final void getSettings(){
        // Missing key defaults to true, so the flag stays on until onClick commits false.
        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);
        firstTimeUser = settingsFile.getBoolean("firstTimeUser",true);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}

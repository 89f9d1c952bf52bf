/*
 * Shows a first-run screen whose buttons either close it or open the instructions page in a
 * browser and then close it.
 */
package com.briviren.boatcoach;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class FirstTimeUser extends Activity {
    static SharedPreferences settingsFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.firsttimeuser);
        // restore the settings from the saved file
        settingsFile = getSharedPreferences("RowingSettings", MODE_PRIVATE);
        // The flag defaults to true, so the screen stays up until firstTimeUser is saved as false.
        // After that, every resume closes it at once.
        boolean firstTimeUser = settingsFile.getBoolean("firstTimeUser", true);
        if (!firstTimeUser) finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void nextPressed(View v) {
        // Back to WhatToDo, which shows the Settings page.
        finish();

    }

    public void instructionsPressed(View v) {
        Uri uri = Uri.parse("http://www.rowingtrainer.example");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        finish();
    }

}

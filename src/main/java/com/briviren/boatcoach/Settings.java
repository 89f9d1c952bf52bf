package com.briviren.boatcoach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.briviren.preferences.LogbookSettings;

/**
 * The general settings page, shown by WhatToDo. It writes to "RowingSettings" the user settings
 * that the rowing screens read. A choice is stored as its position in the list, which is the value
 * its readers switch on; the texts and the weight are stored when the page pauses.
 */
public class Settings extends Fragment implements AdapterView.OnItemSelectedListener {

    SharedPreferences settingsFile;
    View rootView;

    // Text settings, stored as Strings
    static final String[] textKeys = {"name", "club", "email"};
    static final int[] textIds = {R.id.name, R.id.club, R.id.email};

    // Choices, stored as longs, with the defaults their readers use
    static final String[] choiceKeys = {"boatSetting", "weightSetting", "weightSelection",
            "weightClassSetting", "rowerTypeSetting", "GPSSetting", "HRSetting", "directionSetting",
            "sensitivitySetting", "timeSetting", "timeformatSetting", "rawSetting", "formatSetting",
            "caloriesSetting", "csvLocaleSetting", "backgroundSetting", "timeddistanceSetting"};
    static final int[] choiceIds = {R.id.boatSetting, R.id.weightSetting, R.id.weightSelection,
            R.id.weightClassSetting, R.id.rowerTypeSetting, R.id.GPSSetting, R.id.HRSetting,
            R.id.directionSetting, R.id.sensitivitySetting, R.id.timeSetting, R.id.timeformatSetting,
            R.id.rawSetting, R.id.formatSetting, R.id.caloriesSetting, R.id.csvLocaleSetting,
            R.id.backgroundSetting, R.id.timeddistanceSetting};
    static final long[] choiceDefaults = {0, 8, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);
        settingsFile = getActivity().getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);

        for (int i = 0; i < textIds.length; i++) {
            ((EditText) rootView.findViewById(textIds[i])).setText(settingsFile.getString(textKeys[i], ""));
        }
        ((EditText) rootView.findViewById(R.id.weight)).setText("" + settingsFile.getLong("weight", 170));

        for (int i = 0; i < choiceIds.length; i++) {
            Spinner spinner = (Spinner) rootView.findViewById(choiceIds[i]);
            spinner.setSelection((int) settingsFile.getLong(choiceKeys[i], choiceDefaults[i]), false);
            spinner.setOnItemSelectedListener(this);
        }

        // The online logbook's login, new account and sync choices have their own screen
        rootView.findViewById(R.id.logbookSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LogbookSettings.class));
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = settingsFile.edit();
        for (int i = 0; i < textIds.length; i++) {
            editor.putString(textKeys[i], ((EditText) rootView.findViewById(textIds[i])).getText().toString());
        }
        // An empty weight keeps the stored one
        String weight = ((EditText) rootView.findViewById(R.id.weight)).getText().toString();
        if (weight.length() > 0) editor.putLong("weight", Long.parseLong(weight));
        editor.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        for (int i = 0; i < choiceIds.length; i++) {
            if (parent.getId() != choiceIds[i]) continue;

            long oldValue = settingsFile.getLong(choiceKeys[i], choiceDefaults[i]);
            SharedPreferences.Editor editor = settingsFile.edit();
            editor.putLong(choiceKeys[i], position);
            editor.commit();

            // The heart rate source became the BLE strap: HrmBtle connects to it
            if (choiceIds[i] == R.id.HRSetting && position == 2 && oldValue != 2) {
                getActivity().sendBroadcast(new Intent("com.briviren.boatcoach.CONNECT_BTLE").putExtra("action", 1));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

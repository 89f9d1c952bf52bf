/*
 * Shows the online logbook settings and chooses which account entries to show from whether Sync2
 * reports a valid refresh token: "logout" when one exists, otherwise "existing_account" and
 * "new_account". Tapping "connect_to_logbook" starts a ValidateTask, which passes the saved name
 * and password to Sync2.validate off the UI thread. Its result either rebuilds the entries and
 * summaries, or appears in a dialog and as that entry's summary. The logout button drops the
 * refresh token and rebuilds. Summaries follow shared preference changes only while the screen is
 * resumed.
 */
package com.briviren.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.briviren.boatcoach.R;
import com.briviren.sync.Sync2;
import com.briviren.utilities.SavedState;

public class LogbookSettings extends PreferenceActivity implements	SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Text returned by the last Sync2.validate call; written on the background thread and read in
	 * onPostExecute.
	 */
	String status;
	boolean alreadyRunning;
	Sync2 sync;
	/**
	 * Root screen that initSummary adds account entries to and removes them from.
	 */
	PreferenceScreen screen;
	/**
	 * These entries are found once and kept in fields, so an entry removed from the screen can be
	 * added back later.
	 */
	Preference logoutButton;
	Preference existingAccount;
	Preference newAccount;
	Preference logout;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(android.R.style.Theme_Holo_Light);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.logbook_settings);
		// With readAgain false, default values from the XML are applied only if they have not been
		// applied before.
		PreferenceManager.setDefaultValues(this, R.xml.logbook_settings, false);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);// Optional
		actionBar.setTitle("Back");// Optional
		actionBar.setDisplayShowHomeEnabled(false);// Optional

		// Read after addPreferencesFromResource, because the screen only exists once the XML has
		// been inflated.
		screen = this.getPreferenceScreen();


		// onLogBook stuff
		existingAccount = getPreferenceManager().findPreference("existing_account");
		newAccount = getPreferenceManager().findPreference("new_account");
		logout = getPreferenceManager().findPreference("logout");
		logoutButton = getPreferenceManager().findPreference("logout_button");


		Preference connectToLogbook = findPreference("connect_to_logbook");
		connectToLogbook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// sync is set here when a validate task is started and cleared in its
				// onPostExecute. While it is non-null, further taps are ignored.
				if (sync == null) {
					Toast.makeText(LogbookSettings.this, "Validating name & password", Toast.LENGTH_SHORT).show();
					sync = new Sync2(LogbookSettings.this);
					new ValidateTask().execute();
				}
				return true;
			}
		});
		
		logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With the token gone, initSummary shows the account entries again and hides
				// logout.
				Sync2.invalidateRefreshToken();
				initSummary(screen);
				return true;
			}
		});


	}

	private class ValidateTask extends AsyncTask<Void, Integer, Void> {
		@Override
		synchronized protected Void doInBackground(Void... params) {
			// Both values are read inside the task, so the password saved before the tap is the
			// one validated.
			String password = SavedState.getSavedString("logbook_password");
			String logbookName = SavedState.getSavedString("logbook_name");
			status = sync.validate(logbookName, password);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			sync = null;
			// Only a status equal to Sync2.accountValidated counts as success; initSummary then
			// re-chooses the entries from the token state.
			if (status.equals(Sync2.accountValidated)) {
				initSummary(screen);
			}
			else {
				final AlertDialog alertDialog = new AlertDialog.Builder(LogbookSettings.this).create();
				alertDialog.setTitle("Online LogBook Status");
				alertDialog.setMessage(status);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
				Preference connectToLogbook = findPreference("connect_to_logbook");
				connectToLogbook.setSummary(status);
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The saved password is emptied each time the screen leaves the foreground.
		SavedState.setSavedString("logbook_password", "");
		// Unregistered here and registered in onResume, so summaries follow changes only while the
		// screen is visible.
		getPreferenceScreen().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		alreadyRunning = true;
		getPreferenceScreen().getSharedPreferences().
		registerOnSharedPreferenceChangeListener(this);
		// Rebuilds entries and summaries on each return to the screen, since values may have
		// changed elsewhere.
		initSummary(getPreferenceScreen());
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		} 
		return true;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference p = findPreference(key);
		updatePrefSummary(p);


	}
	/**
	 * Sets one entry's summary from its current value: the chosen entry's label for a list, and
	 * the text for a text field. A title containing "assword" with non-empty text shows "******";
	 * null or empty text is shown as is.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			if (p.getTitle().toString().contains("assword")) {
				if(editTextPref.getText() != null && editTextPref.getText().length() > 0)
					p.setSummary("******");
				else
					p.setSummary(editTextPref.getText());
			} else {
				p.setSummary(editTextPref.getText());
			}
		}
		if (p instanceof MultiSelectListPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}


		// Every call also refreshes the logout button's summary with the saved logbook name.
		logoutButton.setSummary(SavedState.getSavedString("logbook_name"));
	}
	/**
	 * Runs the token-based add and remove at the start of every call, so the recursion repeats it
	 * once per child before it walks the groups.
	 */
	private void initSummary(Preference p) {
		if(Sync2.validRefreshTokenExists()){
			screen.removePreference(existingAccount);
			screen.removePreference(newAccount);
			screen.addPreference(logout);
		}
		else{
			screen.removePreference(logout);
			screen.addPreference(existingAccount);
			screen.addPreference(newAccount);
		}
		
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			// Groups are walked depth first; only leaf entries get a summary.
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
				initSummary(pGrp.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}

	}


}

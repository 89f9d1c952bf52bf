/*
 * Collects the details for a new online logbook account on a preference form, and picks the date
 * of birth with a date dialog. The birth date lives in three int fields, seeded from the default
 * shared preferences (falling back to today) and saved through SavedState whenever a date is
 * picked. Tapping "connect_to_logbook" starts a CreateAccountTask, which reads the form values in
 * the background and passes them to Sync2.createAccount. On success the name is saved and the form
 * closes; any other status is shown in a dialog and as the entry's summary. Summaries follow
 * preference changes while the form is resumed.
 */
package com.briviren.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.Toast;

import com.briviren.boatcoach.R;
import com.briviren.sync.Sync2;
import com.briviren.utilities.SavedState;
import com.briviren.utilities.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NewAccount extends PreferenceActivity	implements
SharedPreferences.OnSharedPreferenceChangeListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Text returned by Sync2.createAccount, written on the background thread and read in
	 * onPostExecute.
	 */
	String status;
	boolean alreadyRunning;
	/**
	 * Month is zero-based as in Calendar: 15 March 1990 is held as year 1990, month 2, day 15.
	 */
	int birthDay;
	int birthMonth;
	int birthYear;
	Preference dateOfBirth;
	Sync2 sync;
	/**
	 * Name sent with the request, kept so onPostExecute can save it as "logbook_name" on success.
	 */
	String temporary_logbookName;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(android.R.style.Theme_Holo_Light);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.new_account);
		PreferenceManager.setDefaultValues(this, R.xml.new_account, false);

		// Fills every entry's summary from its stored value before the form is shown.
		initSummary(getPreferenceScreen());
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);// Optional
		actionBar.setTitle("Back");// Optional
		actionBar.setDisplayShowHomeEnabled(false);// Optional

		Calendar cal = Calendar.getInstance();
		SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
		// Each missing part falls back to today's date, so a fresh form starts on the current day.
		birthYear = savedValues.getInt("birth_year", cal.get(Calendar.YEAR));
		birthMonth = savedValues.getInt("birth_month", cal.get(Calendar.MONTH));
		birthDay = savedValues.getInt("birth_day", cal.get(Calendar.DAY_OF_MONTH));

		dateOfBirth = findPreference("date_of_birth");
		dateOfBirth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDateDialog();
				// Returning false leaves the click unconsumed; the dialog is shown either way.
				return false;
			}
		});
		// Built from the three fields: year 1990, month 2, day 15 gives 15 March 1990 before
		// formatting.
		Calendar calendar = new GregorianCalendar(birthYear, birthMonth, birthDay);
		dateOfBirth.setSummary(Utils.getDateString(calendar.getTime()));
		
		Preference connectToLogbook = findPreference("connect_to_logbook");
		connectToLogbook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// sync is non-null from the tap that starts a createAccount task until it ends, so
				// repeated taps during that time start nothing.
				if (sync == null) {
					Toast.makeText(NewAccount.this, "Creating account", Toast.LENGTH_SHORT).show(); 
					sync = new Sync2(NewAccount.this);
					new CreateAccountTask().execute();
				}
				return true;
			}
		});
	}


	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		birthYear = year;
		birthMonth = month;
		birthDay = day;
		// Saved under the same keys that onCreate reads, so the date comes back the next time the
		// form opens.
		SavedState.setSavedInt("birth_year", birthYear); 
		SavedState.setSavedInt("birth_month", birthMonth); 
		SavedState.setSavedInt("birth_day", birthDay); 
		Calendar birthdayCal = new GregorianCalendar(birthYear, birthMonth, birthDay);
		dateOfBirth.setSummary(Utils.getDateString(birthdayCal.getTime()));
	}

	private void showDateDialog() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, NewAccount.this, birthYear, birthMonth,
				birthDay);
		Date now = new Date(); 
		// Caps the picker at the current moment, so a future birth date cannot be chosen.
		datePickerDialog.getDatePicker().setMaxDate(now.getTime());
		datePickerDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		alreadyRunning = true;
		getPreferenceScreen().getSharedPreferences().
		registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);
		// The saved password is emptied each time the form leaves the foreground.
		SavedState.setSavedString("logbook_password", "");
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference p = findPreference(key);
		updatePrefSummary(p);

	}
	/**
	 * Walks groups depth first and gives each leaf entry its summary.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
				initSummary(pGrp.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}

	}
	/**
	 * Same rules as on the logbook settings screen: list label, plain text, or "******" for
	 * non-empty text under a title containing "assword".
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			listPref.getValue();
			listPref.getEntry();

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

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes the form without sending anything.
		case android.R.id.home:
			finish();
			return true;
		} 
		return true;
	}
	
	private class CreateAccountTask extends AsyncTask<Void, Integer, Void> {
		@Override
		synchronized protected Void doInBackground(Void... params) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewAccount.this);
			String firstName = preferences.getString("first_name", "");
			String lastName = preferences.getString("last_name", "");
			String gender = preferences.getString("gender", "");
			// Formats the birth date from the fields as they stand when the task runs, not from
			// shared preferences.
			Calendar cal = new GregorianCalendar(birthYear, birthMonth, birthDay);
			String dateOfBirth = Utils.getDateString(cal.getTime());
			String country = preferences.getString("country", "");
			String email = preferences.getString("email_address", "");
			// Stored in the field rather than a local, so onPostExecute can use it after the
			// background step.
			temporary_logbookName = preferences.getString("temporary_logbook_name", "");
			String password = preferences.getString("logbook_password", "");
			// The request blocks this background thread until Sync2 returns a status text.
			status = sync.createAccount(firstName, lastName, gender, dateOfBirth, country, email, 
					temporary_logbookName, password);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			sync = null;
			// Only the exact text "Account validated" saves the temporary name as "logbook_name".
			// On success the form closes; the dialog and summary below report a failure.
			if (status.equals(Sync2.accountValidated)) {
				SavedState.setSavedString("logbook_name", temporary_logbookName);
				finish();
				return;
			}
			final AlertDialog alertDialog = new AlertDialog.Builder(NewAccount.this).create();
			alertDialog.setTitle("Online LogBook Status");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.setMessage(status);
			alertDialog.show();
			// Keeps the failure text visible on the entry after the dialog is dismissed.
			Preference connectToLogbook = findPreference("connect_to_logbook");
			connectToLogbook.setSummary(status);
		}
	}

}

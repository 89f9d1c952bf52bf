/*
 * Shows a list of Bluetooth LE devices and lets the user pick one. The "mode" extra from the
 * starting Intent chooses which list is shown: "PM" and "PM_ONE_CLICK" show BTLE.btPmDevices, and
 * any other mode shows BTLE.btHrmDevices. A tap does not connect from here; it broadcasts a
 * CONNECT_BTLE intent with the tapped position and the mode, and in PM_ONE_CLICK mode the screen
 * then closes. The static mode and adapter let other code call updateScreen to redraw the open
 * list. isActive is true from onStart until onStop.
 */
package com.briviren.btle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;

import java.util.ArrayList;
import java.util.List;

public class BTLE_List extends ListActivity {

	ListView list;
	/**
	 * mAdapter and mode are static so that updateScreen can run without an instance. They hold the
	 * values from the most recent onCreate, and updateScreen throws NullPointerException if no
	 * onCreate has run yet or that screen has been destroyed.
	 */
	static private DeviceListAdapter mAdapter;
	/**
	 * Together with list, these are the views that setLayoutStatus shows or hides as one group.
	 */
	TextView tapText;
	TextView scanningText;
	LinearLayout tapLayout;
	/**
	 * Static so that code without a reference to this screen can check whether it is visible;
	 * onStart sets it and onStop clears it.
	 */
	public static boolean isActive;
	static String mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
		setContentView(R.layout.bluetooth_list);

		tapLayout = (LinearLayout) findViewById(R.id.tapLL);
		tapText = (TextView) findViewById(R.id.tapText);
		scanningText = (TextView) findViewById(R.id.scanningText);
		list = (ListView) findViewById(android.R.id.list); 

		Bundle b = getIntent().getExtras();
		// The starting Intent must carry extras with a "mode" string, otherwise getExtras or the
		// equals calls below throw NullPointerException.
		mode = b.getString("mode");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(getString(R.string.go_back_cap));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		int color = getResources().getColor(R.color.DarkSlateBlue);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(0xFF00FF00,PorterDuff.Mode.MULTIPLY);

		ListView lv = getListView();
		ArrayList<BTLE.BTLE_Device> devices;
		if(mode.equals("PM") || mode.equals("PM_ONE_CLICK"))
			devices = BTLE.btPmDevices;
		else
			devices = BTLE.btHrmDevices;
		// The adapter is given the BTLE list object itself, and building it repoints the static
		// list that DeviceListAdapter shares.
		mAdapter = new DeviceListAdapter(this, devices);
		lv.setAdapter(mAdapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
			{
				DeviceListAdapter.getDevice(position);
				// The receiver gets action 0, the tapped position and the mode, and the position
				// only makes sense as an index into the BTLE list that this mode selects.
				Intent intent = new Intent("com.briviren.boatcoach.CONNECT_BTLE");
				intent.putExtra("action", 0);
				intent.putExtra("num", position);
				intent.putExtra("mode", mode);
				sendBroadcast(intent);

				// Only one-click mode leaves after a tap; the other modes stay open so further
				// devices can be tapped.
				if(mode.equals("PM_ONE_CLICK"))
					finish();
			}
		});
		
		if(mode.equals("PM") || mode.equals("PM_ONE_CLICK")){
			actionBar.setTitle(getString(R.string.go_back_cap));
			tapText.setText(getString(R.string.pm5_devices_tap_to_select_disconnect));
			scanningText.setText(getString(R.string.scanning_for_pm5_devices));
			// The MainActivity flag for the chosen kind of device decides whether the hint, the
			// scanning text and the list are shown at all.
			setLayoutStatus(MainActivity.btlePmEnabled);
		}
		else{
			actionBar.setTitle(getString(R.string.go_back_cap));
			tapText.setText(getString(R.string.heart_rate_monitors_tap_to_select_disconnect));
			scanningText.setText(getString(R.string.scanning_for_heart_rate_monitors));
			setLayoutStatus(MainActivity.btleHrmEnabled);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden views take no space in the layout.
	 */
	public void setLayoutStatus(boolean enabled){
		if (enabled) {
			tapLayout.setVisibility(View.VISIBLE);
			scanningText.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
		} else{
			tapLayout.setVisibility(View.GONE);
			scanningText.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
		}
	}

	// Dynamically update screen
	static void updateScreen(){
		ArrayList<BTLE.BTLE_Device> btDevices;
		if(mode.equals("PM") || mode.equals("PM_ONE_CLICK"))
			btDevices = BTLE.btPmDevices;
		else
			btDevices = BTLE.btHrmDevices;
		
		// Clears the list that the adapter shares, adds the entries of the BTLE list for the
		// current mode, then notifies the ListView so it redraws.
		mAdapter.getData().clear();
		mAdapter.getData().addAll(btDevices);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow, enabled in onCreate, closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the static adapter lets go of this screen, unless a newer screen has replaced it
		if (mAdapter != null && mAdapter.mContext == this)
			mAdapter = null;
	}

	/**
	 * Adapter over the static mData list; each row shows a device name and its connection state
	 * with signal strength.
	 */
	public static class DeviceListAdapter extends BaseAdapter {

		/**
		 * Static, so every adapter shares one list. Building a new adapter replaces the data that
		 * getDevice and every existing adapter read.
		 */
		private static List<BTLE.BTLE_Device> mData;
		/**
		 * Used both to inflate rows and to load strings, so it must be an Activity, because
		 * getView casts it.
		 */
		private Context mContext;

		public DeviceListAdapter(Context context, List<BTLE.BTLE_Device> data) {
			mData = data;
			mContext = context;
		}
		
		public List<BTLE.BTLE_Device> getData(){
			return mData;
		}

		@Override
		public int getCount() {
			// With no list set, the ListView sees an empty adapter rather than throwing.
			if (mData != null)
				return mData.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (mData != null)
				return mData.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, which matches the "num" index broadcast on a tap.
			return position;
		}
		/**
		 * Reads the shared static list directly, so it needs an adapter to have been built first.
		 */
		public static BTLE.BTLE_Device getDevice(int position) {
			return mData.get(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated only when the ListView has no recycled view; the holder kept
			// in the tag saves the findViewById calls when a row is reused.
			if (convertView == null) {
				convertView = ((Activity) mContext).getLayoutInflater()
						.inflate(R.layout.bluetooth_item, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BTLE.BTLE_Device device = mData.get(position);
			if (mData != null) {
				holder.name.setText(device.name);
				String status = device.connected ? mContext.getString(R.string.connected_cap) : mContext.getString(R.string.not_connected_cap);
				// For example, a device that is not connected with rssi -72 shows the
				// not_connected_cap text followed by "(-72dBm)".
				status = status + "(" + device.rssi + "dBm)";
				holder.status.setText(status);
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView status;
		}
	}
}

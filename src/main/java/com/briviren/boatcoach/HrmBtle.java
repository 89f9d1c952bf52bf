/*
 * Finds, connects to and reads a Bluetooth LE heart-rate monitor for the main activity.
 * bt_onCreate registers a receiver for settings-page requests and, when the HRSetting preference
 * is 2, asks for Bluetooth and starts a half-second scan; evaluateBTScan then connects to the
 * remembered device or offers a chooser dialog, and a ten-second watchdog rescans while
 * disconnected. mGattCallback enables heart-rate notifications, reads the manufacturer name and
 * writes each measurement into VDB. State is shared through the static bluetoothConnected flag and
 * dialogs, and a static handler closes dialogs on connect or disconnect.
 */
package com.briviren.boatcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

public class HrmBtle implements BluetoothAdapter.LeScanCallback {
	
	/**
	 * Request code for the enable-Bluetooth prompt, matched again in bt_onActivityResult.
	 */
	private final static int REQUEST_ENABLE_BT = 1;

	/**
	 * Message codes sent from the GATT callback to mHandler.
	 */
	public static final int MSG_CONNECTED = 101;
    public static final int MSG_DISCONNECTED = 102;
	
	static final String TAG = "Bluetooth HRM";
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mConnectedGatt;
 	static AlertDialog rememberHrmDialog;
	/**
	 * Set true only on a successful connect and false on every disconnect or failure; it gates
	 * connectToBT, the watchdog rescan, the chooser dialog and the settings-page request.
	 */
	public static boolean bluetoothConnected = false;
	private ConnectBtleReceiver mReceiver;
	IntentFilter filter;
	CountDownTimer HRWatchdogTimer;
	/**
	 * Devices seen in the current scan window, keyed by device hashCode so repeated advertisements
	 * from one device overwrite a single entry.
	 */
	private SparseArray<BluetoothDevice> btSparseArray;
	CountDownTimer evaluateBTScanTimer;
	ArrayList<BluetoothDevice> btDevices;
	public static String hrmManufacturerName;
	/**
	 * Static, so each constructor call replaces it and every dialog and toast uses the most recent
	 * activity.
	 */
	static Context context;
	/**
	 * Name, or address for an unnamed device, that a scan auto-connects to; loaded in bt_onCreate
	 * and replaced by connectToBT and the remember dialog.
	 */
	String rememberedHrmSelection;
	public  static SharedPreferences settingsFile;
	static AlertDialog chooseHrmDialog;
	/**
	 * True while the remember question is pending, so chooseHrmDialog keeps the chooser closed
	 * instead of reopening it over the question.
	 */
	boolean rememberHrmDialogOpen;
	int HRSetting;
	/**
	 * Set by a settings-page request so an empty scan shows a no-devices toast; cleared after that
	 * toast.
	 */
	boolean scanFromSettingsPage;
	
	public HrmBtle(MainActivity mainActivity)
	{
		this.context = mainActivity;
	}

	/**
	 * May run more than once, since the settings-page receiver calls it again; the null filter
	 * check registers the receiver only on the first call, while the rest reloads preferences and
	 * restarts scanning.
	 */
	public void bt_onCreate() 
	{
		// Subscribe to intent for connecting to BTLE HRM
		if(filter==null)
		{
			filter = new IntentFilter("com.briviren.boatcoach.CONNECT_BTLE");
			mReceiver = new ConnectBtleReceiver();
			context.registerReceiver(mReceiver,  filter);
		}

		settingsFile = context.getSharedPreferences(
				"RowingSettings", Context.MODE_PRIVATE);

		// The setting is stored as a long and cast; any value other than 2 returns before the
		// adapter and device map are set up.
		if((int)settingsFile.getLong("HRSetting", 0)!=2)
			// only needed when using blue tooth heart rate monitor
			return;

		rememberedHrmSelection = settingsFile.getString("btrememberedHrmSelection1", "");

		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// A new map on each call, so a settings-page request starts without leftover devices.
		btSparseArray = new SparseArray<BluetoothDevice>();

		// Ask the user to enable Bluetooth if it is not on.
		if (mBluetoothAdapter == null  ||
				(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())   ) 
		{
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		
		// When Bluetooth is off, scanning starts instead from bt_onActivityResult after the user
		// enables it.
		if (mBluetoothAdapter!= null  &&  mBluetoothAdapter.isEnabled())   
		{
			startBTScan();
		}
		
		// Started whether or not Bluetooth was on, so a monitor switched on later is still found.
		HRWatchdog();
	}


	protected void bt_onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// for BTLE scanning
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) 
		{
			startBTScan();
		} 		
	}


	/**
	 * Both timers are cancelled before the scan is stopped, so no pending timer starts a new scan
	 * afterwards.
	 */
	protected void bt_onDestroy() 
	{
		if(evaluateBTScanTimer!=null)
			evaluateBTScanTimer.cancel();

		if(HRWatchdogTimer!=null)
			HRWatchdogTimer.cancel();
		
		// Stops BTLE scanning if existing
				if(mBluetoothAdapter!=null)
					 mBluetoothAdapter.stopLeScan(this);
		
		if (mConnectedGatt != null) 
		{
			 mConnectedGatt.disconnect();
			 mConnectedGatt = null;
		 }
		
		if(mReceiver!=null)
			context.unregisterReceiver(mReceiver);
		
		mGattCallback = null;
	}


	/**
	 * Rereads HRSetting on every call and does not scan while MainActivity reports an erg
	 * connection. The single-tick 500 ms timer bounds the scan window; its onFinish hands the
	 * collected devices to evaluateBTScan.
	 */
	public 	void startBTScan()
	{
		HRSetting = (int)settingsFile.getLong("HRSetting", 0);
		if(HRSetting==2 && !MainActivity.ergConnected)
		{
			mBluetoothAdapter.startLeScan(this);   	// scan until I find the device I'm looking for                         			
			evaluateBTScanTimer =   new CountDownTimer(500,500)
			{public void onFinish() {		
				evaluateBTScan();  // look at what was found after half a second
			}
			public void onTick(long millisUntilFinished) {}
		}.start();    
		}
	}

	/**
	 * Cancelling the previous timer keeps one watchdog alive even when called repeatedly. Each
	 * ten-second timer, when it finishes, rescans if not connected, Bluetooth is enabled and
	 * HRSetting is 2, shows the trying text as the heart-rate reading, then calls HRWatchdog
	 * again; only bt_onDestroy ends the chain.
	 */
	public void HRWatchdog()
	{
		if(HRWatchdogTimer!=null)
			HRWatchdogTimer.cancel();

		HRWatchdogTimer = new CountDownTimer(10000,10000)
		{public void onFinish() 
		{

			if(!bluetoothConnected)
			{
				if(mBluetoothAdapter.isEnabled())
				{
					if((int)settingsFile.getLong("HRSetting", 0)==2)
					{
						startBTScan();
						VDB.heartRateText =  context.getString(R.string.trying);

					}
				}
			}

			HRWatchdog();
		}
		public void onTick(long millisUntilFinished) {}
		}.start();    
	}
	
	/**
	 * Copies the window's devices into btDevices and compares each name, or address when unnamed,
	 * with the remembered selection; a match calls connectToBT. With no match the chooser opens
	 * unless the remember question is on screen. Example: three unknown monitors found and nothing
	 * remembered, so the chooser lists all three.
	 */
	private void evaluateBTScan()
	{
		mBluetoothAdapter.stopLeScan(this); //kill switch
		btDevices = new ArrayList<BluetoothDevice>();

		BluetoothDevice device;
		String deviceName;

		boolean match = false;
		for(int i=0;i<btSparseArray.size();i++)
		{
			device = btSparseArray.valueAt(i);
			btDevices.add(device); 
			deviceName = device.getName();
			if(deviceName==null)// if no name, use hex address
				deviceName = device.getAddress(); 

			if(rememberedHrmSelection.equals(deviceName))
			{// if it matches
					connectToBT(device);
					match = true;
			}	
		}

		if(!match)
			if(rememberHrmDialog==null ||   
			(rememberHrmDialog!=null && !rememberHrmDialog.isShowing()) )
					chooseHrmDialog();
		
		// Cleared so each scan window starts empty. btDevices keeps this scan's list for the
		// dialog built from it.
		btSparseArray.clear();
	}
	

	/**
	 * Only records the device; every decision waits for evaluateBTScan at the end of the window.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) 
	{

		String name = device.getName();
            // remember all the devices found so I can show them to "choose HRM" dialog

         btSparseArray.put(device.hashCode(), device);
	}

	// Expecting/Hoping that the size of btSparseArray will be really small like 0-6
	public void chooseHrmDialog()
	{
		// From the settings page an empty scan toasts once; the flag is reset so later empty
		// watchdog scans stay silent.
		if(scanFromSettingsPage && btDevices.size()==0)
		{
			Toast.makeText(context, context.getString(R.string.no_devices_found), Toast.LENGTH_LONG).show();
	    	scanFromSettingsPage = false;
		}


		BluetoothDevice device;
		String deviceName;
		
		// list of the sparse array items
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, 
				android.R.layout.select_dialog_item);

		// Rows are added in btDevices order, so the click index `which` indexes this list
		// directly, even after a later scan replaces btDevices.
		final ArrayList<BluetoothDevice> devices = btDevices;
		for(int i=0;i<btDevices.size();i++)
		{
			device = btDevices.get(i);
			deviceName = device.getName();
			if(deviceName==null)
				deviceName = device.getAddress(); //MAC

			arrayAdapter.add(deviceName);
		}

		 

		// Cancel only closes the dialog; the turn-off button stores HRSetting 0, which stops both
		// the watchdog rescans and startBTScan.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.select_device));
		builder.setNeutralButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
             	
            }

        });    
       
        builder.setNegativeButton(context.getString(R.string.turn_off_hrm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
             	SharedPreferences.Editor editor = settingsFile.edit();
      		    editor.putLong("HRSetting", 0);
      		    editor.commit();                
            
            }

        });    


		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				BluetoothDevice btDevice = null;

				Log.e(TAG,""+which);

				btDevice = devices.get(which);

				String deviceName;
				deviceName = btDevice.getName();
				if(deviceName==null)
					deviceName = btDevice.getAddress(); //MAC

				// A device that is already remembered connects without asking; otherwise the
				// remember question opens and cancels this chooser.
				if(!rememberedHrmSelection.equals(deviceName)) {
					rememberHrmDialog(deviceName);
					rememberHrmDialogOpen = true;
				}
				connectToBT(btDevice);

			}

		});

		// While the remember question is pending the chooser stays closed; when connected or when
		// nothing was found it is closed; otherwise it is shown only if not already on screen.
		// Example: a watchdog scan ten seconds later, with the chooser still open, leaves that
		// dialog in place instead of stacking a second one.
		if(rememberHrmDialogOpen)
			chooseHrmDialog.cancel(); 
		else if(bluetoothConnected||btDevices.size()==0)
		{
			if(chooseHrmDialog!=null)
				chooseHrmDialog.cancel(); 
		}
		else if ( chooseHrmDialog==null ||  
				(chooseHrmDialog!=null && !chooseHrmDialog.isShowing())   )
				chooseHrmDialog =  builder.show();
		
	}
	
	/**
	 * The selection is kept only in memory here; the remember dialog persists it. connectGatt with
	 * autoConnect false makes one direct attempt, and the outcome arrives in mGattCallback.
	 */
	public void connectToBT(BluetoothDevice btDevice)
	{
		Log.e(TAG, "***connectToBT");
		// Blocks only after a connection has completed; a connection still in progress is
		// closed and replaced by this one.
		if(bluetoothConnected)
			return;
		if(mConnectedGatt!=null)
			mConnectedGatt.close();

		String deviceName;
	    deviceName = btDevice.getName();
        if(deviceName==null)
            deviceName = btDevice.getAddress(); //MAC
        
	    rememberedHrmSelection = deviceName;
        mConnectedGatt = btDevice.connectGatt(context, false, mGattCallback);
        
        
	}
		
	
	/**
	 * Yes saves the name under btrememberedHrmSelection1 so later scans connect on their own; yes,
	 * no and cancel each clear rememberHrmDialogOpen so the chooser may appear again.
	 */
	public void rememberHrmDialog(final String rememberedHrm)
	{
		if(chooseHrmDialog!=null)
			chooseHrmDialog.cancel();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.remember_this_hrm_and_connect_automatically));
	
		builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	SharedPreferences.Editor editor = settingsFile.edit();
		  		// An unnamed device is remembered by its address, as the scan compares it.
		  		editor.putString("btrememberedHrmSelection1",rememberedHrm);
		  		rememberedHrmSelection = rememberedHrm;
		  		editor.commit(); 
		  		rememberHrmDialogOpen = false;  
            }
        }); 

        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
               rememberHrmDialogOpen = false;
            }
        }); 
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) 
            {
               rememberHrmDialogOpen = false;
            }
        }); 

        rememberHrmDialog = builder.show();
	}

	/**
	 * Drives each session after connectGatt: a connect starts service discovery, discovery enables
	 * heart-rate notifications, the descriptor write leads to the manufacturer-name read, and
	 * after that only measurement notifications arrive.
	 */
	public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{  
			Log.e(TAG, "Connection State Change: "+status+" -> "+connectionState(newState));
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) 
			{		
				/*
				 * Once successfully connected, we must next discover all the services on the
				 * device before we can read and write their characteristics.
				 */

				mHandler.sendMessage(Message.obtain(null, MSG_CONNECTED, "Made Connection"));


				// Both step counters are reset so a reconnect walks the setup chain from the
				// start.
				bluetoothConnected = true;
				turnOnCharacteristicsSequenceNumber = 0;
				readBasicCharacteristicsSequenceNumber = 0;
				gatt.discoverServices();
			} 
			else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) 
			{
				/*
				 * If at any point we disconnect, tell the UI and close the connection
				 */
				Log.d(TAG, "Connection State Change.  Success and disconnected");	
				mHandler.sendMessage(Message.obtain(null, MSG_DISCONNECTED, "Lost Connection"));
				// Clearing the flag lets the watchdog's next check start a fresh scan.
				bluetoothConnected = false;
				gatt.disconnect();
				gatt.close();
			}
			else if (status == BluetoothGatt.GATT_SUCCESS ) 
			{
				/*
				 * Any other state after a successful status is unexpected
				 */

				throw new NullPointerException("Some other gatt state we weren't planning on!");
			} 
			else 
			{
				// Any failure status closes the connection so the watchdog can retry with a new
				// one.
				gatt.disconnect();
				gatt.close();
				Log.d(TAG, "Disconnect, if all else fails");	
				// The callback comes on a binder thread, so the toast is shown on the main thread.
				mHandler.post(new Runnable() { public void run() {
					Toast.makeText(context, context.getString(R.string.unable_to_connect_to_hrm_unknown_error), Toast.LENGTH_LONG).show();
				}});
				bluetoothConnected = false;
				mHandler.sendMessage(Message.obtain(null, MSG_DISCONNECTED, "Lost Connection"));
			} 

		}

		// Readable state name for the log; other values print as the number.
		private String connectionState(int status){
			switch(status){
			case BluetoothProfile.STATE_CONNECTED:
				return "Connected";
			case BluetoothProfile.STATE_DISCONNECTED:
				return "Disconnected";
			case BluetoothProfile.STATE_CONNECTING:
				return "Connecting";
			case BluetoothProfile.STATE_DISCONNECTING:
				return "Disconnecting";
			default:
				return String.valueOf(status);
			}
		}

		// Setup steps: 0 means notifications not yet requested, 1 means the descriptor write was
		// sent; the read counter goes from 0 to 1 once the name read is sent.
		int turnOnCharacteristicsSequenceNumber = 0;
		int readBasicCharacteristicsSequenceNumber = 0;

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			Log.d(TAG, "Services Discovered: "+status);
			turnOnCharacteristics(gatt);
		} 

		// Called from onServicesDiscovered at step 0 and from onDescriptorWrite at step 1. Step 0
		// turns on local notification for the measurement characteristic and writes the enable
		// value to its client-config descriptor; the counter is raised before writeDescriptor so
		// the resulting callback sees step 1 and moves on to the name read.
		public void turnOnCharacteristics(BluetoothGatt gatt)
		{	
			Log.e(TAG, "***turnOnCharacteristic");
			// Characteristics are turned on one step at a time; the sequence number
			// tracks which step comes next on each callback.
			
			if(turnOnCharacteristicsSequenceNumber ==0)
			{
					BluetoothGattCharacteristic  characteristic = 
							gatt.getService(HEART_RATE_SERVICE_UUID).
							getCharacteristic(HEART_RATE_MEASUREMENT_UUID);
					gatt.setCharacteristicNotification(characteristic, true);
					
					BluetoothGattDescriptor  descriptor =
							characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
						
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					turnOnCharacteristicsSequenceNumber++;
					gatt.writeDescriptor(descriptor);
			}
			else if(turnOnCharacteristicsSequenceNumber==1)
			{
				readBasicCharacteristics(gatt);

			}
		
		}
		
		public void readBasicCharacteristics (BluetoothGatt gatt)

		{
			// Runs once per connection: the counter is raised before the read, so the call from
			// onCharacteristicRead returns here and the chain ends.
			if(readBasicCharacteristicsSequenceNumber!=0) return;
			
			// next, I'll read the name of the device			
			BluetoothGattCharacteristic  characteristic = 
					gatt.getService(DEVICE_INFORMATION_SERVICE_UUID).
					getCharacteristic(MANUFACTURER_NAME_STRING);
			gatt.setCharacteristicNotification(characteristic, true);	
			readBasicCharacteristicsSequenceNumber++;
			gatt.readCharacteristic(characteristic);
			
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
                                BluetoothGattCharacteristic characteristic,
                                int status)
		{
			// Decodes the read bytes as ASCII and keeps them as hrmManufacturerName when the
			// manufacturer-name characteristic answered; the settings-page toast shows this name
			// while connected.
			byte[] value = characteristic.getValue();
			String decodedValue = "";
			try {

				 decodedValue = new String(value,0,value.length,"ASCII");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,e.toString());
			}

			if(MANUFACTURER_NAME_STRING.equals(characteristic.getUuid() ))
			{
				hrmManufacturerName = decodedValue; 
			}
			
			readBasicCharacteristics (gatt);		

			
		}

		@Override
        public void onCharacteristicWrite(BluetoothGatt gatt, 
                                             BluetoothGattCharacteristic characteristic, 
                                             int status) 
		{
         }

	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt,
	                                  BluetoothGattDescriptor descriptor,
	                                  int status) 
	    {
	    	// The status is not checked; any descriptor write moves the setup chain on.
	    	turnOnCharacteristics(gatt);
	    	Log.i(TAG, "local notification Enabled");

	    }

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic)

		{
			byte[] value = characteristic.getValue();
			// Bit 0 of the flags byte selects an 8-bit or 16-bit unsigned heart-rate field
			// starting at byte 1. Example: value {0x00, 0x48} gives 72; with flags 0x01 the field
			// spans bytes 1 and 2, low byte first.
			final int format = (value[0] & 0x01) != 0 ?
					BluetoothGattCharacteristic.FORMAT_UINT16 :
						BluetoothGattCharacteristic.FORMAT_UINT8;

			// Reading from HRM
			if (HEART_RATE_MEASUREMENT_UUID.equals(characteristic.getUuid())) 
			{
				VDB.heartRate = characteristic.getIntValue(format, 1);
				VDB.heartRateText = Integer.toString(VDB.heartRate);			
				// Without the premium_heart_purchased preference the number is still kept in
				// VDB.heartRate and statistics still run; only the shown text is replaced.
				if(!MainActivity.settingsFile.getBoolean("premium_heart_purchased", false))
					VDB.heartRateText="Please Upgrade";
				
				VDB.calculateHRStatistics();
			}
			
			
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt,
				int rssi,
				int status) 
		{
			Log.d(TAG, "Remote RSSI: "+rssi);
		}

	}; // closes bluetoothGatCallback() {
	
	
	 // Handles connection messages to update the dialogs on the UI thread
   	
    public static Handler mHandler = new Handler()
    {
    	// A connect closes an open chooser; a disconnect closes an open remember question. The
    	// text carried in obj is not read.
    	public void handleMessage(Message msg)
        {
            
            switch (msg.what)
            {
            case MSG_CONNECTED:
            		if(chooseHrmDialog!=null && chooseHrmDialog.isShowing())
            			chooseHrmDialog.cancel();
                break;
            case MSG_DISCONNECTED:
            	if(rememberHrmDialog!= null && rememberHrmDialog.isShowing())
            		rememberHrmDialog.cancel();
                
                break;

              

            }
        }
    };
    
    
    // Receiver that will connect to a particular BTLE
    // called from the Settings page
    public class ConnectBtleReceiver extends BroadcastReceiver
    {
    	/**
    	 * The passed context is not used; the stored activity context is used instead.
    	 */
    	public void onReceive(Context contextIgnore, Intent intent) {
    		processRequestToTurnOnBtleFromSettingsPage();
    	}
    	
    }
    
    
    
    /**
     * When connected, a toast names the current manufacturer. Otherwise the request is flagged as
     * coming from settings so an empty scan is reported, and bt_onCreate reruns, rereading
     * HRSetting and the remembered name before scanning.
     */
    public void processRequestToTurnOnBtleFromSettingsPage()
    {
    	if(bluetoothConnected)
	    	Toast.makeText(context, 
					context.getString(R.string.you_are_already_connected_to) + hrmManufacturerName, Toast.LENGTH_LONG).show();
    	else
    	{
    		scanFromSettingsPage = true;
    		bt_onCreate();
    	}
    }
    

/**
 * Builds an unsigned big-endian integer from valueLength bytes at offset by shifting each byte in;
 * example {0x01, 0x02} gives 0x0102 = 258. Beyond four bytes the earliest bytes shift out of the
 * int.
 */
public          int getIntHiToLo(byte[] ab, int offset, int valueLength)
{
    int i = 0;
    for (int j = 0; j < valueLength; j++)
    {
        i = (i << 8) + (ab[offset + j] & 0xff);
    }
    return i;
}

/**
 * Little-endian counterpart that walks from the last byte back to the first, so {0x01, 0x02} gives
 * 0x0201 = 513.
 */
public static     int getIntLoToHi(byte[] ab, int offset, int valueLength)
{
    int i = 0;
    for (int j = valueLength-1; j >=0; j--)
    {
        i = (i << 8) + (ab[offset + j] & 0xff);
    }
    return i;
}

    // GATT service, characteristic and descriptor UUIDs

static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID=
		UUID.fromString ("00002902-0000-1000-8000-00805f9b34fb"  );

/**
 * Services are looked up by these constants and characteristics compared to them with equals, so
 * each must match the device's value exactly.
 */
static final UUID HEART_RATE_SERVICE_UUID=
	UUID.fromString ("0000180d-0000-1000-8000-00805f9b34fb"  );

static final UUID DEVICE_INFORMATION_SERVICE_UUID=
	UUID.fromString ("0000180a-0000-1000-8000-00805f9b34fb"  );

static final UUID HEART_RATE_MEASUREMENT_UUID	=
			UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

static final UUID MANUFACTURER_NAME_STRING	=
			UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");



}

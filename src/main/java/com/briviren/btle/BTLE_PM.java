/*
 * Connects to a rowing monitor over Bluetooth LE, enables its notifications, reads its device
 * information, relays CSAFE command frames, and turns multiplexed rowing notifications into live
 * values and stored workout records. The connection callback stores the GATT in a static field and
 * starts service discovery. A chain of callbacks then enables two notifications and reads four
 * information characteristics, one at a time, each step started from the completion callback of
 * the step before. Live status and stroke records update static fields of VPM, and split records
 * collect Piece objects in pieceList. The second extra summary record adds a summary piece to that
 * list, writes everything through DBAdapterPiece and clears the lists. CSAFE responses are held in
 * a static buffer and released by counting down USBEngine.latch, so a caller of sendCSAFEcommand
 * can wait for the answer.
 */
package com.briviren.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briviren.boatcoach.MainActivity;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;
import com.briviren.ergdata.ErgData;
import com.briviren.ergdata.ProcessLogDataPM5;
import com.briviren.ergdata.USBEngine;
import com.briviren.ergdata.VPM;
import com.briviren.sync.Sync2;
import com.briviren.utilities.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The connection flags, the GATT handle, the CSAFE buffer and the frame counter are static, so
 * every instance and every caller shares them; the workout accumulators are per instance and are
 * only meaningful on the instance whose callback receives the records.
 */
public class BTLE_PM {
    /**
     * Set to "H" when ErgData.weightClassSetting is 0 and to "L" otherwise, each time a split or
     * summary piece is built.
     */
    String weight = "X";
    boolean slides = false;
    boolean uploaded = false;
    /**
     * Accumulators filled by the separate split, summary and stroke records; the
     * ExtraRowingSummary2 branch reads them all together, so each must already hold the values of
     * the current workout when that record arrives.
     */
    int avgDragFactor, sumAvgCalories, sumAvgHeartRate, sumAvgStrokeRate, sumWatts, splitIntNumberLast, numSplits,
            splitIntType, restIntDistance, totalRestDistance, splitIntSize, intRestTime,
            splitIntRestHeartRate, splitIntDistance, totalCalories, splitIntCount, sumDistance, strokeCount;
    double restIntTime, splitIntTime, sumPace, sumAvgPace, sumElapsedTime;
    Sync2.HrData splitHrData, summaryHrData;
    /**
     * date is copied from VPM.gs.workoutDate when a RowingSummary record arrives and is stamped
     * onto every stored piece and stroke sample.
     */
    String date = "", workoutName = "TBD";
    boolean work;
    static String TAG = "BTLE_PM";
    /**
     * Split pieces are appended in arrival order; the summary piece is later inserted at index 0
     * and the rest pieces appended after it, then the list is stored and cleared.
     */
    List<Piece> pieceList = new ArrayList<Piece>();
    static int rssi;
    static final UUID DeviceUUID = UUID.fromString("CE060000-43E5-11E4-916C-0800200C9A66");
    static final UUID DeviceInfoServiceUUID = UUID.fromString("CE060010-43E5-11E4-916C-0800200C9A66");
    static final UUID ControlServiceUUID = UUID.fromString("CE060020-43E5-11E4-916C-0800200C9A66");
    static final UUID RowingServiceUUID = UUID.fromString("CE060030-43E5-11E4-916C-0800200C9A66");

    static final UUID SerialNumberCharacteristicUUID = UUID.fromString("CE060012-43E5-11E4-916C-0800200C9A66");
    static final UUID HWRevisionCharacteristicUUID = UUID.fromString("CE060013-43E5-11E4-916C-0800200C9A66");
    static final UUID FWRevisionCharacteristicUUID = UUID.fromString("CE060014-43E5-11E4-916C-0800200C9A66");
    static final UUID ManufNameCharacteristicUUID = UUID.fromString("CE060015-43E5-11E4-916C-0800200C9A66");

    static final UUID TransmitToPMCharacteristicUUID = UUID.fromString("CE060021-43E5-11E4-916C-0800200C9A66");
    static final UUID ReceiveFromPMCharacteristicUUID = UUID.fromString("CE060022-43E5-11E4-916C-0800200C9A66");
    static final UUID RowingStatusSampleRateCharacteristicUUID = UUID.fromString("CE060034-43E5-11E4-916C-0800200C9A66");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID MultiplexCharacteristicUUID = UUID.fromString("CE060080-43E5-11E4-916C-0800200C9A66");

    /**
     * Values of the first byte of a multiplexed notification, used to choose how the remaining
     * bytes are decoded.
     */
    static final byte SplitIntervalDataCharacteristicByte = 0x37, StrokeDataCharacteristicByte = 0x35,
	RowingStatusCharacteristicByte = 0x31,
    ExtraRowingSummary1CharacteristicByte = 0x3A, ExtraRowingSummary2CharacteristicByte = 0x3C,
    ExtraStrokeDataCharacteristicByte = 0x36, ExtraStatus1CharacteristicByte = 0x32,
    ExtraStatus2CharacteristicByte = 0x33, HeartRateBeltInfoCharacteristicByte = 0x3B,
    ExtraSplitIntervalDataCharacteristicByte = 0x38, RowingSummaryCharacteristicByte = 0x39;
        
    public static boolean bluetoothConnected = false;
    public static boolean safeToWriteBluetoothCSAFE = false;

    static BluetoothGatt globalGatt;
    public Handler mHandler;
    /**
     * Holds the most recent complete CSAFE response; for a three-frame answer it is built by
     * concatenating the frames as they arrive.
     */
    public static byte[] latchedBytesForCSAFE;
    /**
     * Number of response frames still expected for the current CSAFE command; 0 means a single
     * frame completes the answer.
     */
    static int concatFrames;
    /**
     * Time of the last ExtraRowingSummary2 record that was accepted; starting at 0 makes the first
     * one always pass the 20000 ms gap check.
     */
    long lastSummary2Millis = 0;
    static long Summary2MinInterval = 20000;
    
    /**
     * Resets the shared static flags, so creating an instance marks the link as down until a new
     * connection callback reports otherwise.
     */
    BTLE_PM(Handler handler){
    	mHandler = handler;
    	bluetoothConnected = false;
    	safeToWriteBluetoothCSAFE = false;
    }
    
    /**
     * Builds a big-endian integer from byteSize bytes starting at position; for bytes 0x01 0x02
     * with byteSize 2 the result is 0x0102 = 258. Each byte is masked to 0..255 so negative Java
     * bytes do not sign-extend, and more than four bytes would shift the leading ones out of the
     * int.
     */
    public int getIntHiToLo(byte[] array,int position, int byteSize) {
        int value = 0x00000000;
        for(int x = 0; x < byteSize; x++)
        {
          value <<= 8;
          value += ((int)array[position+x] & 0x000000FF);
        }
        return value;
    }
    
    /**
     * Little-endian counterpart used for all notification fields: it walks from the last byte back
     * to the first, so bytes 0x01 0x02 give 0x0201 = 513, and three bytes 0x40 0xE2 0x01 give
     * 0x01E240 = 123456.
     */
    public static int getIntLoToHi(byte[] array,int position, int byteSize) {
        int value = 0x00000000;
        for(int x = byteSize-1; x >= 0; x--)
        {
          value <<= 8;
          value += ((int)array[position+x] & 0x000000FF);            
        }
        return value;
    }
	
	/**
	 * Requires globalGatt from an earlier successful connection and the control service on it. The
	 * write completes asynchronously, and the answer comes back through onCharacteristicChanged on
	 * the receive characteristic, which counts down USBEngine.latch.
	 */
	public static void sendCSAFEcommand(byte[] command) {
		Log.d(TAG, "Write characteristic");
		BluetoothGattCharacteristic bluetoothCharacteristic =
				globalGatt.getService(ControlServiceUUID).getCharacteristic(TransmitToPMCharacteristicUUID);
				bluetoothCharacteristic.setValue(command);
				// concatFrames is set before the write so the receive path already knows how many
				// frames to collect when the first answer frame arrives; the check reads bytes up
				// to index 7 of the command.
				if ((command[2]== 0x7F) && (command[4]== -65) && (command[5]== 126) && (command[7]== 0x6B)) {
					/*Identify the logcard requests whose answer needs special handling*/
					concatFrames = 3; /*The answer arrives as three CSAFE frames that are concatenated*/
				} else concatFrames = 0;

				Log.e(TAG, "CSAFE write  cct"+concatFrames+"   "+VPM.toString(command));
				globalGatt.writeCharacteristic(bluetoothCharacteristic);
	}
	
    
    /* Only the first Summary2 record is processed.
     * if (time now - lastSummary2Millis > Summary2MinInterval) then recieve data else throw away data.
     */
    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Handles the three outcomes: connected with success, disconnected with success, and any
		// failure status. Both disconnect paths clear the flags, close the GATT and set VPM.status
		// to -1.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.e(TAG, "Connection State Change: " + status + " -> "
					+ connectionState(newState));
			try {
				// The callback thread is held for two seconds before the new state is acted on.
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				/**
				 * Once successfully connected, we must next discover all the
				 * services on the device before we can read and write their
				 * characteristics.
				 */
				mHandler.sendMessage(Message.obtain(null, BTLE.MSG_CONNECTED,
						"Made Connection"));
				bluetoothConnected = true;
                globalGatt = gatt;
                // Resetting both step counters makes a reconnection run the whole enable-and-read
                // chain again from its first step.
                turnOnCharacteristicsSequenceNumber = 0;
                readBasicCharacteristicsSequenceNumber = 0;
				// Service discovery completes in onServicesDiscovered, which starts the
				// notification chain; the RSSI result arrives separately in onReadRemoteRssi.
				gatt.discoverServices();
				gatt.readRemoteRssi();
			} else if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_DISCONNECTED) {
				/**
				 * If at any point we disconnect, notify the UI
				 */
				Log.d(TAG, "Connection State Change.  Success and disconnected");
				mHandler.sendMessage(Message.obtain(null, BTLE.MSG_DISCONNECTED,
						"Lost Connection"));
				bluetoothConnected = false;
				safeToWriteBluetoothCSAFE = false;
				gatt.disconnect();
				gatt.close();
				VPM.status = -1;
			} else if (status == BluetoothGatt.GATT_SUCCESS) {
				// Any other state reported with a success status ends the callback with this
				// exception instead of changing the flags.
				throw (new NullPointerException(
						"Some other gatt state we weren't planning on!"));
			} else {
				/**
				 * If there is a failure at any stage, simply disconnect
				 */
				gatt.disconnect();
				gatt.close();
				Log.d(TAG, "Disconnect, if all else fails");
				bluetoothConnected = false;
				safeToWriteBluetoothCSAFE = false;
				mHandler.sendMessage(Message.obtain(null, BTLE.MSG_DISCONNECTED,
						"Lost Connection"));
				VPM.status = -1;
			}
		}

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "Services Discovered: "+status);
            // Starts the enable chain at whatever step the counter holds, which is 0 after a fresh
            // connection.
            turnOnCharacteristics(gatt);
        }

        
        /*
         *         turnOnCharacteristicsSequence 		// List of Commands to Enable the corresponding Characteristic
         *         0. ReceiveFromPMCharacteristicUUID - CE060022
         *         1. MultiplexCharacteristicUUID 	 - CE060080
         */
        int turnOnCharacteristicsSequenceNumber = 0;
        // Each call performs one step and returns; onDescriptorWrite calls it again when the
        // descriptor write completes. After both steps the default branch moves on to the
        // information reads, so steps run in this order: receive notification, multiplex
        // notification, then reads.
        public void turnOnCharacteristics(BluetoothGatt gatt) {
        	switch (turnOnCharacteristicsSequenceNumber) {
        	case 0: 
        		BluetoothGattCharacteristic bluetoothCharacteristic =
        		gatt.getService(ControlServiceUUID).getCharacteristic(ReceiveFromPMCharacteristicUUID);
        		gatt.setCharacteristicNotification(bluetoothCharacteristic, true);
        		BluetoothGattDescriptor descriptor = bluetoothCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        		// The counter is advanced before the write so that the completion callback, which
        		// can run before this method returns, already sees the next step.
        		turnOnCharacteristicsSequenceNumber++;
        		gatt.writeDescriptor(descriptor);
        		break;
        	case 1: 
        		bluetoothCharacteristic =
        		gatt.getService(RowingServiceUUID).getCharacteristic(MultiplexCharacteristicUUID);
        		gatt.setCharacteristicNotification(bluetoothCharacteristic, true);
        		descriptor = bluetoothCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        		turnOnCharacteristicsSequenceNumber++;
        		gatt.writeDescriptor(descriptor);
        	    break;
        	default: 
        		readBasicCharacteristics( gatt);
        	}
        }
        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        	// CSAFE writes are only allowed once notifications on the receive characteristic are
        	// confirmed, because otherwise the response that releases the waiting caller would
        	// never arrive.
        	if (ReceiveFromPMCharacteristicUUID.equals(descriptor.getCharacteristic().getUuid()) &&
        			(status == BluetoothGatt.GATT_SUCCESS)) {
        		safeToWriteBluetoothCSAFE = true;
        	}
    		// Called on every descriptor write whatever its status, so the chain keeps advancing
    		// even if enabling a notification failed.
    		turnOnCharacteristics(gatt);
            Log.i(TAG, "local notification Enabled");
        }

        
        @Override
		public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			String valuestring = VPM.toString(descriptor.getValue());
			String uuid = descriptor.getCharacteristic().getUuid().toString();
        	Log.e("descriptor read status ",status+" "+valuestring+"\t "+uuid);
        }
        
        /*  Basic Read Characteristics Sequence:
         *	0. Get Manufacturer Name
         * 	1. Get Serial Number
         * 	2. Get HW Revision
         * 	3. Get FWVersion
         * */
        int readBasicCharacteristicsSequenceNumber = 0;
        // Reads one information characteristic per call, in the order manufacturer name, serial
        // number, hardware revision and firmware revision; onCharacteristicRead calls back here,
        // and once the counter passes 3 the method returns without reading, which ends the chain.
        public void readBasicCharacteristics(BluetoothGatt gatt) {
        	BluetoothGattCharacteristic bluetoothCharacteristic = null;
        	switch (readBasicCharacteristicsSequenceNumber) {
        	case 0: 
        		bluetoothCharacteristic =
				gatt.getService(DeviceInfoServiceUUID).getCharacteristic(ManufNameCharacteristicUUID);
        		break;
        	case 1: 
        		bluetoothCharacteristic =
				gatt.getService(DeviceInfoServiceUUID).getCharacteristic(SerialNumberCharacteristicUUID);
        		break;
        	case 2: 
        		bluetoothCharacteristic =
				gatt.getService(DeviceInfoServiceUUID).getCharacteristic(HWRevisionCharacteristicUUID);
        		break;
        	case 3: 
        		bluetoothCharacteristic =
				gatt.getService(DeviceInfoServiceUUID).getCharacteristic(FWRevisionCharacteristicUUID);
        		break;
        	default: return;
        	}
        	gatt.setCharacteristicNotification(bluetoothCharacteristic, true);
			readBasicCharacteristicsSequenceNumber++;
			gatt.readCharacteristic(bluetoothCharacteristic);
        }

        // Runs for each information read: it decodes the value, updates VPM, and then requests the
        // next read. A null value skips decoding but still continues the chain.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, 
        		BluetoothGattCharacteristic characteristic, 
        		int status) {
        	byte[] array = characteristic.getValue();
        	if (array == null) {
        		readBasicCharacteristics(gatt);
        		return;
        	}
        	String byteString = "", humanString="";
        	for(byte b: array)
				byteString += String.format("%02X ", b);
        	try {
        		// Decoding as ASCII turns the characteristic value into text so that the numeric
        		// fields below can be parsed.
        		humanString = new String(array,0,array.length,"ASCII");
        	} catch(UnsupportedEncodingException e) {
        		Log.e(TAG, e.toString());
        	}
			if (SerialNumberCharacteristicUUID.equals(characteristic.getUuid())) {
				// Integer.parseInt throws NumberFormatException if the text is not a plain decimal
				// number.
				VPM.serialNumber = Integer.parseInt(humanString);
			}

			if (HWRevisionCharacteristicUUID.equals(characteristic.getUuid())) {

				VPM.HWVersion = Integer.parseInt(humanString);
			}

			if (FWRevisionCharacteristicUUID.equals(characteristic.getUuid())) {

				// Expects digits at character positions 12 to 14 for the major version and 16 to
				// 18 for the minor version; a shorter string throws
				// StringIndexOutOfBoundsException.
				String versionMajor = humanString.substring(12, 15);
				String versionMinor = humanString.substring(16, 19);
				VPM.FWVersion = Integer.parseInt(versionMajor);
				VPM.minorFWVersion = Integer.parseInt(versionMinor);

			}
			// Every completed read sets the version to 5 and recomputes firmware validity, so
			// validity is recomputed again after each later field arrives.
			VPM.PMVersion = 5;
			VPM.calculateFirmwareValidity();
			readBasicCharacteristics(gatt);
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, 
        		BluetoothGattCharacteristic characteristic, 
        		int status) {
           	Log.e(TAG, "characteristic write "+status+" "+characteristic.getUuid());
        		
		}

        // Dispatches on the characteristic: multiplexed rowing data is decoded by its selector
        // byte, CSAFE receive frames are latched, and any other characteristic is only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
    			BluetoothGattCharacteristic characteristic) {
            byte[] array = characteristic.getValue();
            String byteString = "",humanString = "";
                for(byte b: array)
                    byteString += String.format("%02X ", b);

            if (MultiplexCharacteristicUUID.equals(characteristic.getUuid())) {

                if (array == null || array.length == 0) {
                    return;
                }
                byte selector = array[0];
                // After the selector is removed, every offset below counts from the first payload
                // byte, so payload offset 0 is notification byte 1.
                byte [] selectedbytes = new byte[array.length-1];
                System.arraycopy (array, 1, selectedbytes, 0, selectedbytes.length);
                switch (selector) {
                	case ExtraRowingSummary1CharacteristicByte: {
                		// These values are only stored in fields; the ExtraRowingSummary2 branch
                		// later uses them to build the summary and rest pieces and the workout
                		// name.
                		splitIntSize = getIntLoToHi(selectedbytes,4,2); // 4,5
						splitIntCount = getIntLoToHi(selectedbytes,6,1); // 6
						totalCalories = getIntLoToHi(selectedbytes,7,2); // 7,8
						sumWatts = getIntLoToHi(selectedbytes,9,2); // 9,10
						totalRestDistance = getIntLoToHi(selectedbytes,11,3); // 11,12,13
						intRestTime = getIntLoToHi(selectedbytes,14,2); /// 14, 15
						sumAvgCalories = getIntLoToHi(selectedbytes,16,2); // 16,17
                	}
					break;
				case ExtraRowingSummary2CharacteristicByte: {
					// Accepts a record only if more than Summary2MinInterval ms have passed since
					// the last accepted one; for example, a second record 5000 ms after the first
					// is logged and dropped, leaving the stored workout untouched.
					if ((System.currentTimeMillis() - lastSummary2Millis) > Summary2MinInterval) // Has to be longer than Summary2MinInterval since last Summary2 record
						lastSummary2Millis = System.currentTimeMillis(); /* We only want the first Summary2 Record	*/
					else {
						Log.e(TAG, "Two ExtraRowingSummary2CharacterisicBytes recieved. Ignoring the second one");
						break;
					}
					// Split numbering restarts at 0, so the first split record of the next workout
					// is not rejected as a duplicate or as out of order.
					splitIntNumberLast = 0 ; // restart split numbering for the next workout
					// The raw value is divided by 10 and then by 500; a raw value of 1200 becomes
					// 120.0 and then 0.24.
					sumAvgPace = getIntLoToHi(selectedbytes,4,2) / 10.0; //4,5
					sumAvgPace = sumAvgPace / 500.0;
					double avgStrokeRate = 0;
					int piecesSumNumberOfStrokes = 0, piecesNumber = 0;
					// Only pieces with a non-zero stroke rate count; three split rates of 24, 26
					// and 28 give a rounded average of 78 / 3 = 26.
					for (Piece p : pieceList) {
						if (p.getStrokeRate() != 0) {
							avgStrokeRate = avgStrokeRate + p.getStrokeRate();
							piecesSumNumberOfStrokes += p.getStrokeCount();
							piecesNumber++;	
						}
					}
					if (piecesSumNumberOfStrokes == 0)
						piecesSumNumberOfStrokes = strokeCount;
					if (piecesNumber != 0 && avgStrokeRate != 0)
						sumAvgStrokeRate = (int)Math.round( avgStrokeRate/piecesNumber);
					else {
						// When no split had a stroke rate, the rate is strokes per minute of
						// elapsed time: 300 strokes over 600 s gives 300 / 10 = 30. If the elapsed
						// time is zero, the value from the RowingSummary record is kept.
						if ( sumElapsedTime != 0)
							sumAvgStrokeRate = (int)Math.round( piecesSumNumberOfStrokes / (sumElapsedTime / 60.0));
					}

					if (VPM.isLogFixedDataRecordWorkout(VPM.workoutType)) {
						int numberOfPieces = pieceList.size();
						if (numberOfPieces > 0) {
							// Split type 1 makes the last piece end at the summary distance, and
							// type 0 makes it end at the summary time, so the final partial split
							// matches the workout totals.
							if (splitIntType == 1) {
								pieceList.get(numberOfPieces-1).setDistance(sumDistance);
							}
							else if (splitIntType == 0) {
								pieceList.get(numberOfPieces-1).setTime(sumElapsedTime);
							}
						}
					}
					String comments = (!VPM.getProgramName().equals("")) ? VPM.getProgramName() : humanString;
					String rowerType = "rower";
					if (VPM.isSkierg) rowerType = "skierg";
					if (ErgData.rowerTypeSetting == 1) rowerType = "slides";
					weight = (ErgData.weightClassSetting == 0) ? "H" : "L";

					
					// The summary piece goes to index 0, ahead of all split pieces, and it carries
					// the total calories, the stroke count computed above and the summary
					// heart-rate data.
					pieceList.add(0,new Piece(-1, splitIntType, VPM.workoutType, workoutName, date, 0, true, sumDistance,
									sumElapsedTime, sumAvgPace,sumWatts,sumAvgCalories, sumAvgStrokeRate, weight, 
									slides, uploaded, Utils.getLongDate(date), 0L, 0L , totalCalories, 
									piecesSumNumberOfStrokes, avgDragFactor, comments, rowerType, "Android ErgData", false, false, false, summaryHrData));
					
						if (VPM.isFixedIntervalWorkout(VPM.workoutType)) {
							//insert just the last rest after sorting (add to the end of list, it will sort correctly)
							numSplits = pieceList.size()-1;
							// numSplits is the number of split pieces once the summary has been
							// added, for example 5 pieces minus 1 gives 4. The rest placeholder
							// then gets 4 × intRestTime, such as 4 × 60 = 240.
							pieceList.add(new Piece(-1,2,VPM.workoutType, workoutName, date, splitIntCount+1, false, totalRestDistance,
									0D,0.0,0,0,0,0, weight,slides, uploaded ));
							
							// insert placeholder for rest after sorting
							pieceList.add(new Piece(-1,-1,VPM.workoutType, workoutName,
									date, splitIntCount+2, false, 0, intRestTime*numSplits, 0.0,0,0,0,0, weight,slides, uploaded));
						}

						if (VPM.isVariableIntervalWorkout(VPM.workoutType)) {
							if (pieceList.size() >= 2) { // take the split type of the first split
								// Index 1 is the first split piece, because index 0 now holds the
								// summary.
								splitIntType = pieceList.get(1).getSplitType();
							}
						}
						DBAdapterPiece dbErg = ErgData.dbErg;
						dbErg.open();
						// This local name shadows the workoutName field, so only the pieces in
						// this list get the computed name and the field keeps its value.
						String workoutName = ProcessLogDataPM5.getWorkoutName(
							 pieceList,
							 VPM.workoutType,
							 splitIntCount,
							 intRestTime,
							 splitIntSize,
							 splitIntType,
							 VPM.getProgramName());
						// apply the computed workout name and date to every piece and store it
						for ( int index = 0; index < pieceList.size(); index++)
						{	
							pieceList.get(index).setWorkoutName(workoutName);
							pieceList.get(index).setDate(date);
							pieceList.get(index).setDateLong(Utils.getLongDate(date));
							dbErg.insertPiece(pieceList.get(index));
                        }
                        // Index 0 is the summary piece, so the usage counter grows by the
                        // workout's total distance.
                        MainActivity.incrementUsage("distanceUsedErg", pieceList.get(0).getDistance());

						dbErg.insertMetadata(Utils.getMetadata(pieceList.get(0).getDate()));

						for ( int index = 0; index < VPM.strokeDataList.size(); index++)
						{	
							VPM.strokeDataList.get(index).setDate(date);
							VPM.strokeDataList.get(index).setDateLong(Utils.getLongDate(date));
							// Stroke samples whose time, pace and distance are all zero are
							// skipped; every other sample is stored with the workout date.
							if ((VPM.strokeDataList.get(index).getTime() != 0) ||
								(VPM.strokeDataList.get(index).getPace() != 0) ||
								(VPM.strokeDataList.get(index).getDistance() != 0))
								dbErg.insertStrokeData(VPM.strokeDataList.get(index));
                        }
                        Log.e(TAG, pieceList.get(0).getDate());
                        Log.e(TAG, "byteString"+byteString);
						
						// Clearing both lists after storing prevents the next workout from storing
						// these pieces and samples a second time.
						pieceList.clear();
						VPM.strokeDataList.clear();
						VPM.copyDataToGraphDatabase();
						break;
					}
					
				case ExtraStatus2CharacteristicByte:
						// Times are in hundredths of a second, so a raw 123456 becomes 1234.56;
						// the split pace uses the same divisor.
						VPM.workTime = getIntLoToHi(selectedbytes, 0,3)/100.0; // 0,1,2 workime (0.01 seconds)
						VPM.workoutIntervalCount =  getIntLoToHi(selectedbytes,3,1);// 3
						VPM.calories = getIntLoToHi(selectedbytes, 4,2); //4,5
						VPM.splitAvg500MPace = getIntLoToHi(selectedbytes, 6,2)/100.0; //6,7
						VPM.splitAvgPower = getIntLoToHi(selectedbytes, 8,2); //8,9
						VPM.splitAvgCalories = getIntLoToHi(selectedbytes,10,2); //10,11
						VPM.lastSplitTime = getIntLoToHi(selectedbytes,12,3)/100.0; //12,13,14
						VPM.lastSplitDistance = getIntLoToHi(selectedbytes,15,3); // 15, 16, 17
						
					break;
					
					/* split, interval and rest data are kept for the following ExtraSplitIntervalData record */
				case SplitIntervalDataCharacteristicByte:
					// The split time is in tenths of a second here (a raw 3000 becomes 300.0),
					// while the rest time is stored as the raw value.
					splitIntTime = 	getIntLoToHi(selectedbytes, 6,3)/10.0	; // 6,7,8				
					splitIntDistance =  getIntLoToHi(selectedbytes, 9,3); // 9,10,11
					restIntTime =  getIntLoToHi(selectedbytes, 12,2);  // 12,13
					restIntDistance = getIntLoToHi(selectedbytes, 14,2); // 14,15
					splitIntType = getIntLoToHi(selectedbytes, 16,1);
				// For workoutType 6 the split type is forced to 0 and for 7 to 1, whatever payload
				// byte 16 held.
				if	(VPM.workoutType == 6) splitIntType = 0;
				else if	(VPM.workoutType == 7) splitIntType = 1;
					break;
				// Builds the piece or pieces for one finished split, using the time, distance and
				// type stored by the preceding SplitIntervalData record.
				case ExtraSplitIntervalDataCharacteristicByte: {
					int splitStrokes = getIntLoToHi(selectedbytes,3,1); // 3
					int splitHrAverage = getIntLoToHi(selectedbytes, 4,1); //4
					splitIntRestHeartRate = getIntLoToHi(selectedbytes,5,1); //5 
					double splitPace = getIntLoToHi(selectedbytes, 6,2) / 10.0 / 500.0; // 6,7
					int splitCalories = getIntLoToHi(selectedbytes, 8,2); // 8,9
					int splitAvgCalories = getIntLoToHi(selectedbytes, 10,2); // 10,11
					int splitPower = getIntLoToHi(selectedbytes, 14,2); // 14,15

					int splitNumber = getIntLoToHi(selectedbytes,17,1); //17 
					// A non-zero split number that is not greater than the last accepted one is
					// dropped: equal means a repeated record, and smaller means it arrived out of
					// order. Split number 0 always passes.
					if (splitNumber != 0 ) {
						if (splitNumber < splitIntNumberLast) {
							break; // reordered records will be misnumbered
						}
						else if (splitNumber == splitIntNumberLast) {
							break; // Duplicate records
						}
					}
					splitIntNumberLast = splitNumber;
					// With a separate heart-rate belt connected, per-split work and rest rates
					// come from VPM's arrays at index splitNumber-1, read only when the index is
					// in range.
					if (BTLE_HRM.bluetoothConnected) {
						// HR Belt is connected.
						if (splitNumber > 0 && splitNumber <= VPM.heartRateWork.length)
							splitHrAverage = VPM.heartRateWork[splitNumber - 1];
						if (splitNumber > 0 && splitNumber <= VPM.heartRateRest.length)
							splitIntRestHeartRate = VPM.heartRateRest[splitNumber - 1];
						// Resetting VPM's running work heart-rate totals starts the next split's
						// average from empty.
						if (VPM.isSplitWorkout(VPM.workoutType)) { // Must be called at the end of each split
							VPM.splitIntWorkHeartRate = 0;
							VPM.workHeartRateCount = 0;
							VPM.workHeartRateSum = 0;
						}
					}	
					splitHrData = new Sync2().new HrData();
					splitHrData.hr_average = splitHrAverage;
					splitHrData.hr_rest = splitIntRestHeartRate;
					splitHrData.hr_ending = VPM.currentHeartRate;	
					
					weight = (ErgData.weightClassSetting == 0) ? "H" : "L";
					if (VPM.isLogFixedDataRecordWorkout(VPM.workoutType)) {
						int splitDistance1 = splitIntDistance;
						double splitTime1 = splitIntTime;
						// Type 1 turns the per-split distance into a cumulative distance and type
						// 0 does the same for time; with 500 m splits, split 3 is stored as 1500.
						if (splitIntType == 1) {
							splitDistance1 = splitIntDistance * splitNumber;
						}
						else if (splitIntType == 0) {
							splitTime1 = splitNumber * splitIntTime;
						}
						/*
						 *  The stroke count of this piece is the total stroke count
						 *  less the strokes already allocated to earlier pieces.
						 */
						int previousStrokes = 0;
						for (Piece p : pieceList) {
							previousStrokes += p.getStrokeCount();
							}
						// This split's strokes are the running total minus those already given to
						// earlier pieces; a total of 250 with earlier pieces of 100 and 80 gives
						// 70.
						int partStrokeCount = (strokeCount - previousStrokes);
						pieceList.add(new Piece(-1, splitIntType, VPM.workoutType, workoutName, date, 
								splitNumber, true, splitDistance1,splitTime1, splitPace ,splitPower, 
								splitAvgCalories,splitStrokes, weight, slides, uploaded, 
								splitCalories, partStrokeCount, splitHrData));
						}

					if (VPM.isFixedIntervalWorkout(VPM.workoutType)) {
						pieceList.add(new Piece(-1,splitIntType,VPM.workoutType, workoutName, date, 
												splitNumber, true, splitIntDistance,splitIntTime,splitPace,splitPower,
												splitAvgCalories,splitStrokes,  weight,slides, uploaded,
												splitCalories, strokeCount, splitHrData));
					}
						
					if (VPM.isVariableIntervalWorkout(VPM.workoutType)) {
						// Work pieces are numbered 2n-1 and rest pieces 2n, so split 3 becomes
						// pieces 5 and 6 and work and rest alternate when sorted.
						pieceList.add(new Piece(-1,splitIntType,VPM.workoutType, workoutName, date, 
												((2 * splitNumber)-1), true, splitIntDistance,splitIntTime,splitPace,splitPower,
												splitAvgCalories, splitStrokes, "X",slides, uploaded,
												splitCalories, strokeCount, splitHrData));
						
						pieceList.add(new Piece(-1, 3,VPM.workoutType,workoutName, date, (2*splitNumber),false, 
												restIntDistance, restIntTime,0.0,0,0,0, "X", slides, uploaded,
												splitCalories, strokeCount, splitHrData));
					}
					
					Log.e(TAG, "ExtraSplitIntervalDataCharacterisicByte " + splitIntDistance + "   " + byteString);
					break;
				}
				case StrokeDataCharacteristicByte:
					VPM.workTime = getIntLoToHi(selectedbytes,0,3)/100.0; // 0,1,2
					// Integer division drops the last digit, so a raw 12345 becomes 1234.
					VPM.workDistance = getIntLoToHi(selectedbytes,3,3)/10; // 3,4,5
					VPM.strokeLength = getIntLoToHi(selectedbytes,6,1)/100.0; // 6
					VPM.strokeDriveTime = getIntLoToHi(selectedbytes,7,1)/100.0; // 7
					VPM.strokeRecoveryTime = getIntLoToHi(selectedbytes,8,2)/100.0; // 8,9
					VPM.strokeDistance = getIntLoToHi(selectedbytes,10,2)/100.0; // 10,11
					VPM.strokePeakForce = getIntLoToHi(selectedbytes,12,2)/10.0; // 12,13
					VPM.strokeAverageForce = getIntLoToHi(selectedbytes,14,2)/10.0; // 14,15
					// Stores the count both in VPM and in the field that split pieces use to
					// allocate strokes.
					strokeCount = VPM.strokeCount = getIntLoToHi(selectedbytes,16,2); // 16,17
					// The guard avoids dividing by a zero drive time; in that case strokeSpeed
					// keeps its previous value.
					if (VPM.strokeDriveTime != 0.0)
						VPM.strokeSpeed = VPM.strokeDistance / VPM.strokeDriveTime;
					VPM.checkStrokeData();
					break;
				case ExtraStrokeDataCharacteristicByte:
					VPM.workTime = getIntLoToHi(selectedbytes,0,3)/100.0; // 0,1,2
					VPM.strokePower = getIntLoToHi(selectedbytes,3,2);
					VPM.strokeCaloricBurnRate = getIntLoToHi(selectedbytes,5,2);
					// Only the local field is updated here, not VPM.strokeCount.
					strokeCount = getIntLoToHi(selectedbytes,7,2);
					VPM.projectedWorkTime = getIntLoToHi(selectedbytes,9,3);
					VPM.projectedWorkDistance = getIntLoToHi(selectedbytes,12,3);
					VPM.workPerStroke = getIntLoToHi(selectedbytes,15,2)/10.0;
					VPM.checkStrokeData();
					break;
				case ExtraStatus1CharacteristicByte:
					VPM.workTime = getIntLoToHi(selectedbytes,0,3)/100.0; // 0,1,2
					VPM.strokeRate = getIntLoToHi(selectedbytes,5,1); // 5
					// While a separate belt is connected it supplies the heart rate, so the
					// monitor's value is ignored.
					if (!BTLE_HRM.bluetoothConnected)
						VPM.currentHeartRate = getIntLoToHi(selectedbytes,6,1); // 6
					VPM.stroke500MPace = getIntLoToHi(selectedbytes,7,2)/100.0; // 7,8
					VPM.totalAvg500MPace = getIntLoToHi(selectedbytes,9,2)/100.0; // 9,10
					VPM.restDistance = getIntLoToHi(selectedbytes,11,2); // 11,12
					VPM.restTime = getIntLoToHi(selectedbytes,13,3)/100.0; // 13,14,15
					VPM.totalAvgPower = getIntLoToHi(selectedbytes,16,2); // 16,17
					// A reading of 255 is stored as 0.
					if (VPM.currentHeartRate == 255)
						VPM.currentHeartRate = 0;
					break;
				case HeartRateBeltInfoCharacteristicByte:
					int manufacturerID = getIntLoToHi(selectedbytes, 0, 1); //0
					int clientErrors = getIntLoToHi(selectedbytes, 1, 1); //1
					int elapsedTimeSinceLastHeartBeat = getIntLoToHi(selectedbytes, 2, 4); // 2,3,4,5
					break;
				case RowingStatusCharacteristicByte:
					VPM.workTime = getIntLoToHi(selectedbytes,0,3)/100.0; // 0,1,2
					VPM.workDistance = (int)((getIntLoToHi(selectedbytes,3,3))/10.0); // 3,4,5
					VPM.workoutType = getIntLoToHi(selectedbytes, 6, 1); // 6
					VPM.intervalType = getIntLoToHi(selectedbytes, 7, 1); // 7
					VPM.workoutState = getIntLoToHi(selectedbytes, 8, 1); // 8
					int rowerState = getIntLoToHi(selectedbytes, 9, 1); // 9
					VPM.strokeState = getIntLoToHi(selectedbytes, 10, 1); // 10
					VPM.totalWorkDistance = getIntLoToHi(selectedbytes, 11, 3); // 11,12,13
					VPM.workoutDuration = getIntLoToHi(selectedbytes, 14, 3); // 14,15,16
					VPM.workoutDurationType = getIntLoToHi(selectedbytes, 17, 1); // 17
					VPM.dragFactor = getIntLoToHi(selectedbytes, 18, 1); // 18
					// Each status record marks the monitor as live and cancels the status
					// watchdog.
					VPM.status = 1;
					VPM.statusWatchdog.cancel();
					break;
				case RowingSummaryCharacteristicByte: 
					// Stores the summary totals in fields and does not store any pieces; the
					// ExtraRowingSummary2 record that follows builds and saves the workout from
					// these values.
					int endingHR = 0;
					int minSplitHR = 0;
					int maxSplitHR = 0;
					int recoveryHR = 0; 
					date = VPM.gs.workoutDate;
					sumElapsedTime = getIntLoToHi(selectedbytes, 4,3);
					// Hundredths of a second: a raw 123456 becomes 1234.56 s. Distance is in
					// tenths and truncated, so a raw 20005 becomes 2000.
					sumElapsedTime = sumElapsedTime /100;
					sumDistance = (int) (getIntLoToHi(selectedbytes, 7,3)/10.0);
					sumAvgStrokeRate = getIntLoToHi(selectedbytes, 10,1); //10
					endingHR = getIntLoToHi(selectedbytes,11,1); //11
					sumAvgHeartRate = getIntLoToHi(selectedbytes,12,1); //12
					minSplitHR = getIntLoToHi(selectedbytes,13,1); //13 
					maxSplitHR = getIntLoToHi(selectedbytes, 14,1);//14
					avgDragFactor = getIntLoToHi(selectedbytes, 15,1);//15
					recoveryHR = getIntLoToHi(selectedbytes, 16,1);//16
					VPM.workoutType = getIntLoToHi(selectedbytes, 17,1); //17
					summaryHrData = new Sync2().new HrData();
					summaryHrData.hr_average = sumAvgHeartRate;
					summaryHrData.hr_min = minSplitHR;
					summaryHrData.hr_max = maxSplitHR;
					summaryHrData.hr_ending = endingHR;
					summaryHrData.hr_rest = 0;
					summaryHrData.hr_recovery = recoveryHR;

					// Without a belt, VPM's average replaces the monitor's value only when the
					// monitor reports 0; with a belt, VPM's average is always used.
					if (!BTLE_HRM.bluetoothConnected) {
						if ( sumAvgHeartRate == 0 ) {
							sumAvgHeartRate = VPM.sumAvgHeartRate;
						}
					}
					else {
						sumAvgHeartRate = VPM.sumAvgHeartRate;
					}
					summaryHrData.hr_average = sumAvgHeartRate;
					break;
				default:
					break;
            }
						}
			else if (ReceiveFromPMCharacteristicUUID
							.equals(characteristic.getUuid())) {
				Log.e(TAG, "CSAFE read "+VPM.toString(array));

				// For a three-frame answer the first frame replaces the buffer and each later
				// frame is appended to it: the counter goes 3, 2, 1 and reaches 0 on the third
				// frame. Any other answer replaces the buffer at once.
				if (concatFrames > 0) {
					if (concatFrames == 3) // First time thru loop
						latchedBytesForCSAFE = array;
					else
						latchedBytesForCSAFE = VPM.concatenate(latchedBytesForCSAFE, array);
					concatFrames--;
				}
				else {
					latchedBytesForCSAFE = array;
				}
				
				// The latch is counted down only when the full answer is in the buffer, so a
				// waiting caller never reads a partial concatenation.
				if (concatFrames == 0)
					USBEngine.latch.countDown();
			}
			else {
				Log.e(TAG, "UNEXPECTED UUID");
			}
		}

                
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Stored in a static field, so the value is shared by all instances and is overwritten
            // by each RSSI read.
            BTLE_PM.rssi = rssi;
            Log.d(TAG, "Remote RSSI: "+rssi);
        }
        /**
         * Return a string for the numeric GATT state code
         * that's easier to understand in debugging log output.
         */
        private String connectionState(int state) {
            switch (state) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    return "Disconnected";
                case BluetoothProfile.STATE_CONNECTING:
                    return "Connecting";
                case BluetoothProfile.STATE_CONNECTED:
                    return "Connected";
                case BluetoothProfile.STATE_DISCONNECTING:
                    return "Disconnecting";
                default:
                    return String.valueOf(state) ;
            }
        }
    };
}

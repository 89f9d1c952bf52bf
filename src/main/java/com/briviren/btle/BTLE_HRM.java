/*
 * Handles the GATT link to a heart rate monitor and feeds its readings into the app's shared heart
 * rate state. BTLE passes mGattCallback to connectGatt. After a successful connection the callback
 * discovers services, enables heart rate notifications by writing the client configuration
 * descriptor, then reads the manufacturer name; each step starts from the completion callback of
 * the step before. Two sequence counters, reset on every new connection, make each step run once
 * per connection. BTLE reads the static bluetoothConnected flag to decide whether to rescan and
 * reconnect.
 */
package com.briviren.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.VDB;
import com.briviren.ergdata.VPM;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BTLE_HRM {

    String TAG = "BTLE_HRM";

    static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    static final UUID HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the last manufacturer name read; it keeps its earlier value when the device lacks the
     * device information service.
     */
    public static String hrmManufacturerName;
    /**
     * Static, so one value covers every instance; it is reset to false whenever an instance is
     * constructed.
     */
    public static boolean bluetoothConnected;

    public Handler mHandler;

    BTLE_HRM(Handler handler) {
        mHandler = handler;
        bluetoothConnected = false;
    }

    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Stays 0 until the notification descriptor write has been issued; after that,
        // turnOnCharacteristics hands over to readBasicCharacteristics.
        int turnOnCharacteristicsSequenceNumber = 0;
        // Stays 0 until the manufacturer name read has been issued; a non-zero value stops further
        // reads.
        int readBasicCharacteristicsSequenceNumber = 0;

//called when the GATT connection state changes
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG,"Connection State Change: "+status+" -> "+connectionState(newState));

            try {
                Thread.sleep(2000);
            } catch (Exception ex) {}

            // Only a successful connect starts the chain, and the counters are reset so a
            // reconnect on the same callback runs it again.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

                /*
                 * Once successfully connected, we must next discover all the services on the device before we can read and write their characteristics.
                 */
                mHandler.sendMessage(Message.obtain(null, BTLE.MSG_CONNECTED, "Made Connection"));
                bluetoothConnected = true;
                turnOnCharacteristicsSequenceNumber =0;
                readBasicCharacteristicsSequenceNumber = 0;
                gatt.discoverServices();
            } else if (status==BluetoothGatt.GATT_SUCCESS && newState==BluetoothProfile.STATE_DISCONNECTED){

                /*
                 * If at any point we disconnect, report the lost connection and close the gatt
                 */
                Log.d(TAG, "Connection State Change.  Success and disconnected");
                mHandler.sendMessage(Message.obtain(null, BTLE.MSG_DISCONNECTED, "Lost Connection"));
                // Clearing the flag lets the BTLE watchdog rescan; once the handle is closed, a
                // new connectGatt is needed to reconnect.
                bluetoothConnected=false;
                gatt.disconnect();
                gatt.close();
            }
            else if (status==BluetoothGatt.GATT_SUCCESS){
                // we shouldn't get here
                throw new NullPointerException("Some other gatt state we weren't planning on!");
            }
            else {
                // Any failure status is handled like a disconnect, whatever newState reports.
                gatt.disconnect();
                gatt.close();
                Log.d(TAG, "Disconnect, if all else fails");
                bluetoothConnected=false;
                mHandler.sendMessage(Message.obtain(null, BTLE.MSG_DISCONNECTED, "Lost Connection"));
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //        this is also the point to read any other characteristics we might want
            Log.d(TAG, "Services Discovered: "+status);
            turnOnCharacteristics(gatt);
        }

        // Runs twice per connection: first from onServicesDiscovered to enable notifications, then
        // from onDescriptorWrite, when the counter is non-zero, to move on to the basic reads.
        public void turnOnCharacteristics(BluetoothGatt gatt) {
            Log.e(TAG,"***turnOnCharacteristic");
            // once notifications are on, move on to reading the basic characteristics
            if(turnOnCharacteristicsSequenceNumber!=0) {
                readBasicCharacteristics(gatt);
                return;
            }
            // getService returns null when the service is absent, e.g. after a failed discovery.
            // Without the heart rate service and measurement characteristic nothing is turned on.
            BluetoothGattService service=gatt.getService(HEART_RATE_SERVICE_UUID);
            BluetoothGattCharacteristic characteristic=service==null?null:service.getCharacteristic(HEART_RATE_MEASUREMENT_UUID);
            if(characteristic==null)return;

            gatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The counter is raised before the write, so the onDescriptorWrite call that follows
            // takes the other branch.
            turnOnCharacteristicsSequenceNumber++;
            gatt.writeDescriptor(descriptor);
        }

        // Issues at most one read per connection; onCharacteristicRead calls back here, and the
        // non-zero counter ends the chain.
        public void readBasicCharacteristics(BluetoothGatt gatt){
            if(readBasicCharacteristicsSequenceNumber!=0)return;
            BluetoothGattService service=gatt.getService(DEVICE_INFORMATION_SERVICE_UUID);
            BluetoothGattCharacteristic characteristic=service==null?null:service.getCharacteristic(MANUFACTURER_NAME_STRING);
            if(characteristic==null)return;
            gatt.setCharacteristicNotification(characteristic, true);
            readBasicCharacteristicsSequenceNumber++;
            gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            // A failed read has no value, and nothing is read after it.
            if(data==null)return;
            String text="";
            try {
                // Bytes are decoded as ASCII; if decoding fails, the text stays empty.
                text=new String(data, 0, data.length, "ASCII");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG,ex.toString());
            }

            if(MANUFACTURER_NAME_STRING.equals(characteristic.getUuid())){
                hrmManufacturerName=text;
            }
            // Calling back here ends the read chain, because the counter is already non-zero.
            readBasicCharacteristics(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            byte[] data = characteristic.getValue();

            if(HEART_RATE_MEASUREMENT_UUID.equals(characteristic.getUuid())){
                // HEART RATE
                int format = ((data[0]&1)!=0)?
                        BluetoothGattCharacteristic.FORMAT_UINT16:
                        BluetoothGattCharacteristic.FORMAT_UINT8;

                // Bit 0 of the flags byte selects an 8-bit or 16-bit value starting at offset 1,
                // as in the standard heart rate measurement layout; for example, bytes 0x00 0x48
                // give UINT8 and 72 bpm.
                VPM.currentHeartRate = characteristic.getIntValue(format,1);

                VDB.heartRate = characteristic.getIntValue(format,1);

                VDB.heartRateText=Integer.toString(VDB.heartRate);

                // Without the premium_heart_purchased setting, the displayed text becomes an
                // upgrade prompt, while the numeric rate and the statistics are still updated.
                if(!MainActivity.settingsFile.getBoolean("premium_heart_purchased", false)) {
                    VDB.heartRateText = "Please Upgrade";
                }

                VDB.calculateHRStatistics();

            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each descriptor write completion advances the chain; the next step is the
            // manufacturer name read.
            turnOnCharacteristics(gatt);
            Log.i(TAG, "local notification Enabled");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "Remote RSSI: "+rssi);
        }

        // helper function for debug output
        private String connectionState(int state) {
            // States other than the four known ones are shown as their number.
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    return "Connected";
                case BluetoothProfile.STATE_DISCONNECTED:
                    return "Disconnected";
                case BluetoothProfile.STATE_CONNECTING:
                    return "Connecting";
                case BluetoothProfile.STATE_DISCONNECTING:
                    return "Disconnecting";
                default:
                    return String.valueOf(state);
            }
        }
    };

    //Helper function - Input an array of bytes (hi to lo, unsigned) and parse it
    public int getIntHiToLo(byte[] data, int start, int length) {
        // Reads bytes big-endian as unsigned: each byte shifts the total left by 8, so bytes 0x01
        // 0x02 give 258. More than four bytes push the first ones out of the int, and four bytes
        // with the top bit set give a negative value.
        int toReturn = 0;
        for (int i = 0; i < length; i++) {
            toReturn <<= 8;
            toReturn += ((int) data[start + i] & 0xff);
        }
        return toReturn;
    }

    //Helper function - Input an array of bytes (lo to hi, unsigned) and parse it
    public static int getIntLoToHi(byte[] data, int start, int length) {
        // Little-endian counterpart: the loop starts at the last byte, so bytes 0x01 0x02 give
        // 513; the same four-byte limit applies.
        int toReturn = 0;
        for (int i = length - 1; i >= 0; i--) {
            toReturn <<= 8;
            toReturn += ((int) data[start + i] & 0xff);
        }
        return toReturn;
    }
}

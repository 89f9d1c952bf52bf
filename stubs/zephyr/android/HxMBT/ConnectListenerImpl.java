// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here): hears of connections.
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl {

	public ConnectListenerImpl(Handler handler, Handler newHandler) {
	}

	public void Connected(ConnectedEvent<BTClient> eventArgs) {
	}

	/** Reads the heart, speed and distance packet (message 0x26). */
	public static class HRSpeedDistPacketInfo {
		/** The heart rate (beats per minute, as a signed byte) is byte 9 of the packet's data. */
		public byte GetHeartRate(byte[] data) {
			return data[9];
		}
	}
}

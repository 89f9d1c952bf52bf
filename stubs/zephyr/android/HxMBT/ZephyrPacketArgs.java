// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here): one received packet.
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {
	private final int msgID;
	private final byte[] bytes;

	public ZephyrPacketArgs(int msgID, byte[] bytes) {
		this.msgID = msgID;
		this.bytes = bytes;
	}

	public int getMsgID() {
		return msgID;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getNumRvcdBytes() {
		return bytes.length;
	}
}

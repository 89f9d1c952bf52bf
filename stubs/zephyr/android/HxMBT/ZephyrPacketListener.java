// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here).
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {
	void ReceivedPacket(ZephyrPacketEvent eventArgs);
}

// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here).
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {
	private final ZephyrPacketArgs packet;

	public ZephyrPacketEvent(ZephyrPacketArgs packet) {
		this.packet = packet;
	}

	public ZephyrPacketArgs getPacket() {
		return packet;
	}
}

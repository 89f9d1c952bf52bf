// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here): passes the packets
// of a link to its listeners.
package zephyr.android.HxMBT;

import java.util.ArrayList;
import java.util.List;

public class ZephyrProtocol {
	private final List<ZephyrPacketListener> listeners = new ArrayList<ZephyrPacketListener>();

	public ZephyrProtocol(BTClient comms) {
		comms.protocols.add(this);
	}

	public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
		listeners.add(listener);
	}

	void received(ZephyrPacketArgs packet) {
		for (ZephyrPacketListener listener : listeners) listener.ReceivedPacket(new ZephyrPacketEvent(packet));
	}
}

// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here). It makes no
// Bluetooth connection: with no strap it reports no connection and delivers no packets.
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

public class BTClient extends Thread {
	final List<ConnectListenerImpl> connectListeners = new ArrayList<ConnectListenerImpl>();
	final List<ZephyrProtocol> protocols = new ArrayList<ZephyrProtocol>();

	public BTClient(BluetoothAdapter adapter, String macAddress) {
	}

	public boolean IsConnected() {
		return false;
	}

	public void Close() {
	}

	public void addConnectedEventListener(ConnectListenerImpl listener) {
		connectListeners.add(listener);
	}

	public void removeConnectedEventListener(ConnectListenerImpl listener) {
		connectListeners.remove(listener);
	}

	/** The link the protocol reads packets from. */
	public BTClient getComms() {
		return this;
	}

	/** Passes a packet read from the strap to the protocols on this link (no strap here: only tests call it). */
	public void received(ZephyrPacketArgs packet) {
		for (ZephyrProtocol protocol : new ArrayList<ZephyrProtocol>(protocols)) protocol.received(packet);
	}
}

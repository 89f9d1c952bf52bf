// Stand-in for the Zephyr HxM heart-rate strap SDK (a device SDK not served here).
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {
	private final T source;

	public ConnectedEvent(T source) {
		this.source = source;
	}

	public T getSource() {
		return source;
	}
}

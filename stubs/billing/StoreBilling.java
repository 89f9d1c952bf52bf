// Stand-in for the app store's billing service (not available here): every purchase is answered
// unpaid and no prices are known. Only test code may make purchases answer paid.
package billing;

public final class StoreBilling {
	/** For tests only: when true, purchases are answered paid. The app never sets it. */
	public static boolean paidForTests = false;

	private StoreBilling() {
	}

	/** Asks the store to buy the upgrade with this id; true when it was paid. */
	public static boolean purchase(String sku) {
		return paidForTests;
	}

	/** The store's price of the upgrade with this id: "" because no prices are known. */
	public static String getPrice(String sku) {
		return "";
	}
}

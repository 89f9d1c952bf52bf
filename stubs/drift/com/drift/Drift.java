// Stand-in for the Drift chat SDK (not served here): setting it up does nothing, and no chat is shown.
package drift.com.drift;

import android.app.Application;

public class Drift {
	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {
		}

		public void setupDrift(Application application, String embedId) {
		}
	}
}

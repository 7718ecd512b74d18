package devicecustomizations;

import android.app.ActivityManager;
import android.content.Context;

import com.zalnero.android.MainApplication;

/**
 * What the app adapts to the device it runs on, found from the system's settings at start.
 */
public class CustomConstants {

	/** below this memory class (MB per app) a device counts as low on memory */
	static final int LOW_MEMORY_CLASS = 64;

	static boolean lowMemoryDevice = false;

	public static void generateDeviceFromOsSettings() {
		ActivityManager am = (ActivityManager) MainApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		lowMemoryDevice = am != null && (am.isLowRamDevice() || am.getMemoryClass() < LOW_MEMORY_CLASS);
	}
}

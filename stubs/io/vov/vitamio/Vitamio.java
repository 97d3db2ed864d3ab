// Stand-in for Vitamio's Vitamio: the framework player needs no library, so initializing simply succeeds and is remembered.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	private static boolean initialized;

	public static boolean isInitialized(Context context) {
		return initialized;
	}

	public static boolean initialize(Context context) {
		initialized = true;
		return true;
	}
}

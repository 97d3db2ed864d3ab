// Stand-in for the Facebook Android SDK 3.x's AppEventsLogger: logs nothing and sends nothing.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context) {
	}

	public static void onContextStop() {
	}

	public void logEvent(String eventName) {
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
	}
}

// Stand-in for the Facebook Android SDK 3.x's AppEventsConstants: the event name the app logs.
package com.facebook;

public class AppEventsConstants {
	public static final String EVENT_NAME_PURCHASED = "Purchased";
}

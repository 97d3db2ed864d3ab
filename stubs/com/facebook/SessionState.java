// Stand-in for the Facebook Android SDK 3.x's SessionState: the states the Session stand-in reports.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED
}

// Stand-in for the Facebook Android SDK 3.x's SessionLoginBehavior; the Session stand-in signs in no one, so the behavior changes nothing.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}

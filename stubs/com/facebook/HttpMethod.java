// Stand-in for the Facebook Android SDK 3.x's HttpMethod (Graph request method).
package com.facebook;

public enum HttpMethod {
	GET
}

// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown when the service is absent, as it always is here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(String message) {
		super(message);
	}
}

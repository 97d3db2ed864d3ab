// Stand-in for Google Play services' AdvertisingIdClient: the service is never available, so no advertising id is given.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
		throw new GooglePlayServicesNotAvailableException("Google Play services are not available");
	}

	public static class Info {
		private Info() {
		}

		public String getId() {
			return null;
		}
	}
}

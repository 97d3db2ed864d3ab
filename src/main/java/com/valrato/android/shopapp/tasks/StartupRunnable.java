/*
 * Loads the advertising ID into backendManager, then tells checkoutTracker it is loaded, clearing
 * started first.
 */
package com.valrato.android.shopapp.tasks;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.valrato.android.shopapp.AppLog;

class StartupRunnable
implements Runnable {
	final BackendManager backendManager;

	StartupRunnable(BackendManager backendManager) {
		this.backendManager = backendManager;
	}

	@Override
	public void run() {
		this.backendManager.started = false;
		try {
			// Blocks while Google Play services is queried, so running this on the main thread
			// would stall it.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.backendManager.context);
			this.backendManager.advertisingId = adInfo.getId();
		}
		catch (GooglePlayServicesNotAvailableException e) {
			AppLog.dumpExpectedThrowable(e);
		}
		catch (Exception e) {
			AppLog.dumpThrowable(e);
		}
		// Runs whether or not the ID loaded; after a failure advertisingId keeps its earlier
		// value.
		this.backendManager.checkoutTracker.onAdvertiserIdLoaded();
	}
}

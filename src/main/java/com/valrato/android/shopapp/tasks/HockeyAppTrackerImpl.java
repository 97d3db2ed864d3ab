/*
 * Answers the crash library's callbacks; the user ID is read from BackendManager on each call
 * rather than stored here.
 */
package com.valrato.android.shopapp.tasks;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Crash-reporting listener. Crashes are always uploaded without asking; the user ID is the device UUID.
 */
class HockeyAppTrackerImpl
extends CrashManagerListener {
	final BackendManager backendManager;

	HockeyAppTrackerImpl(BackendManager backendManager) {
		super();
		this.backendManager = backendManager;
	}

	@Override
	public boolean shouldAutoUploadCrashes() {
		return true;
	}

	@Override
	public String getUserID() {
		return this.backendManager.getDeviceUuid();
	}
}

package com.valrato.android.shopapp.tasks;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Crash-reporting listener. a() always returns true, and b() returns the manager's device UUID.
 */
class BackendManager$1
extends CrashManagerListener {
	final BackendManager backendManager;

	BackendManager$1(BackendManager backendManager) {
		super();
		this.backendManager = backendManager;
	}

	@Override
	public boolean a() {
		return true;
	}

	@Override
	public String b() {
		return this.backendManager.getDeviceUuid();
	}
}

package com.valrato.android.shopapp.tasks;

class BackendManager$3
implements Runnable {
	final BackendManager backendManager;

	BackendManager$3(BackendManager backendManager) {
		this.backendManager = backendManager;
	}

	/**
	 * Wraps startCheckoutFlow so it can be posted or scheduled as a Runnable.
	 */
	@Override
	public void run() {
		this.backendManager.startCheckoutFlow();
	}
}

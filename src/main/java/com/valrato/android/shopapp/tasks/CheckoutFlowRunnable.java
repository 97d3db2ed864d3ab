/*
 * Holds only the BackendManager it was built with; every run calls startCheckoutFlow on that same
 * manager, with no checks first.
 */
package com.valrato.android.shopapp.tasks;

class CheckoutFlowRunnable
implements Runnable {
	final BackendManager backendManager;

	CheckoutFlowRunnable(BackendManager backendManager) {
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

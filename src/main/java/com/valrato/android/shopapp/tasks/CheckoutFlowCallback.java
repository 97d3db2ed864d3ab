/*
 * Runnable that checks the device-info request and, while it has not reached SUCCESS, hands action
 * to backendManager.scheduleDelayed with the global retry delay. Once the request has succeeded, a
 * run does nothing.
 */
package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.api.request.DeviceInfoRequest;
import com.valrato.android.shopapp.api.request.RequestState;

class CheckoutFlowCallback
implements Runnable {
	final BackendManager backendManager;
	private final DeviceInfoRequest deviceInfoRequest;
	private final Runnable action;

	CheckoutFlowCallback(BackendManager backendManager, DeviceInfoRequest deviceInfoRequest, Runnable action) {
		this.backendManager = backendManager;
		this.deviceInfoRequest = deviceInfoRequest;
		this.action = action;
	}

	@Override
	public void run() {
		// Retries only while the device-info request has not succeeded. The action is rescheduled
		// after the global retry delay and repeats until it succeeds.
		if (this.deviceInfoRequest.getState() != RequestState.SUCCESS) {
			// With the shown settings the wait is 5000 ms; only action is scheduled, never this
			// callback itself.
			this.backendManager.scheduleDelayed(this.action, GlobalContext.getInstance().getRetryDelayMs());
		}
	}
}

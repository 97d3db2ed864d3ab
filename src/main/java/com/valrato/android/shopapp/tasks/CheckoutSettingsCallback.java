/*
 * Completion callback for the checkout settings request. It acts only while its request is still
 * BackendManager.checkoutSettingsRequest. A failure queues a Retry after the retry delay, and
 * success clears badState.
 */
package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.RequestState;

class CheckoutSettingsCallback
implements Runnable {
	final BackendManager backendManager;
	private final AjaxRequest request;

	CheckoutSettingsCallback(BackendManager backendManager, AjaxRequest request) {
		this.backendManager = backendManager;
		this.request = request;
	}

	@Override
	public void run() {
		// Stale requests are ignored. badState is cleared only on success and stays set
		// while retries are pending.
		if (this.request == this.backendManager.checkoutSettingsRequest) {
			AppLog.log("doGetcheckoutSettingsAction had status: " + this.request.getState(), LogLevel.ONE);
			if (this.request.getState() != RequestState.SUCCESS) {
				this.backendManager.scheduleDelayed(new Retry(this, this.request), GlobalContext.getInstance().getRetryDelayMs());
			} else {
				this.backendManager.badState = false;
			}
		}
	}

	/**
	 * Static nested class, so it reaches the manager only through outer.
	 */
	static class Retry
	implements Runnable {
		final CheckoutSettingsCallback outer;
		private final AjaxRequest request;

		Retry(CheckoutSettingsCallback outer, AjaxRequest request) {
			this.outer = outer;
			this.request = request;
		}

		@Override
		public void run() {
			// Restarts the checkout task only if this request is still the current
			// checkoutSettingsRequest. A superseded request does nothing.
			if (this.request == this.outer.backendManager.checkoutSettingsRequest) {
				this.outer.backendManager.startCheckoutTask();
			}
		}
	}
}

/*
 * Checks the outcome of the cart-correcting request once it finishes and, unless it succeeded,
 * schedules a Retry that restarts the account task after the global retry delay. Both steps
 * compare their request by identity with backendManager.ensureCorrectCartRequest, read fresh each
 * time, so a request replaced before or during the delay stops the chain.
 */
package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.RequestState;

class EnsureCartCallback
implements Runnable {
	/**
	 * Read by Retry through outer, which keeps no BackendManager of its own.
	 */
	final BackendManager backendManager;
	private final AjaxRequest request;

	EnsureCartCallback(BackendManager backendManager, AjaxRequest request) {
		this.backendManager = backendManager;
		this.request = request;
	}

	@Override
	public void run() {
		// Ignores requests that are no longer the current ensureCorrectCartRequest. Any state other
		// than SUCCESS, including failure, schedules a retry after the global retry delay.
		if (this.request == this.backendManager.ensureCorrectCartRequest) {
			AppLog.log("ensureCartAction had status: " + this.request.getState(), LogLevel.ONE);
			if (this.request.getState() != RequestState.SUCCESS) {
				// The Retry gets the same request object, so its own identity check is made
				// against the request judged here.
				this.backendManager.scheduleDelayed(new Retry(this, this.request), GlobalContext.getInstance().getRetryDelayMs());
			}
		}
	}

	static class Retry
	implements Runnable {
		final EnsureCartCallback outer;
		private final AjaxRequest request;

		Retry(EnsureCartCallback outer, AjaxRequest request) {
			this.outer = outer;
			this.request = request;
		}

		@Override
		public void run() {
			// Restarts the account task only if this request is still the current
			// ensureCorrectCartRequest. A superseded request does nothing.
			if (this.request == this.outer.backendManager.ensureCorrectCartRequest) {
				this.outer.backendManager.startAccountTask();
			}
		}
	}
}

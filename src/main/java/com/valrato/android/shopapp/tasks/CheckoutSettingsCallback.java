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
				this.backendManager.scheduleDelayed(new BackendManager$7$1(this, this.request), GlobalContext.getInstance().getRetryDelayMs());
			} else {
				this.backendManager.badState = false;
			}
		}
	}
}

package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.AjaxRequest;

class BackendManager$7$1
implements Runnable {
	final BackendManager$7 outer;
	private final AjaxRequest request;

	BackendManager$7$1(BackendManager$7 outer, AjaxRequest request) {
		this.outer = outer;
		this.request = request;
	}

	@Override
	public void run() {
		// Restarts the checkout task only if this request is still the current
		// checkoutSettingsAction. A superseded request does nothing.
		if (this.request == this.outer.backendManager.checkoutSettingsAction) {
			this.outer.backendManager.startCheckoutTask();
		}
	}
}

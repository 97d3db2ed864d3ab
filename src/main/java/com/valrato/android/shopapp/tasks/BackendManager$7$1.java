package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.AjaxRequest;

class BackendManager$7$1
implements Runnable {
	final CheckoutSettingsCallback outer;
	private final AjaxRequest request;

	BackendManager$7$1(CheckoutSettingsCallback outer, AjaxRequest request) {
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

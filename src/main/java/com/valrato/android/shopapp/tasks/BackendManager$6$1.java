package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.AjaxRequest;

class BackendManager$6$1
implements Runnable {
	final EnsureCartCallback outer;
	private final AjaxRequest request;

	BackendManager$6$1(EnsureCartCallback outer, AjaxRequest request) {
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

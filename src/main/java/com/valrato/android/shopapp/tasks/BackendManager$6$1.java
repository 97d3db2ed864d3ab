package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.AjaxRequest;

class BackendManager$6$1
implements Runnable {
	final BackendManager$6 outer;
	private final AjaxRequest request;

	BackendManager$6$1(BackendManager$6 outer, AjaxRequest request) {
		this.outer = outer;
		this.request = request;
	}

	@Override
	public void run() {
		// Restarts the account task only if this request is still the current ensureCartAction. A
		// superseded request does nothing.
		if (this.request == this.outer.backendManager.ensureCartAction) {
			this.outer.backendManager.startAccountTask();
		}
	}
}

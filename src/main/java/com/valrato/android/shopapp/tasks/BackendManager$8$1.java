package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.AjaxRequest;

class BackendManager$8$1
implements Runnable {
	final CurrentUserCallback outer;
	private final AjaxRequest request;

	BackendManager$8$1(CurrentUserCallback outer, AjaxRequest request) {
		this.outer = outer;
		this.request = request;
	}

	@Override
	public void run() {
		// The retry refreshes checkout details only if this request is still current and the user
		// is still logged in.
		if (this.request == this.outer.backendManager.currentUserRequest && this.outer.backendManager.itemRepository.isSignedIn()) {
			this.outer.backendManager.refreshCheckoutDetails();
		}
	}
}

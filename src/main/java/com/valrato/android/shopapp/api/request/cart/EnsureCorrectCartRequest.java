/*
 * Empty-body cart request to the ensure-correct-cart endpoint, using the client's cart and syncing
 * it when the response arrives.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.tasks.BackendManager;

public class EnsureCorrectCartRequest extends CartRequest {

	public EnsureCorrectCartRequest(BackendManager shopClient) {
		super(shopClient);
	}

	@Override
	protected String getEndpoint() {
		return "mobile/ensure-correct-cart";
	}

}

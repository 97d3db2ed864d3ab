/*
 * Empty-body cart request to the cart extend endpoint that syncs the client's cart when the
 * response arrives.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.tasks.BackendManager;

public class ExtendCartRequest extends CartRequest {

	public ExtendCartRequest(BackendManager shopClient) {
		super(shopClient);
	}

	@Override
	protected String getEndpoint() {
		return "ajax/shopping-cart/extend";
	}
}

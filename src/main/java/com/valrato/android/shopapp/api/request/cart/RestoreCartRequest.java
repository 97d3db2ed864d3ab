/*
 * Asks the server to restore the client's cart, then refreshes the local cart model instead of
 * syncing it.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.tasks.BackendManager;

import org.json.JSONObject;

public class RestoreCartRequest extends CartRequest {

	public RestoreCartRequest(BackendManager shopClient) {
		super(shopClient);
	}

	@Override
	protected String getEndpoint() {
		return "ajax/shopping-cart/restore";
	}

	@Override
  public void handleResponse(JSONObject result) {
    getCart().refresh(false);
  }
}

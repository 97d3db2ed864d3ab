/*
 * Cart request whose body carries a single item id under "id". The endpoint and the cart sync on
 * response come from CartRequest, and subclasses may change the HTTP method.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.CartModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CartItemRequest extends CartRequest {
	private String itemId;

	public CartItemRequest(BackendManager shopClient, CartModel cartModel, String itemId) {
		super(shopClient, cartModel);
		this.itemId = itemId;
	}

	@Override
	protected JSONObject buildBody() {
		JSONObject requestJSON = new JSONObject();
		try {
			// Any JSONException from put is rethrown unchecked, so buildBody never declares a
			// checked exception.
			requestJSON.put("id", itemId);
			return requestJSON;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

}

/*
 * Removes an item from the cart. It uses the same id body and endpoint as the other item requests
 * but sends them as DELETE, and the cart is synced on response.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.model.CartModel;

public class RemoveCartItemRequest extends CartItemRequest {

	public RemoveCartItemRequest(BackendManager shopClient, CartModel cartModel, String itemId) {
		super(shopClient, cartModel, itemId);
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.METHOD_DELETE;
	}

}

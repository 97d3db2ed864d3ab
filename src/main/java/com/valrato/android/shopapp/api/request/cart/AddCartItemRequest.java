/*
 * Adds an item to the cart by sending its id to the cart endpoint with the inherited HTTP method,
 * then syncing the cart.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.CartModel;

public class AddCartItemRequest extends CartItemRequest {

	public AddCartItemRequest(BackendManager shopClient, CartModel cartModel, String itemId) {
		super(shopClient, cartModel, itemId);
	}
}

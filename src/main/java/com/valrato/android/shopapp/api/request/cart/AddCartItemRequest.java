package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.api.request.ShopClient;
import com.valrato.android.shopapp.model.CartModel;

/**
 * Uses the base cart endpoint and default method, with body {"id": itemId}.
 */
public class AddCartItemRequest extends CartItemRequest {

	public AddCartItemRequest(ShopClient shopClient, CartModel cartModel, String itemId) {
		super(shopClient, cartModel, itemId);
	}
}

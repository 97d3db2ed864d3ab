package com.valrato.android.shopapp;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.cart.CartRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug cart request sent on keys 3 and 4. Key 3 posts {"seconds":1000} to the set-cart-expiration
 * endpoint.
 */
class TwiceActivity$6 extends CartRequest {
	final TwiceActivity activity;
	private final int seconds;
	
	TwiceActivity$6(final TwiceActivity _activity, final BackendManager backendManager, final int _seconds){
		super(backendManager);
		activity = _activity;
		seconds = _seconds;
	}
		
	
	@Override
	protected JSONObject buildBody() {
		final JSONObject result = new JSONObject();
		try {
			result.put("seconds", seconds);
			return result;
		} catch (JSONException e) {
			// Wrapped as unchecked because buildBody declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
	@Override
	protected String getEndpoint() {
		return "ajax/shopping-cart/set-cart-expiration";
	}	

}

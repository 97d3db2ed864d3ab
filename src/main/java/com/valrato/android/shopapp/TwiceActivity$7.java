package com.valrato.android.shopapp;

import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.cart.CartRequest;

/**
 * Only a failed debug cart request is reported, through its path. Success stays silent.
 */
class TwiceActivity$7 implements Runnable {
	final TwiceActivity activity;
	private final CartRequest action;
	
	TwiceActivity$7(final TwiceActivity _activity,final CartRequest action2){
		activity = _activity;
		action = action2;
	}
	
	@Override
	public void run() {
		if (action.getState() != RequestState.SUCCESS){
			activity.showMessage(action.getPath());
		}
	}
}

package com.valrato.android.shopapp;

import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.SignInRequest;

/**
 * Completion of the debug sign-in on key 0. Success shows "Logged In". Otherwise the request path
 * is passed to showMessage().
 */
class TwiceActivity$4 implements Runnable {

	final TwiceActivity activity;
	private final SignInRequest signInAction;

	TwiceActivity$4(final TwiceActivity _activity,final SignInRequest _signIn){
		activity = _activity;
		signInAction = _signIn;
		
	}
	
	@Override
	public void run() {
		AppLog.info("Test Harness SignInAction Runnable " + signInAction.getState());

		if (signInAction.getState() == RequestState.SUCCESS){
			activity.showMessage("Logged In");
		} else {
			activity.showMessage(signInAction.getPath());
		}

	}
}

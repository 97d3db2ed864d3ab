package com.valrato.android.shopapp;

import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.SignOutRequest;

/**
 * Completion of the debug sign-out on key 1. Success shows "Logged Out". Otherwise the request
 * path is passed to showMessage().
 */
class TwiceActivity$5 implements Runnable {
	final TwiceActivity activity;
	private final SignOutRequest signOutAction;
	
	TwiceActivity$5(final TwiceActivity _activity,final SignOutRequest _signOut){
		activity = _activity;
		signOutAction = _signOut;
	}
	
	@Override
	public void run() {
		AppLog.info("Test Harness SignOutAction Runnable " + signOutAction.getState());

		if (signOutAction.getState() == RequestState.SUCCESS){
			activity.showMessage("Logged Out");
		} else {
			activity.showMessage(signOutAction.getPath());
		}

	}
	
}

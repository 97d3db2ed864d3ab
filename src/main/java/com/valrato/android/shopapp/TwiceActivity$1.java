package com.valrato.android.shopapp;

import android.net.Uri;

/**
 * Failure callback for a deep link. It alerts the user with the URI that could not be opened.
 */
class TwiceActivity$1 implements Runnable {
	final TwiceActivity activity;
	private final Uri uri;
	
	TwiceActivity$1(final TwiceActivity activity,final Uri data){
		this.activity = activity;
		uri = data;
	}

	@Override
	public void run() {
		activity.showAlert("We were asked to open the URI \"" + uri + "\" but this app was unable to do so - sorry!");
	}
}

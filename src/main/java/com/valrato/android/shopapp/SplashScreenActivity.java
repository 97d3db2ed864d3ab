/*
 * Shows the splash layout without a title bar; the title feature is requested before
 * setContentView, which Android requires for window features.
 */
package com.valrato.android.shopapp;

import android.app.Activity;
import android.os.Bundle;

import com.valrato.android.R;

public class SplashScreenActivity extends Activity {
	
	
	/** Creation: Called when the activity is starting */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen_activity);
	}
	
	
}

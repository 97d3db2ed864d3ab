/*
 * Checks with the plain Robolectric runner, without AppTest, that a set-up SplashScreenActivity's
 * first content view is a TextView reading "Shop".
 */
package com.valrato.android.shopapp;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void showsTheSplashLayout() {
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertEquals("Shop", ((TextView) content.getChildAt(0)).getText().toString());
	}
}

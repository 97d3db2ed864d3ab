// Stand-in for Stripe Android 1.x's TextUtils: the blank-to-null helper.
package com.stripe.android.util;

public class TextUtils {
	public static String nullIfBlank(String value) {
		return value == null || value.trim().length() == 0 ? null : value;
	}
}

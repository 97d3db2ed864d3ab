/*
 * Singleton whose page URLs are built on each call by appending a path to GlobalContext's root
 * URL, so they depend on that root ending in "/".
 */
package com.valrato.android.shopapp.config;

import com.valrato.android.shopapp.context.GlobalContext;

/**
 * Links and keys shown or used by the app info and checkout screens.
 */
public class AppConfig {

	private static final AppConfig instance = new AppConfig();

	public static AppConfig getInstance() {
		return instance;
	}

	public String getTermsUrl() {
		return GlobalContext.getInstance().getRootUrl() + "terms";
	}

	public String getPrivacyUrl() {
		return GlobalContext.getInstance().getRootUrl() + "privacy";
	}

	/**
	 * Stripe publishable key (a test-key placeholder).
	 */
	public String getStripeApiKey() {
		return "pk_test_00000000000000000000000000";
	}
}

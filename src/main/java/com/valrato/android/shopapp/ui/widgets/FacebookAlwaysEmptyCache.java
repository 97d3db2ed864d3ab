/*
 * Token cache that keeps nothing: load always returns a fresh empty Bundle, and save and clear do
 * nothing.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.os.Bundle;

import com.facebook.TokenCachingStrategy;

public class FacebookAlwaysEmptyCache extends TokenCachingStrategy {
	// construct
	public FacebookAlwaysEmptyCache() {
		super();
	}

	// overrides of abstract methods
	@Override
	public Bundle load() {
		return new Bundle();
	}

	@Override
	public void save(Bundle bundle) {
	}

	@Override
	public void clear() {
	}
}

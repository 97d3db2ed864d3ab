// Stand-in for the Facebook Android SDK 3.x's SharedPreferencesTokenCachingStrategy: keeps no token, so every sign-in starts afresh.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {
	public SharedPreferencesTokenCachingStrategy(Context context) {
	}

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

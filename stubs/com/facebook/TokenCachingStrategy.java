// Stand-in for the Facebook Android SDK 3.x's TokenCachingStrategy: where a session's token would be kept.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
	public TokenCachingStrategy() {
	}

	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();
}

// Stand-in for Stripe Android 1.x's TokenCallback: told the outcome of createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {
	public abstract void onSuccess(Token token);

	public abstract void onError(Exception error);
}

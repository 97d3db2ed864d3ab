// Stand-in for Stripe Android 1.x's Stripe: contacts no gateway; createToken answers with an error unless a test set the next token id with setNextTokenId.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
	private static String nextTokenId;

	public Stripe(String publishableKey) {
	}

	/** The next createToken answers with a token of this id (once); null makes it answer with an error. */
	public static void setNextTokenId(String tokenId) {
		nextTokenId = tokenId;
	}

	/** Answers on the main thread, as the real call does. */
	public void createToken(Card card, final TokenCallback callback) {
		// Unlike Stripe, which sends the card to its API, this never reads the card.
		final String tokenId = nextTokenId;
		nextTokenId = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (tokenId != null) {
					callback.onSuccess(new Token(tokenId));
				} else {
					callback.onError(new Exception("The billing gateway is not available"));
				}
			}
		});
	}
}

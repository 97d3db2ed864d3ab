// Stand-in for Stripe Android 1.x's Token: the id of a created card token.
package com.stripe.android.model;

public class Token {
	private final String id;

	public Token(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

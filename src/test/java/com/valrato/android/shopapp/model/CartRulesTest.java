/*
 * Checks how CartModel.applyCart turns a server cart into local state, using a model built with
 * null collaborators. apply builds a one-item cart from a status and two timestamps, or passes
 * null when the status is null. assertCleared states what a dropped cart looks like: expired and
 * stale, yet not empty, and holding no items.
 */
package com.valrato.android.shopapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrato.autogen.cart.Cart;
import com.valrato.autogen.shopsearch.Items;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the cart jobs rest on: the expired-cart rule and the server timestamps. */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {

	/** A fresh model after the server answered with a cart holding one item (or no cart). */
	private static CartModel apply(String status, String nowDt, String expirationDt) {
		CartModel model = new CartModel(null, null);
		Cart cart = null;
		if (status != null) {
			Items item = new Items();
			item.setId("1000000001");
			cart = new Cart();
			cart.setStatus(status);
			cart.setNowDt(nowDt);
			cart.setExpirationDt(expirationDt);
			cart.setItems(new ArrayList<Items>(Collections.singletonList(item)));
		}
		model.applyCart(cart);
		return model;
	}

	private static void assertCleared(CartModel model) {
		assertTrue(model.isExpired());
		assertTrue(model.isStale());
		assertFalse(model.isEmptyCart());
		assertNull(model.getItems());
		assertEquals(0, model.getItemCount());
	}

	@Test
	public void expiredStatusNoTimeLeftOrBadTimestampsClearTheCart() {
		// Each of these is dropped: an expired status; a now equal to the expiration, which leaves
		// no time; and timestamps without milliseconds.
		assertCleared(apply("expired", "2015-01-01T10:00:00.000Z", "2015-01-01T10:15:00.000Z"));
		assertCleared(apply("active", "2015-01-01T10:15:00.000Z", "2015-01-01T10:15:00.000Z"));
		assertCleared(apply("active", "2015-01-01T10:00:00Z", "2015-01-01T10:15:00Z"));
	}

	@Test
	public void liveCartExpiresAfterTheServersRemainingTimeOnTheLocalClock() {
		long before = System.currentTimeMillis();
		CartModel model = apply("active", "2015-01-01T10:00:00.000Z", "2015-01-01T10:15:00.000Z");
		// From 10:00 to 10:15 the server leaves 900000 ms. The expiration is that much past the
		// local clock, bounded by the times before and after the call, and does not use the
		// server's date.
		assertTrue(model.getExpiration() >= before + 900000 && model.getExpiration() <= System.currentTimeMillis() + 900000);
		assertFalse(model.isStale());
		assertTrue(model.isItemInCart("1000000001"));
		assertEquals(1, model.getItemCount());
		// No cart at all is an empty cart, not an expired one.
		CartModel none = apply(null, null, null);
		assertTrue(none.isEmptyCart());
		assertFalse(none.isExpired());
	}
}

/*
 * Exercises the order summary, coupon handling and the place-order checks on top of
 * CheckoutAppTest's running app. The static helpers build server-shaped inputs: CheckoutSettings
 * with a zip, a card or a PayPal address, and bonus-code JSON for a coupon. Order wires its own
 * PersistentSettings, CartModel, CheckoutDetails and a stubbed AccountModel into an OrderSummary.
 * A test can then set the items, apply coupons and read the totals as one line without touching
 * the app's own models. The last test instead uses the app's cart view and details, tapping the
 * buy button and reading its toasts.
 */
package com.valrato.android.shopapp.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.valrato.android.R;
import com.valrato.android.shopapp.api.request.BonusCodeRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.tasks.BackendRequest;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.checkout.CheckoutAppTest;
import com.valrato.autogen.cart.Cart;
import com.valrato.autogen.checkout_settings.Address;
import com.valrato.autogen.checkout_settings.CCBillingInfo;
import com.valrato.autogen.checkout_settings.CheckoutSettings;
import com.valrato.autogen.shopsearch.Items;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The rules under checkout: order totals, coupon responses and the place-order checks. */
public class OrderRulesTest extends CheckoutAppTest {

	/** Checkout settings as the server sends them: a shipping zip, a stored card or a PayPal e-mail. */
	static CheckoutSettings settings(String zip, boolean card, String payPalEmail) {
		CheckoutSettings s = new CheckoutSettings();
		if (zip != null) {
			Address a = new Address();
			a.setName("Ann");
			a.setZip(zip);
			s.setShippingAddress(a);
		}
		if (card) {
			CCBillingInfo b = new CCBillingInfo();
			b.setLast4("4242");
			b.setCardType("Visa");
			b.setExpiresMonth("12");
			b.setExpiresYear("2030");
			b.setIsDefaultCard(true);
			s.setBillingAddress(b);
			s.setLastPaymentMethod("card");
		}
		if (payPalEmail != null) {
			s.setPayPalEmail(payPalEmail);
			s.setLastPaymentMethod("pay_pal");
		}
		return s;
	}

	static void apply(CheckoutDetails details, CheckoutSettings settings) {
		// Builds and commits the server update while holding the details object's monitor. The two
		// steps therefore do not interleave with other code synchronized on the same details.
		synchronized (details) {
			details.createUpdateFrom(UpdateSource.SERVER, settings).commit();
		}
	}

	/** A bonus-code response for a coupon, as the server sends it. */
	static JSONObject coupon(String code, int discountedTotal, boolean freeShipping, boolean finalSale, int items) throws Exception {
		// The coupon's dispID becomes the option label and its description becomes the value. Each
		// discounted item is listed by an id ending in its index, so a count above zero names
		// items that are not necessarily in the cart.
		JSONObject c = new JSONObject().put("bonusCodeType", "coupon").put("isFreeShipping", freeShipping).put("isFinalSale", finalSale)
				.put("discountedTotal", discountedTotal);
		c.put("appliedCoupons", new org.json.JSONArray().put(new JSONObject().put("dispID", code).put("description", code + " off")));
		org.json.JSONArray discounted = new org.json.JSONArray();
		for (int i = 0; i < items; i++)
			discounted.put(new JSONObject().put("id", "100000000" + i));
		return c.put("discountedItems", discounted);
	}

	/** An order summary of its own, over a cart, details and account of its own. */
	class Order {
		final PersistentSettings ps = new PersistentSettings(activity);
		final CartModel cart = new CartModel(bm(), ps);
		final CheckoutDetails details = new CheckoutDetails(ps, bm());
		Integer credit;
		/**
		 * Stubbed so the test controls credit. The account counts as signed in only while credit
		 * is non-null, and the value is read on each call, so setting credit and calling
		 * recalculate changes the totals.
		 */
		final AccountModel account = new AccountModel(ps) {
			@Override
			public boolean isSignedIn() {
				return credit != null;
			}

			@Override
			public Integer getStoreCredit() {
				return credit;
			}
		};
		final OrderSummary summary = new OrderSummary(ps, bm(), cart, details, account);

		/**
		 * Replaces the cart with a live 15-minute cart holding the given prices in cents; each
		 * item's id ends in its position. Calling it with no prices gives an empty cart.
		 */
		void items(int... prices) {
			List<Items> list = new ArrayList<Items>();
			for (int price : prices) {
				Items i = new Items();
				i.setId("200000000" + list.size());
				i.setPrice(price);
				list.add(i);
			}
			Cart c = new Cart();
			c.setStatus("active");
			c.setNowDt("2015-07-01T10:00:00.000Z");
			c.setExpirationDt("2015-07-01T10:15:00.000Z");
			c.setItems(list);
			cart.applyCart(c);
		}

		void coupon(JSONObject response) {
			CheckoutDetailsDraft draft = details.createDraft(UpdateSource.SERVER);
			assertTrue(draft.applyCouponResponse(response));
			draft.commit();
		}

		/**
		 * Joins subtotal, discount, shipping, tax or "-", the coupon-discount field or "-", then
		 * the total. The tests below fill the coupon-discount field with store credit.
		 */
		String totals() {
			return summary.getSubtotalText() + " " + summary.getDiscountText() + " " + summary.getShippingText() + " "
					+ (summary.hasTax() ? summary.getTaxText() : "-") + " "
					+ (summary.hasCouponDiscount() ? summary.getCouponDiscountText() : "-") + " = " + summary.getTotalText();
		}
	}

	@Test
	public void totalsAddShippingBelow4900TaxByZipCouponsAndStoreCreditLast() throws Exception {
		start();
		ready();
		Order o = new Order();
		// Before any cart the state stays UNKNOWN, even once settings are applied. An empty cart
		// makes it NULL, and items make it KNOWN.
		assertEquals(SummaryState.UNKNOWN, o.summary.getState());
		apply(o.details, settings("94103", true, null));
		assertEquals(SummaryState.UNKNOWN, o.summary.getState());
		o.items();
		assertEquals(SummaryState.NULL, o.summary.getState());

		o.items(2800);
		assertEquals(SummaryState.KNOWN, o.summary.getState());
		// $28.00 is under $49.00, so $4.95 shipping is charged, and the 94103 zip adds $2.24: 2800
		// + 495 + 224 = 3519. At $49.00 shipping turns free and the tax becomes $3.92.
		assertEquals("$28.00 $0.00 $4.95 $2.24 - = $35.19", o.totals());
		o.items(2800, 2100);
		assertEquals("$49.00 $0.00 Free! $3.92 - = $52.92", o.totals());
		// a zip+4 is taxed by its zip; a zip that isn't a number gets no tax
		apply(o.details, settings("94103-1234", true, null));
		assertEquals("$49.00 $0.00 Free! $3.92 - = $52.92", o.totals());
		apply(o.details, settings("SW1A 1AA", true, null));
		assertEquals("$49.00 $0.00 Free! - - = $49.00", o.totals());
		apply(o.details, settings("10001", true, null));
		assertEquals("$49.00 $0.00 Free! - - = $49.00", o.totals());
		// TEN brings the total down to $44.10, a $4.90 discount. That is below $49.00, so $4.95
		// shipping comes back: 4410 + 495 = 4905. SHIP also makes shipping free by folding the
		// $4.95 into the discount (490 + 495 = 985), which leaves $44.10.
		o.coupon(coupon("TEN", 4410, false, false, 0));
		assertEquals("$49.00 -$4.90 $4.95 - - = $49.05", o.totals());
		o.coupon(coupon("SHIP", 4410, true, false, 0));
		assertEquals("$49.00 -$9.85 $4.95 - - = $44.10", o.totals());
		// Tax follows the discounted amount: with the 90000 zip, $44.10 is taxed $3.13, for a
		// total of 4723.
		apply(o.details, settings("90000", true, null));
		o.coupon(coupon("SHIP", 4410, true, false, 0));
		assertEquals("$49.00 -$9.85 $4.95 $3.13 - = $47.23", o.totals());

		// Store credit comes off last: $47.23 - $10.00 = $37.23. Credit larger than the total is
		// capped at the total, so $90.00 covers exactly $47.23 and the total is 0, shown as FREE.
		o.credit = 1000;
		o.summary.recalculate();
		assertEquals("$49.00 -$9.85 $4.95 $3.13 -$10.00 = $37.23", o.totals());
		o.credit = 9000;
		o.summary.recalculate();
		assertEquals("$49.00 -$9.85 $4.95 $3.13 -$47.23 = FREE", o.totals());
		assertEquals(0, o.summary.getTotal());
	}

	@Test
	public void couponResponsesApplyCouponsCreditGiftsAndDropCouponsForOtherCarts() throws Exception {
		start();
		ready();
		Order o = new Order();
		apply(o.details, settings("10001", true, null));
		CheckoutDetailsDraft draft = o.details.createDraft(UpdateSource.SERVER);

		// A coupon response becomes the draft's payment option, carrying its discounted total and
		// its free-shipping and final-sale flags.
		assertTrue(draft.applyCouponResponse(coupon("FINAL20", 2240, true, true, 0)));
		CheckoutOption option = draft.getPaymentOption();
		assertEquals("FINAL20", option.getLabel());
		assertEquals("FINAL20 off", option.getValue());
		assertEquals(2240, option.getDiscountedTotal());
		assertTrue(option.isFreeShipping());
		assertTrue(option.isFinalSale());

		JSONObject broken = coupon("FINAL20", 2240, true, true, 0);
		broken.remove("discountedTotal");
		// Without discountedTotal the response is refused, and the option set earlier is cleared.
		assertFalse(draft.applyCouponResponse(broken));
		assertNull(draft.getPaymentOption());

		assertTrue(draft.applyCouponResponse(coupon("FINAL20", 2240, true, true, 0)));
		// Drained first so that the gift notice below is the first message queued.
		bm().drainPendingRequests();
		// A gift certificate is accepted, but it replaces the coupon with store credit and queues
		// a notice.
		assertTrue(draft.applyCouponResponse(new JSONObject().put("bonusCodeType", "giftCertificate").put("amount", 1000)));
		assertNull(draft.getPaymentOption());
		List<BackendRequest> messages = bm().drainPendingRequests();
		assertEquals("Your store credit has been applied", messages.get(0).getMessage());

		assertTrue(draft.applyCouponResponse(coupon("FINAL20", 2240, true, true, 0)));
		// A response that lists a discounted item is refused. It also drops the coupon and marks
		// the app's cart stale.
		assertFalse(draft.applyCouponResponse(coupon("FINAL20", 2240, true, true, 1)));
		assertNull(draft.getPaymentOption());
		assertTrue(cart().isStale());
	}

	@Test
	public void couponSyncRemovesRejectedCodesAndRetriesUnanswered() throws Exception {
		start();
		ready();
		Order o = new Order();
		o.credit = 0;
		apply(o.details, settings("10001", true, null));
		o.items();

		BonusCodeRequest valid = new BonusCodeRequest(bm(), "SAVE15");
		BonusCodeRequest rejected = new BonusCodeRequest(bm(), "NOPE");
		valid.execute(null);
		rejected.execute(null);
		waitUntil(() -> valid.getState() == RequestState.SUCCESS && rejected.getState() == RequestState.FAILURE);
		// The NOPE code is answered with a 400 failure.
		assertEquals(Integer.valueOf(400), rejected.getResponseCode());

		// A successful answer ends the pending coupon sync.
		o.summary.couponPending = true;
		new CouponSyncTask(o.summary, valid, "SAVE15", o.details).run();
		assertFalse(o.summary.couponPending);

		// NOPE is set as the details' bonus code first, so the failed sync has a code to remove.
		// Pending requests are drained so that the removal notice is the first one queued. The
		// details' note is left empty afterwards.
		o.details.createDraft(UpdateSource.BACKEND).setBonusCode("NOPE").commit();
		o.summary.couponPending = true;
		bm().drainPendingRequests();
		new CouponSyncTask(o.summary, rejected, "NOPE", o.details).run();
		assertEquals("The coupon NOPE was removed: The code NOPE is not valid.", bm().drainPendingRequests().get(0).getMessage());
		assertEquals("", o.details.getNote());
		assertFalse(o.summary.couponPending);

		o.summary.couponPending = true;
		// A request that was never executed leaves couponPending set when run returns. The flag
		// clears afterwards with no further calls from the test.
		new CouponSyncTask(o.summary, new BonusCodeRequest(bm(), "SAVE15"), "SAVE15", o.details).run();
		assertTrue(o.summary.couponPending);
		waitUntil(() -> !o.summary.couponPending);
	}

	@Test
	public void placeOrderChecksRunInTheirOrder() throws Exception {
		start();
		ready();
		// Each tap is answered by the first check that fails, in this order: empty cart, details
		// still loading, no shipping address, no billing card, order total still updating.
		View buy = cartView(R.id.ui_sidepanel_cart_buy_button);
		assertEquals("There's nothing in your cart to checkout!", toastOf(buy));
		add("1000000005");
		details().setIndeterminate();
		assertEquals("Please wait, we're still loading purchase details...", toastOf(buy));
		apply(details(), settings(null, true, null));
		assertEquals("Please update Shipping Information first.", toastOf(buy));
		apply(details(), settings("10001", false, null));
		assertEquals("Please update Billing Information first.", toastOf(buy));
		apply(details(), settings("10001", true, null));
		OrderSummary summary = bm().getOrderSummary();
		// recalculate runs after each change so the summary's state matches couponPending before
		// the next tap.
		summary.couponPending = true;
		summary.recalculate();
		assertEquals("Please wait while we update the order total...", toastOf(buy));
		summary.couponPending = false;
		summary.recalculate();

		// With a PayPal address and no card, the buy button starts the PayPal PaymentActivity for
		// a result with request code 10543. With a card, it requests the checkout dialog.
		apply(details(), settings("10001", false, "ann@pal.example"));
		tap(buy);
		ShadowActivity.IntentForResult payPal = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), payPal.intent.getComponent().getClassName());
		assertEquals(10543, payPal.requestCode);

		apply(details(), settings("10001", true, null));
		tap(buy);
		assertTrue(isRequested(DialogType.CHECKOUT));
	}
}

/*
 * Runs whole checkout journeys from the cart side panel to the order the server records. They
 * cover sale info, orders paid with a saved card, a new card or PayPal, coupon and gift-code
 * entry, codes set in the background, and a purchase that fails because the cart emptied. Each
 * test starts the app, signs in or creates an account and adds an item, then taps cart rows and
 * presses Next on the dialogs that CheckoutAppTest opens. Card tokens are preset on Stripe, and
 * PayPal confirmations on PaymentActivity, before the step that uses them. Results are checked on
 * the cart panel's text, the checkout details and the server's orders, whose amounts are integer
 * cents.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.Stripe;
import com.valrato.android.R;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The checkout jobs F1-F11, from the cart panel to the server's order. Items 1000000003 and
 * 1000000005 are held and released again; 1000000007, 1000000009 and 1000000011 are bought, the
 * last by card@bar.com with its default card and store credit.
 */
public class CheckoutTest extends CheckoutAppTest {

	@Test
	public void saleInfoThenPlaceOrderWithTheDefaultCard() throws Exception {
		start();
		signIn("card@bar.com", "cardpass");
		// add waits for the order summary, so the totals are ready when the row is tapped.
		add("1000000011");

		// F9: the total row opens the sale info
		tapRow(R.id.ui_sidepanel_cart_total_value);
		FrameFragment info = openRequested(DialogType.SALE_INFO, SaleInfoScreen.class);
		// The final total is subtotal plus shipping plus tax minus store credit: 35.00 + 4.95 +
		// 2.80 - 5.00 = 37.75, the same figure the cart panel shows.
		assertEquals("$35.00", text(page(info), R.id.ui_dialogs_sale_info_subtotal));
		assertEquals("$4.95", text(page(info), R.id.ui_dialogs_sale_info_shipping));
		assertEquals("$2.80", text(page(info), R.id.ui_dialogs_sale_info_tax));
		assertEquals("-$5.00", text(page(info), R.id.ui_dialogs_sale_info_store_credit));
		assertEquals("$37.75", text(page(info), R.id.ui_dialogs_sale_info_final_total));
		assertEquals("$37.75", text(R.id.ui_sidepanel_cart_total_value));
		next(info);
		waitUntil(() -> !dialogs().isShowing(DialogType.SALE_INFO));

		// F1 situation 6, F10 with the default card
		tap(cartView(R.id.ui_sidepanel_cart_buy_button));
		FrameFragment checkout = openRequested(DialogType.CHECKOUT, CheckoutScreen.class);
		assertEquals("You're about to complete your order of 1 item for $37.75 with Visa \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 1881",
				text(page(checkout), R.id.ui_dialogs_checkout_text));
		next(checkout);
		// The same frame switches to its success page once the order is placed.
		waitForPage(checkout, CheckoutSuccessScreen.class);
		assertTrue(text(page(checkout), R.id.ui_dialogs_checkout_text).endsWith("card@bar.com"));
		// The cart list empties once the order goes through.
		waitUntil(() -> ((ListView) cartView(R.id.ui_sidepanel_cart_contents)).getAdapter().getCount() == 0);
		JsonNode order = order("1000000011");
		assertEquals("card", order.get("paymentMethod").asText());
		assertEquals("94103", order.get("shippingAddress").get("zip").asText());
		// The server keeps cents: $37.75 is 3775, and the $5.00 of credit is 500.
		assertEquals(3775, order.get("total").asInt());
		assertEquals(500, order.get("creditUsed").asInt());
	}

	@Test
	public void shippingFormSavesTheAddressAndTheTypedEmail() throws Exception {
		start();
		ready();
		// Before any shipping is saved, the row offers editing as a guest.
		assertEquals("Edit as guest", text(R.id.ui_sidepanel_cart_shipping_edit));
		shipTo("guest@example.com", "Ann Guest", "94103");
		// The row then shows the name, street, city, state code and zip joined by commas.
		waitUntil(() -> text(R.id.ui_sidepanel_cart_shipping_edit).equals("Ann Guest, 2 Pine St, San Francisco, CA, 94103"));
		assertEquals("guest@example.com", details().getEmail());
		// Saving shipping on its own sets neither same-as-shipping nor billing.
		assertFalse(details().isBillingSameAsShipping());
		assertFalse(details().isBillingComplete());
	}

	@Test
	public void cardBillingSameAsShippingThenPurchaseWithANewCard() throws Exception {
		start();
		// A fresh account has no saved card, so the card is typed into the form.
		String email = newAccount("card");
		add("1000000009");
		shipTo(null, "Cara Card", "10001");
		FrameFragment billing = billing(R.id.ui_dialogs_billing_chooser_credit_card, CreditCardBillingScreen.class);
		tap(find(billing, R.id.ui_dialogs_billing_security_code_help));
		// The help dialog opens over billing, which it outranks.
		FrameFragment help = openRequested(DialogType.SECURITY_CODE_HELP, SecurityCodeHelpScreen.class);
		next(help);
		waitUntil(() -> !dialogs().isShowing(DialogType.SECURITY_CODE_HELP));
		// Checking same-as-shipping hides the billing address fields, and the box is usable only
		// because shipping was saved first.
		find(billing, R.id.ui_dialogs_billing_checkbox_same_as_shipping).performClick();
		assertEquals(View.GONE, find(billing, R.id.ui_dialogs_billing_hide_if_same_as_shipping).getVisibility());
		type(billing, R.id.ui_dialogs_billing_card, "4242424242424242");
		type(billing, R.id.ui_dialogs_billing_security_code, "123");
		// Month position 12 and year position 17, the same expiry the form rules test accepts.
		select(billing, R.id.ui_dialogs_billing_exp_month, 12);
		select(billing, R.id.ui_dialogs_billing_exp_year, 2030 - 2014 + 1);
		// The token Stripe hands out next is preset before each step that asks for one.
		Stripe.setNextTokenId("tok_save");
		next(billing);
		waitUntil(() -> text(R.id.ui_sidepanel_cart_billing_edit).equals("Visa \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 4242"));
		assertTrue(details().isBillingSameAsShipping());

		// F10 with a new card: the gateway fails first, which sends the user back to billing
		View buy = cartView(R.id.ui_sidepanel_cart_buy_button);
		tap(buy);
		next(openRequested(DialogType.CHECKOUT, CheckoutScreen.class));
		// The alert has to be dismissed before checkout closes and billing is requested again.
		awaitAlert("Please double check your billing info and try again");
		waitUntil(() -> !dialogs().isShowing(DialogType.CHECKOUT));
		FrameFragment back = openRequested(DialogType.BILLING, BillingChooserScreen.class);
		// Going back from the chooser leaves the saved card as it was.
		tap(back.getContents().getBackButton().getView());
		waitUntil(() -> !dialogs().isShowing(DialogType.BILLING));
		tap(buy);
		FrameFragment checkout = openRequested(DialogType.CHECKOUT, CheckoutScreen.class);
		// The token is set after the checkout page opens, just before Next sends the order.
		Stripe.setNextTokenId("tok_order");
		next(checkout);
		waitForPage(checkout, CheckoutSuccessScreen.class);
		JsonNode order = order("1000000009");
		assertEquals(email, order.get("user").get("email").asText());
		// The total in cents is 2900 for the item plus 495 shipping, 3395, with no tax added.
		assertEquals(2900 + 495, order.get("total").asInt());
	}

	/** Runs the PayPal stand-in the app started and hands its result to the activity. */
	void payPal() {
		// Takes the intent the app started for a result, which must target PaymentActivity.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		// Building and setting up the activity runs it, and whatever result it set is delivered to
		// the app's activity as though it had returned.
		Activity pay = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		// idle lets the app handle the result before the test checks it.
		idle(200);
	}

	@Test
	public void paypalBillingThenPaypalCheckout() throws Exception {
		start();
		newAccount("paypal");
		add("1000000007");
		shipTo(null, "Pat Pal", "94103");
		FrameFragment billing = billing(R.id.ui_dialogs_billing_chooser_paypal, PaypalBillingScreen.class);
		type(billing, R.id.ui_dialogs_billing_paypal_email, "pat@pal");
		// An email whose domain has no dot is rejected, and the toast leaves the form open for the
		// corrected address.
		assertEquals("Please provide a valid \"PayPal Email\"", toastOf(nextButton(billing)));
		type(billing, R.id.ui_dialogs_billing_paypal_email, "pat@pal.example");
		next(billing);
		waitUntil(() -> text(R.id.ui_sidepanel_cart_billing_edit).equals("PayPal email (pat@pal.example)"));

		// F1 situation 5, F11: unpaid by default, then confirmed
		View buy = cartView(R.id.ui_sidepanel_cart_buy_button);
		tap(buy);
		// No confirmation has been set yet, so the payment comes back unpaid and no checkout
		// dialog is requested.
		payPal();
		assertFalse(isRequested(DialogType.PAYPAL_CHECKOUT));
		// An approved confirmation is queued for the second run.
		PaymentActivity.setNextConfirmation(new PaymentConfirmation(new JSONObject("{\"response\": {\"id\": \"PAY-1\", \"state\": \"approved\"}}")));
		tap(buy);
		payPal();
		// The approved result requests the PayPal checkout dialog, which moves to its success page
		// once the order is placed.
		FrameFragment waiting = openRequested(DialogType.PAYPAL_CHECKOUT, PaypalCheckoutScreen.class);
		waitForPage(waiting, CheckoutSuccessScreen.class);
		JsonNode order = order("1000000007");
		assertEquals("pay_pal", order.get("paymentMethod").asText());
		// In cents: 4500 for the item, 495 shipping and 360 tax, 5355 in all.
		assertEquals(4500 + 495 + 360, order.get("total").asInt());
		waitUntil(() -> cart().getItemCount() == 0);
	}

	@Test
	public void couponsAreVerifiedReplacedOnConfirmationAndGiftCertificatesCredited() throws Exception {
		start();
		newAccount("coupon");
		add("1000000003");
		FrameFragment first = billing(R.id.ui_dialogs_billing_chooser_paypal, PaypalBillingScreen.class);
		type(first, R.id.ui_dialogs_billing_paypal_email, "coupon@pal.example");
		// An unknown code is checked when the form is saved; the failure shows an alert and keeps
		// the form open.
		type(first, R.id.ui_dialogs_billing_paypal_coupon, "NOPE");
		next(first);
		awaitAlert("Couldn't Verify Coupon Code: The code NOPE is not valid.");
		// After the alert the form takes input again, ready for a second code.
		waitUntil(() -> !ignoring(first));
		type(first, R.id.ui_dialogs_billing_paypal_coupon, "SAVE15");
		next(first);
		waitUntil(() -> !dialogs().isShowing(DialogType.BILLING));
		// The applied coupon becomes the payment option's label and lowers the total the cart
		// shows.
		assertEquals("SAVE15", details().getPaymentOption().getLabel());
		waitUntil(() -> text(R.id.ui_sidepanel_cart_total_value).equals("$21.10"));

		FrameFragment billing = billing(R.id.ui_dialogs_billing_chooser_paypal, PaypalBillingScreen.class);
		// chooserText shows the PayPal email saved in the first round.
		assertEquals("Paying with PayPal email (coupon@pal.example)", chooserText);
		assertEquals("SAVE15", text(page(billing), R.id.ui_dialogs_billing_paypal_coupon));
		type(billing, R.id.ui_dialogs_billing_paypal_coupon, "TAKE10");
		// A second coupon while one is applied asks for confirmation first, naming both coupons'
		// descriptions.
		next(billing);
		FrameFragment confirm = openRequested(DialogType.REPLACECOUPONCONFIRM, ChangeCouponConfirmScreen.class);
		assertEquals("You can only apply one coupon to this order.  Do you want to stop using the coupon \"15% off your order (SAVE15)\""
				+ " and use the coupon \"$10 off your order (TAKE10)\" instead?", text(page(confirm), R.id.ui_dialogs_generic_text));
		next(confirm);
		// Confirming stores the new code as the details' note and closes billing, and the total
		// drops again.
		waitUntil(() -> "TAKE10".equals(details().getNote()) && !dialogs().isShowing(DialogType.BILLING));
		waitUntil(() -> text(R.id.ui_sidepanel_cart_total_value).equals("$13.95"));

		FrameFragment gift = billing(R.id.ui_dialogs_billing_chooser_paypal, PaypalBillingScreen.class);
		type(gift, R.id.ui_dialogs_billing_paypal_coupon, "GIFT10");
		next(gift);
		// A gift code is credited to the account rather than applied, and the field then shows the
		// coupon still in use.
		awaitAlert("Your store credit has been applied");
		waitUntil(() -> Integer.valueOf(1000).equals(account().getStoreCredit()));
		waitUntil(() -> "TAKE10".equals(text(page(gift), R.id.ui_dialogs_billing_paypal_coupon)));
	}

	/** Sets a bonus code on the details as a code from the account does (CurrentUserCallback). */
	void commitCode(String code) {
		// Holds the details' monitor so the draft is created and committed as one step.
		synchronized (details()) {
			// The draft is marked as a backend update with any applied coupon cleared, so the code
			// is checked the way a code from the account is.
			details().createDraft(UpdateSource.BACKEND).setBonusCode(code).clearAppliedCoupon().commit();
		}
	}

	@Test
	public void backgroundCouponSyncAppliesFinalSaleCodesAndRemovesRejectedOnes() throws Exception {
		start();
		newAccount("sync");
		add("1000000005");
		commitCode("FINAL20");
		// A final-sale code is applied with a warning alert, and the total falls.
		awaitAlert("All items purchased with \"FINAL20\" are final sale and cannot be returned for any reason.");
		waitUntil(() -> text(R.id.ui_sidepanel_cart_total_value).equals("$19.35"));
		add("1000000003");
		// Adding a second item raises the total while the code stays applied.
		waitUntil(() -> text(R.id.ui_sidepanel_cart_total_value).equals("$34.55"));
		commitCode("NOPE");
		// A rejected code is removed with an alert, which leaves the note empty and the total
		// without a discount.
		awaitAlert("The coupon NOPE was removed: The code NOPE is not valid.");
		assertEquals("", details().getNote());
		waitUntil(() -> text(R.id.ui_sidepanel_cart_total_value).equals("$41.95"));
	}

	@Test
	public void aFailedPurchaseClosesTheOrderPageWithTheServersMessage() throws Exception {
		start();
		signIn("card@bar.com", "cardpass");
		add("1000000003");
		tap(cartView(R.id.ui_sidepanel_cart_buy_button));
		FrameFragment checkout = openRequested(DialogType.CHECKOUT, CheckoutScreen.class);
		// Emptying the cart after the checkout page opened makes the server refuse the purchase.
		releaseCart();
		next(checkout);
		// The server's message comes back as an alert, the checkout page closes, and no order
		// holds the item.
		awaitAlert("Your cart is empty.");
		waitUntil(() -> !dialogs().isShowing(DialogType.CHECKOUT));
		assertNull(order("1000000003"));
	}
}

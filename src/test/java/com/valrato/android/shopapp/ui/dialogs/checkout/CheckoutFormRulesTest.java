/*
 * Checks the shipping and card billing forms' validation through the toasts they show. Each save
 * reports only the first bad field in form order, so the tests correct one field at a time and
 * save again on the same open form. A signed-in account's server settings prefill the forms and
 * make the email read-only until sign-out. save() taps Next, reads the toast and waits until the
 * form takes input again, which is what allows the repeated saves.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.common.geo.UsState;
import com.valrato.android.shopapp.api.request.CheckoutSettingsRequest;
import com.valrato.android.shopapp.api.request.SignOutRequest;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox;

import org.junit.Test;

/** The shipping and billing forms' field checks, each failing save naming its field. */
public class CheckoutFormRulesTest extends CheckoutAppTest {

	/** Saves the form and returns the message; a failed save leaves the form open for another try. */
	static String save(FrameFragment frame) {
		// toastOf clears earlier toasts first, so the text returned belongs to this save.
		String message = toastOf(nextButton(frame));
		// Without this wait, values typed next could land while the form still ignores input.
		waitUntil(() -> !ignoring(frame));
		return message;
	}

	@Test
	public void shippingFieldChecksStopAtTheFirstBadField() throws Exception {
		start();
		ready();
		// Marking the details indeterminate makes the form open on its throbber, so the test can
		// see it become ready once settings are fetched again.
		details().setIndeterminate();
		tapRow(R.id.ui_sidepanel_cart_shipping_edit);
		FrameFragment frame = openRequested(DialogType.SHIPPING, ShippingScreen.class);
		waitUntil(() -> find(frame, R.id.ui_dialogs_shipping_billing_throbber).getVisibility() == View.VISIBLE);
		// Fetching the checkout settings ends the indeterminate state, and the form then shows its
		// fields.
		new CheckoutSettingsRequest(bm()).execute(null);
		waitUntil(() -> find(frame, R.id.ui_dialogs_shipping_billing_scroll_view).getVisibility() == View.VISIBLE && !ignoring(frame));
		// With nothing typed, email is the first field checked.
		assertEquals("Please provide a valid \"Email\"", save(frame));
		type(frame, R.id.ui_dialogs_shipping_email, "ann@example");
		// An address whose domain has no dot is still rejected.
		assertEquals("Please provide a valid \"Email\"", save(frame));
		type(frame, R.id.ui_dialogs_shipping_email, "ann@example.com");
		assertEquals("Please provide a valid \"Full Name\"", save(frame));
		fillAddress(frame, "--", "1 Elm St", "Boston", null, "02139");
		// "--" is not accepted as a name, so the check still stops at Full Name.
		assertEquals("Please provide a valid \"Full Name\"", save(frame));
		fillAddress(frame, "Ann", " ", "Boston", null, "02139");
		// A street of a single space is rejected.
		assertEquals("Please provide a valid \"Street\"", save(frame));
		fillAddress(frame, "Ann", "1 Elm St", "", null, "02139");
		assertEquals("Please provide a valid \"City\"", save(frame));
		fillAddress(frame, "Ann", "1 Elm St", "Boston", null, "02139");
		// A null state leaves spinner position 0, which gives the select-your-state message
		// instead of a field name.
		assertEquals("Please tap and select your state", save(frame));
		fillAddress(frame, "Ann", "1 Elm St", "Boston", UsState.MASSACHUSETTS, "2139");
		// A four-digit zip fails, and the five-digit one typed next passes.
		assertEquals("Please provide a valid \"Zip\"", save(frame));
		type(frame, R.id.ui_dialogs_shipping_billing_zip, "02139");
		// Saved with next and awaited through the details, since a successful save closes the
		// dialog.
		next(frame);
		waitUntil(() -> details().isShippingComplete() && !dialogs().isShowing(DialogType.SHIPPING));
		// The state is stored as its two-letter code, and the untouched second street line as an
		// empty string.
		assertEquals("MA", details().getShippingAddress().getState());
		assertEquals("", details().getShippingAddress().getStreet2());
	}

	@Test
	public void signedInFormsShowTheServersSettingsAndLockTheEmail() throws Exception {
		start();
		signIn("card@bar.com", "cardpass");
		// shipping() waits for the form, which shows the address and email saved on the server for
		// the account.
		FrameFragment frame = shipping();
		assertEquals("Cara Bar", text(page(frame), R.id.ui_dialogs_shipping_billing_full_name));
		EditText email = (EditText) find(frame, R.id.ui_dialogs_shipping_email);
		assertEquals("card@bar.com", email.getText().toString());
		// The email field is made unfocusable, and tapping it explains why with a toast.
		assertFalse(email.isFocusable());
		assertEquals("Because you are signed in, your email can not be changed.", toastOf(email));
		// signed out with the form open, the email can be typed again
		new SignOutRequest(bm()).execute(null);
		waitUntil(() -> email.isFocusable() && email.isFocusableInTouchMode());
		signIn("card@bar.com", "cardpass");
		// Back closes the shipping form so the billing row can be used next.
		tap(frame.getContents().getBackButton().getView());
		waitUntil(() -> !dialogs().isShowing(DialogType.SHIPPING));

		FrameFragment card = billing(R.id.ui_dialogs_billing_chooser_credit_card, CreditCardBillingScreen.class);
		// The chooser names the account's default card, masked down to its last four digits.
		assertEquals("Paying with Visa \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 1881", chooserText);
		assertEquals("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 1881", text(page(card), R.id.ui_dialogs_billing_card));
		// With a saved shipping address the same-as-shipping box starts checked.
		assertTrue(((TwiceCheckbox) find(card, R.id.ui_dialogs_billing_checkbox_same_as_shipping)).isChecked());
		// Clicking the masked card field clears both the card and the security code, so a new card
		// can be typed.
		find(card, R.id.ui_dialogs_billing_card).performClick();
		waitUntil(() -> text(page(card), R.id.ui_dialogs_billing_card).isEmpty() && text(page(card), R.id.ui_dialogs_billing_security_code).isEmpty());
	}

	@Test
	public void cardBillingChecksTheAddressCardSecurityCodeAndExpiry() throws Exception {
		start();
		ready();
		FrameFragment card = billing(R.id.ui_dialogs_billing_chooser_credit_card, CreditCardBillingScreen.class);
		TwiceCheckbox same = (TwiceCheckbox) find(card, R.id.ui_dialogs_billing_checkbox_same_as_shipping);
		// For a guest with no shipping saved, the box is disabled and its container explains why
		// with a toast; the coupon field also needs a signed-in account.
		assertFalse(same.isEnabled());
		assertEquals("Please enter your shipping information via the shopping cart before using this checkbox.",
				toastOf(find(card, R.id.ui_dialogs_billing_same_as_shipping_container)));
		assertEquals("You must be signed in to use a coupon!", toastOf(find(card, R.id.ui_dialogs_billing_coupon)));

		assertEquals("Please provide a valid \"Full Name\"", save(card));
		fillAddress(card, "Ann", "1 Elm St", "Boston", UsState.MASSACHUSETTS, "02139");
		type(card, R.id.ui_dialogs_billing_card, "4242424242424241");
		// This number differs from the accepted one only in its last digit, and it fails the
		// card-number check.
		assertEquals("Please provide a valid \"Card number\"", save(card));
		type(card, R.id.ui_dialogs_billing_card, "4242424242424242");
		type(card, R.id.ui_dialogs_billing_security_code, "12");
		// A two-digit security code fails, and three digits pass.
		assertEquals("Please provide a valid \"Security code\"", save(card));
		type(card, R.id.ui_dialogs_billing_security_code, "123");
		assertEquals("Please provide a valid expiration month and year", save(card));
		// Position 0 of each spinner is unselected, and position 1 in both is still rejected as an
		// expiry.
		select(card, R.id.ui_dialogs_billing_exp_month, 1);
		select(card, R.id.ui_dialogs_billing_exp_year, 1);
		assertEquals("Please provide a valid expiration month and year", save(card));
		// 2030 - 2014 + 1 is position 17, which the expiry check accepts.
		select(card, R.id.ui_dialogs_billing_exp_year, 2030 - 2014 + 1);
		// Every field check passes and the save reaches the gateway, which reports itself
		// unavailable, so the form stays open and billing stays incomplete.
		assertEquals("The billing gateway is not available", save(card));
		assertTrue(dialogs().isShowing(DialogType.BILLING));
		assertFalse(details().isBillingComplete());
	}
}

/*
 * Builds user-facing strings: a summary of the chosen payment method from checkout details, and a
 * phrase for the number of items in the cart.
 */
package com.valrato.android.shopapp.ui.widgets;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.PaymentMethod;

public class UIStringUtils {
	public static final String CC_PREFIX_12_UNKNOWNS = "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022";
	public static final String CC_PREFIX_4_UNKNOWNS = "\u2022\u2022\u2022\u2022";

    /**
     * Returns null when there is no payment method, "PayPal email (address)" for PayPal, and
     * otherwise asserts STRIPE and masks the card; for example, card type "T" with last four
     * "1234" gives "T •••• •••• •••• 1234".
     */
    public static String getPaymentMethodDisplay(CheckoutDetails checkoutDetails) {
        String paymentMethodDisplay = null;
        if (!checkoutDetails.hasPaymentMethod()) {
            paymentMethodDisplay = null;
        } else if (checkoutDetails.getPaymentMethod() == PaymentMethod.PAYPAL) {
            paymentMethodDisplay = "PayPal email (" +
                    checkoutDetails.getPayPalEmail() + ")";
        } else {
            AppLog.assertTrue(checkoutDetails.getPaymentMethod() == PaymentMethod.STRIPE);
            paymentMethodDisplay = new StringBuffer()
                    .append(checkoutDetails.getBillingInfo().getCardType() + " ")
                    .append(UIStringUtils.CC_PREFIX_12_UNKNOWNS + " ")
                    .append(checkoutDetails.getBillingInfo().getLast4()).toString();
        }
        return paymentMethodDisplay;
    }


    public static final String cartCountToDisplayString(int count) {
        // A negative count means the count is unknown; exactly 1 is singular, and every other
        // value, including 0, is plural, so 0 gives "0 items".
        if (count < 0) {
            return "An unknown number of items";
        } else if (count == 1) {
            return "1 item";
        } else {
            return count + " items";
        }
    }
}

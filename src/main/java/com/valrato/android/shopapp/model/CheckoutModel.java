/*
 * Abstract base for checkout data: shipping address, card billing info, emails, note, primary and
 * secondary payment methods, the applied coupon option and completion flags. Everything is exposed
 * through getters, and subclasses set the protected fields. copyFrom makes this model mirror
 * another one: it builds new Address and CCBillingInfo objects from the other's values and shares
 * the strings, enums and CheckoutOption.
 */
package com.valrato.android.shopapp.model;

import com.valrato.autogen.checkout_settings.Address;
import com.valrato.autogen.checkout_settings.CCBillingInfo;

public abstract class CheckoutModel extends Model  {

    protected boolean shippingComplete;
    protected boolean billingComplete;

    protected Address shippingAddress;
    protected CCBillingInfo billingInfo;
    protected String payPalEmail;
    protected String email;
    protected String note;
    protected PaymentMethod paymentMethod, secondaryPaymentMethod;
    protected CheckoutOption paymentOption;

    protected boolean billingSameAsShipping;

    public CheckoutModel(PersistentSettings context) {
        super(context);
    }

    protected void copyFrom(CheckoutModel orig) {
        this.shippingComplete = orig.shippingComplete;
        this.billingComplete = orig.billingComplete;
        this.shippingAddress = new Address(orig.shippingAddress);
        this.billingInfo = new CCBillingInfo(orig.billingInfo);
        this.email = orig.email;
        this.payPalEmail = orig.payPalEmail;
        this.note = orig.note;
        this.paymentMethod = orig.paymentMethod;
        this.secondaryPaymentMethod = orig.secondaryPaymentMethod;
        this.billingSameAsShipping = orig.billingSameAsShipping;
        // The shared CheckoutOption still refers back to orig through its model field.
        this.paymentOption = orig.paymentOption;
    }

    /**
     * Returns the shipping-complete flag.
     */
    public boolean isShippingComplete() {
        return shippingComplete;
    }

    /**
     * Returns the billing-complete flag.
     */
    public boolean isBillingComplete() {
        return billingComplete;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public CCBillingInfo getBillingInfo() {
        return billingInfo;
    }

    public String getEmail() {
        return email;
    }

    public String getPayPalEmail() {
        return payPalEmail;
    }

    public String getNote() {
        return note;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public boolean hasPaymentMethod() {
        // UNKNOWN counts as no method, just like null.
        return paymentMethod != null && paymentMethod != PaymentMethod.UNKNOWN;
    }

    public PaymentMethod getSecondaryPaymentMethod() {
        return secondaryPaymentMethod;
    }

    public boolean isBillingSameAsShipping() {
        return billingSameAsShipping;
    }

    public CheckoutOption getPaymentOption() {
        return paymentOption;
    }
}

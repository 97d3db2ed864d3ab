package com.valrato.android.shopapp.model;

import com.valrato.autogen.checkout_settings.Address;
import com.valrato.autogen.checkout_settings.CCBillingInfo;

/**
 * Checkout form state for subclasses to fill in. copyFrom lets a subclass take a snapshot of
 * another model.
 */
public abstract class CheckoutModel extends Model  {

    protected boolean complete;
    protected boolean valid;

    protected Address shippingAddress;
    protected CCBillingInfo billingInfo;
    protected String couponCode;
    protected String email;
    protected String note;
    protected PaymentMethod paymentMethod, secondaryPaymentMethod;
    protected CheckoutOption paymentOption;

    protected boolean paymentReady;

    public CheckoutModel(PersistentSettings context) {
        super(context);
    }

    /**
     * Address and billing info go through their copy constructors. Strings, enums and the payment
     * option are shared by reference, so the copied option still points at the original model.
     */
    protected void copyFrom(CheckoutModel orig) {
        this.complete = orig.complete;
        this.valid = orig.valid;
        this.shippingAddress = new Address(orig.shippingAddress);
        this.billingInfo = new CCBillingInfo(orig.billingInfo);
        this.email = orig.email;
        this.couponCode = orig.couponCode;
        this.note = orig.note;
        this.paymentMethod = orig.paymentMethod;
        this.secondaryPaymentMethod = orig.secondaryPaymentMethod;
        this.paymentReady = orig.paymentReady;
        this.paymentOption = orig.paymentOption;
    }

    /**
     * Returns the complete flag.
     */
    public boolean formatCartTimer() {
        return complete;
    }

    /**
     * Returns the valid flag.
     */
    public boolean checkMemory() {
        return valid;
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

    public String getCouponCode() {
        return couponCode;
    }

    public String getNote() {
        return note;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public boolean hasPaymentMethod() {
        return paymentMethod != null && paymentMethod != PaymentMethod.UNKNOWN;
    }

    public PaymentMethod getSecondaryPaymentMethod() {
        return secondaryPaymentMethod;
    }

    public boolean isPaymentReady() {
        return paymentReady;
    }

    public CheckoutOption getPaymentOption() {
        return paymentOption;
    }
}

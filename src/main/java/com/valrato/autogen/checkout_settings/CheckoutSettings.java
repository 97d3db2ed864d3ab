/*
 * Groups checkout details: a billing address of type CCBillingInfo, a shipping address of type
 * Address, a contact email, a PayPal email and the last payment method as a free-form string.
 * Nothing is validated or defaulted, so each getter returns null until its setter runs and returns
 * values exactly as passed.
 */
package com.valrato.autogen.checkout_settings;

public class CheckoutSettings {

	private CCBillingInfo	billingAddress;
	private String			email;
	private String			lastPaymentMethod;
	private String			payPalEmail;
	private Address			shippingAddress;

	public CCBillingInfo getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(CCBillingInfo billingAddress) {
		this.billingAddress = billingAddress;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLastPaymentMethod() {
		return lastPaymentMethod;
	}

	public void setLastPaymentMethod(String lastPaymentMethod) {
		this.lastPaymentMethod = lastPaymentMethod;
	}

	public String getPayPalEmail() {
		return payPalEmail;
	}

	public void setPayPalEmail(String payPalEmail) {
		this.payPalEmail = payPalEmail;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}
}

/*
 * Holds one checkout order as independent get/set pairs with no checks; nothing here makes sure
 * only one of card_token and pay_pal_mobile_confirmation is set or that the addresses are
 * complete, so the order holds exactly what the caller set.
 */
package com.valrato.autogen.checkout_action;

import com.valrato.autogen.checkout_settings.Address;

import org.json.JSONObject;

/**
 * The body of a purchase order. Property names are the JSON keys. All stay unset until set, and
 * the addresses and the PayPal confirmation are kept as passed rather than copied.
 */
public class CheckoutArgs {

	/**
	 * A primitive, so it starts false and getApply_credit never returns null.
	 */
	private boolean		apply_credit;
	/**
	 * Null until set, unlike apply_credit.
	 */
	private String		coupon_code;
	/**
	 * The PayPal SDK's confirmation JSON, for a PayPal payment.
	 */
	private JSONObject	pay_pal_mobile_confirmation;
	/**
	 * The Stripe token, for a card payment; "" pays with the saved default card.
	 */
	private String		card_token;
	/**
	 * Either address may be a CCBillingInfo, since that class extends Address.
	 */
	private Address		billing_address;
	private Address		shipping_address;
	private String		email;

	/**
	 * Getter and setter names keep the underscores of the field names.
	 */
	public boolean getApply_credit() {
		return apply_credit;
	}

	public void setApply_credit(boolean apply_credit) {
		this.apply_credit = apply_credit;
	}

	public String getCoupon_code() {
		return coupon_code;
	}

	public void setCoupon_code(String coupon_code) {
		this.coupon_code = coupon_code;
	}

	public JSONObject getPay_pal_mobile_confirmation() {
		return pay_pal_mobile_confirmation;
	}

	public void setPay_pal_mobile_confirmation(JSONObject pay_pal_mobile_confirmation) {
		this.pay_pal_mobile_confirmation = pay_pal_mobile_confirmation;
	}

	public String getCard_token() {
		return card_token;
	}

	public void setCard_token(String card_token) {
		this.card_token = card_token;
	}

	public Address getBilling_address() {
		return billing_address;
	}

	public void setBilling_address(Address billing_address) {
		this.billing_address = billing_address;
	}

	public Address getShipping_address() {
		return shipping_address;
	}

	public void setShipping_address(Address shipping_address) {
		this.shipping_address = shipping_address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}

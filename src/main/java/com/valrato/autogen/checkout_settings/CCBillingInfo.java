/*
 * Extends Address with card fields but inherits equals and hashCode, so two instances with the
 * same address and different cards, e.g. last4 "1111" and "2222", are equal and hash alike. As set
 * members or map keys, only one is kept per address.
 */
package com.valrato.autogen.checkout_settings;

/**
 * A billing address with its card. The server sends last4, cardType, the expiry and
 * isDefaultCard; cardNum and securityCode are only ever set on the device, for a new card.
 * expiresMonth ("1" to "12") and expiresYear (e.g. "2016") are strings.
 */
public class CCBillingInfo extends Address {

	private String	cardNum;
	private String	expiresMonth;
	private String	expiresYear;
	private String	last4;
	private String	securityCode;
	/**
	 * A primitive, so it is false until set and when copied from null.
	 */
	private boolean	isDefaultCard;
	private String	cardType;

	public CCBillingInfo() {
	}

	/**
	 * Copies the address and card fields of the given one; null gives an empty one.
	 */
	public CCBillingInfo(CCBillingInfo other) {
		// Address(other) also accepts null, so both halves stay empty together.
		super(other);
		if (other != null) {
			cardNum = other.cardNum;
			expiresMonth = other.expiresMonth;
			expiresYear = other.expiresYear;
			last4 = other.last4;
			securityCode = other.securityCode;
			isDefaultCard = other.isDefaultCard;
			cardType = other.cardType;
		}
	}

	public String getCardNum() {
		return cardNum;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public String getExpiresMonth() {
		return expiresMonth;
	}

	public void setExpiresMonth(String expiresMonth) {
		this.expiresMonth = expiresMonth;
	}

	public String getExpiresYear() {
		return expiresYear;
	}

	public void setExpiresYear(String expiresYear) {
		this.expiresYear = expiresYear;
	}

	public String getLast4() {
		return last4;
	}

	public void setLast4(String last4) {
		this.last4 = last4;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public boolean getIsDefaultCard() {
		return isDefaultCard;
	}

	public void setIsDefaultCard(boolean isDefaultCard) {
		this.isDefaultCard = isDefaultCard;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}

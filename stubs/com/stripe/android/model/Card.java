// Stand-in for Stripe Android 1.x's Card: the card's details and the checks of number, security code and expiry.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
	private final String number;
	private final Integer expMonth;
	private final Integer expYear;
	private final String cvc;
	private String name;
	private String addressLine1;
	private String addressLine2;
	private String addressCity;
	private String addressState;
	private String addressZip;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		this.number = number;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc;
	}

	public String getNumber() {
		return number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public void setAddressZip(String addressZip) {
		this.addressZip = addressZip;
	}

	/** 13 to 19 digits passing the Luhn check. */
	public boolean validateNumber() {
		// Spaces and dashes fail here, while Stripe's check strips them first.
		if (number == null || !number.matches("[0-9]{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/** 3 or 4 digits. */
	public boolean validateCVC() {
		// Any 3 or 4 digits pass here, while Stripe wants 4 for American Express and 3 otherwise.
		return cvc != null && cvc.matches("[0-9]{3,4}");
	}

	/** A month 1 to 12, not before the current month. */
	public boolean validateExpiryDate() {
		if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		return expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1);
	}

	/** The brand read from the number's prefix. */
	public String getType() {
		String n = number == null ? "" : number;
		// JCB and Diners Club numbers give Unknown here, while Stripe's getType names them.
		if (n.startsWith("4")) {
			return "Visa";
		}
		if (n.matches("5[1-5].*")) {
			return "MasterCard";
		}
		if (n.startsWith("34") || n.startsWith("37")) {
			return "American Express";
		}
		if (n.startsWith("6011") || n.startsWith("65") || n.matches("64[4-9].*")) {
			return "Discover";
		}
		return "Unknown";
	}
}

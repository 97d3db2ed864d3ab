/*
 * A plain postal address whose equality and hash use only its six fields, compared null-safely
 * through same; subclasses inherit both unchanged.
 */
package com.valrato.autogen.checkout_settings;

/**
 * A postal address; state is the two-letter code and zip holds digits only. Two addresses are
 * equal when these six fields are, whatever their class, so a CCBillingInfo equals the Address it
 * shares its address with.
 */
public class Address {

	private String	name;
	private String	street;
	private String	street2;
	private String	city;
	private String	state;
	private String	zip;

	/**
	 * Leaves every field null.
	 */
	public Address() {
	}

	/**
	 * Copies the address fields of the given one; null gives an empty address.
	 */
	public Address(Address other) {
		if (other != null) {
			name = other.name;
			street = other.street;
			street2 = other.street2;
			city = other.city;
			state = other.state;
			zip = other.zip;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Address)) {
			return false;
		}
		Address other = (Address) o;
		// Two null fields count as equal, so two empty addresses are equal; a null and "" are not.
		return same(name, other.name) && same(street, other.street) && same(street2, other.street2)
				&& same(city, other.city) && same(state, other.state) && same(zip, other.zip);
	}

	@Override
	public int hashCode() {
		// Folds the six fields in order as result = 31 * result + hash, with null as 0; for an
		// address whose only set field is zip "1", the result is 31 * 0 + 49 = 49.
		int result = 0;
		// The same fields as equals, so equal addresses always hash the same.
		for (String field : new String[] { name, street, street2, city, state, zip }) {
			result = 31 * result + (field == null ? 0 : field.hashCode());
		}
		return result;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}

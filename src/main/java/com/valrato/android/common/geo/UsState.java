/*
 * Enum of the U.S. states and the District of Columbia, each carrying its two-letter postal code,
 * read through getCode. StateLookup scans these constants to map a code back to its state.
 */
package com.valrato.android.common.geo;

/**
 * The 50 states and the District of Columbia, in order of full name. The state spinners list
 * them in this same order after their prompt, so position n is values()[n-1].
 */
public enum UsState {
	/**
	 * Declaration order is the order values() returns, so reordering or inserting a constant
	 * shifts every later spinner position.
	 */
	ALABAMA("AL"), ALASKA("AK"), ARIZONA("AZ"), ARKANSAS("AR"), CALIFORNIA("CA"), COLORADO("CO"),
	CONNECTICUT("CT"), DELAWARE("DE"), DISTRICT_OF_COLUMBIA("DC"), FLORIDA("FL"), GEORGIA("GA"),
	HAWAII("HI"), IDAHO("ID"), ILLINOIS("IL"), INDIANA("IN"), IOWA("IA"), KANSAS("KS"),
	KENTUCKY("KY"), LOUISIANA("LA"), MAINE("ME"), MARYLAND("MD"), MASSACHUSETTS("MA"),
	MICHIGAN("MI"), MINNESOTA("MN"), MISSISSIPPI("MS"), MISSOURI("MO"), MONTANA("MT"),
	NEBRASKA("NE"), NEVADA("NV"), NEW_HAMPSHIRE("NH"), NEW_JERSEY("NJ"), NEW_MEXICO("NM"),
	NEW_YORK("NY"), NORTH_CAROLINA("NC"), NORTH_DAKOTA("ND"), OHIO("OH"), OKLAHOMA("OK"),
	OREGON("OR"), PENNSYLVANIA("PA"), RHODE_ISLAND("RI"), SOUTH_CAROLINA("SC"),
	SOUTH_DAKOTA("SD"), TENNESSEE("TN"), TEXAS("TX"), UTAH("UT"), VERMONT("VT"), VIRGINIA("VA"),
	WASHINGTON("WA"), WEST_VIRGINIA("WV"), WISCONSIN("WI"), WYOMING("WY");

	private final String code;

	private UsState(String code) {
		this.code = code;
	}

	/**
	 * The two-letter postal code, e.g. "CA", as stored in Address.state.
	 */
	public String getCode() {
		return code;
	}
}

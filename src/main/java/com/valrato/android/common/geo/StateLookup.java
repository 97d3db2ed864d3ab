/*
 * Searches UsState.values() in order, comparing each code with equals, so the match is case
 * sensitive and "ca" finds nothing.
 */
package com.valrato.android.common.geo;

/**
 * Finds a UsState by its two-letter code.
 */
public class StateLookup {

	/**
	 * findState("CA") gives CALIFORNIA; the match is exact. A null or unknown code gives null.
	 */
	public static UsState findState(String code) {
		for (UsState state : UsState.values()) {
			if (state.getCode().equals(code)) {
				return state;
			}
		}
		return null;
	}
}

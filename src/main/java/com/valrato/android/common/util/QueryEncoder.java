/*
 * Flattens a JSONObject into a URL query one key at a time. A scalar value becomes one pair, and
 * an array becomes one or more pairs depending on repeatArrayKeys. Every key and value passes
 * through encodePart, which builds on StringUtils.encode and then decides how spaces are written.
 */
package com.valrato.android.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Turns the JSON body of a GET or DELETE request into its query string: "k=v&k2=v2" in the
 * object's key order, keys and values URL-encoded as UTF-8. An empty object gives "".
 */
public class QueryEncoder {

	/**
	 * Shared instance returned by getDefault. It keeps no state between calls, because encode
	 * works only in local builders, so one copy can serve every caller.
	 */
	private static final QueryEncoder DEFAULT = new QueryEncoder(false, true);

	/**
	 * True: a JSONArray value gives one k=v pair per element, e.g. "i=a&i=b" (the device gateway
	 * sends arrays). False: its elements go comma-joined into one value, "i=a,b", the list form
	 * the shop server reads (as FilterStore writes its lists).
	 */
	private final boolean repeatArrayKeys;
	/**
	 * True: a space is "+", as in form data (AjaxGateway sends GET and DELETE as form-urlencoded).
	 * False: a space is "%20".
	 */
	private final boolean plusForSpace;

	public QueryEncoder(boolean repeatArrayKeys, boolean plusForSpace) {
		this.repeatArrayKeys = repeatArrayKeys;
		this.plusForSpace = plusForSpace;
	}

	/**
	 * The shop server's encoder: arrays comma-joined, spaces as "+".
	 */
	public static QueryEncoder getDefault() {
		return DEFAULT;
	}

	public String encode(JSONObject json) {
		StringBuilder query = new StringBuilder();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				if (repeatArrayKeys) {
					for (int i = 0; i < array.length(); i++) {
						// An empty array adds no pair here, so its key disappears from the query.
						append(query, key, String.valueOf(array.opt(i)));
					}
				} else {
					StringBuilder joined = new StringBuilder();
					for (int i = 0; i < array.length(); i++) {
						if (i > 0) {
							joined.append(',');
						}
						joined.append(array.opt(i));
					}
					// Here an empty array still adds the key with an empty value, "i=".
					append(query, key, joined.toString());
				}
			} else {
				// Non-array values use their string form, so JSONObject.NULL is sent as "null" and
				// a nested object as its JSON text.
				append(query, key, String.valueOf(value));
			}
		}
		return query.toString();
	}

	private void append(StringBuilder query, String key, String value) {
		// The separator goes before every pair except the first, so a key that adds no pair leaves
		// no stray ampersand.
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(encodePart(key)).append('=').append(encodePart(value));
	}

	private String encodePart(String s) {
		// URLEncoder writes a literal "+" as %2B, so every remaining "+" is a space.
		String encoded = StringUtils.encode(s);
		return plusForSpace ? encoded : encoded.replace("+", "%20");
	}
}

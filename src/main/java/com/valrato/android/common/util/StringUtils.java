/*
 * Small static helpers for text bound for the server, storage keys or labels. Each works only on
 * its argument, and encode is the one QueryEncoder builds on.
 */
package com.valrato.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Static string helpers. Unless a method says otherwise, null comes back as "".
 */
public class StringUtils {

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Trims; a null or blank value gives null, so JSONObject.put then drops its key.
	 */
	public static String clean(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		return s.trim();
	}

	/**
	 * Trimmed and lower-cased (Locale.US), for e-mail addresses, which the server compares without
	 * case. Null stays null.
	 */
	public static String normalize(String s) {
		// Locale.US keeps the lower-casing the same on every device, where a default locale such
		// as Turkish would turn "I" into a dotless i.
		return s == null ? null : s.trim().toLowerCase(Locale.US);
	}

	/**
	 * HTML-escapes &amp;, &lt;, &gt; and both quotes. Null stays null.
	 */
	public static String escape(String s) {
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first, so the ampersands in the entities added after it are
		// not escaped again: "<" gives "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * URL-encodes as UTF-8, e.g. "a b&c" gives "a+b%26c". Null gives "".
	 */
	public static String encode(String s) {
		try {
			return URLEncoder.encode(nullToEmpty(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is one of the charsets every Java runtime must support, so this branch is not
			// expected to run.
			throw new RuntimeException(e);
		}
	}

	/**
	 * join(",", {"a", "b"}) gives "a,b"; an empty array gives "".
	 */
	public static String join(String separator, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null element is appended as the text "null".
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
	}

	/**
	 * Upper-cased in the device locale, for labels shown in capitals.
	 */
	public static String toCaps(String s) {
		// Unlike toKey and normalize, this follows the device locale, so the same text can be
		// capitalized differently on devices set to different languages.
		return s.toUpperCase(Locale.getDefault());
	}

	/**
	 * Text for a label: trimmed, and never null. Names and e-mails are otherwise kept as they are,
	 * so a target name still finds its target afterwards.
	 */
	public static String toDisplayText(String s) {
		return nullToEmpty(s).trim();
	}

	/**
	 * Display form of a JSON display_string; the same as toDisplayText.
	 */
	public static String toDisplayString(String s) {
		return toDisplayText(s);
	}

	/**
	 * A storage key for a user id: trimmed and lower-cased (Locale.US); null gives "".
	 */
	public static String toKey(String id) {
		return nullToEmpty(id).trim().toLowerCase(Locale.US);
	}
}

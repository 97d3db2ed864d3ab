/*
 * Central settings object. A lazily built singleton holds the parsed root URL, and most getters
 * return fixed numbers or URLs derived from that root. The run mode sits apart in a static field
 * set when the class loads, so mode checks read it at call time. Stress and photo debug are read
 * from system properties on every call. Static helpers parse server timestamps.
 */
package com.valrato.android.shopapp.context;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's settings: server addresses, timeouts, cache limits, keys and modes. It creates itself
 * on first use from Java system properties: shop.url is the shop server's root URL (default
 * http://127.0.0.1:8080/, ending in "/") and shop.context the ContextType (default LIVE). Every URL
 * the app calls is on the shop server.
 */
public class GlobalContext {

	/**
	 * Set from shop.context when the class loads, so it can be read before getInstance(). A start
	 * may choose LIVE, DEBUG or DIALOGDEMO; UNITTEST is only set by a test's own assignment.
	 */
	public static ContextType contextType = fromSetting(System.getProperty("shop.context", ContextType.LIVE.name()));

	/**
	 * Created on the first getInstance call and never replaced, so shop.url is read once; later
	 * changes to the property have no effect.
	 */
	private static GlobalContext instance;

	private final String rootUrl;
	private final String host;
	private final int port;

	protected GlobalContext(String rootUrl) {
		this.rootUrl = rootUrl;
		URI uri = URI.create(rootUrl);
		host = uri.getHost();
		// No port in the URL means the scheme's default.
		port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
	}

	private static ContextType fromSetting(String name) {
		for (ContextType type : new ContextType[] {ContextType.LIVE, ContextType.DEBUG, ContextType.DIALOGDEMO}) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		// Thrown while the class initializes contextType, so the JVM reports it as an
		// ExceptionInInitializerError and later uses of the class fail as well.
		throw new IllegalArgumentException("shop.context=" + name + " is refused: a start may choose LIVE, DEBUG or DIALOGDEMO");
	}

	public static synchronized GlobalContext getInstance() {
		if (instance == null) {
			instance = new GlobalContext(System.getProperty("shop.url", "http://127.0.0.1:8080/"));
		}
		return instance;
	}

	/**
	 * Parses a server time such as "2015-06-01T12:00:00.000Z" (ISO-8601, UTC, with milliseconds)
	 * to epoch milliseconds.
	 */
	public static long parseTimestamp(String timestamp) throws Exception {
		// A new SimpleDateFormat is made per call, because that class keeps mutable parse state
		// and cannot be shared across threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The 'Z' in the pattern is a literal letter, not a zone, so UTC must be set here or the
		// time would be read in the device's zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(timestamp).getTime();
	}

	/**
	 * Cents as dollars, e.g. 1999 gives "$19.99" and -500 gives "-$5.00".
	 */
	public String formatPrice(int cents) {
		// Locale.US fixes the dot and the ASCII digits. The sign is written before the dollar
		// sign, and the remainder is padded to two digits, so 5 gives "$0.05".
		return (cents < 0 ? "-$" : "$") + String.format(Locale.US, "%d.%02d", Math.abs(cents) / 100, Math.abs(cents) % 100);
	}

	/**
	 * The shop server's base URL; request paths are resolved against it.
	 */
	public String getRootUrl() {
		return rootUrl;
	}

	/**
	 * Base URL of the device gateway (v2d): the shop server too.
	 */
	public String getBaseUrl() {
		return rootUrl;
	}

	/**
	 * Host of the root URL, the origin cookies are matched against.
	 */
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Photos are fetched from here followed by the photo key.
	 */
	public String getPhotoUrl() {
		return rootUrl + "photos/";
	}

	public int getConnectTimeoutMs() {
		return 10000;
	}

	/**
	 * With getMaxRetries: more than that many failures in a row, over more than this time, put
	 * the app offline.
	 */
	public long getRequestTimeoutMs() {
		return 10000;
	}

	public int getMaxRetries() {
		return 3;
	}

	public long getRetryDelayMs() {
		// Five seconds; the checkout and current-user callbacks wait this long before their
		// retries run.
		return 5000;
	}

	/**
	 * Most photo angles kept at once for one item.
	 */
	public int getMaxPhotoAngles() {
		return 7;
	}

	/**
	 * Photo cache size in bytes.
	 */
	public int getPhotoCacheLimit() {
		// 32 MiB, that is 33554432 bytes.
		return 32 * 1024 * 1024;
	}

	/**
	 * Search results kept over all searches.
	 */
	public int getSearchCacheLimit() {
		return 200;
	}

	/**
	 * 8% for zips 90000 to 96199, otherwise none.
	 */
	public double getTaxRate(int zip) {
		// Both ends are inclusive: 96199 gives 0.08 and 96200 gives 0.
		return (zip >= 90000 && zip <= 96199) ? 0.08 : 0;
	}

	/**
	 * The sell video page, opened in a browser when the player fails.
	 */
	public String getVideoUrl() {
		return rootUrl + "video/sell";
	}

	/**
	 * The player appends a quality and ".mp4", e.g. video/sell_720.mp4.
	 */
	public String getVideoBaseUrl() {
		return rootUrl + "video/sell_";
	}

	/**
	 * HockeyApp app id (placeholder); HockeyApp wants 32 hex digits.
	 */
	public String getHockeyAppId() {
		return "00000000000000000000000000000000";
	}

	/**
	 * Facebook app id (placeholder).
	 */
	public String getFacebookAppId() {
		return "000000000000000";
	}

	/**
	 * Debug runs skip Facebook's single sign-on and keep no token between sessions.
	 */
	public boolean shouldSkipFacebookSso() {
		return isDebugMode();
	}

	public PayPalConfiguration getPayPalConfig() {
		return new PayPalConfiguration();
	}

	public String getContextName() {
		// Reads the static field, so a test that assigns contextType sees its own mode here.
		return contextType.name();
	}

	/**
	 * True for DEBUG and DIALOGDEMO.
	 */
	public boolean isDebugMode() {
		return contextType == ContextType.DEBUG || contextType == ContextType.DIALOGDEMO;
	}

	public boolean isTestRun() {
		return contextType == ContextType.UNITTEST;
	}

	/**
	 * The random UI stress mode (dialogs and orientation toggled at random); only with the system
	 * property shop.stress=true.
	 */
	public boolean isStressMode() {
		// Boolean.getBoolean is true only when the property text is "true", ignoring case, and it
		// is checked on every call.
		return Boolean.getBoolean("shop.stress");
	}

	/**
	 * Gzip for the AJAX client.
	 */
	public boolean isGzipEnabled() {
		return true;
	}

	/**
	 * The photo debug overlays (tinted corners, labels, dashes); only with the system property
	 * shop.photoDebug=true.
	 */
	public boolean isPhotoDebug() {
		return Boolean.getBoolean("shop.photoDebug");
	}

	/**
	 * "Rate now": opens the app's page in the store, or shows a message when no store app is
	 * there.
	 */
	public void openStorePage(TwiceActivity activity) {
		try {
			// The market scheme opens the store app's page for this package; a device with no app
			// for that scheme throws ActivityNotFoundException.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			AppLog.info("No store app: " + e);
			activity.showMessage("Please rate us in your app store. Thanks!");
		}
	}
}

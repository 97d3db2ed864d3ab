/*
 * Checks the identity a request carries: the user agent, the session cookie and the device id. The
 * first and last tests run the app and read the BackendManager's client. The cookie test builds
 * AjaxGateway instances itself through gateway and cookie. It saves from one gateway and loads
 * into a fresh one over new PersistentSettings, which shows what survives in storage.
 */
package com.valrato.android.shopapp.request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.api.request.HeartbeatRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.PersistentSettings;
import com.valrato.android.shopapp.tasks.BackendManager;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RequestIdentityTest extends AppTest {

	@Test
	public void requestsCarryTheUserAgentAndKeepTheSessionCookieAcrossStarts() throws Exception {
		start();
		// AGENT is a static field of the ajax library's callback class, read here by reflection.
		// It is built from the app's version code and the SDK level.
		Field agent = com.androidquery.callback.AbstractAjaxCallback.class.getDeclaredField("AGENT");
		agent.setAccessible(true);
		assertEquals("ExampleShop AndroidApp/" + context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode
				+ " AJAX/AQueryAcmeAjaxGateway-0.26.7 Android BUILD/" + Build.VERSION.SDK_INT, agent.get(null));
		waitUntil(() -> activity.getBackendManager().getBackendClient().getCookies().containsKey("sid"));
		String session = activity.getBackendManager().getBackendClient().getCookies().get("sid");

		finish();
		start();
		// Read back from twiceApp.db, sent with the next request, and kept by the server.
		assertEquals(session, activity.getBackendManager().getBackendClient().getCookies().get("sid"));
		HeartbeatRequest heartbeat = new HeartbeatRequest(activity.getBackendManager());
		heartbeat.execute(null);
		waitUntil(() -> heartbeat.getState() == RequestState.SUCCESS);
		assertEquals(session, activity.getBackendManager().getBackendClient().getCookies().get("sid"));
	}

	@Test
	public void cookieStoreKeepsTheShopHostsCookiesWithValues() {
		String host = GlobalContext.getInstance().getHost();
		CookieRequest first = gateway();
		// Only cookies for the shop host whose value is neither empty nor FALSE are kept, so the
		// other-domain cookie is dropped. The expiring cookie keeps its exact expiry date.
		first.addCookie(cookie("sid", "abc", host, null));
		first.addCookie(cookie("empty", "", host, null));
		first.addCookie(cookie("off", "FALSE", host, null));
		first.addCookie(cookie("elsewhere", "x", "shop.example", null));
		Date expiry = new Date(System.currentTimeMillis() + 3600000);
		first.addCookie(cookie("until", "later", host, expiry));
		first.saveCookies();

		CookieRequest second = gateway();
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("sid", "abc");
		expected.put("until", "later");
		assertEquals(expected, second.getCookies());
		assertEquals(expiry, second.cookieStore.getCookies().stream().filter(c -> c.getName().equals("until")).findFirst().get().getExpiryDate());
	}

	@Test
	public void deviceIdHashesTheDeviceSignalsOrFallsBack() throws Exception {
		start();
		BackendManager backend = activity.getBackendManager();
		// deviceUuid is cleared before each read, so getDeviceUuid derives the id again instead of
		// returning the value it holds.
		backend.deviceUuid = null;
		assertEquals("no IMEI, no ANDROID_ID", "000000000000000", backend.getDeviceUuid());
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		backend.deviceUuid = null;
		// When signals are present, the id is the SHA-256 of a fixed prefix, the IMEI and the
		// ANDROID_ID, in that order. The IMEI counts only once READ_PHONE_STATE is granted.
		assertEquals(sha256("a1b2c3"), backend.getDeviceUuid());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		backend.deviceUuid = null;
		assertEquals(sha256("356938035643809a1b2c3"), backend.getDeviceUuid());
		// A 32-byte digest in Base64 without padding is 43 characters, since 32 × 4 / 3 = 42.67
		// rounds up to 43.
		assertEquals(43, backend.getDeviceUuid().length());
	}

	private static String sha256(String signals) throws Exception {
		// Mirrors the device-id hash: the fixed prefix followed by the signals, hashed with
		// SHA-256 and encoded as Base64 without padding.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(("Alex made this" + signals).getBytes());
		return Base64.getEncoder().withoutPadding().encodeToString(digest);
	}

	/**
	 * Each call makes new PersistentSettings, so a second gateway sees only what the first one
	 * saved.
	 */
	private static CookieRequest gateway() {
		PersistentSettings settings = new PersistentSettings(context());
		CookieRequest gateway = new AjaxGateway(GlobalContext.getInstance().getRootUrl(), settings,
				new com.androidquery.AQuery(context()), null, "cookie-test");
		settings.solidifySqlClients();
		return gateway;
	}

	private static BasicClientCookie cookie(String name, String value, String domain, Date expiry) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath("/");
		cookie.setExpiryDate(expiry);
		return cookie;
	}
}

/*
 * Checks the app's background services end to end against the test server: device registration,
 * the analytics session and its events, crash reporting through HockeySDK, and how the connection
 * manager decides the app is offline. Each test starts the activity and takes its BackendManager.
 * It then polls with waitUntil, because the requests and uploads finish asynchronously.
 * Server-side results are read through serverState under names such as "devices", "events",
 * "crashes" and "deviceHits", and local crash reports are read from HockeySDK's files folder.
 * Tests that need the install promo still pending call newDevice() before start().
 */
package com.valrato.android.shopapp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.localytics.android.LocalyticsSession;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.api.request.ItemRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.context.ContextType;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.OfflineNotificationScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;

public class BackgroundServicesTest extends AppTest {

	/**
	 * After start on a new device, the server's "devices" map must hold an entry under the
	 * backend's device uuid, carrying the system name and version the app sends.
	 */
	@Test
	public void deviceIsRegisteredAtStart() {
		newDevice();
		start();
		BackendManager backend = activity.getBackendManager();
		// The server keys the devices by the dispID header.
		waitUntil(() -> devices().containsKey(backend.getDeviceUuid()));
		JsonNode device = devices().get(backend.getDeviceUuid());
		assertEquals("Android", device.get("systemName").asText());
		// The version is the fixed prefix followed by the SDK level, so a device on SDK 21 reports
		// "v2015__21".
		assertEquals("v2015__" + Build.VERSION.SDK_INT, device.get("systemVersion").asText());
		// A device the server has not seen redeem the install promo is offered it.
		waitUntil(() -> backend.getAccountModel().isInstallPromoPending());
	}

	/**
	 * The Localytics session opens with the activity and closes on pause, and every open tags
	 * "open_application". An account created through the app reaches both the server's "events"
	 * and Localytics.
	 */
	@Test
	public void trackerFollowsTheSessionAndReportsToTheServer() {
		newDevice();
		start();
		BackendManager backend = activity.getBackendManager();
		// The cast is what gives access to the tracker's localytics field.
		LocalyticsSession localytics = ((AnalyticsTracker) backend.getCheckoutTracker()).localytics;
		assertTrue(localytics.isOpen());
		assertEquals(1, tagged(localytics, "open_application"));
		// After the first start, each value must be reported exactly once for this device;
		// deviceCalls matches on the hit's "v".
		waitUntil(() -> deviceCalls("s:f:1") == 1 && deviceCalls("i:f:1") == 1);
		// Play services answer "not available": no advertising id, and the tracker is told so.
		waitUntil(() -> tagged(localytics, "gaid_available") == 1);
		assertNull(backend.getAdvertisingId());

		// Pause and resume go through the Robolectric controller. The session closes, then reopens
		// and tags a second "open_application", and the first device value is reported a second
		// time.
		controller.pause();
		assertFalse(localytics.isOpen());
		controller.resume();
		assertEquals(2, tagged(localytics, "open_application"));
		waitUntil(() -> deviceCalls("s:f:1") == 2);

		// The wait matches the server's "events" record by this e-mail and by the first event's
		// name, so records left by other tests do not count.
		new CreateAccountRequest(backend, "tracker@example.com", "tracked").execute(null);
		waitUntil(() -> received("events").stream().anyMatch(e -> e.get("email").asText().equals("tracker@example.com")
				&& e.get("events").get(0).get("name").asText().equals("created_account")));
		assertEquals(1, tagged(localytics, "created_account"));
		waitUntil(() -> deviceCalls("register:f:1") == 1);
	}

	/**
	 * While the context type is LIVE, an AppLog error is saved by HockeySDK as a .stacktrace file.
	 * The next cold start uploads it to the server's "crashes" and deletes the file.
	 */
	@Test
	public void errorsAreReportedThroughHockeyAppToTheServer() throws Exception {
		start();
		BackendManager backend = activity.getBackendManager();
		// onResume registers the crash handler with the app's listener and reports "checkedForCrashes".
		waitUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler
				&& listenerOf(Thread.getDefaultUncaughtExceptionHandler()) == backend.getHockeyAppTracker());
		waitUntil(() -> savedReports().contains("checkedForCrashes"));
		AppLog.error("reported error");
		// The context type is switched to UNITTEST only around the second error and restored in
		// finally, so a failing call cannot leave the following tests in UNITTEST. The checks
		// below show that an error logged in UNITTEST is not saved.
		GlobalContext.contextType = ContextType.UNITTEST;
		try {
			AppLog.error("error in a unit test");
		} finally {
			GlobalContext.contextType = ContextType.LIVE;
		}
		assertTrue(savedReports().contains("reported error"));
		assertFalse(savedReports().contains("error in a unit test"));

		// The next cold boot sends the saved reports.
		finish();
		start();
		// The upload is found by the first "raw" line of a crash; after it, the saved copy must be
		// gone.
		waitUntil(() -> received("crashes").stream().anyMatch(c -> c.get("raw").get(0).asText().contains("reported error")));
		waitUntil(() -> !savedReports().contains("reported error"));
	}

	/**
	 * Three failed requests, a wait past the request timeout, then a fourth give a run of failures
	 * that lasts longer than the timeout, which the next test shows the manager needs before it
	 * calls the app offline. Once the USER_OFFLINE page is opened, the dialog goes away by itself
	 * and the manager is online again.
	 */
	@Test
	public void offlineNoticeFollowsLastingFailuresAndGoesWhenTheHeartbeatIsAnswered() throws Exception {
		start();
		BackendManager backend = activity.getBackendManager();
		for (int i = 0; i < 3; i++) {
			failRequest(backend);
		}
		// idle moves the clock 100 ms past the timeout, so the fourth failure lands after it.
		idle(GlobalContext.getInstance().getRequestTimeoutMs() + 100);
		failRequest(backend);
		waitUntil(() -> isRequested(DialogType.USER_OFFLINE));
		openPage(DialogType.USER_OFFLINE, OfflineNotificationScreen.class, new Bundle());
		waitUntil(() -> !dialogs().isShowing(DialogType.USER_OFFLINE));
		assertFalse(backend.getConnectionManager().isOffline());
	}

	/**
	 * Drives ConnectionManager by hand: run() re-evaluates isOffline from the results fed to
	 * onTaskResult. Offline needs either no active network, or more than getMaxRetries failures in
	 * a row whose first is older than the request timeout. With getMaxRetries at 3: four quick
	 * failures stay online, three old ones stay online, a fourth old one goes offline, and one
	 * success brings it back.
	 */
	@Test
	public void offlineTakesMoreThanMaxRetriesFailuresOverMoreThanTheTimeoutOrNoNetwork() {
		start();
		// A fresh manager, apart from the backend's own, so only the results given here count.
		ConnectionManager connection = new ConnectionManager(activity.getBackendManager());
		int maxRetries = GlobalContext.getInstance().getMaxRetries();
		for (int i = 0; i <= maxRetries; i++) {
			connection.onTaskResult(RequestState.FAILURE);
		}
		connection.run();
		assertFalse("failures within the timeout", connection.isOffline());
		// This success ends the first run of failures, so the next phase counts from zero.
		connection.onTaskResult(RequestState.SUCCESS);
		for (int i = 0; i < maxRetries; i++) {
			connection.onTaskResult(RequestState.FAILURE);
			// The run of failures began longer ago than the timeout.
			connection.firstFailureTime -= GlobalContext.getInstance().getRequestTimeoutMs() + 1;
		}
		connection.run();
		assertFalse("no more than getMaxRetries failures", connection.isOffline());
		connection.onTaskResult(RequestState.FAILURE);
		connection.run();
		assertTrue(connection.isOffline());
		connection.onTaskResult(RequestState.SUCCESS);
		connection.run();
		assertFalse("a success clears it", connection.isOffline());
		// With no active network the manager reports offline even right after a success.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connection.run();
		assertTrue("no network", connection.isOffline());
	}

	/**
	 * Issues one item request and blocks until its state is FAILURE, so the failures happen one at
	 * a time and in order.
	 */
	private static void failRequest(BackendManager backend) {
		ItemRequest request = new ItemRequest(backend, "1999999999");
		request.execute(null);
		waitUntil(() -> request.getState() == RequestState.FAILURE);
	}

	/**
	 * Tagged events are pairs whose first element holds the event name.
	 */
	private static long tagged(LocalyticsSession localytics, String event) {
		return localytics.getTaggedEvents().stream().filter(e -> e.first.equals(event)).count();
	}

	/** v2d calls of this device (its ANDROID_ID) with the value in "v". */
	private long deviceCalls(String value) {
		// Hits name the device as "a:" plus ANDROID_ID, and both fields are matched by contains on
		// their JSON text. path() gives a missing node rather than null, so a hit without "v" does
		// not throw here.
		String device = "a:" + Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
		return received("deviceHits").stream().filter(h -> h.get("i").toString().contains(device) && h.path("v").toString().contains(value)).count();
	}

	/**
	 * serverState's result is typed by the caller; these wrappers fix the type for each name.
	 */
	private static List<JsonNode> received(String name) {
		return serverState(name);
	}

	private static Map<String, JsonNode> devices() {
		return serverState("devices");
	}

	/**
	 * HockeySDK keeps the listener in a private field, which is read here by reflection so it can
	 * be compared with the app's tracker.
	 */
	private static Object listenerOf(Thread.UncaughtExceptionHandler handler) throws Exception {
		Field listener = ExceptionHandler.class.getDeclaredField("listener");
		listener.setAccessible(true);
		return listener.get(handler);
	}

	/** The reports HockeySDK keeps until they are sent. */
	private static String savedReports() throws Exception {
		StringBuilder reports = new StringBuilder();
		// Only .stacktrace files count. Their contents are joined in listing order, which is
		// enough for contains checks.
		for (File file : new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".stacktrace"))) {
			reports.append(new String(Files.readAllBytes(file.toPath())));
		}
		return reports.toString();
	}
}

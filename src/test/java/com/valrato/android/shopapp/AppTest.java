/*
 * Everything runs on the test thread: the main looper is paused and moves only when step() idles
 * it 20 ms and sleeps 20 ms, so idle() and waitUntil() are the only places the app and the
 * server's replies make progress. A test that needs the app calls start(), which creates the
 * activity and waits for the wind-down notice; the @After methods destroy it and tear down any
 * client. Private state of DialogsManager and ShopServer is reached by reflection, so renaming
 * those fields breaks the tests at run time rather than at compile time.
 */
package com.valrato.android.shopapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.valrato.android.R;
import com.valrato.android.shopapp.api.request.InstallPromoCreateAccountRequest;
import com.valrato.android.shopapp.api.request.SignInRequest;
import com.valrato.android.shopapp.api.request.SignOutRequest;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.ModalAlert;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.home.CentralViewManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import shopserver.ShopServer;

/**
 * Base of the tests that start the app: one shop server (stubs/) for the whole run, the app
 * pointed at it, and TwiceActivity started as the README starts it. The 2015-07-31 wind-down
 * check stays in force: start() waits until its notice is up, and the tests begin behind it.
 * A dialog page that the notice keeps from launching is opened with openRequested() or openPage(),
 * over the notice, and registered with the app's DialogsManager, which then runs it as its own.
 * Below: the user's taps and lookups, the app's models, and what the shop server kept.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Started once when the class initialises and shared by every subclass's tests, with shop.url
	 * set before any activity is built.
	 */
	protected static final ShopServer server = startServer();
	/**
	 * Seeds the ids from the clock, e.g. a clock ending in 12345 makes the first new device
	 * "device12346".
	 */
	private static int devices = (int) (System.currentTimeMillis() % 100000);
	/** Whether the install promo was redeemed on the tests' default device (no ANDROID_ID) on this server. */
	private static boolean defaultDeviceRedeemed;

	/**
	 * Null when no activity is running, which finish() relies on.
	 */
	protected ActivityController<TwiceActivity> controller;
	protected TwiceActivity activity;
	/** A BackendManager a test makes of its own, without the activity; torn down after the test. */
	protected BackendManager client;

	private static ShopServer startServer() {
		try {
			ShopServer started = ShopServer.start(0);
			System.setProperty("shop.url", started.getUrl());
			return started;
		} catch (Exception e) {
			// A static initialiser cannot throw checked exceptions, so a failed start surfaces as
			// an ExceptionInInitializerError for the class.
			throw new RuntimeException(e);
		}
	}

	protected TwiceActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Starts TwiceActivity with the intent and waits for the wind-down notice. The tests' default
	 * device has the install promo redeemed on it first, so the promo is offered only to a newDevice().
	 */
	protected TwiceActivity start(Intent intent) {
		// A null ANDROID_ID means the tests' default device; after newDevice() sets one, this
		// redeeming is skipped.
		if (!defaultDeviceRedeemed && Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
			redeemOnThisDevice();
			defaultDeviceRedeemed = true;
		}
		controller = Robolectric.buildActivity(TwiceActivity.class, intent).setup();
		activity = controller.get();
		// Fails after 20 seconds if the notice never shows.
		waitUntil(() -> dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
		return activity;
	}

	/** Destroys the activity (a test may start another one after it). */
	@After
	public void finish() {
		if (controller != null) {
			// finish() marks the activity finishing before the controller steps it through pause,
			// stop and destroy; idle(100) then runs work posted during teardown.
			activity.finish();
			controller.pause().stop().destroy();
			controller = null;
			idle(100);
		}
	}

	@After
	public void tearDownClient() {
		if (client != null) {
			// The field needs no reset, since JUnit makes a new instance for each test.
			client.tearDown();
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes the next start a device the server has not seen, which it offers the install promo. */
	protected static void newDevice() {
		// Pre-increment, so every call gives a new id.
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + (++devices));
	}

	/** Redeems the install promo on this device through the app's own request, as a new account, signed out again. */
	private static void redeemOnThisDevice() {
		// A separate BackendManager from the activity's, torn down before returning.
		BackendManager backend = new BackendManager(context());
		AccountModel account = backend.getAccountModel();
		new InstallPromoCreateAccountRequest(backend, "redeemer" + (++devices) + "@devices.test", "pw").execute(null);
		// Sign-in is awaited before signing out, and sign-out before tearDown, so neither request
		// is cut short.
		waitUntil(account::isSignedIn);
		new SignOutRequest(backend).execute(null);
		waitUntil(() -> !account.isSignedIn());
		backend.tearDown();
	}

	// ---- dialogs

	protected DialogsManager dialogs() {
		return activity.getUIManager().getDialogsManager();
	}

	/** The dialogs asked for that wait behind one of higher priority, with their bundles (the manager's map). */
	protected Map<DialogType, Bundle> requests() {
		// A live map of the manager's, not a copy; callers that change it hold the manager's lock,
		// as openPage and openRequested do.
		return dialogsField("requestedShow");
	}

	/** Whether the dialog was asked for and waits behind a dialog of higher priority. */
	protected boolean isRequested(DialogType type) {
		return requests().containsKey(type);
	}

	/** The frame the manager shows as the dialog of that type (not the stand-in it keeps over a recreation), or null. */
	protected FrameFragment launched(DialogType type) {
		FrameFragment frame = this.<FrameFragment>dialogsField("launchedFrames").get(type);
		return frame != null && frame.getArguments() != null ? frame : null;
	}

	@SuppressWarnings("unchecked")
	private <T> Map<DialogType, T> dialogsField(String name) {
		try {
			Field field = DialogsManager.class.getDeclaredField(name);
			field.setAccessible(true);
			return (Map<DialogType, T>) field.get(dialogs());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The message of the alert the app shows, or else of the one it asked for, or null. */
	protected String alert() {
		FrameFragment shown = launched(DialogType.MODAL_ALERT);
		Bundle args = shown != null ? shown.getArguments() : requests().get(DialogType.MODAL_ALERT);
		return args == null ? null : args.getString(ModalAlert.BUNDLE_KEY_MESSAGE);
	}

	/**
	 * Opens the page as the dialog of the given type, over the wind-down notice, and drops a waiting
	 * request of that type, as the manager's own launch does.
	 */
	protected FrameFragment openPage(DialogType type, Class<? extends PageFragment> page, Bundle args) {
		// The manager object serves as the lock, so the removal does not interleave with other
		// holders of that lock.
		synchronized (dialogs()) {
			requests().remove(type);
		}
		// Written into the given bundle, so the caller's bundle, including one taken from
		// requests(), now carries the type.
		args.putSerializable(DialogsManager.BUNDLE_KEY_DIALOG_TYPE, type);
		FrameFragment frame = FrameFragment.popup(activity.getSupportFragmentManager(), page, args);
		dialogs().syncManagerLaunchedStatusFor(frame, type);
		// Only 200 ms; shown() waits for the page's view.
		idle(200);
		return frame;
	}

	/**
	 * Waits until the app asks for the dialog and opens it with the bundle it asked with, as a launch
	 * does; one the manager launched itself over an opened page is taken as it is. Returns it shown.
	 */
	protected FrameFragment openRequested(DialogType type, Class<? extends PageFragment> page) {
		waitUntil(() -> isRequested(type) || launched(type) != null);
		Bundle args;
		FrameFragment frame;
		synchronized (dialogs()) {
			args = requests().remove(type);
			frame = launched(type);
		}
		// A frame the manager launched is used as it is; otherwise the requested bundle, or an
		// empty one, opens the page.
		return shown(frame != null ? frame : openPage(type, page, args == null ? new Bundle() : args));
	}

	/** The frame once its page's view is made (openPage() idles only briefly). */
	protected static FrameFragment shown(FrameFragment frame) {
		waitUntil(() -> {
			Fragment page = frame.getContents() == null ? null
					: frame.getContents().getChildFragmentManager().findFragmentByTag("FRAG_TAG_PAGE_CHILD");
			// Done only when the frame's view, its page child and the page's view all exist.
			return frame.getView() != null && page != null && page.getView() != null;
		});
		return frame;
	}

	protected FrameFragment top() {
		return FrameFragment.getTopFrame(activity.getSupportFragmentManager());
	}

	protected static View nextButton(FrameFragment frame) {
		return frame.getContents().getNextButton().getView();
	}

	/** Taps the dialog's Next button. */
	protected static void next(FrameFragment frame) {
		tap(nextButton(frame));
	}

	// ---- the user's view

	/** A tap as the user makes it: down and up on the view, which StandardTapHandler and click listeners take. */
	protected static void tap(View view) {
		// Coordinates 0,0 are relative to the view, its top-left corner, so the touch lands inside
		// it; a down then up with no move reads as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle(200);
	}

	/** A key pressed, as the activity gets it. */
	protected void key(int keyCode) {
		// Only the down event is sent; no key-up follows.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(100);
	}

	/** The text of the view with that id under the root (or of the root itself). */
	protected static String text(View root, int id) {
		// The view must be a TextView with that id, or this throws.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view under the root whose text, trimmed, is the given one, or null. */
	protected static TextView findText(View root, String text) {
		// Depth-first in child order, returning the first match; " Cart " matches "Cart", "Carts"
		// does not.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The navigation drawer's row with that text, or null. */
	protected View drawerRow(String text) {
		return findText(activity.findViewById(R.id.twice_activity_navigation_drawer_root), text);
	}

	/** The fragment in the central view: the page the navigation is at. */
	protected Fragment central() {
		return activity.getSupportFragmentManager().findFragmentByTag(CentralViewManager.CVM_FRAGMENT_TAG);
	}

	protected String target() {
		return activity.getUIManager().getNavigationManager().getCurrentTargetName();
	}

	/** Goes to the category as a drawer row does; returns its results grid once it shows. */
	protected GridView grid(String category) {
		activity.getUIManager().getNavigationManager().requestNavigateTo(category);
		// Waits up to 20 seconds for a view with the grid's id.
		waitUntil(() -> activity.findViewById(R.id.ui_shop_search_results_fragment_gridview) != null);
		return (GridView) activity.findViewById(R.id.ui_shop_search_results_fragment_gridview);
	}

	/** Goes to the category as a drawer row does; returns its search once the server's results are in. */
	protected SearchSession search(String category) {
		activity.getUIManager().getNavigationManager().requestNavigateTo(category);
		// Taken right after the navigation request; the wait below then watches this session's
		// results.
		SearchSession search = activity.getBackendManager().getSearchManager().getSearch(category);
		// A category with no results waits until the 20-second limit and fails.
		waitUntil(() -> search.getResults() != null && search.getResults().size() > 0);
		return search;
	}

	// ---- the app's models

	protected CartModel cart() {
		return activity.getBackendManager().getCartModel();
	}

	protected AccountModel account() {
		return activity.getBackendManager().getAccountModel();
	}

	protected CheckoutDetails details() {
		return activity.getBackendManager().getCheckoutDetailsFor(false);
	}

	/** Adds the item as its details page's buy button does: loaded in full, then added to the cart. */
	protected void add(String id) {
		// An item with only its id; loadThen fills it from the backend before the add runs, and
		// the add's result is ignored, so success is judged only by isItemInCart.
		ShopItem item = new ShopItem();
		item.setId(id);
		item.loadThen(activity.getBackendManager(), () -> cart().addItem(item, result -> { }));
		waitUntil(() -> cart().isItemInCart(id));
	}

	/** Signs in through the app's own request and waits for the user's details. */
	protected void signIn(String email, String password) {
		new SignInRequest(activity.getBackendManager(), email, password).execute(null);
		// Waits on the signed-in email rather than the request state, so a failed sign-in ends in
		// a timeout.
		waitUntil(() -> email.equals(account().getSignedInEmail()));
	}

	// ---- the shop server

	/** A copy of a collection the shop server keeps (e.g. "feedback", "events", "devices"), taken under its lock. */
	@SuppressWarnings("unchecked")
	protected static <T> T serverState(String name) {
		try {
			Field field = ShopServer.class.getDeclaredField(name);
			field.setAccessible(true);
			// Copied under the server's monitor, so the copy does not see a collection half
			// changed by holders of the same lock.
			synchronized (server) {
				Object state = field.get(server);
				if (state instanceof Map) {
					return (T) new LinkedHashMap<Object, Object>((Map<?, ?>) state);
				}
				// Maps go into a LinkedHashMap, keeping their iteration order; anything that is
				// neither Map nor List is taken as a Set, and any other type fails the cast and
				// comes back wrapped in a RuntimeException.
				return (T) (state instanceof List ? new ArrayList<Object>((List<?>) state) : new HashSet<Object>((Set<?>) state));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The last item of the shop server that is neither sold nor held in a cart. */
	protected static String freeItem() {
		Set<String> sold = serverState("sold");
		Map<String, ?> holds = serverState("holds");
		String free = null;
		// Later ids overwrite free, so it ends as the last qualifying id in the items map's order;
		// with a, b, c and c held, it is b.
		for (String id : AppTest.<Map<String, ?>>serverState("items").keySet()) {
			free = sold.contains(id) || holds.containsKey(id) ? free : id;
		}
		assertNotNull("no free item", free);
		return free;
	}

	// ---- the main looper

	/** Runs the main looper (and the app's clock) for about the given time. */
	protected static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so even idle(0) runs one step.
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; the app's requests go to the server. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			// The assertion's AssertionError is an Error, so it escapes the catch below and fails
			// the test as it is; exceptions from the condition are wrapped.
			while (!condition.call()) {
				assertTrue("timed out waiting", System.currentTimeMillis() < end);
				step();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void step() {
		// The looper clock moves 20 ms per step and real time about as much, so the app's clock
		// and background threads keep roughly the same pace.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching cleared, so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}

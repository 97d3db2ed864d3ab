/*
 * Drives the running shop activity through the cart side panel against the backend: each test
 * calls start(), holds items by id with add(), then acts on views or sends requests and polls the
 * UI or cart() with waitUntil until the expected state arrives. GlobalContext.contextType is
 * static and shared across tests, so expiredCartIsRestored switches it to DEBUG and releaseHolds
 * puts it back to LIVE after every test. releaseHolds also sends the debug expiration request
 * through expireIn with -1 seconds and waits until it is no longer ACTIVE, so the next test starts
 * without this session's held items.
 */
package com.valrato.android.shopapp.ui.sidepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.animation.AnimatorProxy;
import com.valrato.android.R;
import com.valrato.android.common.ui.sidepanel.SlideTrack;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.SignOutRequest;
import com.valrato.android.shopapp.context.ContextType;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.ViewJuggler;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.ExtendCartModalScreen;
import com.valrato.android.shopapp.ui.dialogs.RestoreCartModalScreen;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Jobs E1-E5: the cart panel, removing and re-adding, background sync, extend and restore. */
public class CartPanelTest extends AppTest {

	private ListView list() {
		// The panel's list is looked up again on each call, and this returns null until the panel
		// is inflated, which is why the wait in removeAndReAddFollowTheServersCart checks for null
		// first.
		return (ListView) activity.findViewById(R.id.ui_sidepanel_cart_contents);
	}

	private String title() {
		// String.valueOf turns a null title into "null" instead of throwing, so the regex wait in
		// cartPanelListsHeldItemsUnderCountdownTitle keeps polling rather than failing.
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	/** Sends the debug set-cart-expiration request (TwiceActivity.DebugCartExpirationRequest, as keys 3/4 send it). */
	private AjaxRequest expireIn(int seconds) throws Exception {
		// The nested request class is found by its binary name ("$") and built through its
		// constructor, which takes the activity first, then the backend manager and the seconds;
		// setAccessible lets it be invoked even if that constructor is not public.
		Constructor<?> c = Class.forName(TwiceActivity.class.getName() + "$DebugCartExpirationRequest").getDeclaredConstructor(TwiceActivity.class, BackendManager.class, int.class);
		c.setAccessible(true);
		AjaxRequest request = (AjaxRequest) c.newInstance(activity, activity.getBackendManager(), seconds);
		// The request is returned without waiting, so callers such as releaseHolds can poll its
		// state, while cartAboutToExpireIsExtended simply fires it.
		request.execute(null);
		return request;
	}

	/** Lets the session's cart lapse, so the items it holds are free for other tests. */
	@After
	public void releaseHolds() throws Exception {
		// Without this reset, the DEBUG set by expiredCartIsRestored would carry into the next
		// test through the static field.
		GlobalContext.contextType = ContextType.LIVE;
		// activity stays null when a test fails before start(), and then there is no session to
		// release.
		if (activity != null) {
			// A negative number of seconds puts the expiration in the past, so the cart lapses at
			// once.
			AjaxRequest request = expireIn(-1);
			waitUntil(() -> request.getState() != RequestState.ACTIVE);
		}
	}

	@Test
	public void cartPanelListsHeldItemsUnderCountdownTitle() {
		start();
		add("1000000006");
		activity.findViewById(R.id.action_bar_cart).performClick();
		// The title must show the item count and a countdown in its 14th or 15th minute, for
		// example "1 item - 14:58" matches but "1 item - 13:59" does not.
		waitUntil(() -> title().matches("1 item - 1[45]:\\d\\d"));
		ListView list = list();
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("Denim Mini Skirt", ((TextView) list.getChildAt(0).findViewById(R.id.ui_sidepanel_cart_list_view_row_item_name)).getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void openCartPanelRestsAfterAWidthChange() throws Exception {
		start();
		ViewJuggler juggler = activity.getUIManager().getViewJuggler();
		SlideTrack track = juggler.getRightTrack();
		activity.findViewById(R.id.action_bar_cart).performClick();
		waitUntil(() -> track.getPosition() != 0 && !track.isAnimating());
		// a width change puts the track and the views on it back at rest
		juggler.layout(juggler.getLeft(), juggler.getTop(), juggler.getRight() - 1, juggler.getBottom());
		assertTrue(track.isClosed());
		// viewOffsets is private, so it is read by reflection; each view's translationX must match
		// the offset the track recorded for it, within half a pixel.
		Field offsets = SlideTrack.class.getDeclaredField("viewOffsets");
		offsets.setAccessible(true);
		for (Map.Entry<AnimatorProxy, Float> view : ((Map<AnimatorProxy, Float>) offsets.get(track)).entrySet()) {
			assertEquals(view.getValue(), view.getKey().getTranslationX(), 0.5f);
		}
	}

	@Test
	public void removeAndReAddFollowTheServersCart() {
		start();
		add("1000000010");
		activity.findViewById(R.id.action_bar_cart).performClick();
		waitUntil(() -> list() != null && list().getChildCount() == 1);
		ListView list = list();
		// The same button object is used for both taps, so the row must be updated in place; if
		// the list rebuilt the row, the text waits below would time out.
		TextView button = (TextView) list.getChildAt(0).findViewById(R.id.ui_sidepanel_cart_list_view_row_action_button);
		tap((View) button.getParent());
		waitUntil(() -> button.getText().toString().equals("Add Back"));
		assertFalse(cart().isItemInCart("1000000010"));
		// A removed row stays in the list, with its details dimmed to alpha 0.25, so it can be
		// added back.
		assertEquals(0.25f, list.getChildAt(0).findViewById(R.id.ui_sidepanel_cart_list_view_row_details).getAlpha(), 0.01f);
		tap((View) button.getParent());
		waitUntil(() -> button.getText().toString().equals("Remove"));
		assertTrue(cart().isItemInCart("1000000010"));
	}

	@Test
	public void signInMergesTheCartAndSignOutLeavesIt() {
		start();
		// The version read below is taken only after the cart is fresh, so the later check sees a
		// cart strictly newer than the one before sign-in.
		waitUntil(() -> !cart().isStale());
		add("1000000012");
		int version = cart().version;
		new CreateAccountRequest(activity.getBackendManager(), "cart-e3@example.com", "secret").execute(null);
		waitUntil(() -> account().isSignedIn());
		// Requiring a higher version as well as the item shows the cart was merged after sign-in,
		// not just still holding the item from before.
		waitUntil(() -> cart().version > version && cart().isItemInCart("1000000012"));
		new SignOutRequest(activity.getBackendManager()).execute(null);
		// After sign-out the refreshed cart no longer holds the item added while signed in.
		waitUntil(() -> !cart().isStale() && !cart().isItemInCart("1000000012"));
	}

	@Test
	public void cartAboutToExpireIsExtended() throws Exception {
		start();
		add("1000000008");
		// Only 200 seconds are left on the cart, and the test then waits for the app to request
		// the extend dialog on its own.
		expireIn(200);
		waitUntil(() -> isRequested(DialogType.EXTENDCART));
		FrameFragment frame = openPage(DialogType.EXTENDCART, ExtendCartModalScreen.class, new Bundle());
		next(frame);
		TextView description = (TextView) frame.getContents().getView().findViewById(R.id.ui_dialogs_cart_extend_description);
		waitUntil(() -> description.getText().toString().equals(activity.getString(R.string.extend_modal_success_desc)));
		// 600000 ms is ten minutes, so the extension must move the expiration far beyond the 200
		// seconds set above.
		waitUntil(() -> cart().getExpiration() > System.currentTimeMillis() + 600000);
		next(frame);
		waitUntil(() -> !dialogs().isShowing(DialogType.EXTENDCART));
	}

	@Test
	public void expiredCartIsRestored() throws Exception {
		// DEBUG enables the debug keys; key 4 sends the cart-expiration request (see expireIn),
		// after which the app requests the restore dialog.
		GlobalContext.contextType = ContextType.DEBUG;
		start();
		add("1000000004");
		key(KeyEvent.KEYCODE_4);
		waitUntil(() -> isRequested(DialogType.RESTORECART));
		FrameFragment frame = openPage(DialogType.RESTORECART, RestoreCartModalScreen.class, new Bundle());
		next(frame);
		TextView description = (TextView) frame.getContents().getView().findViewById(R.id.ui_dialogs_cart_restore_description);
		waitUntil(() -> description.getText().toString().equals("1 item was restored to your cart."));
		assertTrue(cart().isItemInCart("1000000004"));
		// the app goes to the background and comes back: the page still counts the cart
		controller.pause().stop();
		controller.start().resume();
		// 200 ms lets the resumed activity settle before the check that the page still shows the
		// restored count.
		idle(200);
		assertEquals("1 item was restored to your cart.", description.getText().toString());
	}
}

/*
 * Drives the app's navigation UI through the activity: the drawer, the action bar's title, menu
 * and cart badge, the side panels over a page, and the links that leave the app. It also checks
 * the action_bar_system.json asset the navigation is built from. target() names the current
 * navigation target, and tests wait on it and on the side panel flow's current panel. drawUntil
 * draws the window on every poll, since the drawer only moves while it is drawn. Intents the app
 * starts are read back from the Robolectric shadow one at a time.
 */
package com.valrato.android.shopapp.ui.actionbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.api.request.SignInRequest;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.sidepanel.SidepanelFlowManager.PanelType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Real text layout (native graphics), so a tap finds the link under it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest extends AppTest {

	/**
	 * On a cold boot the drawer opens by itself and the app state marks it open. A tapped row
	 * closes it and goes to its target, and the home button opens and closes it over the current
	 * target.
	 */
	@Test
	public void drawerOpensOnColdBootAndFromHomeAndTakesTheUserToATappedEntry() {
		start();
		// the cold boot opens it by itself, which does not count as the user's open
		drawUntil(() -> delegate().isNavDrawerShowing());
		assertEquals("navigation_drawer", target());
		assertTrue(activity.getBackendManager().getAppState().isNavDrawerOpen());
		// Every child of the drawer root is read as a TextView, so the order of headings and rows
		// is checked as one string.
		List<String> entries = new ArrayList<String>();
		ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.twice_activity_navigation_drawer_root);
		for (int i = 0; i < drawer.getChildCount(); i++) {
			entries.add(((TextView) drawer.getChildAt(i)).getText().toString());
		}
		assertEquals("[ACCOUNT, Guest, SIGN IN, SHOP, Looks, Tops, Pants, Skirts, Dresses, Jeans, Shoes, All, SELL, How It Works,"
				+ " Price Calculator, Brands We Accept, Sell, MORE, FAQ, App Info, Website, Facebook, Feedback]", entries.toString());
		// The tap is followed by a drawn wait, because closing slides the drawer.
		tap(drawerRow("Tops"));
		drawUntil(() -> !delegate().isNavDrawerShowing());
		assertEquals("tops", target());
		// the user's own open marks the auto-open as done; closing it goes back where the user was
		shadowOf(activity).clickMenuItem(android.R.id.home);
		drawUntil(() -> delegate().isNavDrawerShowing());
		assertEquals("navigation_drawer", target());
		// Once the user has opened it, the app state no longer shows the drawer as open.
		assertFalse(activity.getBackendManager().getAppState().isNavDrawerOpen());
		// The row of the current target is drawn in twice_white.
		assertEquals(activity.getResources().getColor(R.color.twice_white), ((TextView) drawerRow("Tops")).getCurrentTextColor());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		drawUntil(() -> !delegate().isNavDrawerShowing());
		assertEquals("tops", target());
	}

	/**
	 * The Guest row asks for the install promo while it is pending and for sign-in otherwise, so
	 * the promo state is read before the tap. After a sign-in the rows change to the user's
	 * e-mail, which asks for ACCOUNTINFO, and SIGN OUT, which asks for SIGNOUT.
	 */
	@Test
	public void drawerAccountRowsAskForTheAccountDialogs() throws Exception {
		start();
		drawUntil(() -> delegate().isNavDrawerShowing());
		boolean promo = account().isInstallPromoPending();
		tap(drawerRow("Guest"));
		assertTrue(isRequested(promo ? DialogType.INSTALLPROMO : DialogType.SIGNIN));
		new SignInRequest(activity.getBackendManager(), "foo@bar.com", "foobar").execute(null);
		waitUntil(() -> drawerRow("SIGN OUT") != null && drawerRow("foo@bar.com") != null);
		tap(drawerRow("foo@bar.com"));
		tap(drawerRow("SIGN OUT"));
		assertTrue(isRequested(DialogType.ACCOUNTINFO));
		assertTrue(isRequested(DialogType.SIGNOUT));
	}

	/**
	 * Looks is the first target and hides the filters action, while Tops shows it. The first
	 * filters click is made while the action is hidden, and the assertFalse after navigating
	 * proves it requested nothing.
	 */
	@Test
	public void actionBarFollowsTheTargetAndTheCart() throws Exception {
		start();
		// The badge reading "0" is the sign that the action bar has been built with the cart.
		waitUntil(() -> "0".equals(badge()));
		assertEquals("Looks", activity.getSupportActionBar().getTitle().toString());
		assertFalse(delegate().lastMenuSeen.findItem(R.id.action_bar_filters).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_bar_filters);
		// Navigation is requested, then 200 ms of idle time let it complete before the title is
		// read.
		activity.getUIManager().getNavigationManager().requestNavigateTo("tops");
		idle(200);
		assertEquals("Tops", activity.getSupportActionBar().getTitle().toString());
		assertTrue(delegate().lastMenuSeen.findItem(R.id.action_bar_filters).isVisible());
		assertFalse(isRequested(DialogType.SHOWFILTER));
		shadowOf(activity).clickMenuItem(R.id.action_bar_filters);
		assertTrue(isRequested(DialogType.SHOWFILTER));
		// the badge counts the cart model's items
		ShopItem item = loaded(freeItem());
		// The item comes from the server through loaded, so the cart holds one the server knows.
		CartModel cart = cart();
		cart.addItem(item, null);
		waitUntil(() -> "1".equals(badge()));
		cart.removeItem(item, null);
		waitUntil(() -> "0".equals(badge()));
	}

	/**
	 * Opening a side panel dims the page, locks the drawer closed and records the page as the up
	 * target, and the cart button toggles the cart panel. With item details over the cart, Back
	 * returns to the cart and up returns to the page, which also clears the recorded up target.
	 */
	@Test
	public void sidePanelsOpenOverThePageAndReturnToIt() {
		start();
		// search returns the session whose results later supply an item to show.
		SearchSession tops = search("tops");
		View cartButton = activity.findViewById(R.id.action_bar_cart);
		tap(cartButton);
		waitUntil(() -> panel() == PanelType.CART && "cart".equals(target()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.central_view_dimmer_overlay).getVisibility());
		assertEquals("tops", delegate().onUpActionBarTargetName);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout().getDrawerLockMode(Gravity.LEFT));
		// the cart button closes the cart it opened
		tap(activity.findViewById(R.id.action_bar_cart));
		waitUntil(() -> panel() == null && "tops".equals(target())
				&& activity.findViewById(R.id.central_view_dimmer_overlay).getVisibility() == View.GONE);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout().getDrawerLockMode(Gravity.LEFT));
		// an item over the cart: Back returns to the cart, up to the page
		tap(activity.findViewById(R.id.action_bar_cart));
		waitUntil(() -> panel() == PanelType.CART);
		// showItem places item details over the open cart, so the flow now holds two panels.
		activity.getUIManager().showItem(tops.getResults().get(0));
		waitUntil(() -> panel() == PanelType.ITEMDETAILS && "item_details".equals(target()));
		activity.onBackPressed();
		waitUntil(() -> panel() == PanelType.CART && "cart".equals(target()));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitUntil(() -> panel() == null && "tops".equals(target()));
		assertNull(delegate().onUpActionBarTargetName);
	}

	/**
	 * FAQ and App Info only request their dialogs, while Website and Facebook start a view intent
	 * with their link. The drawer stays the target throughout.
	 */
	@Test
	public void appLinksOpenTheirDialogsOrTheBrowser() throws Exception {
		start();
		drawUntil(() -> delegate().isNavDrawerShowing());
		tap(drawerRow("FAQ"));
		tap(drawerRow("App Info"));
		assertTrue(isRequested(DialogType.FAQ));
		assertTrue(isRequested(DialogType.APP_INFO));
		tap(drawerRow("Website"));
		// getNextStartedActivity takes the intent off the queue, so the next check sees the
		// Facebook one.
		assertView("http://m.storefront.example", shadowOf(activity).getNextStartedActivity());
		tap(drawerRow("Facebook"));
		assertView("http://m.facebook.com/examplestore", shadowOf(activity).getNextStartedActivity());
		assertEquals("navigation_drawer", target());
	}

	/**
	 * Feedback starts a chooser around a send intent to the shop address, with the subject "Mobile
	 * Feedback " including its trailing space. The notice then on top has a link that is tapped
	 * here by a real touch, and its mail carries the device uuid in the subject.
	 */
	@Test
	public void feedbackAndMailtoLinksWriteAnEmail() {
		start();
		drawUntil(() -> delegate().isNavDrawerShowing());
		tap(drawerRow("Feedback"));
		Intent mail = chosen();
		assertArrayEquals(new String[] {"hello@storefront.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Mobile Feedback ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// the notice's "E-mail us" link, on a device with no accounts
		TextView notice = (TextView) top().getView()
				.findViewById(R.id.ui_dialogs_generic_text);
		// The link's position is computed from the layout, so the wait lasts until the text holds
		// its spans and has been laid out.
		waitUntil(() -> notice.getText() instanceof Spanned && notice.getLayout() != null);
		Spanned text = (Spanned) notice.getText();
		// The point is one character past the start of the first link, so it lies inside the link
		// and not on its edge. x and y add the view's padding to the layout position, and y sits
		// one pixel below the line top.
		int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
		float x = notice.getTotalPaddingLeft() + notice.getLayout().getPrimaryHorizontal(at);
		float y = notice.getTotalPaddingTop() + notice.getLayout().getLineTop(notice.getLayout().getLineForOffset(at)) + 1;
		// A down and then an up 50 ms later at the same point make a tap; the link acts on the
		// pair.
		notice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		notice.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		mail = chosen();
		assertArrayEquals(new String[] {"hello@storefront.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Mobile Inquiry #" + activity.getBackendManager().getDeviceUuid(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * Reads the asset without starting the activity and checks what the navigation relies on:
	 * unique category and target names, a location among the four known ones, and a declared
	 * category wherever one is named. It also checks that app links appear exactly on "action"
	 * targets, that central handlers build a TwiceFragment, that deep link names are unique and
	 * come with search arguments, and that the targets the app opens by name exist.
	 */
	@Test
	public void targetsJsonHoldsWhatTheNavigationNeeds() throws Exception {
		JsonNode json = new ObjectMapper().readTree(RuntimeEnvironment.getApplication().getAssets().open("action_bar_system.json"));
		Set<String> names = new HashSet<String>(), categories = new HashSet<String>(), links = new HashSet<String>();
		for (JsonNode category : json.get("target_categories")) {
			assertTrue(categories.add(category.get("category").asText()));
		}
		for (JsonNode target : json.get("targets")) {
			String name = target.get("name").asText();
			assertTrue(name, names.add(name));
			String location = target.get("location").asText();
			assertTrue(name, Set.of("central", "action", "drawer", "sidepanel").contains(location));
			assertTrue(name, !target.has("category") || categories.contains(target.get("category").asText()));
			// The message is the target name; the two booleans must agree.
			assertEquals(name, "action".equals(location), target.has("applink"));
			if ("central".equals(location)) {
				// The handler must name a class with an accessible no-argument constructor, or
				// newInstance throws.
				assertTrue(name, Class.forName(target.get("handler").asText()).newInstance() instanceof TwiceFragment);
			}
			if (target.has("deep_link_name")) {
				String link = target.get("deep_link_name").asText();
				// A name such as "shop/new-in" matches, while "shop/a/b" does not, since only word
				// characters and hyphens may follow the one slash.
				assertTrue(name, Pattern.matches("shop/[\\w-]+", link) && links.add(link));
				assertTrue(name, target.has("shop_search_args"));
			}
		}
		for (String needed : new String[] {"looks", "navigation_drawer", "cart", "item_details"}) {
			assertTrue(needed, names.contains(needed));
		}
	}

	private ActionBarDelegate delegate() {
		return activity.getUIManager().getActionBarDelegate();
	}

	private DrawerLayout drawerLayout() {
		return (DrawerLayout) activity.findViewById(R.id.home_screen_root);
	}

	private PanelType panel() {
		// Null when no side panel is open, which the tests compare against.
		return activity.getUIManager().getSidepanelFlowManager().debugGetCurrent();
	}

	private String badge() {
		// The badge text, such as "0" or "1".
		return ((TextView) activity.findViewById(R.id.shopping_cart_count)).getText().toString();
	}

	/**
	 * Waits until the condition holds, drawing the window each step as the display would;
	 * Robolectric draws nothing itself, and the drawer slides only while it is drawn.
	 */
	private void drawUntil(Callable<Boolean> condition) {
		// Bitmap.createBitmap rejects a zero width or height, so this is only called once the
		// window has been laid out. The same canvas is reused on every poll.
		View window = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		waitUntil(() -> {
			window.draw(canvas);
			return condition.call();
		});
	}

	private static void assertView(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	/** The e-mail the chooser that was just started offers to send. */
	private Intent chosen() {
		// Each call takes the next started intent; the chooser wraps the send intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	/** The item as the server sends it. */
	private ShopItem loaded(String id) {
		// A one-element array lets the callback store the item for the wait; the first callback is
		// a no-op.
		ShopItem[] loaded = new ShopItem[1];
		activity.getBackendManager().getSingleShopItem(id, () -> { }, item -> loaded[0] = item);
		waitUntil(() -> loaded[0] != null);
		return loaded[0];
	}
}

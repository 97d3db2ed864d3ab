package com.valrato.android.shopapp.ui.dialogs.checkout;

import static com.valrato.android.shopapp.AppTestTools.tap;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.R;
import com.valrato.android.common.geo.UsState;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.AppTestTools;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.api.request.SignInRequest;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.SummaryState;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.ModalAlert;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.autogen.shopsearch.Items;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

/**
 * What the checkout tests do as the user: sign in, add items, tap the cart panel's rows, open the
 * dialogs the app asks for (behind the wind-down notice) and fill their forms. Items a test holds
 * are released when it ends.
 */
public abstract class CheckoutAppTest extends AppTest {

	protected BackendManager bm() {
		return activity.getBackendManager();
	}

	protected CartModel cart() {
		return bm().getItemRepositoryImpl();
	}

	protected CheckoutDetails details() {
		return bm().getCheckoutDetailsFor(false);
	}

	/** Waits until the cart, the checkout settings, the account and the order total are loaded. */
	protected void ready() {
		waitUntil(() -> !details().isIndeterminate() && !cart().isStale()
				&& bm().getCheckoutController().getState() != SummaryState.UNKNOWN
				&& (!bm().getItemRepository().isSignedIn() || bm().getItemRepository().getStoreCredit() != null));
	}

	protected void signIn(String email, String password) {
		new SignInRequest(bm(), email, password).execute(null);
		waitUntil(() -> bm().getItemRepository().isSignedIn());
		ready();
	}

	/** Signs in as a new account of its own and returns its e-mail. */
	protected String newAccount(String name) {
		String email = name + System.nanoTime() + "@example.com";
		new CreateAccountRequest(bm(), email, "secret").execute(null);
		waitUntil(() -> bm().getItemRepository().isSignedIn());
		ready();
		return email;
	}

	/** Adds the item as its details page does: loaded in full, then added to the cart. */
	protected void add(String id) {
		ShopItem item = new ShopItem();
		item.setId(id);
		item.loadThen(bm(), () -> cart().addItem(item, result -> { }));
		waitUntil(() -> cart().isItemInCart(id));
		ready();
	}

	@After
	public void releaseCart() {
		if (activity != null && cart().getItems() != null)
			for (Items i : new ArrayList<Items>(cart().getItems())) {
				cart().removeItem(new ShopItem(i), null);
				waitUntil(() -> !cart().isItemInCart(i.getId()));
			}
	}

	/** The cart panel's view of that id; the panel is opened first. */
	protected View cartView(int id) {
		activity.getUIManager().getSidepanelFlowManager().showCart();
		idle(200);
		return activity.findViewById(id);
	}

	/** Taps the cart row holding that label, as the user does. */
	protected void tapRow(int labelId) {
		tap((View) cartView(labelId).getParent());
	}

	protected String text(int id) {
		return ((TextView) cartView(id)).getText().toString();
	}

	/**
	 * Waits until the app asks for the dialog and opens it with the bundle it asked with, as a
	 * launch does; one the manager launched itself over an opened page is taken as it is.
	 */
	protected FrameFragment open(DialogType type, Class<? extends PageFragment> page) throws Exception {
		waitUntil(() -> isRequested(type) || launched(type) != null);
		Bundle args;
		FrameFragment launched;
		synchronized (dialogs()) {
			args = this.<Bundle>dialogMap("requestedShow").remove(type);
			launched = launched(type);
		}
		FrameFragment frame = launched != null ? launched : openPage(type, page, args == null ? new Bundle() : args);
		waitUntil(() -> frame.getContents() != null && page(frame) != null);
		return frame;
	}

	@SuppressWarnings("unchecked")
	private <T> Map<DialogType, T> dialogMap(String name) throws Exception {
		Field field = DialogsManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Map<DialogType, T>) field.get(dialogs());
	}

	private FrameFragment launched(DialogType type) throws Exception {
		Object frame = dialogMap("launchedD2F").get(type);
		return frame instanceof FrameFragment && ((FrameFragment) frame).getArguments() != null ? (FrameFragment) frame : null;
	}

	/** The latest alert the app asked to show, waiting or shown. */
	protected String alert() throws Exception {
		FrameFragment shown = launched(DialogType.MODAL_ALERT);
		Bundle b = shown != null ? shown.getArguments() : this.<Bundle>dialogMap("requestedShow").get(DialogType.MODAL_ALERT);
		return b == null ? null : b.getString(ModalAlert.BUNDLE_KEY_MESSAGE);
	}

	/** Waits for the alert, opens it and closes it with its Okay, as the user does. */
	protected void awaitAlert(String message) throws Exception {
		try {
			waitUntil(() -> message.equals(alert()));
		} catch (AssertionError e) {
			assertEquals(message, alert());
		}
		next(open(DialogType.MODAL_ALERT, ModalAlert.class));
		waitUntil(() -> !dialogs().isShowing(DialogType.MODAL_ALERT));
	}

	/** Taps the view and returns the toast it shows. */
	protected static String toastOf(View v) {
		ShadowToast.reset();
		tap(v);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	protected static View page(FrameFragment frame) {
		return frame.getContents().getView();
	}

	protected static View find(FrameFragment frame, int id) {
		return page(frame).findViewById(id);
	}

	protected static View nextButton(FrameFragment frame) {
		return frame.getContents().getNextButton().getView();
	}

	protected static void next(FrameFragment frame) {
		tap(nextButton(frame));
	}

	protected static void type(FrameFragment frame, int id, String text) {
		((EditText) find(frame, id)).setText(text);
	}

	protected static String shown(FrameFragment frame, int id) {
		return ((TextView) find(frame, id)).getText().toString();
	}

	protected static void waitForPage(FrameFragment frame, Class<? extends PageFragment> page) {
		waitUntil(() -> frame.getContents() != null && frame.getContents().getCurrentPage() == page && page(frame) != null);
	}

	protected static void select(FrameFragment frame, int spinnerId, int position) {
		((Spinner) find(frame, spinnerId)).setSelection(position);
	}

	protected static void fillAddress(FrameFragment frame, String name, String street, String city, UsState state, String zip) {
		type(frame, R.id.ui_dialogs_shipping_billing_full_name, name);
		type(frame, R.id.ui_dialogs_shipping_billing_street, street);
		type(frame, R.id.ui_dialogs_shipping_billing_city, city);
		select(frame, R.id.ui_dialogs_shipping_billing_state, state == null ? 0 : state.ordinal() + 1);
		type(frame, R.id.ui_dialogs_shipping_billing_zip, zip);
	}

	/** Opens the shipping form from the ship-to row (F2), once it shows the form. */
	protected FrameFragment shipping() throws Exception {
		tapRow(R.id.ui_sidepanel_cart_shipping_edit);
		FrameFragment frame = open(DialogType.SHIPPING, ShippingScreen.class);
		waitUntil(() -> find(frame, R.id.ui_dialogs_shipping_billing_scroll_view).getVisibility() == View.VISIBLE);
		return frame;
	}

	/** Saves a shipping address in San Francisco through the shipping form. */
	protected void shipTo(String email, String name, String zip) throws Exception {
		FrameFragment frame = shipping();
		if (email != null)
			type(frame, R.id.ui_dialogs_shipping_email, email);
		fillAddress(frame, name, "2 Pine St", "San Francisco", UsState.CALIFORNIA, zip);
		next(frame);
		waitUntil(() -> details().formatCartTimer() && !dialogs().isShowing(DialogType.SHIPPING));
	}

	/** The billing chooser's current-method text, as last opened by billing(). */
	protected String chooserText;

	/** Opens the billing chooser from the bill-to row (F3) and picks the method. */
	protected FrameFragment billing(int method, Class<? extends PageFragment> page) throws Exception {
		tapRow(R.id.ui_sidepanel_cart_billing_edit);
		FrameFragment frame = open(DialogType.BILLING, BillingChooserScreen.class);
		chooserText = shown(frame, R.id.ui_dialogs_billing_chooser_current_payment_method);
		tap(find(frame, method));
		waitForPage(frame, page);
		waitUntil(() -> !ignoring(frame));
		return frame;
	}

	/** Whether the form page is mid-save (or not set up). */
	protected static boolean ignoring(FrameFragment frame) {
		for (Object f : frame.getContents().getChildFragmentManager().getFragments())
			if (f instanceof AbstractCheckoutDetailsChangingScreen)
				return ((AbstractCheckoutDetailsChangingScreen) f).ignoreInputs
						|| !((AbstractCheckoutDetailsChangingScreen) f).setupWasSuccessful;
		return true;
	}

	/** The server's order holding that item, or null. */
	protected static JsonNode order(String itemId) {
		for (JsonNode order : AppTestTools.<List<JsonNode>>serverState(server, "orders"))
			for (JsonNode item : order.get("items"))
				if (item.get("id").asText().equals(itemId))
					return order;
		return null;
	}
}

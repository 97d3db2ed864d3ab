/*
 * Base for the checkout tests that adds waits on top of AppTest's actions. Sign-in, account
 * creation and adding an item all end in ready(), so a test acts only once the cart, the checkout
 * details, the order summary and any store credit are loaded. Cart rows are reached through the
 * side panel, which cartView opens before every lookup. Form fields are reached through the
 * FrameFragment that openRequested returns, via its contents' view. billing() leaves chooserText
 * set for the calling test to read.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.R;
import com.valrato.android.common.geo.UsState;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.model.SummaryState;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.ModalAlert;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.autogen.shopsearch.Items;

import java.util.ArrayList;
import java.util.List;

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

	/** Waits until the cart, the checkout settings, the account and the order total are loaded. */
	protected void ready() {
		// All conditions must hold at the same poll, and store credit is awaited only when an
		// account is signed in.
		waitUntil(() -> !details().isIndeterminate() && !cart().isStale()
				&& bm().getOrderSummary().getState() != SummaryState.UNKNOWN
				&& (!account().isSignedIn() || account().getStoreCredit() != null));
	}

	@Override
	protected void signIn(String email, String password) {
		super.signIn(email, password);
		ready();
	}

	/** Signs in as a new account of its own and returns its e-mail. */
	protected String newAccount(String name) {
		// nanoTime makes each address unique, so every run creates a new account on the server.
		String email = name + System.nanoTime() + "@example.com";
		// The account is created through the backend manager directly rather than through a form.
		new CreateAccountRequest(bm(), email, "secret").execute(null);
		waitUntil(() -> account().isSignedIn());
		ready();
		return email;
	}

	/** Adds the item as its details page does, then waits until the order is loaded again. */
	@Override
	protected void add(String id) {
		super.add(id);
		ready();
	}

	@After
	public void releaseCart() {
		// Skipped when no activity was started or the cart was never loaded.
		if (activity != null && cart().getItems() != null)
			for (Items i : new ArrayList<Items>(cart().getItems())) {
				// The loop iterates a copy because removeItem changes the cart's list, and it
				// awaits each removal before the next one.
				cart().removeItem(new ShopItem(i), null);
				waitUntil(() -> !cart().isItemInCart(i.getId()));
			}
	}

	/** The cart panel's view of that id; the panel is opened first. */
	protected View cartView(int id) {
		// Opening the cart every time makes the lookup work whichever panel was showing before.
		activity.getUIManager().getSidepanelFlowManager().showCart();
		// idle lets the panel's views be built before findViewById.
		idle(200);
		return activity.findViewById(id);
	}

	/** Taps the cart row holding that label, as the user does. */
	protected void tapRow(int labelId) {
		// The label's parent is the tappable row.
		tap((View) cartView(labelId).getParent());
	}

	/** The text of the cart panel's view of that id. */
	protected String text(int id) {
		return text(cartView(id), id);
	}

	/** Waits for the alert, opens it and closes it with its Okay, as the user does. */
	protected void awaitAlert(String message) throws Exception {
		try {
			// If the wait times out, assertEquals fails with the expected and actual alert text
			// instead of a bare timeout.
			waitUntil(() -> message.equals(alert()));
		} catch (AssertionError e) {
			assertEquals(message, alert());
		}
		// The alert is only requested behind the notice, so it is opened directly, and next
		// presses its Okay.
		next(openRequested(DialogType.MODAL_ALERT, ModalAlert.class));
		waitUntil(() -> !dialogs().isShowing(DialogType.MODAL_ALERT));
	}

	/** Taps the view and returns the toast it shows. */
	protected static String toastOf(View v) {
		// Resetting first means a toast from an earlier step is not taken for this one, so the
		// wait only needs any toast at all.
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

	protected static void type(FrameFragment frame, int id, String text) {
		((EditText) find(frame, id)).setText(text);
	}

	protected static void waitForPage(FrameFragment frame, Class<? extends PageFragment> page) {
		// The contents can be null before setup, and the page's view can lag the switch of page
		// class, so all three are checked.
		waitUntil(() -> frame.getContents() != null && frame.getContents().getCurrentPage() == page && page(frame) != null);
	}

	protected static void select(FrameFragment frame, int spinnerId, int position) {
		((Spinner) find(frame, spinnerId)).setSelection(position);
	}

	protected static void fillAddress(FrameFragment frame, String name, String street, String city, UsState state, String zip) {
		type(frame, R.id.ui_dialogs_shipping_billing_full_name, name);
		type(frame, R.id.ui_dialogs_shipping_billing_street, street);
		type(frame, R.id.ui_dialogs_shipping_billing_city, city);
		// Position 0 is the unselected entry, and each state sits at its ordinal plus one; a state
		// of ordinal 4 is at position 5.
		select(frame, R.id.ui_dialogs_shipping_billing_state, state == null ? 0 : state.ordinal() + 1);
		type(frame, R.id.ui_dialogs_shipping_billing_zip, zip);
	}

	/** Opens the shipping form from the ship-to row (F2), once it shows the form. */
	protected FrameFragment shipping() throws Exception {
		tapRow(R.id.ui_sidepanel_cart_shipping_edit);
		FrameFragment frame = openRequested(DialogType.SHIPPING, ShippingScreen.class);
		// The form shows a throbber until its settings load, and the scroll view becoming visible
		// marks it ready.
		waitUntil(() -> find(frame, R.id.ui_dialogs_shipping_billing_scroll_view).getVisibility() == View.VISIBLE);
		return frame;
	}

	/** Saves a shipping address in San Francisco through the shipping form. */
	protected void shipTo(String email, String name, String zip) throws Exception {
		FrameFragment frame = shipping();
		// A null email leaves the field as the form filled it.
		if (email != null)
			type(frame, R.id.ui_dialogs_shipping_email, email);
		fillAddress(frame, name, "2 Pine St", "San Francisco", UsState.CALIFORNIA, zip);
		next(frame);
		// Success needs shipping marked complete on the details as well as the dialog closed.
		waitUntil(() -> details().isShippingComplete() && !dialogs().isShowing(DialogType.SHIPPING));
	}

	/** The billing chooser's current-method text, as last opened by billing(). */
	protected String chooserText;

	/** Opens the billing chooser from the bill-to row (F3) and picks the method. */
	protected FrameFragment billing(int method, Class<? extends PageFragment> page) throws Exception {
		tapRow(R.id.ui_sidepanel_cart_billing_edit);
		FrameFragment frame = openRequested(DialogType.BILLING, BillingChooserScreen.class);
		// Read before a method is picked, while the chooser page still shows.
		chooserText = text(page(frame), R.id.ui_dialogs_billing_chooser_current_payment_method);
		tap(find(frame, method));
		waitForPage(frame, page);
		// Waits until the form is set up and not mid-save, so text typed next is not ignored.
		waitUntil(() -> !ignoring(frame));
		return frame;
	}

	/** Whether the form page is mid-save (or not set up). */
	protected static boolean ignoring(FrameFragment frame) {
		// The first form page among the frame's child fragments decides the answer.
		for (Object f : frame.getContents().getChildFragmentManager().getFragments())
			if (f instanceof AbstractCheckoutDetailsChangingScreen)
				return ((AbstractCheckoutDetailsChangingScreen) f).ignoreInputs
						|| !((AbstractCheckoutDetailsChangingScreen) f).setupWasSuccessful;
		// With no form page found the result is true, so a wait on !ignoring holds until one is
		// set up.
		return true;
	}

	/** The server's order holding that item, or null. */
	protected static JsonNode order(String itemId) {
		// Searches the items of every server order for the id and returns the first order that
		// matches.
		for (JsonNode order : AppTest.<List<JsonNode>>serverState("orders"))
			for (JsonNode item : order.get("items"))
				if (item.get("id").asText().equals(itemId))
					return order;
		return null;
	}
}

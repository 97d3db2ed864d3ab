/*
 * Drives the sell section end to end, then checks the rules it rests on, using the harness calls
 * that start the app, tap views, wait for conditions and open requested dialogs. The helpers pick
 * a drawer entry and wait for the SellFrameFragment, find a page by type among the central
 * fragment's children, pick a row in the chooser dialog, and fill and submit the sell form. Each
 * test then reads views, the navigation target, toasts or the orders stored by the test server.
 * The calculator rules skip the chooser: they broadcast its result event directly and compare a
 * one-line rendering of every calculator field.
 */
package com.valrato.android.shopapp.ui.sell;

import static com.valrato.android.shopapp.ui.sell.PriceCalculatorSubFragment.CHOOSER_REQUEST_TYPE_BRAND;
import static com.valrato.android.shopapp.ui.sell.PriceCalculatorSubFragment.CHOOSER_REQUEST_TYPE_CATEGORY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valrato.android.R;
import com.valrato.android.common.geo.UsState;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.TwiceVideoPlayerActivity;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.request.ActionType;
import com.valrato.android.shopapp.request.SellOrderAction;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.SellOrderRequestScreen;
import com.valrato.android.shopapp.ui.dialogs.TwiceChooserScreen;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The sell jobs (I1–I8), each from the drawer of TwiceActivity to the result the user sees, then
 * the rules they rest on: the calculator's prices, the sell form's checks, the order's failure.
 */
public class SellTest extends AppTest {

	/** The row (or child) of the group that shows the text. */
	static View child(ViewGroup group, String text) {
		// Only rows that are laid out are scanned, so callers wait for the list's child count
		// first. A row is either a TextView itself or holds the checkbox text view.
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			TextView label = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.ui_widget_checkbox_text);
			if (text.equals(label.getText().toString())) return v;
		}
		// An AssertionError names the missing text, so a failing lookup fails the test with a
		// readable message.
		throw new AssertionError("no " + text);
	}

	/** Starts the app if needed and picks the entry of the navigation drawer. */
	SellFrameFragment openSell(String entry) {
		// The app is started only once, so a second openSell in the same test reuses the activity
		// and its SellFrameFragment, as the tab test expects.
		if (activity == null) start();
		tap(drawerRow(entry));
		// The fragment's view is created after the drawer's transaction, so the test waits for the
		// view itself and not just the fragment.
		waitUntil(() -> page(SellFrameFragment.class) != null && page(SellFrameFragment.class).getView() != null);
		// This gives queued UI work time to run before callers read the pager's current item.
		idle(200);
		return page(SellFrameFragment.class);
	}

	/** The central fragment of the type, or the sell section's page of the type. */
	@SuppressWarnings("unchecked")
	<T extends Fragment> T page(Class<T> type) {
		Fragment central = central();
		// The central fragment may itself be the wanted type. Otherwise it is searched among the
		// central fragment's child fragments.
		if (type.isInstance(central)) return (T) central;
		// This returns null while the central view is not created yet, and openSell's wait depends
		// on that.
		if (central == null || central.getView() == null) return null;
		for (Fragment f : central.getChildFragmentManager().getFragments())
			if (type.isInstance(f)) return (T) f;
		return null;
	}

	PriceCalculatorSubFragment calculator() {
		openSell("Price Calculator");
		PriceCalculatorSubFragment calc = page(PriceCalculatorSubFragment.class);
		// The offers JSON comes from the server, and both the chooser answers and the price lookup
		// need it.
		waitUntil(() -> calc.brandsOfferJson != null);
		return calc;
	}

	/** Chooses in the calculator's brand or category field through the chooser dialog. */
	void choose(View field, String row) throws Exception {
		tap(field);
		// Tapping a field only requests the CHOOSER_SCREEN dialog, and openRequested then opens it
		// so its list can be read.
		ListView list = (ListView) openRequested(DialogType.CHOOSER_SCREEN, TwiceChooserScreen.class).getContents().getView()
				.findViewById(R.id.ui_widget_filterable_values_list_view);
		waitUntil(() -> list.getChildCount() > 0);
		tap(child(list, row));
		// The test waits for the chooser to close, so that a following choose call does not find
		// the old dialog.
		waitUntil(() -> !dialogs().isShowing(DialogType.CHOOSER_SCREEN));
	}

	/** Fills the sell form (a null state leaves the prompt) and taps its Sell button. */
	SellSubFragment sell(String email, String name, UsState state, String zip) {
		openSell("Sell");
		SellSubFragment form = page(SellSubFragment.class);
		// The Sell button becomes visible only when the form is ready. Filling the fields earlier
		// could be lost.
		waitUntil(() -> form.getView().findViewById(R.id.ui_sell_sell_sell).getVisibility() == View.VISIBLE);
		View v = form.getView();
		((EditText) v.findViewById(R.id.ui_dialogs_shipping_email)).setText(email);
		((EditText) v.findViewById(R.id.ui_dialogs_shipping_billing_full_name)).setText(name);
		((EditText) v.findViewById(R.id.ui_dialogs_shipping_billing_street)).setText("7 Elm St");
		((EditText) v.findViewById(R.id.ui_dialogs_shipping_billing_city)).setText("Oakland");
		((Spinner) v.findViewById(R.id.ui_dialogs_shipping_billing_state)).setSelection(state == null ? 0 : state.ordinal() + 1);
		((EditText) v.findViewById(R.id.ui_dialogs_shipping_billing_zip)).setText(zip);
		// The form is returned so callers can inspect its views after the tap.
		tap(v.findViewById(R.id.ui_sell_sell_sell));
		return form;
	}

	// I1
	@Test
	public void tabsKeepPageHighlightAndTargetInStep() {
		// The tab order read from these assertions is calculator at page 1, brands at 2 and sell
		// at 3, and each page has its own target name.
		SellFrameFragment frame = openSell("How It Works");
		assertEquals("sell_frame__learn", target());
		tap(frame.brands);
		assertEquals(2, frame.sellViewPager.getCurrentItem());
		assertEquals("sell_frame__brands", target());
		// Setting the pager's item directly stands for a swipe, so the target and the tab colours
		// must follow page changes and not only tab taps.
		frame.sellViewPager.setCurrentItem(1); // a swipe
		idle(100);
		assertEquals("sell_frame__calculator", target());
		// Only the current tab gets the highlight colour, and the previous tab falls back to the
		// heading colour.
		assertEquals(activity.getResources().getColor(R.color.twice_whitebg_highlight_text_color), frame.calculator.getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.twice_whitebg_heading_text_color), frame.brands.getCurrentTextColor());
		// another sell entry of the drawer turns the page of the same fragment
		assertTrue(frame == openSell("Sell"));
		assertEquals(3, frame.sellViewPager.getCurrentItem());
		// left and entered again, the section shows its pages anew
		tap(drawerRow("Looks"));
		// Navigating to the looks target removes the sell frame, so page returns null until the
		// section is opened again.
		waitUntil(() -> "looks".equals(target()) && page(SellFrameFragment.class) == null);
		SellFrameFragment again = openSell("Brands We Accept");
		assertEquals(2, again.sellViewPager.getCurrentItem());
		// The brands page must be attached to the new pager, not left over from the frame that was
		// removed.
		assertTrue(page(AcceptedBrandsSubFragment.class).getView().getParent() == again.sellViewPager);
	}

	// I2
	@Test
	public void learnPageSellButtonJumpsToTheSellTab() {
		SellFrameFragment frame = openSell("How It Works");
		tap(page(LearnSubFragment.class).getView().findViewById(R.id.ui_sell_learn_sell_button));
		assertEquals(3, frame.sellViewPager.getCurrentItem());
		assertEquals("sell_frame__sell", target());
	}

	// I3
	@Test
	public void sellVideoFallsBackToTheVideoUrlAndReturnsToLearn() {
		openSell("How It Works");
		tap(page(LearnSubFragment.class).getView().findViewById(R.id.ui_sell_learn_play_video));
		// The request code is compared as it stands.
		ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(16472, video.requestCode);
		// the framework player buffers nothing here, so the 7 s timeout answers 2
		ActivityController<TwiceVideoPlayerActivity> player = Robolectric.buildActivity(TwiceVideoPlayerActivity.class, video.intent).setup();
		waitUntil(() -> player.get().isFinishing());
		assertEquals(2, shadowOf(player.get()).getResultCode());
		// Result code 2 from the player makes the activity open the video URL with an ACTION_VIEW
		// intent under a second request code.
		shadowOf(activity).receiveResult(video.intent, 2, null);
		ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(29037, browser.requestCode);
		assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
		assertEquals(GlobalContext.getInstance().getVideoUrl(), browser.intent.getDataString());
		activity.getUIManager().getNavigationManager().requestNavigateTo("looks"); // left elsewhere meanwhile
		// Even though navigation moved to looks meanwhile, the browser's result brings the user
		// back to the learn page.
		shadowOf(activity).receiveResult(browser.intent, 0, null);
		idle(100);
		assertEquals("sell_frame__learn", target());
	}

	// I4
	@Test
	public void calculatorShowsTheServersOfferForTheChosenBrandAndCategory() throws Exception {
		PriceCalculatorSubFragment calc = calculator();
		choose(calc.chosenBrandDisplay, "Zara");
		choose(calc.chosenCategoryDisplay, "Shoes");
		// The offer is fetched only once both brand and category are chosen, so the test waits on
		// the high price before reading the low one.
		waitUntil(() -> "$15.00".equals(calc.priceHigh.getText().toString()));
		assertEquals("$5.00", calc.priceLow.getText().toString());
		assertEquals("Zara", calc.chosenBrandDisplay.getText().toString());
	}

	// I5
	@Test
	public void chooserSearchesAndAnswersTheCalculator() throws Exception {
		PriceCalculatorSubFragment calc = calculator();
		tap(calc.chosenCategoryDisplay);
		View chooser = openRequested(DialogType.CHOOSER_SCREEN, TwiceChooserScreen.class).getContents().getView();
		assertEquals("Choose a category", ((TextView) chooser.findViewById(R.id.ui_dialogs_chooser_screen_prompt)).getText().toString());
		((EditText) ((ViewGroup) chooser.findViewById(R.id.ui_widget_filterable_values_search_box)).getChildAt(0)).setText("SKI");
		ListView list = (ListView) chooser.findViewById(R.id.ui_widget_filterable_values_list_view);
		// The test waits for both the adapter count and the laid-out rows, because child only
		// scans rows on screen.
		waitUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		tap(child(list, "Skirts"));
		waitUntil(() -> "Skirts".equals(calc.chosenCategoryDisplay.getText().toString()));
		// After the chooser closes, a WINDDOWN_NOTICE_HACK dialog is showing.
		waitUntil(() -> !dialogs().isShowing(DialogType.CHOOSER_SCREEN) && dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
	}

	// I6
	@Test
	public void brandsListShowsTheServersBrandsAndFiltersBySearch() {
		openSell("Brands We Accept");
		View view = page(AcceptedBrandsSubFragment.class).getView();
		ListView list = (ListView) view.findViewById(R.id.ui_widget_filterable_values_list_view);
		// The server's brand list has nine entries, and the search text "na" narrows it to the two
		// rows that contain it.
		waitUntil(() -> list.getAdapter().getCount() == 9);
		((EditText) ((ViewGroup) view.findViewById(R.id.ui_widget_filterable_values_search_box)).getChildAt(0)).setText("na");
		waitUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		ImageView accepted = (ImageView) child(list, "Banana Republic").findViewById(R.id.ui_widget_checkbox_icon);
		ImageView refused = (ImageView) child(list, "Old Navy").findViewById(R.id.ui_widget_checkbox_icon);
		// The icons are compared by the resource id each drawable was created from: a green check
		// for an accepted brand and a red x for a refused one.
		assertEquals(R.drawable.checkmark_green, shadowOf(accepted.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.x_red, shadowOf(refused.getDrawable()).getCreatedFromResId());
	}

	// I7
	@Test
	public void sellFormSavesTheSellersAddressAndAsksForTheOrderRequest() throws Exception {
		sell("seller7@example.com", "Ann Seller", UsState.CALIFORNIA, "94607");
		// A form that passes every check requests the order dialog and saves its fields into the
		// checkout details, which details() reads.
		waitUntil(() -> isRequested(DialogType.SELL_ORDER_REQUEST));
		assertEquals("7 Elm St", details().getShippingAddress().getStreet());
		assertEquals("seller7@example.com", details().getEmail());
	}

	// I8
	@Test
	public void orderRequestSendsTheLabelOrderAndGoesHome() throws Exception {
		sell("seller8@example.com", "Bo Seller", UsState.OREGON, "97201");
		waitUntil(() -> isRequested(DialogType.SELL_ORDER_REQUEST));
		FrameFragment frame = openRequested(DialogType.SELL_ORDER_REQUEST, SellOrderRequestScreen.class);
		View dialog = frame.getContents().getView();
		View button = dialog.findViewById(R.id.ui_dialogs_sell_order_req_send_email);
		// The press is sent as a raw pair of down and up touch events on the button.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// the user leaves the app and comes back while the order is sent: the page can't be closed yet
		controller.pause();
		controller.resume();
		// While the order is being sent, the close image stays hidden, even after a pause and
		// resume.
		assertEquals(View.GONE, frame.getContents().getBackButton().getView().findViewById(R.id.back_button_xclose_image).getVisibility());
		waitUntil(() -> dialog.findViewById(R.id.ui_dialogs_sell_order_req_success_text) != null);
		assertEquals(activity.getString(R.string.ui_dialogs_sell_order_req_success_label_message),
				((TextView) dialog.findViewById(R.id.ui_dialogs_sell_order_req_success_text)).getText().toString());
		// The stored order is picked by this test's email, so other orders the server holds do not
		// matter.
		List<JsonNode> orders = serverState("sellOrders");
		JsonNode order = orders.stream().filter(o -> "seller8@example.com".equals(o.path("email").asText())).findFirst().get();
		assertEquals("label", order.get("type").asText());
		// The order carries the state as its two-letter code.
		assertEquals("OR", order.get("shippingState").asText());
		// Going past the success page closes the dialog and leaves the app on the looks target.
		next(frame);
		waitUntil(() -> !dialogs().isShowing(DialogType.SELL_ORDER_REQUEST));
		assertEquals("looks", target());
	}

	// Rules

	/** The chooser's answer as TwiceChooserScreen sends it; then what the calculator shows (prices once counted up). */
	void answer(PriceCalculatorSubFragment calc, int requestId, String canName, String expected) {
		// The chooser is bypassed: the result event is broadcast with the request id that says
		// which field the can name answers.
		activity.getUIManager().getEventBus().broadcastEvent(EventType.SELL_MODAL_CHOOSER_RESULT, requestId, canName);
		// The prices may arrive asynchronously, so the display is polled every 50 ms for up to 5 s
		// and the loop stops as soon as it matches. The final assertion then shows the difference
		// if it never did.
		for (long end = System.currentTimeMillis() + 5000; !expected.equals(display(calc)) && System.currentTimeMillis() < end; ) idle(50);
		assertEquals(expected, display(calc));
	}

	/** What the calculator shows, field by field. */
	static String display(PriceCalculatorSubFragment calc) {
		// The fields are joined with "|": brand, category, low price, high price, the unsupported
		// message only while it is visible, and whether the supported message is visible. An
		// untouched calculator reads "Select a brand|Select a clothing type|$ —|$ —||true".
		return calc.chosenBrandDisplay.getText() + "|" + calc.chosenCategoryDisplay.getText() + "|" + calc.priceLow.getText() + "|"
				+ calc.priceHigh.getText() + "|" + (calc.unsupportedMessage.getVisibility() == View.VISIBLE ? calc.unsupportedMessage.getText() : "")
				+ "|" + (calc.supportedMessage.getVisibility() == View.VISIBLE);
	}

	@Test
	public void calculatorPricesNeedBothChoicesAndAnUpperPrice() {
		PriceCalculatorSubFragment calc = calculator();
		// No prices show until both a brand and a category are chosen.
		assertEquals("Select a brand|Select a clothing type|$ —|$ —||true", display(calc));
		answer(calc, CHOOSER_REQUEST_TYPE_BRAND, "zara", "Zara|Select a clothing type|$ —|$ —||true");
		answer(calc, CHOOSER_REQUEST_TYPE_CATEGORY, "tops", "Zara|Tops|$3.00|$9.00||true");
		// no offer for the pair: the message, and the earlier prices are gone
		answer(calc, CHOOSER_REQUEST_TYPE_CATEGORY, "dresses", "Zara|Dresses|$ —|$ —|We do not buy Dresses from Zara right now.|false");
		((ObjectNode) calc.brandsOfferJson.at("/brands/zara/categories/tops")).put("upper", 0);
		answer(calc, CHOOSER_REQUEST_TYPE_CATEGORY, "tops", "Zara|Tops|$ —|$ —|We do not buy Tops from Zara right now.|false");
		// A brand with no offers puts the brand prompt back, and the message names "that Brand"
		// instead.
		answer(calc, CHOOSER_REQUEST_TYPE_BRAND, "old-navy", "Select a brand|Tops|$ —|$ —|We do not buy Tops from that Brand right now.|false"); // not among the offers
	}

	@Test
	public void sellFormChecksEachFieldBeforeTheOrderRequest() throws Exception {
		// Each row breaks exactly one field and gives the toast expected for it: email, full name,
		// state, then a four-digit zip.
		Object[][] cases = {
				{"seller@example", "Di Seller", UsState.TEXAS, "73301", "Please provide a valid \"Email\""},
				{"seller@example.com", "", UsState.TEXAS, "73301", "Please provide a valid \"Full Name\""},
				{"seller@example.com", "Di Seller", null, "73301", "Please tap and select your state"},
				{"seller@example.com", "Di Seller", UsState.TEXAS, "7330", "Please provide a valid \"Zip\""}};
		for (Object[] c : cases) {
			View form = sell((String) c[0], (String) c[1], (UsState) c[2], (String) c[3]).getView();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			// After a rejection, the button shows its text again and hides the throbber, so it can
			// be tapped once more.
			assertEquals(View.VISIBLE, form.findViewById(R.id.ui_sell_sell_sell_text).getVisibility());
			assertEquals(View.GONE, form.findViewById(R.id.ui_sell_sell_sell_throbber).getVisibility());
		}
		// The waiting time gives any late request a chance to show. None of the rejected forms may
		// have requested the order dialog.
		idle(600);
		assertFalse(isRequested(DialogType.SELL_ORDER_REQUEST));
	}

	@Test
	public void sellFormLocksASignedInSellersEmail() {
		start();
		signIn("foo@bar.com", "foobar");
		openSell("Sell");
		View form = page(SellSubFragment.class).getView();
		EditText email = (EditText) form.findViewById(R.id.ui_dialogs_shipping_email);
		// Once signed in, the email field is filled with the account's address and is made not
		// focusable.
		waitUntil(() -> "foo@bar.com".equals(email.getText().toString()) && !email.isFocusable());
		assertEquals("foo@bar.com", ((TextView) form.findViewById(R.id.ui_sell_sell_username)).getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.ui_sell_sell_sign_out).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.ui_sell_sell_sign_in).getVisibility());
		// Tapping the locked field explains the lock with a toast instead of editing.
		tap(email);
		assertEquals("Because you are signed in, your email can not be changed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderRequestFailureShowsTheMessageAndEnablesTheButtonAgain() throws Exception {
		start();
		// The checkout details must finish loading before the action is run against them.
		waitUntil(() -> !details().isIndeterminate());
		try {
			// Running the label action with no saved address throws a RuntimeException instead of
			// sending.
			new SellOrderAction(activity.getBackendManager(), ActionType.LABEL).execute(null); // no address yet
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("CheckoutDetails in flux"));
		}
		sell("seller9@example.com", "Cy Seller", UsState.TEXAS, "73301");
		waitUntil(() -> isRequested(DialogType.SELL_ORDER_REQUEST));
		// an order the server refuses: no e-mail
		details().beginUpdate(UpdateSource.UI).setEmail("").commit();
		FrameFragment frame = openRequested(DialogType.SELL_ORDER_REQUEST, SellOrderRequestScreen.class);
		View button = frame.getContents().getView().findViewById(R.id.ui_dialogs_sell_order_req_send_email);
		tap(button);
		waitUntil(() -> "Please enter your e-mail and shipping address.".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the send button is enabled again, its text shows instead of the
		// throbber, and the close image returns.
		assertTrue(button.isEnabled());
		assertEquals(View.VISIBLE, button.findViewById(R.id.ui_dialogs_sell_order_req_send_email_button).getVisibility());
		assertEquals(View.GONE, button.findViewById(R.id.ui_dialogs_sell_order_req_send_email_throbber).getVisibility());
		assertEquals(View.VISIBLE, frame.getContents().getBackButton().getView().findViewById(R.id.back_button_xclose_image).getVisibility());
	}
}

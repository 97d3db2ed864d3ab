/*
 * Drives the rate prompt, FAQ and app info dialogs through the started activity and Robolectric
 * shadows. The tests cover when the rate prompt appears across restarts, its store and feedback
 * branches, and the drawer entries that request FAQ and App Info. Started intents are read back
 * from the activity's shadow, toasts from ShadowToast, and the feedback the server received from
 * serverState. Pages are opened directly with openPage, since a request alone stays behind the
 * wind-down notice.
 */
package com.valrato.android.shopapp.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.config.AppConfig;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RateAndInfoTest extends AppTest {

	@Test
	public void ratePromptFollowsAPurchaseOnceOnAColdUndirectedStart() throws Exception {
		start();
		assertFalse("not before a purchase", asked(DialogType.RATETHISAPP));
		// A successful checkout is the precondition that the first assertion showed to be missing.
		activity.getBackendManager().onCheckoutSuccess("rate-prompt");
		// recreate rebuilds the activity without a fresh launch, so this counts as a restart but
		// not a cold boot. The controller's new activity must be picked up before activity is used
		// again.
		controller.recreate();
		activity = controller.get();
		idle(500);
		assertFalse("not on a restart that is no cold boot", asked(DialogType.RATETHISAPP));
		// A VIEW intent carrying a deep link is a directed launch, which must not prompt.
		restart(new Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://item/red-dress/m/1000000001")));
		assertFalse("not on a directed launch", asked(DialogType.RATETHISAPP));
		// A MAIN intent after finish is the cold, undirected start that does prompt.
		restart(new Intent(Intent.ACTION_MAIN));
		// Asked for in onStart, before the first tick asks for the wind-down notice, which then covers it.
		FrameFragment prompt = dialogs().launchedFrames.get(DialogType.RATETHISAPP);
		assertEquals(RateThisAppStartScreen.class, prompt.getContents().getCurrentPage());
		// Asking clears the app-state flag, which is why the next cold start does not ask again.
		assertFalse(activity.getBackendManager().getAppState().shouldShowRate());
		restart(new Intent(Intent.ACTION_MAIN));
		assertFalse("only once", asked(DialogType.RATETHISAPP));
	}

	@Test
	public void rateNowOpensTheStorePage() {
		start();
		FrameFragment frame = shown(openPage(DialogType.RATETHISAPP, RateThisAppStartScreen.class, new Bundle()));
		// The yay button leads to the page with the rate-now button, and rate-now starts a VIEW
		// intent for this package's store page.
		tap(frame.getView().findViewById(R.id.ui_dialogs_rate_this_app_yay));
		tap(frame.getView().findViewById(R.id.ui_dialogs_rate_this_app_now));
		// The shadow pops the intent the tap started, so it is read once here.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		// Back closes the dialog, and the wait covers the manager hiding it on a later poll.
		tap(frame.getContents().getBackButton().getView());
		waitUntil(() -> !dialogs().isShowing(DialogType.RATETHISAPP));
	}

	@Test
	public void negativeFeedbackIsSentToTheServer() throws Exception {
		start();
		FrameFragment frame = shown(openPage(DialogType.RATETHISAPP, RateThisAppStartScreen.class, new Bundle()));
		tap(frame.getView().findViewById(R.id.ui_dialogs_rate_this_app_nay));
		// Saving with no message is refused with a toast and leaves the form open.
		next(frame);
		assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
		((EditText) frame.getView().findViewById(R.id.ui_dialogs_rate_this_app_nay_email)).setText("rate@example.com");
		((EditText) frame.getView().findViewById(R.id.ui_dialogs_rate_this_app_nay_message)).setText(" Too slow ");
		// The message reaches the server trimmed, so " Too slow " arrives as "Too slow", while the
		// email arrives as typed.
		next(frame);
		waitUntil(() -> !dialogs().isShowing(DialogType.RATETHISAPP));
		waitUntil(() -> "Thank you, your feedback has been received.".equals(ShadowToast.getTextOfLatestToast()));
		// The newest feedback is read from the end of the list, so entries already there do not
		// matter.
		List<?> feedback = serverState("feedback");
		assertEquals("{\"email\":\"rate@example.com\",\"message\":\"Too slow\"}", feedback.get(feedback.size() - 1).toString());
	}

	@Test
	public void faqOpensFromTheDrawerWithItsTopicPages() throws Exception {
		start();
		// The drawer row only requests FAQ, so the page is then opened directly to get past the
		// notice.
		tap(drawerRow("FAQ"));
		assertTrue(isRequested(DialogType.FAQ));
		FrameFragment frame = shown(openPage(DialogType.FAQ, FAQScreen.class, new Bundle()));
		assertTrue(text(frame.getView(), R.id.ui_dialogs_faq_text).trim().startsWith("Answers to common questions"));
		// A topic button swaps the text to that topic and hides the main page's list of links.
		tap(frame.getView().findViewById(R.id.ui_dialogs_faq_buying_button));
		waitUntil(() -> text(frame.getView(), R.id.ui_dialogs_faq_text).trim().startsWith("How do I buy?"));
		assertEquals(View.GONE, frame.getView().findViewById(R.id.ui_dialogs_faq_main_page_links).getVisibility());
	}

	@Test
	public void appInfoLinksOpenTermsAndPrivacy() throws Exception {
		start();
		tap(drawerRow("App Info"));
		assertTrue(isRequested(DialogType.APP_INFO));
		FrameFragment frame = shown(openPage(DialogType.APP_INFO, AppInfoScreen.class, new Bundle()));
		// Only " version " is required in the details text, not any particular value.
		assertTrue(text(frame.getView(), R.id.ui_dialogs_app_info_app_details).trim().contains(" version "));
		tap(frame.getView().findViewById(R.id.ui_dialogs_app_info_terms));
		// Each link starts an activity whose data is the matching URL from AppConfig.
		assertEquals(AppConfig.getInstance().getTermsUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
		tap(frame.getView().findViewById(R.id.ui_dialogs_app_info_privacy));
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals(AppConfig.getInstance().getPrivacyUrl(), privacy.getDataString());
	}

	/**
	 * True when the dialog is pending or on screen, so a prompt covered by the notice still
	 * counts.
	 */
	private boolean asked(DialogType type) throws Exception {
		return isRequested(type) || dialogs().isShowing(type);
	}

	/**
	 * finish and then start gives a fresh activity launched with the given intent.
	 */
	private void restart(Intent intent) {
		finish();
		start(intent);
	}
}

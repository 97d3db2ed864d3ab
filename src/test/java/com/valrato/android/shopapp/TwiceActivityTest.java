/*
 * Tests TwiceActivity against the AppTest server: cold boot, recreation, several instances and
 * their run identifiers, pollers across pause and resume, deep links sent as ACTION_VIEW intents,
 * the recurring wind-down notice, queued backend messages, and low-memory trimming of searches.
 * Each test builds the activity with start, with or without an intent. Backend answers and ticks
 * arrive later, so results are read through waitUntil or after idle. periodicTasks counts the
 * backend's repeating tasks by reading its private scheduler through reflection.
 */
package com.valrato.android.shopapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valrato.android.R;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.ModalAlert;
import com.valrato.android.shopapp.ui.dialogs.WindDownNoticeScreen;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.home.HeroViewPagerFragment;
import com.valrato.android.shopapp.ui.shop.SearchResultsFragment;
import com.valrato.android.shopapp.ui.sidepanel.SidepanelFlowManager.PanelType;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TwiceActivityTest extends AppTest {

	@Test
	public void coldBootOpensTheLooksPageBehindTheWindDownNotice() throws Exception {
		start();
		// With no link, navigation lands on "looks" and its hero pager.
		assertEquals("looks", target());
		assertTrue(dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
		assertTrue(central() instanceof HeroViewPagerFragment);
		assertEquals("Looks", activity.getSupportActionBar().getTitle().toString());
		// the startup requests reached the server: the device is registered, the cart answered
		assertTrue(AppTest.<Map<?, ?>>serverState("devices").containsKey(activity.getBackendManager().getDeviceUuid()));
		// The cart badge shows "0" only once the startup cart request has been answered.
		waitUntil(() -> "0".equals(((TextView) activity.findViewById(R.id.shopping_cart_count)).getText().toString()));
	}

	@Test
	public void recreationKeepsTheBackendAndCarriesTheUiOver() throws Exception {
		start();
		activity.getUIManager().getNavigationManager().requestNavigateTo("tops");
		dialogs().requestShow(DialogType.SIGNIN);
		BackendManager backend = activity.getBackendManager();
		UIManager ui = activity.getUIManager();
		// recreate replaces the activity instance, so the field must take the new one from the
		// controller; the 1500 ms idle lets the restored UI settle.
		controller.recreate();
		activity = controller.get();
		idle(1500);
		// The BackendManager outlives recreation while the UIManager is rebuilt, and the rebuilt
		// one knows it is not a cold boot.
		assertSame(backend, activity.getBackendManager());
		assertNotSame(ui, activity.getUIManager());
		assertFalse(activity.getUIManager().isColdBoot());
		assertEquals("tops", target());
		assertTrue(central() instanceof SearchResultsFragment);
		// the restored notice stays on top: the waiting request does not pass it
		assertTrue(isRequested(DialogType.SIGNIN));
		assertFalse(dialogs().isShowing(DialogType.SIGNIN));
		assertTrue(dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
	}

	@Test
	public void anOlderInstanceResumesUnderItsOwnRunIdentifier() {
		start();
		// Building a second activity gives it a new run identifier; once it is destroyed and the
		// first resumes, the first one's identifier is valid again.
		int first = UIRun.getValidRunIdentifier();
		controller.pause().stop();
		ActivityController<TwiceActivity> second = Robolectric.buildActivity(TwiceActivity.class).setup();
		assertNotEquals(first, UIRun.getValidRunIdentifier());
		// the user comes back to the older one: UI runs are checked against its identifier again
		second.get().finish();
		second.pause().stop().destroy();
		controller.start().resume();
		assertEquals(first, UIRun.getValidRunIdentifier());
	}

	@Test
	public void pauseAndResumeKeepOneCopyOfEachPoller() throws Exception {
		start();
		// Three pause and resume cycles must leave the same number of periodic tasks, so resume
		// does not schedule a second copy of a poller.
		int pollers = periodicTasks();
		for (int i = 0; i < 3; i++) {
			controller.pause();
			controller.resume();
		}
		assertEquals(pollers, periodicTasks());
		// and the tick still runs after the resume
		activity.getBackendManager().sendMessage("still ticking");
		waitUntil(() -> "still ticking".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void itemDeepLinkOpensTheServersItemInTheDetailsPanel() {
		// The link's last segment is the ten-digit item id 1000000001, which the server knows as
		// the silk blouse at $24.00.
		start(link("valrato://item/silk-blouse/s/1000000001"));
		waitUntil(() -> activity.getUIManager().getSidepanelFlowManager().debugGetCurrent() == PanelType.ITEMDETAILS
				&& findText(activity.findViewById(R.id.right_panel), "$24.00") != null);
		assertEquals("Silk Button-Up Blouse", activity.getSupportActionBar().getTitle().toString());
		assertTrue(activity.getUIManager().isDirectedActivity());
	}

	@Test
	public void unknownItemDeepLinkAlerts() throws Exception {
		start(link("valrato://item/no-such/thing/1000000099"));
		waitUntil(() -> isRequested(DialogType.MODAL_ALERT));
		assertEquals("We were asked to open the URI \"valrato://item/no-such/thing/1000000099\" but this app"
				+ " was unable to do so - sorry!", alert());
		// No side panel opens for an item the server does not have.
		assertEquals(null, activity.getUIManager().getSidepanelFlowManager().debugGetCurrent());
	}

	@Test
	public void shopDeepLinkOpensTheCategory() {
		start(link("valrato://shop/Tops"));
		assertEquals("tops", target());
		waitUntil(() -> central() instanceof SearchResultsFragment && findText(central().getView(), "$24.00") != null);
		assertTrue(activity.getUIManager().isDirectedActivity());
	}

	@Test
	public void unknownShopNameOrUnmatchedUriAlerts() throws Exception {
		for (String uri : new String[] {"valrato://shop/hats", "valrato://item/short/id/123456789"}) {
			// finish before each start makes every link open a new activity, not reuse the last
			// one.
			finish();
			start(link(uri));
			// this alert comes before the notice, which then covers it
			waitUntil(() -> dialogs().isShowing(DialogType.MODAL_ALERT));
			assertTrue(alert().contains("\"" + uri + "\""));
			// After a failed link the app still falls back to the "looks" page and does not count
			// as directed. The second URI, whose last segment has nine digits, alerts the same way
			// as an unknown shop name.
			assertEquals("looks", target());
			assertFalse(activity.getUIManager().isDirectedActivity());
		}
		// without a host nothing is handled: no alert
		finish();
		start(link("valrato:item/silk-blouse/s/1000000001"));
		// The idle gives any alert time to appear before its absence is asserted.
		idle(1000);
		assertFalse(isRequested(DialogType.MODAL_ALERT));
		assertEquals(null, activity.getUIManager().getSidepanelFlowManager().debugGetCurrent());
	}

	@Test
	public void windDownNoticeShowsOnEveryTick() {
		start();
		FrameFragment notice = top();
		assertSame(WindDownNoticeScreen.class, notice.getContents().getCurrentPage());
		waitUntil(() -> findText(notice.getView(), "Big News") != null);
		// neither Back nor a hide request gets rid of it: each tick asks for it again
		notice.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialogs().requestHide(DialogType.WINDDOWN_NOTICE_HACK);
		idle(1500);
		waitUntil(() -> dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK)
				&& FrameFragment.isTopFrameShowing(activity.getSupportFragmentManager(), WindDownNoticeScreen.class));
	}

	@Test
	public void queuedBackendMessagesShowOnTheNextTick() throws Exception {
		start();
		// Both go into a queue: on the next tick the error shows as a modal alert and the plain
		// message as a toast.
		activity.getBackendManager().sendErrorMessage("The first problem");
		activity.getBackendManager().sendMessage("Saved");
		waitUntil(() -> isRequested(DialogType.MODAL_ALERT) && "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("The first problem", alert());
		FrameFragment alert = openRequested(DialogType.MODAL_ALERT, ModalAlert.class);
		assertTrue(findText(alert.getView(), "The first problem") != null);
		// while an alert shows, another one goes back to the queue, and comes once it is closed
		activity.showAlert("The second problem");
		activity.showAlert("  ");
		idle(1000);
		assertEquals("The first problem", alert());
		// The tap goes to the parent of the "Okay" text, not to the text view itself.
		tap((View) findText(alert.getView(), "Okay").getParent());
		waitUntil(() -> !dialogs().isShowing(DialogType.MODAL_ALERT) && "The second problem".equals(alert()));
	}

	@Test
	public void lowMemoryFreesTheOtherSearches() {
		start();
		SearchSession tops = search("tops");
		SearchSession pants = search("pants");
		// After searches for "tops" and then "pants", low memory empties the "tops" results and
		// keeps those of "pants".
		activity.handleLowMemory();
		assertEquals(0, tops.getResults().size());
		assertTrue(pants.getResults().size() > 0);
	}

	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/**
	 * ScheduledThreadPoolExecutor keeps RunnableScheduledFuture wrappers in its queue; only the
	 * repeating ones are counted, so one-shot tasks waiting there do not change the total.
	 */
	private int periodicTasks() throws Exception {
		Field field = BackendManager.class.getDeclaredField("scheduler");
		field.setAccessible(true);
		int count = 0;
		for (Runnable task : ((ScheduledThreadPoolExecutor) field.get(activity.getBackendManager())).getQueue()) {
			count += ((RunnableScheduledFuture<?>) task).isPeriodic() ? 1 : 0;
		}
		return count;
	}
}

/*
 * Tests the activity's debug hooks: key shortcuts and a banner that appear only in DEBUG mode, a
 * shift, left bracket and Back sequence that force-closes a dialog, the dialogs demo mode, and the
 * stress mode turned on by the "shop.stress" system property. Each test sets the global mode or
 * property before start(), so the activity it builds runs under them. Keys go either to the
 * activity through AppTest's key helper or to a dialog window through press.
 */
package com.valrato.android.shopapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valrato.android.R;
import com.valrato.android.shopapp.api.request.cart.AddCartItemRequest;
import com.valrato.android.shopapp.context.ContextType;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.FAQScreen;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DebugHooksTest extends AppTest {

	/**
	 * GlobalContext.contextType and the system property are process-wide, so without this reset a
	 * DEBUG or stress setting would carry into every later test.
	 */
	@After
	public void backToLive() {
		GlobalContext.contextType = ContextType.LIVE;
		System.clearProperty("shop.stress");
	}

	@Test
	public void debugKeysAndBannerInDebugMode() throws Exception {
		GlobalContext.contextType = ContextType.DEBUG;
		start();
		TextView banner = (TextView) activity.findViewById(R.id.twice_activity_debug_notification);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Debug On (MODE=DEBUG)", banner.getText().toString());

		CartModel cart = cart();
		// A cart item is needed first: keys 3 and 4 then act on a cart that holds something.
		new AddCartItemRequest(activity.getBackendManager(), cart, freeItem()).execute(null);
		waitUntil(() -> cart.getItemCount() == 1);
		key(KeyEvent.KEYCODE_3);
		// Key 3 should move the cart expiration to about 1,000,000 ms from now; a 10,000 ms margin
		// covers the time spent waiting.
		waitUntil(() -> Math.abs(cart.getExpiration() - System.currentTimeMillis() - 1000000) < 10000);
		key(KeyEvent.KEYCODE_4);
		waitUntil(() -> isRequested(DialogType.RESTORECART));

		// Keys 0, 2 and 1 log in, log the signed-in status, and log out, and each leaves a toast
		// or a log line to check.
		key(KeyEvent.KEYCODE_0);
		waitUntil(() -> "Logged In".equals(ShadowToast.getTextOfLatestToast()));
		key(KeyEvent.KEYCODE_2);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("logged in status: true")));
		key(KeyEvent.KEYCODE_1);
		waitUntil(() -> "Logged Out".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(account().isSignedIn());

		// Key 6 writes a cache dump to System.err, so stderr is sent to a buffer and put back in
		// finally, even if the key press throws.
		PrintStream err = System.err;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		System.setErr(new PrintStream(dump, true));
		try {
			key(KeyEvent.KEYCODE_6);
		} finally {
			System.setErr(err);
		}
		assertTrue(dump.toString().contains("StoreItemPhotoLRUCache Debugging Dump"));

		// Inside a dialog the keys reach the activity with the debug keys off.
		FrameFragment frame = shown(openPage(DialogType.FAQ, FAQScreen.class, new Bundle()));
		press(frame.getDialog(), KeyEvent.KEYCODE_8);
		assertFalse(isRequested(DialogType.SIGNIN));
		// The same key sent to the activity itself does request the sign-in dialog.
		key(KeyEvent.KEYCODE_8);
		assertTrue(isRequested(DialogType.SIGNIN));
	}

	@Test
	public void debugKeysAndBannerNeedDebugMode() throws Exception {
		// No mode is set here, so the activity runs in the LIVE mode that backToLive leaves.
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.twice_activity_debug_notification).getVisibility());
		key(KeyEvent.KEYCODE_8);
		assertFalse(isRequested(DialogType.SIGNIN));
	}

	@Test
	public void shiftBracketBackForceClosesADialog() throws Exception {
		start();
		FrameFragment frame = shown(openPage(DialogType.FAQ, FAQScreen.class, new Bundle()));
		View topic = frame.getView().findViewById(R.id.ui_dialogs_faq_buying_button);
		tap(topic);
		// A plain Back from a FAQ topic returns to the FAQ main page and leaves the dialog open.
		press(frame.getDialog(), KeyEvent.KEYCODE_BACK);
		waitUntil(() -> frame.getView().findViewById(R.id.ui_dialogs_faq_main_page_links) != null
				&& frame.getView().findViewById(R.id.ui_dialogs_faq_main_page_links).getVisibility() == View.VISIBLE);
		assertTrue(dialogs().isShowing(DialogType.FAQ));
		tap(frame.getView().findViewById(R.id.ui_dialogs_faq_buying_button));
		Dialog dialog = frame.getDialog();
		// Shift, then left bracket, then Back closes the whole FAQ dialog and leaves the wind-down
		// notice underneath.
		press(dialog, KeyEvent.KEYCODE_SHIFT_LEFT);
		press(dialog, KeyEvent.KEYCODE_LEFT_BRACKET);
		press(dialog, KeyEvent.KEYCODE_BACK);
		waitUntil(() -> !dialogs().isShowing(DialogType.FAQ));
		assertTrue(dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
	}

	@Test
	public void dialogsDemoRequestsEveryDialogInTurnAndUnlocksAfterItsLast() throws Exception {
		GlobalContext.contextType = ContextType.DIALOGDEMO;
		start();
		if (dialogs().isShowing(DialogType.APP_INFO)) {
			// The first TwiceActivity of the process: its onStart has shown the demo already.
			finish();
			start();
		}
		new DialogsDemo(activity).showDialogsDemo();
		// The demo locks the dialogs manager while it steps through the types, and requests
		// APP_INFO before MODAL_ALERT.
		assertTrue(dialogs().isLocked());
		waitUntil(() -> isRequested(DialogType.APP_INFO));
		assertFalse(isRequested(DialogType.MODAL_ALERT));
		waitUntil(() -> !dialogs().isLocked());
		// Every type ordered after WINDDOWN_NOTICE_HACK must have been requested, except
		// LOWEST_PRIORITY and USER_OFFLINE.
		for (DialogType type : DialogType.values()) {
			if (type.ordinal() > DialogType.WINDDOWN_NOTICE_HACK.ordinal() && type != DialogType.LOWEST_PRIORITY
					&& type != DialogType.USER_OFFLINE) {
				assertTrue(type.toString(), isRequested(type));
			}
		}
		assertTrue(dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
	}

	@Test
	public void stressModeTogglesDialogsAndOrientation() throws Exception {
		System.setProperty("shop.stress", "true");
		start();
		// Stress mode should raise an alert and then turn the requested orientation to landscape
		// and back to portrait.
		waitUntil(() -> isRequested(DialogType.MODAL_ALERT));
		waitUntil(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		waitUntil(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Only an ACTION_DOWN event is sent. The 100 ms idle lets the dialog's handlers run before the
	 * test checks the result.
	 */
	private static void press(Dialog dialog, int keyCode) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(100);
	}
}

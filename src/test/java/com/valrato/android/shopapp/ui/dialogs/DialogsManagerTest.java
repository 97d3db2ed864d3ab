/*
 * Checks how the dialogs manager orders and gates dialog requests. A request stays pending until
 * it outranks the frame on top. Hiding a dialog or locking the manager drops pending requests.
 * DialogType's declaration order is the rank, and a lower ordinal wins. The tests drive a started
 * app through AppTest's helpers and poll with idle and waitUntil, because a launch happens on a
 * later poll of the manager, not at the request.
 */
package com.valrato.android.shopapp.ui.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;

import org.junit.Test;

public class DialogsManagerTest extends AppTest {

	@Test
	public void aRequestLaunchesOverTheTopFrameOnlyIfItOutranksIt() throws Exception {
		// After start the wind-down notice is up, and it is first in the order, so nothing can
		// launch over it.
		start();
		// nothing outranks the notice: FAQ waits behind it
		dialogs().requestShow(DialogType.FAQ);
		// One second of idle gives the manager time to poll, and afterwards FAQ must still be only
		// requested.
		idle(1000);
		assertTrue(isRequested(DialogType.FAQ));
		// over a page of lower rank than FAQ, the next poll launches FAQ on top
		openPage(DialogType.APP_INFO, AppInfoScreen.class, new Bundle());
		waitUntil(() -> dialogs().isShowing(DialogType.FAQ));
		assertSame(FAQScreen.class, top().getContents().getCurrentPage());
		// SIGNIN ranks below FAQ and waits; once FAQ is hidden it outranks APP_INFO, back on top
		dialogs().requestShow(DialogType.SIGNIN);
		idle(1000);
		assertTrue(isRequested(DialogType.SIGNIN));
		dialogs().requestHide(DialogType.FAQ);
		// Both conditions sit in one wait, because SIGNIN can only launch once FAQ's frame is
		// gone.
		waitUntil(() -> !dialogs().isShowing(DialogType.FAQ) && dialogs().isShowing(DialogType.SIGNIN));
		// APP_INFO was never hidden, so it stays showing under SIGNIN.
		assertTrue(dialogs().isShowing(DialogType.APP_INFO));
	}

	@Test
	public void hidesAndLocksDropRequests() throws Exception {
		start();
		dialogs().requestShow(DialogType.SIGNIN);
		dialogs().requestHide(DialogType.SIGNIN);
		// A hide removes a pending request too, not only a shown frame.
		assertFalse(isRequested(DialogType.SIGNIN));
		dialogs().setLocked(true);
		dialogs().requestShow(DialogType.FAQ);
		// While the manager is locked, a request is not recorded at all rather than deferred.
		assertFalse(isRequested(DialogType.FAQ));
		dialogs().setLocked(false);
		// a request for what already shows changes nothing
		dialogs().requestShow(DialogType.WINDDOWN_NOTICE_HACK);
		assertFalse(isRequested(DialogType.WINDDOWN_NOTICE_HACK));
	}

	@Test
	public void priorityOrderPutsTheNoticeFirstAndEachDialogAboveWhatOpensIt() {
		// values() returns the constants in declaration order, so an index here equals the
		// ordinal, which is the rank.
		DialogType[] order = DialogType.values();
		assertSame(DialogType.WINDDOWN_NOTICE_HACK, order[0]);
		assertSame(DialogType.MODAL_ALERT, order[1]);
		assertSame(DialogType.LOWEST_PRIORITY, order[order.length - 1]);
		// a dialog opened from another one, or by the cart timer over any, must outrank it
		DialogType[][] aboveBelow = {
				{DialogType.BILLING, DialogType.CHECKOUT}, {DialogType.SECURITY_CODE_HELP, DialogType.BILLING},
				{DialogType.REPLACECOUPONCONFIRM, DialogType.BILLING}, {DialogType.EXTENDCART, DialogType.CHECKOUT},
				{DialogType.RESTORECART, DialogType.CHECKOUT}, {DialogType.USER_OFFLINE, DialogType.CHECKOUT}};
		for (DialogType[] pair : aboveBelow) {
			// A smaller ordinal is the higher rank; for example BILLING must be declared before
			// CHECKOUT.
			assertTrue(pair[0] + " over " + pair[1], pair[0].ordinal() < pair[1].ordinal());
		}
	}
}

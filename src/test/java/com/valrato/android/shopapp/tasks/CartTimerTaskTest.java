/*
 * Checks CartTimerTask's countdown text and the cart dialogs it asks for, using a CartModel
 * subclass whose expiration the test sets relative to now. Formatting needs no activity; the
 * dialog checks start one so the task can reach the dialogs manager.
 */
package com.valrato.android.shopapp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;

import org.junit.Test;

/** The cart timer's text and the extend / restore dialogs it asks for. */
public class CartTimerTaskTest extends AppTest {

	/** A held (non-empty) cart whose expiration the test sets. */
	static class HeldCart extends CartModel {
		/**
		 * Both constructor arguments are null; only the expiration matters to the timer.
		 */
		HeldCart(long millisLeft) {
			super(null, null);
			expireIn(millisLeft);
		}

		void expireIn(long millisLeft) {
			expiration = System.currentTimeMillis() + millisLeft;
		}
	}

	private static String timer(long millisLeft) {
		return new CartTimerTask(null, new HeldCart(millisLeft)).formatCartTimer();
	}

	@Test
	public void timerRoundsToTheSecondBetween0000And9959() {
		// The time is rounded to the nearest second: 61700 ms is 61.7 s, shown as 01:02, and 61300
		// ms is shown as 01:01. A past expiration shows 00:00, 200 minutes clamp to 99:59, and a
		// plain CartModel never given an expiration shows nothing.
		assertEquals("01:02", timer(61700));
		assertEquals("01:01", timer(61300));
		assertEquals("00:00", timer(-5000));
		assertEquals("99:59", timer(200L * 60 * 1000));
		assertEquals("", new CartTimerTask(null, new CartModel(null, null)).formatCartTimer());
	}

	/**
	 * Four minutes left (240000 ms) asks for EXTENDCART once. After it is hidden, neither another
	 * run nor a new task built with the old one as third argument asks again. Moving out to six
	 * minutes and back in asks again, and an expired cart drops the extend request and asks for
	 * RESTORECART.
	 */
	@Test
	public void extendIsAskedOncePerEntryIntoTheLastFiveMinutesAndRestoreOnceExpired() throws Exception {
		start();
		HeldCart cart = new HeldCart(240000);
		CartTimerTask task = new CartTimerTask(activity, cart);
		task.run();
		assertTrue(isRequested(DialogType.EXTENDCART));
		dialogs().requestHide(DialogType.EXTENDCART);
		task.run();
		new CartTimerTask(activity, cart, task).run();
		assertFalse(isRequested(DialogType.EXTENDCART));
		cart.expireIn(360000);
		task.run();
		assertFalse(isRequested(DialogType.EXTENDCART));
		cart.expireIn(240000);
		task.run();
		assertTrue(isRequested(DialogType.EXTENDCART));
		cart.expireIn(-1000);
		task.run();
		assertFalse(isRequested(DialogType.EXTENDCART));
		assertTrue(isRequested(DialogType.RESTORECART));
	}
}

/*
 * Runs as a periodic tick that keeps the cart UI current: it formats the remaining cart time,
 * broadcasts it, and asks the dialogs manager to show or hide dialogs based on cart expiry,
 * connection state and a pending install promo. It also drains queued backend requests and
 * recorded events on the UI thread, then checks heap usage. The flags promoShown and
 * extendCartShown carry edge-detection state between ticks. A replacement task can inherit them
 * through the constructor, so dialogs already requested are not requested again. Any exception
 * during a tick is logged and ends only that tick.
 */
package com.valrato.android.shopapp.tasks;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class CartTimerTask implements Runnable {
	protected final TwiceActivity activity;
	protected final CartModel state;
	/**
	 * Set once the install promo has been requested; nothing in this class resets it.
	 */
	protected boolean promoShown = false;
	/**
	 * Holds the previous tick's "expires within five minutes" result, so EXTENDCART is requested
	 * only when that result turns from false to true.
	 */
	protected boolean extendCartShown = false;
	/**
	 * Previous tick's low-memory result; unlike the dialog flags it is not copied from an earlier
	 * task.
	 */
	private boolean lowMemory = false;

	/**
	 * Passing a previous task copies its dialog flags; null starts with both flags false.
	 */
	public CartTimerTask(TwiceActivity activity, CartModel state, CartTimerTask from) {
		super();
		this.activity = activity;
		this.state = state;
		if (from != null) {
			promoShown = from.promoShown;
			extendCartShown = from.extendCartShown;
		}
	}

	public CartTimerTask(TwiceActivity activity, CartModel state) {
		this(activity, state, null);
	}

	/**
	 * Returns "" for an empty cart, otherwise the remaining time as mm:ss. Past expiries clamp to
	 * 00:00 and milliseconds round half up, e.g. 125600 ms gives 125 s plus a 600 ms remainder, so
	 * 126 s, shown as "02:06".
	 */
	protected String formatCartTimer() {
		if (state.isEmptyCart()) {
			return "";
		}
		final long rawDelta = state.getExpiration() - System.currentTimeMillis();
		final long delta = rawDelta < 0L ? 0L : rawDelta;
		long toSecondsBase = delta % (1000L);
		long deltaInSeconds = delta / 1000L;
		if (toSecondsBase >= 500L) {
			deltaInSeconds += 1L;
		}
		// The display never goes beyond 99:59
		if ((deltaInSeconds) > (99L * 60L) + 59L) {
			deltaInSeconds = (99L * 60L) + 59L;

		}

		long displayedSeconds = deltaInSeconds % 60L;
		long displayedMinutes = deltaInSeconds / 60L;

		// Minutes are capped at 99 above, so two digits always suffice.
		String itemLevelString = String.format("%02d", displayedMinutes) + ":" + String.format("%02d", displayedSeconds);

		return itemLevelString;
	}

	@Override
	public void run() {
		try {
			final Date date = Calendar.getInstance().getTime();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date liveUntil;

			liveUntil = dateFormat.parse("2015-07-31");
			// Once the cut-off date has passed, show the wind-down notice
			if (liveUntil.before(date)) {
				UIRun.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.WINDDOWN_NOTICE_HACK);
					}
				});
			}
			if (GlobalContext.getInstance().isStressMode()) {
				// Randomly toggles dialogs and orientation to exercise the UI
				UIRun.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final DialogsManager dialogsManager = activity.getUIManager().getDialogsManager();
						final Bundle bundle = new Bundle();
						final String message = "test" + Math.random();
						bundle.putString("bundle_message", message);
						if (Math.random() < 0.5) {
							dialogsManager.requestHide(DialogType.MODAL_ALERT);
						} else {
							dialogsManager.requestShow(DialogType.MODAL_ALERT, bundle);
						}
						if (Math.random() < 0.3) {
							dialogsManager.requestShow(DialogType.INSTALLPROMO);
						} else if (Math.random() < 0.3) {
							dialogsManager.requestHide(DialogType.INSTALLPROMO);
						}
						if (Math.random() < 0.4) {
							if (Math.random() < 0.5) {
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							} else {
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
						}
					}
				});
			}
			// True for a non-empty, unexpired cart whose expiry falls within the next 300000 ms
			// (five minutes).
			final boolean cartState = (!state.isEmptyCart() && !state.isExpired() && state.getExpiration() < System.currentTimeMillis() + (5L * 60L * 1000L));
			// Equivalent to cartState && !extendCartShown, the rising edge.
			if (extendCartShown != cartState && cartState) {
				activity.getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.EXTENDCART);
			}
			extendCartShown = cartState;

			// Runs on every tick while the non-empty cart stays expired, not only on the first.
			if (!state.isEmptyCart() && state.isExpired()) {
				activity.getUIManager().getDialogsManager().requestHide(DialogsManager.DialogType.EXTENDCART);
				activity.getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.RESTORECART);
			}

			final String cartTimer;

			cartTimer = formatCartTimer();

			// Broadcast even when empty, so listeners receive "" for an empty cart.
			activity.getUIManager().getEventBus().broadcastEvent(EventBus.EventType.CART_TIMER_CHANGE, cartTimer);
			// Follows the current connection state each tick, hiding the dialog once back online.
			if (activity.getBackendManager().getConnectionManager().isOffline()) {
				activity.getUIManager().getDialogsManager().requestShow(DialogType.USER_OFFLINE);
			} else {
				activity.getUIManager().getDialogsManager().requestHide(DialogType.USER_OFFLINE);
			}
			UIRun.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Error requests become titled alerts with their detail; all others become
					// plain messages.
					final Collection<BackendRequest> errors = activity.getBackendManager().drainPendingRequests();
					for (BackendRequest e : errors) {
						if (e.isError()) {
							activity.showAlertWithTitle(e.getMessage(), e.getDetail());
						} else {
							activity.showMessage(e.getMessage());
						}
					}
				}
			}, true, false);

			final BackendManager backendManager = activity.getBackendManager();
			final EventBus eventBus = activity.getUIManager().getEventBus();
			// Recorded events are forwarded only when both objects exist.
			if (backendManager != null && eventBus != null) {
				UIRun.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						backendManager.broadcastRecordedEvents(eventBus);
					}
				}, true, false);
			}
			// The promo is skipped while the UI is in a directed activity and is requested at most
			// once per promoShown lifetime.
			if (!activity.getUIManager().isDirectedActivity()) {
				if (activity.getBackendManager().getAccountModel().isInstallPromoPending() && !promoShown) {
					// Show the promo only once
					activity.getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.INSTALLPROMO);
					promoShown = true;
				}
			}
			// Last step, so an exception earlier in the tick skips the memory check.
			this.checkMemory();
		} catch (Exception e) {
			AppLog.dumpThrowable(e);
		}

	}

	/**
	 * Available heap is max minus (total minus free). At or below 5% it counts as low, and
	 * handleLowMemory fires only on the transition into low. For example, max 256 MB with 245 MB
	 * used leaves 11 MB, and 100*11/256 = 4, so memory is low.
	 */
	public void checkMemory() {
		Runtime rt = Runtime.getRuntime();
		long actualMemUsed = rt.totalMemory() - rt.freeMemory();
		long available = rt.maxMemory() - actualMemUsed;
		int percentAvailable = (int) (100L * available / rt.maxMemory());
		boolean lowMemory = percentAvailable <= 5;
		if (!this.lowMemory && lowMemory) {
			activity.handleLowMemory();
		}
		this.lowMemory = lowMemory;
	}

}

/*
 * Turns a finished ItemRequest into one UI-thread call: it checks the request succeeded, takes its
 * item, and posts an ItemDelivery that hands the item to the listener, or posts onFailure instead.
 * The checks and the result read run on the calling thread; only the listener and onFailure run on
 * the UI thread.
 */
package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.ItemRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.UIRun;

class SingleShopItemCallback
implements Runnable {
	final BackendManager backendManager;
	/**
	 * Posted unchanged to the UI thread whenever the item cannot be delivered.
	 */
	private final Runnable onFailure;
	private final ItemRequest itemRequest;
	private final ResultListener listener;

	SingleShopItemCallback(BackendManager backendManager, ItemRequest itemRequest, Runnable onFailure, ResultListener listener) {
		this.backendManager = backendManager;
		this.itemRequest = itemRequest;
		this.onFailure = onFailure;
		this.listener = listener;
	}

	/**
	 * Exactly one outcome is posted to the UI thread: the listener with the item, or onFailure.
	 * Any exception here, including from assertTrue or toResult, leads to onFailure.
	 */
	@Override
	public void run() {
		try {
			AppLog.assertTrue(this.itemRequest.getState() == RequestState.SUCCESS);
			ShopItem item = this.itemRequest.toResult();
			// A null result is turned into an exception so it takes the onFailure path.
			if (item == null) {
				throw new NullPointerException("result was null");
			}
			// Only builds and posts the delivery; the listener is not called until the UI thread
			// runs it.
			UIRun.runOnUiThread(new ItemDelivery(this, this.listener, item));
		}
		catch (Throwable e) {
			UIRun.runOnUiThread(this.onFailure);
		}
	}

	static class ItemDelivery
	implements Runnable {
		final SingleShopItemCallback outer;
		private final ShopItem item;
		private final ResultListener listener;

		ItemDelivery(SingleShopItemCallback outer, ResultListener listener, ShopItem item) {
			this.outer = outer;
			this.listener = listener;
			this.item = item;
		}

		@Override
		public void run() {
			// Runs on the UI thread, posted by SingleShopItemCallback only after a non-null result.
			this.listener.onResult(this.item);
		}
	}
}

package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.search.ShopItem;

class BackendManager$9$1
implements Runnable {
	final SingleShopItemCallback outer;
	private final ShopItem item;
	private final ResultListener listener;

	BackendManager$9$1(SingleShopItemCallback outer, ResultListener listener, ShopItem item) {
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

package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.search.ShopItem;

class BackendManager$9$1
implements Runnable {
	final BackendManager$9 outer;
	private final ShopItem item;
	private final ResultListener listener;

	BackendManager$9$1(BackendManager$9 outer, ResultListener listener, ShopItem item) {
		this.outer = outer;
		this.listener = listener;
		this.item = item;
	}

	@Override
	public void run() {
		// Runs on the UI thread, posted by BackendManager$9 only after a non-null result.
		this.listener.onResult(this.item);
	}
}

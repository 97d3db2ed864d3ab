package com.valrato.android.shopapp;

import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.search.ShopItem;

/**
 * Shows the item loaded for an item deep link.
 */
class TwiceActivity$2 implements ResultListener {
	final TwiceActivity activity;

	
	TwiceActivity$2(final TwiceActivity activity){
		this.activity = activity;
	}

	@Override
	public void onResult(final ShopItem result) {

		activity.uiManager.showItem(result);
		
	}
}

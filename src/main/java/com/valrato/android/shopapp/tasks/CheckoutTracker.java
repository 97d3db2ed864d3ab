package com.valrato.android.shopapp.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.search.ShopItem;

import java.util.List;

/**
 * Base tracker whose hooks do nothing, used directly on test runs. BackendManager uses
 * LiveCheckoutTracker otherwise.
 */
public class CheckoutTracker {

	public CheckoutTracker(BackendManager manager, Context context) {
	}
	
	/**
	 * Always returns false in this base class.
	 */
	public boolean startApp() {
		return false;
	}
	
	public boolean beginSession2() {
		return false;
	}

	public void endSession() {
	}
	
	/**
	 * Returns null in this base class.
	 */
	public CookieRequest getGateway() {
		return null;
	}

	public void onAdvertiserIdLoaded() {
	}
	
	public void onAccountCreated(String userId){
	}
	
	public void onSignedIn(String userId){
	}
	
	public void onSearchEntered(String text){
	}
	
	public void onCategoryViewed(String categoryName){
	}
	
	public void onItemAddedToCart(ShopItem product){
	}
	
	public void onItemRemovedFromCart(ShopItem product){
	}
	
	public void onItemViewed(ShopItem product){
	}
	
	public void onPurchaseCompleted(int cartTotal, int itemCount, String currencyCode,
			String paymentMethod, boolean firstPurchase, List<Integer> productIds) {
	}
	
	public void stopApp() {
	}

	public void onActivityResult2(Activity activity, int requestCode,
			int responseCode, Intent data) {
	}	
}

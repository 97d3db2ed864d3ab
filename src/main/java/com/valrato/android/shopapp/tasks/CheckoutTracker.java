package com.valrato.android.shopapp.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.search.ShopItem;

import java.util.List;

/**
 * Base tracker whose hooks do nothing, used directly on test runs. BackendManager uses
 * AnalyticsTracker otherwise.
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
	
	public boolean beginSession() {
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
	
	/**
	 * Called after sign-out with the user's key, to drop what the tracker keeps for that user.
	 * Neither this class nor AnalyticsTracker keeps per-user data, so there is nothing to drop.
	 */
	public void clearUserData(String key){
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
	
	public void onPurchaseCompleted(int itemCount, int purchasePriceInCents, String orderId,
			String email, boolean isRepeat, List<Integer> catalogNumbers) {
	}
	
	public void stopApp() {
	}

	public void onActivityResult(Activity activity, int requestCode,
			int responseCode, Intent data) {
	}	
}

/*
 * Receives thumbnail results for one StoreItemImageView and either shows each bitmap or checks it
 * back in to the ThumbnailManager. beginRequest raises the owner's minAcceptableRequestId. Any
 * result with a lower id, or one that arrives while the owner is detached or has no prefs, is
 * returned through checkInThumb instead of being displayed. Accepted bitmaps are posted to the UI
 * thread, and requestCompleted schedules a retry after RETRY_THUMBNAIL_INTERVAL for a request that
 * did not succeed. All of these read and write the owner's fields while holding the owner's lock.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.graphics.Bitmap;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.image.ImageRequestCallback;
import com.valrato.android.shopapp.image.ThumbnailManager;
import com.valrato.android.shopapp.ui.UIRun;

class ImageReceiver implements ImageRequestCallback {
	final StoreItemImageView owner;
	
	ImageReceiver(StoreItemImageView pOwner) {
		owner = pOwner;
	}
	
	@Override
	public void receiveRequestedBitmap(final Bitmap bitmap, final String thumbnailName, final ThumbnailManager manager, final int requestID) {
		AppLog.assertTrue(bitmap != null);
		AppLog.assertTrue(owner.itemPhotoManager == manager);
		// A quick check without the lock, so stale results give their thumbnail back at once.
		if ((owner.detached) || (requestID < owner.minAcceptableRequestId) || (owner.photoPrefs == null)) {
			manager.checkInThumb(thumbnailName);
			return;
		}
		
		synchronized (owner) {
			if ((owner.photoPrefs != null) && (owner.lastRequestedPhotoPrefs.isPrepared())) {
				int bw = owner.lastRequestedPhotoPrefs.getPreparedTargetWidth();
				int bh = owner.lastRequestedPhotoPrefs.getPreparedTargetHeight();
			}
		}
		
		//Recheck under the lock, then post the bitmap to the UI thread
		synchronized (owner) {
			// Checked again under the lock because a newer request may have begun since the first
			// check.
			if ((owner.detached) || (requestID < owner.minAcceptableRequestId) || (owner.photoPrefs == null)) {
				manager.checkInThumb(thumbnailName);
				return;
			}
			
			final Runnable checkIn = new Runnable() {
				@Override
				public void run() {
					manager.checkInThumb(thumbnailName);
				}
			};
			AppLog.assertTrue(UIRun.postGuaranteed(new Runnable() {
				@Override
				public void run() {
					synchronized (owner) {
						// The id is checked again on the UI thread. For example, if result 5 is
						// posted and beginRequest(6) then runs, 5 is checked in instead of
						// displayed.
						if (requestID >= owner.minAcceptableRequestId) owner.setDispItemBitmap(bitmap, thumbnailName);
						else checkIn.run();
					}
				}
			}, checkIn, false));
		}
	}
	
	
	@Override
	public void requestCompleted(final ThumbnailManager manager, final boolean useOnSuccess, final int requestID) {
		// Only a request that failed and is still current schedules a retry.
		if (!useOnSuccess && requestID >= owner.minAcceptableRequestId) {
			UIRun.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (owner) {
						// A newer request during the delay makes this retry unnecessary.
						if (requestID >= owner.minAcceptableRequestId) {
							AppLog.log("Retrying Thumbnail", LogLevel.TWO);
							owner.requestThumbnailUpdate();
						}
					}
				}
			}, StoreItemImageView.RETRY_THUMBNAIL_INTERVAL);
		}
	}
	
	
	@Override
	public void beginRequest(ThumbnailManager manager, int requestID) {
		synchronized (owner) {
			// Math.max keeps the minimum from moving backwards. Begins for 7 and then 6 leave it
			// at 7.
			owner.minAcceptableRequestId = Math.max(owner.minAcceptableRequestId, requestID);
		}		
	}
}

package com.valrato.android.shopapp.image;

import android.graphics.Bitmap;

/**
 * Notifies the listener when the image has loaded successfully.
 */
public interface ImageRequestCallback {

    /**
     * requestIndex ties each later callback to its request. requestCompleted also fires after
     * cancellation, and its flag is true once any bitmap was delivered, even just the thumbnail.
     */
    void beginRequest(ThumbnailManager thumbCache, int requestIndex);

    // Indicates that an image has loaded successfully, and hands a copy reference to the listener callback.
    // If multiple callbacks are made, it is because the thumbnail was delivered as well in order to minimize
    // the loading transition time.
    void receiveRequestedBitmap(Bitmap image, String photoKey, ThumbnailManager thumbCache, int requestIndex);

    // Indicates that an image has loaded or failed, and we should clear any UI related to loading.
    void requestCompleted(ThumbnailManager thumbCache, boolean successful, int requestIndex);
}

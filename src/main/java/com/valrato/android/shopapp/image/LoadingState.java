/*
 * Holds a synchronized flag, true from construction, that the photo cache flips while it checks
 * memory, reads disk and decodes.
 */
package com.valrato.android.shopapp.image;

public class LoadingState {

  final StoreItemPhotoLRUCache cache;
  private boolean isLoading;

  public LoadingState(StoreItemPhotoLRUCache cache) {
    this.cache = cache;
    this.isLoading = true;
  }

  public synchronized boolean isLoading() {
    return isLoading;
  }

  final synchronized void setLoading(boolean isLoading) {
    this.isLoading = isLoading;
  }

}

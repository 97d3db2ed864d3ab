/*
 * Serves thumbnail requests for callbacks from a shared StoreItemPhotoLRUCache. requestThumbnail
 * first looks for a cached bitmap at the requested size or at the larger sizes its walk covers. A
 * hit is delivered at once; a miss starts an ImageLoadTask and schedules a timeout watchdog.
 * pendingRequests holds at most one task per callback, and each new request cancels that
 * callback's previous one. Bitmaps handed out stay checked out in the cache until checkInThumb;
 * tearDown cancels all requests, stops the pool and clears the cache.
 */
package com.valrato.android.shopapp.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailManager {
  /**
   * Request ids rise from 0; nextRequestId hands them out under the lock.
   */
  int requestCounter = 0;
  protected HashMap<ImageRequestCallback, ImageLoadTask> pendingRequests = new HashMap<ImageRequestCallback, ImageLoadTask>();
  boolean tornDown = false;

  protected final BackendManager backendManager;
  protected StoreItemPhotoLRUCache photoCache;
  protected final ExecutorService executor;

  public ThumbnailManager(BackendManager backendManager) {
    this.backendManager = backendManager;
    int maxBytes = GlobalContext.getInstance().getPhotoCacheLimit();

    photoCache = new StoreItemPhotoLRUCache(backendManager, maxBytes);

    if (android.os.Build.VERSION.SDK_INT >= 11) {
      int poolSize = backendManager.getContext().getResources().getInteger(R.integer.thumbnail_loader_thread_count);
      executor = Executors.newFixedThreadPool(poolSize);

    } else {
      // Below API 11, tasks run through AsyncTask.execute and no pool exists, which is why
      // tearDown checks for null.
      executor = null;
    }
  }

  public synchronized int nextRequestId() {
    return requestCounter ++;
  }

  /**
   * @return the request index, or -1 if the manager has been torn down.
   */
  public int requestThumbnail(ImageRequestCallback callback, PhotoPrefs item) {
    if (tornDown) {
      AppLog.error("Attempting to get a thumbnail from a tornDown PhotoManager");
      return -1;
    }

    // Work out the string Id.
    item.prepare(backendManager);
    // Cancels any earlier task for this callback before the new id is issued.
    cancelRequest(callback);
    final int requestIndex = nextRequestId();
    callback.beginRequest(this, requestIndex);

    if (item.getStoreItemPhotoSizeType() == PhotoSizeType.NONE) {
      callback.requestCompleted(this, false, requestIndex);
      return requestIndex;
    }

    PhotoSizeType trySizeType;
    if (item.oversamples()) {
      // Oversampling photos start from the second largest size.
      trySizeType = PhotoSizeType.UNBOUNDED_SIZE.previous();
    } else {
      trySizeType = item.getStoreItemPhotoSizeType();
    }

    // Walks through previous() sizes while their width is at least the requested width. A hit is
    // checked out in the cache and delivered before this method returns.
    while (trySizeType.pixelWidth >= item.getStoreItemPhotoSizeType().pixelWidth) {
      String photoId = item.getPhotoKeyFor(trySizeType);

      Bitmap bitmap = photoCache.getBitmap(photoId);
      if (bitmap != null) {
        callback.receiveRequestedBitmap(bitmap, photoId, this, requestIndex);
        callback.requestCompleted(this, true, requestIndex);
        return requestIndex;
      }

      trySizeType = trySizeType.previous();
    }

    final ImageLoadTask task = new ImageLoadTask(this, callback, item, requestIndex);
    pendingRequests.put(callback, task);
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      task.executeOnExecutor(executor);
    } else {
      task.execute();
    }

    // Report and cancel the task if it is still running after the timeout.
    // Fires after twice the connect timeout. Only a task still RUNNING is reported, with its
    // worker's stack, and then cancelled.
    backendManager.scheduleDelayed(new Runnable() {
      public void run() {
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
          Exception timeout = new Exception("Thumbnail Timeout!");
          if (task.workerThread != null && task.workerThread.getStackTrace() != null) {
            timeout.setStackTrace(task.workerThread.getStackTrace());
          }
          AppLog.dumpThrowable(timeout);

          task.verbose = true;
          task.cancelRequest();
        }
      }
    }, GlobalContext.getInstance().getConnectTimeoutMs() * 2);

    return requestIndex;
  }

  /**
   * Runs the same cache walk without a callback or a load. It returns {photoId, bitmap}, the
   * reverse of loadThumbnail's order, and the bitmap stays checked out until checkInThumb.
   */
  public Object[] peekThumbnail(PhotoPrefs item) {
    if (tornDown) {
      AppLog.error("Attempting to get a thumbnail from a tornDown PhotoManager");
      return null;
    }

    // Work out the string Id.
    item.prepare(backendManager);

    if (item.getStoreItemPhotoSizeType() == PhotoSizeType.NONE) {
      return null;
    }

    PhotoSizeType trySizeType;
    if (item.oversamples()) {
      // Oversampling photos start from the second largest size.
      trySizeType = PhotoSizeType.UNBOUNDED_SIZE.previous();
    } else {
      trySizeType = item.getStoreItemPhotoSizeType();
    }

    while (trySizeType.pixelWidth >= item.getStoreItemPhotoSizeType().pixelWidth) {
      String photoId = item.getPhotoKeyFor(trySizeType);

      Bitmap bitmap = photoCache.getBitmap(photoId);
      if (bitmap != null) {
        return new Object[] { photoId, bitmap };
      }

      trySizeType = trySizeType.previous();
    }

    return null;
  }

  public void removeRequest(ImageRequestCallback callback, ImageLoadTask task) {
    // Compares identity, so an older task that finishes late cannot remove the newer task
    // registered for the same callback.
    if (pendingRequests.get(callback) == task) {
      pendingRequests.remove(callback);
    }
  }

  /**
   * Cancels a request.
   */
  public void cancelRequest(ImageRequestCallback callback) {
    ImageLoadTask task = pendingRequests.remove(callback);
    if (task != null) {
      task.cancelRequest();
    }
  }

  /**
   * Cancels all pending requests.
   */
  public void cancelAll() {
    // Copies the keys first, because cancelRequest removes entries from the map being iterated.
    ImageRequestCallback[] allRequests = pendingRequests.keySet().toArray(new ImageRequestCallback[0]);
    for (ImageRequestCallback request: allRequests) {
      cancelRequest(request);
    }
  }

  /**
   * @return Bitmap, photo ID.
   */
  protected Object[] loadThumbnail(PhotoPrefs item, LoadingState loadingState) {
    Bitmap bitmap = null;
    String photoId = "";

    // Tries disk from the second-largest size downward until a file loads or previous() returns
    // null, regardless of the size the item asks for.
    PhotoSizeType trySizeType = PhotoSizeType.UNBOUNDED_SIZE.previous();
    while ((trySizeType != null) && (bitmap == null)) {
      photoId = item.getPhotoKeyFor(trySizeType);
      bitmap = photoCache.loadFromDisk(photoId, loadingState);
      trySizeType = trySizeType.previous();
    }

    if (bitmap == null) {
      return null;
    }
    return new Object[] { bitmap, photoId };
  }

  public void checkInThumb(String thumbKey) {
    // Once torn down the cache has been cleared, so the key is no longer tracked.
    if (tornDown) {
      AppLog.error("Attempting to checkin thumbKey, but StoreSearchManager has been torn down.");
      return;
    }
    photoCache.checkIn(thumbKey);
  }

  public void trimCache() {
    photoCache.evictAll();
  }

  public void dumpCache() {
    // Frees every unreferenced entry before dumping.
    trimCache();
    photoCache.dump();
  }

  public void tearDown() {
    // Set first, so requests arriving during teardown return -1 or null.
    tornDown = true;
    cancelAll();
    if (executor != null) {
      executor.shutdown();
    }
    photoCache.clear();
  }

  public StoreItemPhotoLRUCache getPhotoCache() {
    return photoCache;
  }

  public void cancelPending() {
    cancelAll();
  }

  /**
   * Called when a new activity takes over a reused backend. The loader holds no activity: the old
   * one's requests were cancelled by cancelPending() and its views check their thumbnails in when
   * detached, so there is nothing to rebind.
   */
  public void reattach() {
  }

}

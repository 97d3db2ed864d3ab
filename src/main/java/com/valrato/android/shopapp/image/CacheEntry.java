/*
 * Tracks one cached bitmap with a reference count. checkOut raises the count and stamps lastUsed;
 * checkIn lowers it and, when it reaches zero, puts the entry on the owning cache's eviction
 * queue. The queue orders entries by queuedAt, so the cache polls the least recently used entry
 * first and frees it through recycle. A bad checkIn is logged along with the stack traces saved
 * when the entry last reached zero references or was recycled while still referenced.
 */
package com.valrato.android.shopapp.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;

class CacheEntry implements Comparable {

  final StoreItemPhotoLRUCache cache;

  long lastUsed;

  /**
   * True while the entry sits in cache.evictionQueue. queuedAt is its sort key and is copied from
   * lastUsed once, at queuing, because a PriorityQueue key must not change while the entry is
   * queued.
   */
  boolean queued;
  long queuedAt;
  int byteCount;
  int refCount;
  Bitmap bitmap;
  String photoKey;

  /**
   * Set when evicted from the cache.
   */
  boolean recycled;
  private Exception checkoutTrace;
  private Exception zeroRefTrace;

  @SuppressLint("NewApi")
  public CacheEntry(StoreItemPhotoLRUCache cache, String photoKey, Bitmap bitmap) {
    this.cache = cache;
    this.lastUsed = 0L;
    this.queued = false;
    this.queuedAt = 0L;
    this.refCount = 0;
    this.recycled = false;
    this.checkoutTrace = null;
    this.zeroRefTrace = null;

    AppLog.assertTrue(bitmap != null);

    this.lastUsed = System.currentTimeMillis();
    this.refCount = 0;
    this.photoKey = photoKey;
    this.bitmap = bitmap;

    if (Build.VERSION.SDK_INT >= 13) {
      // If we're on a later version of the API, set the byte count to be byte count.
      byteCount = bitmap.getByteCount();
    } else {
      // Pre-API-13 size estimate: for example, 400-byte rows times 100 rows gives 40,000 bytes.
      byteCount = bitmap.getRowBytes() * bitmap.getHeight();
    }
  }

  final synchronized void checkOut() {
    AppLog.assertTrue(! recycled);

    refCount ++;
    cache.drawLabel(bitmap, photoKey, "Refcount: "+refCount);

    lastUsed = System.currentTimeMillis();
  }

  final synchronized void checkIn() {

    // An unbalanced checkIn is only reported; the count and the queue stay untouched.
    if ((refCount <= 0) || (recycled)) {
      if (GlobalContext.getInstance().isDebugMode()) {
        AppLog.assertTrue(false);
      }

      AppLog.dumpThrowable(new Exception(
              "attempt to checkIn on invalid itemPhoto entry " + photoKey +
              " (" + refCount + ") " +
              "(" + recycled + ") " +
              "(" + (checkoutTrace != null) + ") " +
              "(" + (zeroRefTrace != null) + ")"
      ));

      if (checkoutTrace != null) {
        AppLog.dumpThrowable(checkoutTrace);
      }
      if (zeroRefTrace != null) {
        AppLog.dumpThrowable(zeroRefTrace);
      }
      return;
    }

    refCount --;
    cache.drawLabel(bitmap, photoKey, "Refcount: "+refCount);

    // An entry that is already queued stays where it is; the cache's evict drops it from the queue
    // if it has been checked out again.
    if ((refCount == 0) && (! queued)) {
      zeroRefTrace = new Exception("photoKey "+photoKey+" previously 0-ref'd here");
      queued = true;
      queuedAt = lastUsed;
      synchronized (cache) {
        cache.evictionQueue.add(this);
      }
    }

  }

  public synchronized void recycle() {
    if (! recycled) {
      if (refCount > 0) {
        AppLog.error("WARNING - freeing itemPhoto even though refcount > 0");
        checkoutTrace = new Exception("Premature ItemPhoto Release " + photoKey);
      }
      recycled = true;
      bitmap.recycle();
    }
  }

  @Override
  public int compareTo(Object anotherObject) {
    AppLog.assertTrue(queued);

    if (anotherObject instanceof CacheEntry) {
      long delta = queuedAt - ((CacheEntry) anotherObject).queuedAt;
      if (delta < 0) return -1;
      if (delta == 0) return 0;
      return 1;
    } else {
      return -1;
    }
  }
}

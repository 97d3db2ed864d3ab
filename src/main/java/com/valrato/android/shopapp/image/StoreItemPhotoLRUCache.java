/*
 * Keeps decoded photo bitmaps in memory under a byte budget, backed by per-key files in the
 * session store's "photos" cache. loadPhoto tries memory first, then disk through loadFromDisk,
 * then the item's own data stream. A fresh decode is stored by decodeAndStore and written to disk
 * in the background, with a length trailer that readCacheTrailer checks on the way back. Every
 * returned bitmap carries one CacheEntry checkout that the caller must release with checkIn;
 * entries at zero references wait in evictionQueue, and evict frees the oldest while usedBytes
 * exceeds maxBytes. In photo debug mode, bitmaps are tinted and labelled in place.
 */
package com.valrato.android.shopapp.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import com.valrato.android.common.util.ChecksumUtil;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.PriorityQueue;

public class StoreItemPhotoLRUCache {

  /**
   * Bytes appended after the payload to hold its length.
   */
  static final int TRAILER_SIZE = 4;

  BackendManager backendManager;
  int maxBytes;
  int usedBytes;
  /**
   * entries owns every live CacheEntry by key; evictionQueue holds those that reached zero
   * references, oldest queuedAt first.
   */
  HashMap<String, CacheEntry> entries;
  PriorityQueue<CacheEntry> evictionQueue;

  private static void setLoading(LoadingState loadingState, boolean isLoading) {
    if (loadingState != null) {
      loadingState.setLoading(isLoading);
    }
  }

  @SuppressLint("NewApi")
  private Bitmap decodeBitmap(byte[] bytes, int length) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inDither = false;
    // drawLabel and tintCorner paint onto the cached bitmap itself, which needs a mutable decode.
    if (GlobalContext.getInstance().isPhotoDebug()) {
      AppLog.assertTrue(Build.VERSION.SDK_INT >= 11);
      opts.inMutable = true;
    }

    try {
      return BitmapFactory.decodeByteArray(bytes, 0, length, opts);
    } catch (OutOfMemoryError oom) {
      AppLog.log("emergency evict cache", LogLevel.ONE);
      evict(true);
      throw new RuntimeException(oom);
    }
  }

  /**
   * Called by decodeAndStore with the cache lock held, after it has found the key absent. The new
   * entry starts checked out once for the caller, so trimToSize cannot evict it.
   */
  private synchronized CacheEntry putEntry(Bitmap bitmap, String photoKey) {
    AppLog.assertTrue(! entries.containsKey(photoKey));
    CacheEntry entry = new CacheEntry(this, photoKey, bitmap);
    entry.checkOut();
    entries.put(photoKey, entry);
    usedBytes += entry.byteCount;

    trimToSize();

    return entry;
  }

  private void trimToSize() {
    evict(false);
  }

  /**
   * Polls at most the queue's starting size. With evictAll false it stops once usedBytes is within
   * maxBytes: for example, with maxBytes 1000, usedBytes 1200 and 300-byte unreferenced entries,
   * it frees one entry and stops at 900.
   */
  private synchronized void evict(boolean evictAll) {
    int evictCount = 0;
    int queueSize = evictionQueue.size();
    for (int i = 0; i < queueSize; i ++) {
      if (! (evictAll || (usedBytes > maxBytes))) {
        break;
      }

      CacheEntry item = evictionQueue.poll();
      // Checked out again since it was queued; it leaves the queue and is requeued by its next
      // checkIn to zero.
      if (item.refCount != 0) {
        item.queued = false;
        continue;
      }

      entries.remove(item.photoKey);
      usedBytes -= item.byteCount;
      item.recycle();
      evictCount ++;
    }

    AppLog.log("StoreItemPhotoLRUCache: EVICTED "+evictCount+" (all=="+evictAll+")", LogLevel.TWO);
  }

  /**
   * A hit counts as a checkout that the caller must check in.
   */
  public synchronized Bitmap getBitmap(String photoKey) {
    CacheEntry entry = entries.get(photoKey);
    if (entry == null) {
      return null;
    }
    entry.checkOut();

    return tintCorner(entry.bitmap, Color.GREEN);
  }

  public Bitmap tintCorner(Bitmap bitmap, int color) {
    if (! GlobalContext.getInstance().isPhotoDebug()) {
      return bitmap;
    }

    // Marks a 20-pixel square in the top-left corner in the given color: green for a memory hit,
    // yellow for a disk load, red for a load from the item's stream.
    Canvas canvas = new Canvas(bitmap);
    canvas.save();
    canvas.clipRect(0, 0, 20, 20);
    canvas.drawColor(color);
    return bitmap;
  }

  public void drawLabel(Bitmap bitmap, String photoKey, String label) {

    if (!GlobalContext.getInstance().isPhotoDebug()) {
      return;

    } else if (photoKey == null) {
      return;
    }

    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setLinearText(true);
    paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeWidth(1.f);

    float textSize = 8.33f;
    float textRoughScale = 1.2f;
    Rect bounds = new Rect();
    // Grows the text size by a factor of 1.2, starting from 8.33, until the key spans at least
    // half the bitmap width; then steps back and shrinks while the key is wider than the bitmap.
    do {
      textSize *= textRoughScale;
      paint.setTextSize(textSize);
      paint.getTextBounds(photoKey, 0, photoKey.length(), bounds);
    } while (bounds.width() < (bitmap.getWidth() / 2));

    textSize /= textRoughScale;
    while (bounds.width() > bitmap.getWidth()) {
      paint.setTextSize(textSize);
      paint.getTextBounds(photoKey, 0, photoKey.length(), bounds);
      textSize /= textRoughScale;
    }

    canvas.save();
    // Gray box four text heights tall in the bottom-left corner, 20 pixels wider than the key,
    // behind two lines of text: the label and the key.
    canvas.clipRect(0, bitmap.getHeight() - bounds.height()*4, bounds.width() + 20, bitmap.getHeight());
    canvas.drawColor(0xFFC0C0C0);
    canvas.restore();
    canvas.drawText(label, 10, bitmap.getHeight() - bounds.height()*3, paint);
    canvas.drawText(photoKey, 10, bitmap.getHeight() - bounds.height()*3/2, paint);
  }

  public Bitmap loadBitmap(String photoKey) {
    return loadFromDisk(photoKey, null);
  }

  // The cache file ends with the data length as a 4-byte big-endian int.
  private boolean readCacheTrailer(StreamBuffer streamData) {
    int length = 0;
    if (streamData.length < 4) {
      return false;
    }

    for (int i = 0; i < TRAILER_SIZE; i ++) {
      length <<= 8;
      length |= streamData.data[streamData.length - 4 + i] & 0xFF;
    }

    // A 1000-byte file must end with 996; the trailer is then cut off and the checksum is verified
    // over the remaining payload.
    if (length == streamData.length - 4) {
      streamData.length -= 4;
      return ChecksumUtil.verify(streamData.data, streamData.length);
    }
    return false;
  }

  public Bitmap loadFromDisk(final String photoKey, final LoadingState loadingState) {
    AppLog.assertTrue(photoKey != null);

    // loadingState reads false during the memory lookup and true once the slower disk path starts.
    setLoading(loadingState, false);
    Bitmap bitmap = getBitmap(photoKey);
    if (bitmap != null) {
      return bitmap;
    }
    setLoading(loadingState, true);

    File cacheFile = backendManager.getSessionStore().getCacheFile("photos", photoKey);
    // A missing file returns null and leaves loadingState marked as loading.
    if ((cacheFile == null) || (! cacheFile.exists())) {
      return null;
    }

    InputStream stream = null;
    try {
      try {
        stream = new FileInputStream(cacheFile);
        StreamBuffer streamData = new StreamBuffer(this).readFully(stream);
        if (! readCacheTrailer(streamData)) {
          throw new Exception("Invalid Cache File Data");
        }

        bitmap = decodeAndStore(photoKey, streamData.data, streamData.length, loadingState);
        return tintCorner(bitmap, Color.YELLOW);

      } catch (InterruptedException interruptException) {
        throw new RuntimeException(interruptException);
      } catch (Exception e) {
        backendManager.execute(new Runnable() {
          public void run() {
            try {
              backendManager.getSessionStore().deleteCacheFile("photos", photoKey);
            } catch (Exception e) {
              AppLog.dumpThrowable(e);
            }
          }
        });
        AppLog.dumpExpectedThrowable(e);
      }

      return null;

    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
  }

  private Bitmap decodeAndStore(String photoKey, byte[] data, int length, LoadingState loadingState) {
    setLoading(loadingState, true);
    Bitmap bitmap = decodeBitmap(data, length);
    if (bitmap == null) {
      // sneakyThrow lets the checked Exception leave without a throws clause; loadFromDisk's catch
      // then treats it like any other bad file.
      throw StoreItemPhotoLRUCache.<RuntimeException>sneakyThrow(new Exception("Unable to Create Bitmap from InputStream"));
    }

    AppLog.assertTrue(bitmap != null);
    setLoading(loadingState, false);
    // Decoding runs outside the lock, so two threads may decode the same key. The loser recycles
    // its copy and returns the winner's bitmap, which getBitmap has already checked out for it.
    synchronized (this) {
      Bitmap found = getBitmap(photoKey);
      if (found != null) {
        bitmap.recycle();
      } else {
        putEntry(bitmap, photoKey);
        found = bitmap;
      }
      return found;
    }
  }

  public Bitmap getPhoto(PhotoPrefs item) {
    return loadPhoto(item, null);
  }

  /**
   * Writes the payload followed by the trailer that readCacheTrailer expects. If the stream can't
   * be opened, the write is skipped, unless the failure was an interruption.
   */
  private void writeToDisk(byte[] data, int length, final String photoKey) {
    OutputStream out = null;

    try {
      out = backendManager.getSessionStore().openCacheOutput("photos", photoKey);
    } catch (Throwable e) {
      // An interruption is rethrown unchecked; any other failure to open the stream skips the
      // write.
      if (e instanceof InterruptedException) {
        throw new RuntimeException(e);
      }
      AppLog.info("Skipping non fatal throwable when writing to disk: " + e);
      e.printStackTrace();
    }

    if (out != null) {

      // StreamBuffer leaves its buffer at most half full, so this copy is normally skipped.
      if (data.length < length + TRAILER_SIZE) {
        data = Arrays.copyOf(data, length + TRAILER_SIZE);
      }

      // Append the data length as a 4-byte big-endian int.
      data[length + TRAILER_SIZE - 1] = (byte) (length & 0xFF);
      data[length + TRAILER_SIZE - 2] = (byte) ((length >> 8) & 0xFF);
      data[length + TRAILER_SIZE - 3] = (byte) ((length >> 16) & 0xFF);
      data[length + TRAILER_SIZE - 4] = (byte) ((length >> 24) & 0xFF);
      length += TRAILER_SIZE;

      try {
        out.write(data, 0, length);
        out.flush();
      } catch (IOException e) {
        AppLog.info("Skipping non fatal throwable when writing to disk: " + e);
        e.printStackTrace();
      } finally {
        try {
          out.close();
        } catch (IOException e) {
          AppLog.info("Skipping non fatal throwable when writing to disk: " + e);
        }
      }
    }
  }

  public Bitmap loadPhoto(final PhotoPrefs item, final LoadingState loadingState) {

    final String photoKey = item.getPhotoKey();
    setLoading(loadingState, false);
    Bitmap bitmap = loadBitmap(photoKey);
    if (bitmap != null) {
      return bitmap;
    }
    setLoading(loadingState, true);

    StreamBuffer streamData;
    InputStream stream = null;
    try {
      stream = item.getPhotoData();
      streamData = new StreamBuffer(this).readFully(stream);

    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Throwable exception) {
          exception.printStackTrace();
        }
      }
    }

    // Data that fails the checksum is dropped without being decoded or cached.
    if (! ChecksumUtil.verify(streamData.data, streamData.length)) {
      return null;
    }

    // The returned bitmap carries one checkout, and the same byte array is handed to the writer
    // thread.
    bitmap = decodeAndStore(photoKey, streamData.data, streamData.length, loadingState);
    // The disk copy is skipped once the backend manager is torn down.
    if ((bitmap != null) && ! backendManager.isTornDown()) {
      final byte[] bytes = streamData.data;
      final int length = streamData.length;
      backendManager.execute(new Runnable() {
        public void run() {
          writeToDisk(bytes, length, photoKey);
        }
      });
    }

    return tintCorner(bitmap, Color.RED);
  }

  /**
   * Releases one checkout taken by getBitmap or a load; the key must still be cached.
   */
  public synchronized void checkIn(String photoKey) {
    AppLog.assertTrue(entries.containsKey(photoKey));
    CacheEntry entry = entries.get(photoKey);
    AppLog.assertTrue(entry != null);
    entry.checkIn();
  }

  protected StoreItemPhotoLRUCache(BackendManager backendManager, int maxBytes) {

    this.backendManager = backendManager;
    AppLog.assertTrue(maxBytes > 0);
    this.entries = new HashMap<String, CacheEntry>();
    this.evictionQueue = new PriorityQueue<CacheEntry>();
    this.maxBytes = maxBytes;
  }

  public int getMaxBytes() {
    return maxBytes;
  }

  public int getAvailableBytes() {
    // Can go negative while checked-out entries hold usage above maxBytes, since evict skips them.
    return maxBytes - usedBytes;
  }

  protected synchronized void clear() {
    // Recycles every entry, whether checked out or not.
    for (String key: entries.keySet()) {
      CacheEntry item = entries.get(key);
      item.recycle();
    }
    entries.clear();
    evictionQueue.clear();
    usedBytes = 0;
  }

  public void evictAll() {
    evict(true);
  }

  public synchronized void dump() {
    System.err.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    System.err.println("% StoreItemPhotoLRUCache Debugging Dump %");
    System.err.println("% Ram Info: " + usedBytes + "/" + maxBytes);
    System.err.println("% Candidates Size: " + evictionQueue.size());
    System.err.println("% Tracked Bitmaps Size: " + entries.size());

    for (String key: entries.keySet()) {
      CacheEntry entry = entries.get(key);
      System.err.println("% Item [" + key + "] => Count " + entry.refCount + ", Size: " + entry.byteCount + " " + entry.bitmap.getWidth() + " " + entry.bitmap.getHeight());
    }

    System.err.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

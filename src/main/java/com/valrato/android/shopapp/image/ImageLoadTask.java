package com.valrato.android.shopapp.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;

import com.valrato.android.shopapp.AppLog;

import java.util.Objects;

/**
 * Loads one image request off the UI thread. It tries the disk cache first; otherwise it delivers
 * a thumbnail and then the full photo. The listener hears of completion whether the task finishes
 * or is cancelled.
 */
class ImageLoadTask extends AsyncTask {

    final int requestIndex;
    final ThumbnailManager cache;

    PhotoPrefs request;
    Thread workerThread;
    LoadingState cancelToken;
    ImageRequestCallback listener;

    boolean verbose = false; // Log interruptions as errors instead of expected throwables.
    boolean bitmapDelivered = false;

    ImageLoadTask(ThumbnailManager cache, ImageRequestCallback listener, PhotoPrefs request, int requestIndex) {
        this.cache = cache;
        this.listener = listener;
        this.request = request;
        this.requestIndex = requestIndex;
        // requireNonNull fails here, on the creating thread, if the manager has no photo cache.
        this.cancelToken = new LoadingState(Objects.requireNonNull(cache.photoCache));
    }

    @Override
    public void onCancelled() {
        // Report completion even when cancelled.
        listener.requestCompleted(cache, bitmapDelivered, requestIndex);
        cache.removeRequest(listener, this);
    }

    @Override
    public void onPostExecute(Object unused) {
        listener.requestCompleted(cache, bitmapDelivered, requestIndex);
        cache.removeRequest(listener, this);
    }

    public void cancelRequest() {
        // Holding the token's lock ties the interrupt decision to its loading state: the worker
        // thread is interrupted only while the token reports loading.
        synchronized (cancelToken) {
            cancel(cancelToken.isLoading());
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        Object bitmap = null;

        workerThread = Thread.currentThread();
        if (!isCancelled()) {

            // Lower the priority of this processing thread (this prevents us from blocking the UI thread.)
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            int i = 0;
            // Up to 10 attempts. Any attempt that returns, even with null, ends the loop at once,
            // so i reaches 10 only when all 10 threw. Cancellation ends the loop with i below 10.
            for (i = 0; i < 10 && !isCancelled(); i++) {
                try {
                    bitmap = loadBitmap(params);
                    // loadBitmap always returns null. Bitmaps reach the listener through
                    // deliverBitmap instead.
                    return bitmap;
                } catch (InterruptedException ex) {
                    // We may throw InterruptedException to signal cancellation.
                    if (verbose) {
                        AppLog.dumpThrowable(ex);
                    } else {
                        AppLog.dumpExpectedThrowable(ex);
                    }

                } catch (Exception ex) {
                    AppLog.dumpThrowable(ex);
                } catch (OutOfMemoryError error) {
                    AppLog.dumpThrowable(error);
                } catch (Throwable error) {
                    AppLog.error("Potentially fatal throwable unhandled: " + error);
                    AppLog.dumpThrowable(error);

                    // Hand the throwable to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
                }
            }

            if (i == 10) {
                AppLog.error("Unable to get requested image!");
            }
        }

        return bitmap;
    }

    protected Object loadBitmap(Object... params) throws Exception {

        // Try the disk cache.
        String photoKey = request.getPhotoKey();
        Bitmap bitmap = cache.photoCache.loadFromDisk(photoKey, cancelToken);
        if (bitmap == null) {
            Object[] imageResults = cache.loadThumbnail(request, cancelToken);

            if (imageResults != null) {
                Bitmap thumbnail = (Bitmap)imageResults[0];
                String thumbKey = (String)imageResults[1];

                // The thumbnail was checked out of the cache. It must be checked back in when it
                // will not be delivered.
                if (isCancelled()) {
                    // If we cancelled, we won't deliver this bitmap. Check-in any checked-out mutex.
                    cache.photoCache.checkIn(thumbKey);
                    return null;
                }
                deliverBitmap(thumbnail, thumbKey);
            }
            // Stop here if we were cancelled in the meantime.
            if (isCancelled()) {
                return null;
            }

            // Try to finish loading the real image.
            try {
                bitmap = cache.photoCache.loadPhoto(request, cancelToken);
            } catch (Exception ex) {
                throw ex;
            }
        }

        // We should have loaded or processed SOMETHING, by the time we reach this point.
        AppLog.assertTrue( bitmap != null );

        if (isCancelled()) {
            // If we cancelled, we won't deliver this bitmap.
            cache.photoCache.checkIn(photoKey);
        } else {
            deliverBitmap(bitmap, photoKey);
        }

        return null;
    }

    /**
     * The flag is set only after the listener has the bitmap, so completion reports success even
     * if only the thumbnail arrived.
     */
    private void deliverBitmap(Bitmap bitmap, String key) {
        listener.receiveRequestedBitmap(bitmap, key, cache, requestIndex);
        bitmapDelivered = true;
    }
}

package com.valrato.android.shopapp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valrato.android.shopapp.AppLog;

/**
 * Utility class that allows a run to only occur if an external condition is true. The function
 * wrap(runnable) can wrap a runnable to be valid only as long as sValidRunIdentifier is > 0 and equal to the
 * value at the time was called.
 */
public class UIRun {

    static int sValidRunIdentifier = 0;
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    public static int getValidRunIdentifier() {
        return sValidRunIdentifier;
    }

    public static void changeValidRunIdentifier(int newRunValidIdentifier) {
        sValidRunIdentifier = newRunValidIdentifier;
    }

    public static Runnable wrap(final Runnable runnable) {
        if (sValidRunIdentifier <= 0)
            AppLog.error("Asked to UIRun.wrap() but sValidRunIdentifier==0");
        // The identifier is captured at wrap time. If changeValidRunIdentifier is called before
        // the returned runnable fires, or the value is <= 0, the runnable is silently dropped.
        final int identifier = sValidRunIdentifier;
        return new Runnable() {
            @Override
            public void run() {
                if (identifier > 0 && identifier == sValidRunIdentifier)
                    runnable.run();
            }
        };
    }

    private static Runnable wrapWithFallback(final Runnable runnable,
                                             final Runnable fallBack) {
        if (sValidRunIdentifier <= 0)
            AppLog.error("Asked to UIRun.wrapWithFallback() but sValidRunIdentifier==0");
        final int identifier = sValidRunIdentifier;
        return new Runnable() {
            @Override
            public void run() {
                // Each wrapper runs exactly one of runnable or fallBack, chosen by the identifier
                // when it runs rather than when it was posted.
                if (identifier > 0 && identifier == sValidRunIdentifier)
                    runnable.run();
                else
                    fallBack.run();
            }
        };
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, true, true);
    }

    public static boolean postGuaranteed(Runnable runnable, Runnable fallBack) {
        return postGuaranteed(runnable, fallBack, true);
    }
    /**
    * This func posts to this UIRun's event-queue either `runnable`, if the run
    * identifier is still valid when it runs, or `fallBack` otherwise, so that one
    * of them will happen.
    */
    public static boolean postGuaranteed(Runnable runnable, Runnable fallBack,
                                         boolean shouldCheckRunIdentifier) {
        // Here the wrapper would pick fallBack anyway, because the captured identifier is <= 0.
        // Posting fallBack directly gives the same result without the error log.
        if (sValidRunIdentifier <= 0 && !shouldCheckRunIdentifier) {
            return sHandler.post(fallBack);
        }
        return sHandler.post(wrapWithFallback(runnable, fallBack));
    }

    public static boolean postDelayed(Runnable runnable, int delayInMillis) {
        return sHandler.postDelayed(wrap(runnable), delayInMillis);
    }

    /**
     * This func runs `runnable` on the target `view`'s event queue.
     * It wraps the runnable so that it will only be run if this UIRun is the current run,
     * i.e. a call to changeValidRunIdentifier(int) has not been made to other than the value
     * when this function was called.
     */
    public static void postToView(final View view, final Runnable runnable) {
        // Wrapping happens on the caller's thread, so the identifier captured is the one current
        // at this call, not at the later hop to the UI thread.
        final Runnable wrapped = wrap(runnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only wrapped checks the identifier; the outer runnable is posted unwrapped
                // (guardPosted=false), and shouldCheckRunIdentifier=false suppresses the error log.
                view.post(wrapped);
            }
        }, true, false);
    }

    public static boolean onUiThread() {
        return Thread.currentThread() == sHandler.getLooper().getThread();
    }

    /**
    * This function runs `runnable` "on" this UIRun's UI thread but if called
    * from that UI thread it will execute `runnable` immediately and otherwise post
    * to a queue.
    *
    */
    public static void runOnUiThread(final Runnable runnable, boolean guardPosted,
                                     boolean shouldCheckRunIdentifier) {
        // On the UI thread, runnable runs synchronously before this returns. Elsewhere it runs
        // later from the main looper's queue.
        if (onUiThread()) {
            if (sValidRunIdentifier > 0) {
                runnable.run();
            } else {
                if (shouldCheckRunIdentifier)
                    AppLog.error("Asked to runOnUiThread but sValidRunIdentifier==0");
            }
        } else {
            // guardPosted decides whether the posted runnable is guarded by the identifier captured now.
            sHandler.post(guardPosted ? wrap(runnable) : runnable);
        }
    }
}

/*
 * Tracks which dialog types are requested to show, requested to hide and currently launched, and
 * turns those requests into frame popups and dismissals on the activity's fragment manager.
 * requestShow queues a type with its bundle and launches it at once only if it outranks every
 * launched type; otherwise run() compares the top frame on screen with the queue and launches the
 * best-ranked request that beats it. requestHide marks a launched type, run() dismisses it when it
 * is on top, and onContentsPageGone clears its entry. Priority is enum order, with the lower
 * ordinal winning, and the maps are changed only under the manager's monitor once it is
 * constructed.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.dialogs.checkout.BillingChooserScreen;
import com.valrato.android.shopapp.ui.dialogs.checkout.ChangeCouponConfirmScreen;
import com.valrato.android.shopapp.ui.dialogs.checkout.CheckoutScreen;
import com.valrato.android.shopapp.ui.dialogs.checkout.PaypalCheckoutScreen;
import com.valrato.android.shopapp.ui.dialogs.checkout.SaleInfoScreen;
import com.valrato.android.shopapp.ui.dialogs.checkout.SecurityCodeHelpScreen;
import com.valrato.android.shopapp.ui.dialogs.checkout.ShippingScreen;
import com.valrato.android.shopapp.ui.shop.filters.SortsSizeColorsWashPage;
import com.valrato.android.shopapp.ui.sidepanel.itemdetails.ThumbnailZoomFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Within its own namespace, manages the launching and dismissal of DialogType-identified dialogs on this activity.
 */
public class DialogsManager implements Runnable {

    public static final long POLL_FRAME_FRAGMENT_EVERY = 500;
    /**
     * While true, requestShow drops new requests; pending requests, pending hides and launched
     * dialogs are left as they are.
     */
    public boolean locked = false;
    /**
     * Key under which launch stores the DialogType in every launch bundle, overwriting any value
     * the caller put there.
     */
    public static final String BUNDLE_KEY_DIALOG_TYPE = "bundle_dialog_type";
    /**
     * Placeholder for types carried over from a previous manager, whose real frame belongs to the
     * old activity; it is compared by identity and replaced when syncManagerLaunchedStatusFor
     * reports the real frame.
     */
    private static final FrameFragment SENTINEL_FRAME = new FrameFragment();
    TwiceActivity activity;
    /**
     * Pending show requests; the value is the caller's bundle and may be null until launch builds
     * one.
     */
    final Map<DialogType, Bundle> requestedShow;
    /**
     * Launched types whose dismissal is pending; requestHide adds a type only while it is
     * launched, and onContentsPageGone or a new requestShow removes it.
     */
    final Set<DialogType> requestedHide;
    /**
     * Types believed to be on screen, mapped to their frame or to SENTINEL_FRAME, from a
     * successful popup until onContentsPageGone or a null sync.
     */
    final Map<DialogType, FrameFragment> launchedFrames;

    /**
     * Pending shows and hides are copied, but launched types are recorded only with
     * SENTINEL_FRAME, so they still count as showing for priority and hide checks until the new
     * activity's frames are synced.
     */
    public DialogsManager(TwiceActivity toRegisterWith, DialogsManager toRecreateFrom) {
        activity = toRegisterWith;

        requestedShow = new HashMap<DialogType, Bundle>();
        requestedHide = new HashSet<DialogType>();
        launchedFrames = new HashMap<DialogType, FrameFragment>();

        if (toRecreateFrom != null) {
            for (DialogType dt : toRecreateFrom.requestedShow.keySet()) {
                requestedShow.put(dt, toRecreateFrom.requestedShow.get(dt));
            }
            requestedHide.addAll(toRecreateFrom.requestedHide);
            for (DialogType dt : toRecreateFrom.launchedFrames.keySet()) {
                launchedFrames.put(dt, SENTINEL_FRAME);
            }
        }
    }

    /**
     * Joins the debugTags of pending shows, pending hides and launched types with "_"; with FAQ
     * requested, nothing hidden and CHECKOUT launched the result is "C__K". The DialogType
     * constructor rejects "_" as a tag, so the separators stay unambiguous.
     */
    public String getDebuggingState() {
        StringBuilder ret = new StringBuilder();
        if (requestedShow == null) {
            ret.append("null");
        } else {
            for (DialogType dt : requestedShow.keySet().toArray(new DialogType[0])) {
                ret.append(dt.debugTag);
            }
        }
        ret.append("_");
        if (requestedHide == null) {
            ret.append("null");
        } else {
            for (DialogType dt : requestedHide.toArray(new DialogType[0])) {
                ret.append(dt.debugTag);
            }
        }
        ret.append("_");
        if (launchedFrames == null) {
            ret.append("null");
        } else {
            for (DialogType dt : launchedFrames.keySet().toArray(new DialogType[0])) {
                ret.append(dt.debugTag);
            }
        }
        return ret.toString();
    }
    
    
    
    public void setLocked(boolean lock) {
        locked = lock;
    }
    
    public boolean isLocked() {
        return locked;
    }

    public void requestShow(DialogType showThis) {
        requestShow(showThis, null);
    }

    /**
     * A pending hide is cancelled even when the type is already launched, and in that case the new
     * bundle is discarded. The request launches at once only when every launched type has a higher
     * ordinal: with CHECKOUT (ordinal 11) on screen, FAQ (3) launches now, while PAYPAL_CHECKOUT
     * (12) waits for run().
     */
    public synchronized void requestShow(DialogType showThis, Bundle launchBundle) {
        if (locked)
            return;

        if (requestedHide.contains(showThis)) {
            requestedHide.remove(showThis);
        }
        if (launchedFrames.containsKey(showThis)) {
            return;
        }
        requestedShow.put(showThis, launchBundle);

        boolean launchNow = true;
        for (DialogType dt : launchedFrames.keySet()) {
            if (dt.ordinal() <= showThis.ordinal()) {
                launchNow = false;
                break;
            }
        }
        if (launchNow) {
            launch(showThis);
        }
    }

    public boolean isShowing(DialogType query) {
        return launchedFrames.containsKey(query);
    }

    
    /**
     * The work is posted to the UI thread and re-checked there under the lock, because the type
     * may have been launched or withdrawn by requestHide in the meantime. The queued bundle is
     * consumed and tagged with its type, and for sizes other than NORMAL it gets a pixel height
     * read from the size's dimension resource. If popup returns null, the tagged bundle goes back
     * into requestedShow so that a later run() can retry.
     */
    private void launch(final DialogType type_to_launch) {
        UIRun.runOnUiThread(new Runnable() {
            @Override public void run() {
                synchronized (DialogsManager.this) {
                    if (launchedFrames.containsKey(type_to_launch)) {
                        return;
                    } else if (!requestedShow.containsKey(type_to_launch)) {
                        return;
                    } else {
                        Bundle toLaunch = requestedShow.remove(type_to_launch);
                        if (toLaunch == null)
                            toLaunch = new Bundle();

                        // but we must add this key no matter what is passed
                        toLaunch.putSerializable(BUNDLE_KEY_DIALOG_TYPE, type_to_launch);

                        if (type_to_launch.sizeType != DialogSizeType.NORMAL) {
                            int desiredHeight = activity.getResources().
                                    getDimensionPixelSize(type_to_launch.sizeType.sizeDimenResourceId);
                            toLaunch.putInt("bundle_override_height", desiredHeight);
                        }

                        FrameFragment launched = FrameFragment.popup(activity.getSupportFragmentManager(), type_to_launch.pageClass,
                                toLaunch);
                        if (launched == null) {
                            requestedShow.put(type_to_launch, toLaunch);
                        } else {
                            launchedFrames.put(type_to_launch, launched);
                        }
                    }
                }
            }
        });
    }

    /**
     * Withdraws any pending show and marks the type for dismissal by run() only if it is launched;
     * a type that is neither is left alone.
     */
    public synchronized void requestHide(DialogType hideThis) {
        if (requestedShow.containsKey(hideThis))
            requestedShow.remove(hideThis);

        if (isShowing(hideThis))
            requestedHide.add(hideThis);
    }

    /**
     * Notify the manager that instead of (or in addition to) intercepting run(), the provided frame needs attention.
     * This method will fill, replace, or clear the Frame associated with the type you provide, based on whether or
     * not you provide a non-null useThisFrame.
     */
    public synchronized void syncManagerLaunchedStatusFor(FrameFragment useThisFrame, DialogType type) {
        AppLog.assertTrue(type != null);
        // The existing entry is dropped first, so a null frame clears the type and a non-null
        // frame replaces either the sentinel or an earlier frame.
        if (launchedFrames.containsKey(type)) {
            FrameFragment found = launchedFrames.remove(type);
            if (found == SENTINEL_FRAME) {
                if (useThisFrame != null) {
                    AppLog.log("swap Sentinel for actual window for type: " + type, LogLevel.THREE);
                }
            }
        }
        if (useThisFrame != null) {
            launchedFrames.put(type, useThisFrame);
        }
    }

    /**
     * The launched entry is cleared even when it was unknown, and any pending hide is consumed;
     * the assertion relies on requestHide dropping the show request whenever it adds a hide.
     */
    public synchronized void onContentsPageGone(DialogType goneType) {
        if (!launchedFrames.containsKey(goneType)) {
            AppLog.error("Warning! Attempt to hide DialogType " + goneType + " but we don't think it's showing!");
        }
        syncManagerLaunchedStatusFor(null, goneType);
        if (requestedHide.remove(goneType)) {
            AppLog.assertTrue(!requestedShow.containsKey(goneType));
        }
    }
    
    /**
     * Null is treated as LOWEST_PRIORITY, and only the requested type with the lowest ordinal
     * strictly below it is launched, one per call. With CHECKOUT (11) on top and SHIPPING (8) and
     * FAQ (3) requested, FAQ is launched.
     */
    private synchronized void launchRequestedIfBeatsPriorityOf(DialogType maybeNullIfNothingOpen) {
        if (maybeNullIfNothingOpen == null)
            maybeNullIfNothingOpen = DialogType.LOWEST_PRIORITY;
        DialogType highest_priority_open = maybeNullIfNothingOpen;
        for (DialogType dt : requestedShow.keySet()) {
            if (dt.ordinal() < highest_priority_open.ordinal()) {
                highest_priority_open = dt;
            }
        }
        if (highest_priority_open != maybeNullIfNothingOpen) {
            launch(highest_priority_open);
        }
    }
    
    /**
     * One reconciliation pass: it finds the launched type that owns the top frame, dismisses that
     * frame if a hide is pending, then launches at most one request that outranks it.
     */
    @Override
    synchronized public void run() {
        // Get top dialog
        FrameFragment showingOnScreen = FrameFragment.getTopFrame(activity.getSupportFragmentManager());

        // Find which launched type, if any, owns the frame on screen
        Iterator<DialogType> dts = launchedFrames.keySet().iterator();
        DialogType type_found = null;
        boolean sentinel_found = false;
        // The scan stops at the first match, so sentinel_found reflects only the entries visited
        // before it; it is read only when nothing matched and the whole map was visited.
        while (dts.hasNext()) {
            DialogType attempt = dts.next(); //throws if ConcurrentModification applies
            if (launchedFrames.get(attempt) == SENTINEL_FRAME) {
                sentinel_found = true;
            }
            FrameFragment value = launchedFrames.get(attempt);
            if (value == showingOnScreen) {
                type_found = attempt;
                break;
            }
        }
        
        // While a sentinel is pending, an unmatched top frame is taken to be the restored one that
        // has not synced yet, so the pass waits for it rather than launching over it. Without a
        // sentinel, an unmatched frame is logged. Either way the pass ends before any hide or launch.
        if (showingOnScreen != null) {
            if (type_found == null) {
                if (!sentinel_found) {
                    AppLog.error("Unknown FrameFragment (" + showingOnScreen.getInitialPageClassDisplay()
                            + ") on screen during DialogsManager.run()");
                }
                return;
            }
        }

        // The hide and the launch check run in the same pass, so a higher-ranked request can open
        // while the top frame's dismissal is still posted.
        if (showingOnScreen != null) {
            /*
              * Look for requested HIDE of top frame
              */
            if (requestedHide.contains(type_found)) {
                // The inner task re-checks the hide under the lock on the UI thread, because a
                // requestShow in the meantime cancels it.
                final DialogType fix_type_found = type_found;
                UIRun.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        synchronized (DialogsManager.this) {
                            if (requestedHide.contains(fix_type_found)) {
                                FrameFragment.dismissIfIsTop(activity.getSupportFragmentManager(), showingOnScreen);
                                //notice we cannot remove the "type_found" from the launchedFrames until it calls
                                //back through onContentsPageGone() on our activity.
                            }
                        }
                    }
                });
            }
            
            /*
                 * Opening mechanism: see if there are higher-priority items
                 */
            launchRequestedIfBeatsPriorityOf(type_found);
        } else {
            launchRequestedIfBeatsPriorityOf(null);
        }
    }

    public void debug() {
        System.err.println("=================");
        DialogType[] launchedTypes = launchedFrames.keySet().toArray(new DialogType[0]);
        for (DialogType dt : launchedTypes) {
            System.err.println("  " + dt.toString());
        }
    }

    /**
     * A NORMAL value of 0 means launch adds no height override; every other constant names a
     * dimension resource that launch reads in pixels into "bundle_override_height".
     */
    enum DialogSizeType {
        NORMAL(0),
        TOTAL_ETC(R.dimen.dialog_height_order_total),
        SELL_MODAL(R.dimen.dialog_height_sell_modal),
        BILLING_SHIPPING_ETC(R.dimen.dialog_height_shipping_billing_etc),
        FAQ_FILTERS_ETC(R.dimen.dialog_height_faq_filter_etc),
        SIGN_IN_FLOW(R.dimen.dialog_height_sign_in_flow);

        final int sizeDimenResourceId;

        DialogSizeType(int dimenResourceId) {
            sizeDimenResourceId = dimenResourceId;
        }
    }

    /**
     * This enum represents different types of dialog windows navigable via DialogsManager.
     * The enum order determines the priority that these appear when nested, with the TOP
     * of this list implying the highest priority.
     */

    public enum DialogType {

        WINDDOWN_NOTICE_HACK("1", WindDownNoticeScreen.class),
        MODAL_ALERT("A", ModalAlert.class),
        USER_OFFLINE("B", OfflineNotificationScreen.class),
        FAQ("C", FAQScreen.class, DialogSizeType.FAQ_FILTERS_ETC),
        RESTORECART("D", RestoreCartModalScreen.class),
        EXTENDCART("E", ExtendCartModalScreen.class),
        REPLACECOUPONCONFIRM("F", ChangeCouponConfirmScreen.class, DialogSizeType.BILLING_SHIPPING_ETC),
        SECURITY_CODE_HELP("G", SecurityCodeHelpScreen.class, DialogSizeType.BILLING_SHIPPING_ETC),
        SHIPPING("H", ShippingScreen.class, DialogSizeType.BILLING_SHIPPING_ETC),
        BILLING("I", BillingChooserScreen.class, DialogSizeType.BILLING_SHIPPING_ETC),
        SALE_INFO("J", SaleInfoScreen.class, DialogSizeType.TOTAL_ETC),
        CHECKOUT("K", CheckoutScreen.class),
        PAYPAL_CHECKOUT("L", PaypalCheckoutScreen.class),
        RATETHISAPP("M", RateThisAppStartScreen.class),
        INSTALLPROMO("N", InstallPromoSplashScreen.class, DialogSizeType.SIGN_IN_FLOW),
        CREATEACCOUNT("O", CreateAccountModalScreen.class, DialogSizeType.SIGN_IN_FLOW),
        SIGNIN("P", SignInModalUserPassScreen.class, DialogSizeType.SIGN_IN_FLOW), 
        SIGNOUT("Q", SignOutModalScreen.class), 
        ACCOUNTINFO("R", AccountInfo.class),
        FULLSCREEN_THUMBNAIL("S", ThumbnailZoomFragment.class),
        SELL_ORDER_REQUEST("T", SellOrderRequestScreen.class, DialogSizeType.SELL_MODAL),
        CHOOSER_SCREEN("U", TwiceChooserScreen.class, DialogSizeType.BILLING_SHIPPING_ETC),

        SHOWFILTER("V", SortsSizeColorsWashPage.class, DialogSizeType.FAQ_FILTERS_ETC),
        APP_INFO("W", AppInfoScreen.class),

        /**
         * Serves as the floor when nothing is on screen; it has no page class.
         */
        LOWEST_PRIORITY("X", null);

        //attn.: pageClass can be null
        final String debugTag;
        final Class<? extends PageFragment> pageClass;
        final DialogSizeType sizeType;

        DialogType(String tag, Class<? extends PageFragment> mainPageClass) {
            this(tag, mainPageClass, DialogSizeType.NORMAL);
        }

        /**
         * A null or "_" tag is rejected because getDebuggingState uses "_" as its separator.
         */
        DialogType(String tag, Class<? extends PageFragment> mainPageClass, DialogSizeType sizingType) {
            if ("_".equals(tag) || tag == null) {
                throw new IllegalArgumentException("illegal debugTag: " + tag);
            }
            debugTag = tag;
            pageClass = mainPageClass;
            sizeType = sizingType;
        }
    }
}

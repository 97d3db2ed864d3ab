/*
 * Drives a demo that queues one request for each listed dialog type on the backend manager, some
 * carrying a Bundle of arguments. Each DialogRequest counts itself in pendingRequests when created
 * and, when run, posts a DialogRequestRunnable to the UI thread that shows its dialog and
 * decrements the count. The dialogs manager is locked here before anything is scheduled.
 */
package com.valrato.android.shopapp;

import android.os.Bundle;

import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.TwiceChooserScreen;
import com.valrato.android.shopapp.ui.sidepanel.itemdetails.ThumbnailZoomFragment;

/**
 * Shows every dialog type in turn. The dialogs manager stays locked except while a scheduled
 * request unlocks it to show its own dialog; the last request leaves it unlocked, so the app's own
 * requests (the wind-down notice's among them) show again after the demo.
 */
public class DialogsDemo {
    /**
     * Used by each request's runnable to reach the UI manager's dialogs manager.
     */
    TwiceActivity activity;
    /**
     * Requests created and not yet run; counted by DialogRequest and DialogRequestRunnable.
     */
    int pendingRequests = 0;

    public DialogsDemo(TwiceActivity activity) {
        this.activity = activity;
    }
    public void showDialogsDemo() {
        activity.showMessage("Beginning Dialogs Demo in 5 seconds (BTW This is an example of a really long alert that might have been shown to the user)");
        // Locked before the first request is scheduled, including the one at 0 ms.
        activity.getUIManager().getDialogsManager().setLocked(true);

        // each dialog is scheduled 100 ms after the previous one
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.APP_INFO), 0);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SHOWFILTER), 100);
        // A fresh Bundle for each request, because DialogRequest keeps the reference it is given;
        // refilling one Bundle would change the arguments of requests still waiting to run.
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_arguments", new TwiceChooserScreen.Arguments());
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.CHOOSER_SCREEN, bundle), 200);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SELL_ORDER_REQUEST), 300);
        // Replaced again for the same reason before the fullscreen thumbnail's arguments are set.
        bundle = new Bundle();
        bundle.putSerializable("bundle_key_item_to_show", null);
        bundle.putBoolean(ThumbnailZoomFragment.BUNDLE_KEY_IS_FULLSCREEN, true);
        bundle.putBoolean("bundle_fullscreen", true);
        bundle.putBoolean("bundle_true_white_navbar", true);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.FULLSCREEN_THUMBNAIL, bundle), 400);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.ACCOUNTINFO), 500);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SIGNOUT), 600);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SIGNIN), 700);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.CREATEACCOUNT), 800);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.INSTALLPROMO), 900);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.RATETHISAPP), 1000);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.PAYPAL_CHECKOUT), 1100);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.CHECKOUT), 1200);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SALE_INFO), 1300);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.BILLING), 1400);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SHIPPING), 1500);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.SECURITY_CODE_HELP), 1600);
        bundle = new Bundle();
        bundle.putString("bundle_old_coupon", "Alex");
        bundle.putString("bundle_new_coupon", "is awesome");
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.REPLACECOUPONCONFIRM, bundle), 1700);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.EXTENDCART), 1800);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.RESTORECART), 1900);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.FAQ), 2000);
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.USER_OFFLINE), 2100);
        bundle = new Bundle();
        bundle.putString("bundle_message", "Modal Alert Test");
        // Twenty-three requests are built here, from 0 ms to 2200 ms, each adding one to
        // pendingRequests when constructed; the run that brings the count back to 0 leaves the
        // manager unlocked.
        activity.getBackendManager().scheduleDelayed(new DialogRequest(this, DialogType.MODAL_ALERT, bundle), 2200);
    }
}

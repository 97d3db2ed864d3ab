/*
 * Asks whether to swap the order's one coupon for a new one, naming both coupons from the fragment
 * arguments in a single text view. onStart sets up the frame with an X back button, a text confirm
 * button and a title, all taken from resources. Both buttons broadcast REPLACE_COUPON on the event
 * bus, true for confirm and false for back, and then dismiss the dialog, so whoever listens for
 * that event decides what actually happens.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * ChangeCouponConfirmScreen shows a generic text screen confirming whether the user wants to change
 * their coupon.
 */
public class ChangeCouponConfirmScreen extends PageFragment {
    /**
     * Keys the caller uses to put both coupon strings in the arguments bundle; a key that is
     * missing yields null from getString, and that null is concatenated into the message as the
     * text "null".
     */
    public static final String BUNDLE_KEY_OLD_COUPON_TEXT = "bundle_old_coupon";
    public static final String BUNDLE_KEY_NEW_COUPON_TEXT = "bundle_new_coupon";

    TwiceTextView genericText;

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_generic_text_only_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle data) {
        View ret = super.onCreateView(inflater, parent, data);

        genericText = (TwiceTextView) ret.findViewById(R.id.ui_dialogs_generic_text);
        String oldCoupon = getArguments().getString(BUNDLE_KEY_OLD_COUPON_TEXT);
        String newCoupon = getArguments().getString(BUNDLE_KEY_NEW_COUPON_TEXT);

        genericText.setText("You can only apply one coupon to this order.  Do you want to stop using the coupon \""
                + oldCoupon + "\" and use the coupon \"" + newCoupon + "\" instead?");

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons and their actions are set in onStart, so they are set again each time this
        // page starts in the frame.
        ContentsFragment window = getContentsFragment();

        window.getBackButton().setButtonState(BackButtonFragment.BackButtonState.XBUTTON);
        window.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.confirm_coupon_change_confirm));
        window.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
        window.setTitle(getTwiceActivity().getResources().getString(R.string.confirm_coupon_change_title));

        window.getNextButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                // Confirm broadcasts true; the back button below broadcasts false for the same
                // event, so one listener receives either outcome.
                getTwiceActivity().getUIManager().getEventBus().broadcastEvent(EventBus.EventType.REPLACE_COUPON, true);
                dismiss(true);
            }
        });

        window.getBackButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                // Closing with the back button also dismisses, after broadcasting false, so
                // leaving this way counts as declining the change.
                getTwiceActivity().getUIManager().getEventBus().broadcastEvent(EventBus.EventType.REPLACE_COUPON, false);
                dismiss(true);
            }
        });
    }
}

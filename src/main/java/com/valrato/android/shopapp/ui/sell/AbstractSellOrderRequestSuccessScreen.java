/*
 * Builds the last page of the sell dialog, shown once an order request has succeeded. onCreateView
 * finds the text and image views in the inflated layout, then hands them to the subclass's setupUI
 * to fill. onStart sets the dialog's shared title and buttons, and both the X button and the text
 * next button run the same action: go to the home screen, then dismiss the dialog.
 */
package com.valrato.android.shopapp.ui.sell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * Abstract framework for the final "Order Request Successful" screen of the Sell modal dialog.
 */
public abstract class AbstractSellOrderRequestSuccessScreen extends PageFragment {
    /**
     * Set in onCreateView before setupUI runs, so subclasses can rely on it inside setupUI.
     */
    protected TwiceTextView text;
    protected ImageView image;

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_sell_order_request_success_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        text = (TwiceTextView) view.findViewById(R.id.ui_dialogs_sell_order_req_success_text);
        image = (ImageView) view.findViewById(R.id.ui_dialogs_sell_order_req_success_image);

        // Called only after both fields are assigned, so an implementation can fill text and image
        // directly.
        setupUI();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        final ContentsFragment contents = getContentsFragment();
        // One Runnable serves both buttons, so closing with X and pressing next end the flow the
        // same way.
        final Runnable finishTransaction = new Runnable() {
            @Override
            public void run() {
                getTwiceActivity().getUIManager().goHome();
                dismiss(true);
            }
        };
        contents.setTitle(getResources().getString(R.string.ui_dialogs_sell_order_req_success_title));
        // The back button becomes an X, because this page leaves the dialog instead of stepping
        // back.
        contents.getBackButton().setButtonState(BackButtonState.XBUTTON);
        contents.getBackButton().setActionOnClick(finishTransaction);
        contents.getNextButton().setButtonState(NextButtonState.TEXT);
        contents.getNextButton().setNextButtonText(getResources().getString(R.string.ui_dialogs_sell_order_req_success_next));
        contents.getNextButton().setActionOnClick(finishTransaction);
    }

    /**
     * @brief  Subclasses should handle initializing the text and images for this screen.
     */
    protected abstract void setupUI();
}

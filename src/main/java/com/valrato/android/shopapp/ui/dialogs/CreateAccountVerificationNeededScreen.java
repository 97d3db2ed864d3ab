/*
 * Text-only page with a fixed body, a title and a next button, where both the next and the close
 * button dismiss the whole dialog.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * Shown when a create-account request reports that verification is needed, outside promo mode.
 */
public class CreateAccountVerificationNeededScreen extends PageFragment {

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_generic_text_only_screen;
    }    
    
    TwiceTextView genericText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        genericText = (TwiceTextView)view.findViewById(R.id.ui_dialogs_generic_text);
        // Reuses the generic text-only layout; only the string resource differs from the success
        // page.
        genericText.setText(R.string.create_account_verification_needed_body);
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // setup the window..
        ContentsFragment contentsFragment = getContentsFragment();
        // Shown as a close button, since going back to the form after a create request has already
        // been sent is not offered.
        contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
        contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.create_account_verification_needed_next));
        contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
        contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.create_account_verification_needed_title));
        
        // Dismisses the dialog with the same argument the success page uses.
        final Runnable dismissAction = new Runnable() {
            public void run() {
                dismiss(true);
            }};
        
        contentsFragment.getNextButton().setActionOnClick(dismissAction);
        // The back button's action is also replaced, so neither button returns to the
        // create-account form.
        contentsFragment.getBackButton().setActionOnClick(dismissAction);
    }
    
}

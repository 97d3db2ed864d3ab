/*
 * Text-only page shown after an account is created outside promo mode and no verification is
 * needed; both buttons close the dialog.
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

public class CreateAccountModalSuccessfulScreen extends PageFragment {

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_generic_text_only_screen;
    }    
    
    TwiceTextView genericText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        genericText = (TwiceTextView)view.findViewById(R.id.ui_dialogs_generic_text);
        // The body text is set once here, from a string resource, when the view is created.
        genericText.setText(R.string.create_account_successful_modal_body);
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // setup the window..
        ContentsFragment contentsFragment = getContentsFragment();
        // The close-style back button is set here, and its action is then replaced below.
        contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
        contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.create_account_successful_modal_next));
        contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
        contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.create_account_successful_modal_title));
        
        // One shared action for both buttons, so next and close end the dialog the same way.
        final Runnable dismissAction = new Runnable() {
            public void run() {
                dismiss(true);
            }};
            
        contentsFragment.getNextButton().setActionOnClick(dismissAction);
        // Replaces the back button's action, so it dismisses the dialog instead of going back a
        // page to the form.
        contentsFragment.getBackButton().setActionOnClick(dismissAction);
    }
    
}

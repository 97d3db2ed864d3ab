/*
 * Shows a fixed confirmation message after a password reset; the close button and the Next button
 * both call dismiss(true) on this page.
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

public class SignInModalResetPasswordSuccessfulScreen extends PageFragment {
    /**
     * Taken from the shared text-only layout; its text is set once, in onCreateView.
     */
    TwiceTextView genericText;

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_generic_text_only_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        genericText = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_generic_text);
        // Uses the resource-id form of setText, so the message comes straight from string
        // resources.
        genericText.setText(R.string.signin_modal_reset_password_successful_body);

        return rootView;
    }

    @Override
    public void onStart()  {
        super.onStart();

        final ContentsFragment contentsFragment = getContentsFragment();
        // Back appears as a close button whose click dismisses the dialog, the same action Next
        // performs below, instead of stepping back to the reset form.
        contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
        contentsFragment.getBackButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                dismiss(true);
            }
        });

        // Next gets its own success label and is shown as text.
        contentsFragment.getNextButton().setNextButtonText(
                getTwiceActivity().getResources().getString(R.string.signin_modal_reset_password_successful_next));
        contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
        contentsFragment.setTitle(
                getTwiceActivity().getResources().getString(R.string.signin_modal_reset_password_successful_title));

        contentsFragment.getNextButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                dismiss(true);
            }
        });
    }

}

/*
 * Help page for the card security code, shown inside the checkout dialog with a close button and
 * an "Okay" next button that calls dismiss(true).
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

public class SecurityCodeHelpScreen extends PageFragment {
    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_security_code_help_screen;
    }

    /**
     * Buttons, their action and the title are set on every start, so the shared dialog controls
     * match this page each time it becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        ContentsFragment c = getContentsFragment();
        c.getBackButton().setButtonState(BackButtonState.XBUTTON);
        c.getNextButton().setButtonState(NextButtonState.TEXT);

        c.getNextButton().setNextButtonText("Okay");

        c.getNextButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                dismiss(true);
            }
        });

        c.setTitle(getResources().getString(R.string.security_code_help_screen_title));
    }
}

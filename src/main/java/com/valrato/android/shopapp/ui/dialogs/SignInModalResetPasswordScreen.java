/*
 * A dialog page that takes an email address and sends a ResetPasswordRequest for it, moving to
 * SignInModalResetPasswordSuccessfulScreen on success. Both the Next button wired in onStart and
 * the keyboard action on the email field call doAction. doAction shares the ignoreInputs flag with
 * its finish callback, so a second send is blocked while one is pending.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.ResetPasswordRequest;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

public class SignInModalResetPasswordScreen extends PageFragment {
    /**
     * Found in onCreateView and read by doAction, so doAction needs the view to have been created.
     */
    private EditText email;

    /**
     * Set once a request has started, and cleared by its callback or when execute returns false.
     * While it is true, doAction does nothing.
     */
    boolean ignoreInputs = false;

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_signin_modal_password_reset_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        email = (EditText)rootView.findViewById(R.id.signin_modal_email);

        email.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());

        // The keyboard action on this last field sends the request the same way the Next button
        // does.
        UIManager.standardLastEditTextSoftKeyboardHandler(email, new Runnable() {
            @Override
            public void run() {
                doAction();
            }
        });

        return rootView;
    }


    @Override
    public void onStart()  {
        super.onStart();

        final ContentsFragment contentsFragment = getContentsFragment();
        // Back shows in its text form here.
        contentsFragment.getBackButton().setButtonState(BackButtonState.BACKTEXT);

        contentsFragment.getNextButton().setNextButtonText(
                getTwiceActivity().getResources()
                        .getString(R.string.signin_modal_reset_password_go));
        contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);

        contentsFragment.setTitle(
                getTwiceActivity().getResources().getString(R.string.signin_modal_reset_password_title));

        contentsFragment.getNextButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                doAction();
            }
        });
    }

    /**
     * Sends the password reset request for the entered email.
     */
    protected void doAction() {
        final ContentsFragment contentsFragment = getContentsFragment();
        if (!ignoreInputs) {
            final ResetPasswordRequest request =
                    new ResetPasswordRequest(getTwiceActivity().getBackendManager(), email.getText().toString());
            boolean result = request.execute(new Runnable() {
                @Override
                public void run() {
                    // The flag and button are reset before branching, so after a failure the page
                    // is ready for another try.
                    ignoreInputs = false;
                    contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
                    if (request.getState() == RequestState.SUCCESS) {
                        // Advance to the next screen
                        contentsFragment.changePageTo(SignInModalResetPasswordSuccessfulScreen.class);
                    } else {
                        // The error text comes from the request and is passed through its app
                        // context.
                        request.getAppContext().sendMessage(request.getErrorMessage());
                    }
                }});
            // True means the request started: the button throbs and further taps are ignored until
            // the callback runs.
            if (result) {
                contentsFragment.getNextButton().setButtonState(NextButtonState.THROBBING);
                ignoreInputs = true;
            } else {
                // The button was never set to throbbing on this path, so it stays as text and the
                // user can try again.
                ignoreInputs = false;
                AppLog.error("ResetPasswordAction.doAction() failed.");
            }
        }
    }
}

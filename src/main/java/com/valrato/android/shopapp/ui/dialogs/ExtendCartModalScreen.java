/*
 * Dialog page that offers to extend the cart: tapping next sends an ExtendCartRequest, and on
 * success the page switches to its success text, after which the next tap dismisses it.
 * ignoreInputs and cartExtended carry the state between taps and the request callback, and
 * resetupUiForState redraws the button and description from cartExtended.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.cart.ExtendCartRequest;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class ExtendCartModalScreen extends PageFragment {

    /**
     * Set while a request is in flight so that repeated taps send no second request; the callback
     * clears it.
     */
    boolean ignoreInputs = false;
    /**
     * Once true, the next button dismisses the page instead of sending a request.
     */
    boolean cartExtended = false;

    private TwiceTextView descriptionText;

    public ExtendCartModalScreen() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_cart_extend;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        descriptionText = (TwiceTextView) v.findViewById(R.id.ui_dialogs_cart_extend_description);

        return v;
    }

    
    @Override
    public void onStart() {
        super.onStart();

        final ContentsFragment parent = getContentsFragment();

        parent.getBackButton().setButtonState(BackButtonFragment.BackButtonState.XBUTTON);
        parent.setTitle(getTwiceActivity().getResources().getString(R.string.extend_modal_title));

        parent.getNextButton().setActionOnClick(new Runnable() {
            @Override public void run() {
                if (ignoreInputs)
                    return;

                if (cartExtended) {
                    dismiss(true);
                    return;
                }

                final ExtendCartRequest request = new ExtendCartRequest(getTwiceActivity().getBackendManager());
                // execute reports whether the request started; only then is the button set
                // throbbing and input blocked, otherwise an alert is shown and the page stays as
                // it was.
                if (request.execute(UIRun.wrap(new Runnable() {
                    @Override
                    public void run() {
                        ignoreInputs = false;
                        // On failure the error goes to the app context and the button returns to
                        // text so the user can retry; on success the redraw is posted to the UI
                        // thread.
                        if (request.getState() == RequestState.SUCCESS) {
                            cartExtended = true;
                            UIRun.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetupUiForState();
                                }
                            });
                        } else {
                            request.getAppContext().sendErrorMessage(request.getErrorMessage());
                            parent.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
                        }
                    }
                }))) {
                    parent.getNextButton().setButtonState(NextButtonFragment.NextButtonState.THROBBING);
                    ignoreInputs = true;
                } else {
                    getTwiceActivity().showAlert(getTwiceActivity().getResources().getString(R.string.generic_ajax_fail));
                    AppLog.error("Unable to ExtendCart");
                }
            }
        });

        // Runs after the handler is set, so the initial text matches cartExtended; descriptionText
        // is already bound because onCreateView runs before onStart.
        resetupUiForState();
    }
    
    /**
     * Also returns the button from throbbing to text, which ends the waiting state after a
     * successful extend.
     */
    protected void resetupUiForState() {
        ContentsFragment parent = getContentsFragment();

        if (cartExtended) {
            parent.getNextButton().setNextButtonText(
                    getTwiceActivity().getResources().getString(R.string.extend_modal_success_next));
            descriptionText.setText(
                    getTwiceActivity().getResources().getString(R.string.extend_modal_success_desc));
        } else {
            parent.getNextButton().setNextButtonText(
                    getTwiceActivity().getResources().getString(R.string.extend_modal_action));
            descriptionText.setText(
                    getTwiceActivity().getResources().getString(R.string.extend_modal_desc));
        }

        parent.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
    }
}

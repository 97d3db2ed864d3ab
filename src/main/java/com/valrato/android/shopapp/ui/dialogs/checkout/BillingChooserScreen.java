/*
 * Shows a page inside the checkout contents frame with two tappable options, which switch the
 * frame to the credit-card or PayPal billing page, and a line naming the current payment method.
 * The checkout details model is fetched once when the view is created and is listened to only
 * between onResume and onPause. Every model change reruns setupView on the UI thread, which also
 * resets the frame's back button, hides the next button and sets the title.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.android.shopapp.ui.widgets.UIStringUtils;

/**
 * BillingChooserScreen prompts the user to choose a different type of payment method for the checkout.
 *
 */
public class BillingChooserScreen extends PageFragment implements ModelListener {
    protected TwiceTextView paymentMethodText;
    /**
     * Fetched in onCreateView, so onResume and onPause rely on the view having been created first;
     * the same instance is used both to add and to remove the listener.
     */
    protected CheckoutDetails checkoutDetails;

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_billing_chooser_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle data) {
        View ret = super.onCreateView(inflater, parent, data);

        // Each tap handler swaps the page shown in the shared contents frame rather than opening a
        // new dialog.
        StandardTapHandler.handle(ret.findViewById(R.id.ui_dialogs_billing_chooser_credit_card), new Runnable() {
            public void run() {
                getContentsFragment()
                        .changePageTo(CreditCardBillingScreen.class);
            }
        });

        StandardTapHandler.handle(ret.findViewById(R.id.ui_dialogs_billing_chooser_paypal), new Runnable() {
            public void run() {
                getContentsFragment()
                        .changePageTo(PaypalBillingScreen.class);
            }
        });

        paymentMethodText = (TwiceTextView) ret.findViewById(R.id.ui_dialogs_billing_chooser_current_payment_method);

        checkoutDetails = getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false);

        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the addListener call in onResume, so model events only refresh this page
        // while it is resumed.
        checkoutDetails.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkoutDetails.addListener(this);

        // Called on each resume so the frame's buttons and title are reset to this page's setup
        // after another page has used them.
        setupView(getContentsFragment());
    }

    protected void setupView(ContentsFragment frame) {
        frame.getBackButton().setButtonState(BackButtonFragment.BackButtonState.XBUTTON);
        frame.getNextButton().setButtonState(NextButtonFragment.NextButtonState.HIDDEN);
        frame.setTitle(getTwiceActivity().getResources().getString(R.string.billing_chooser_title));

        // When the details are still indeterminate or no payment method is stored, the text is
        // cleared instead of asking for a display name.
        if(checkoutDetails.isIndeterminate() || !checkoutDetails.hasPaymentMethod()) {
            paymentMethodText.setText("");
        } else {
            String printer = getResources().getString(R.string.billing_chooser_payment_method);
            // The resource string holds the literal placeholder PAYMENT_METHOD, which is replaced
            // with the display text for the method in checkoutDetails.
            printer = printer.replace("PAYMENT_METHOD", UIStringUtils.getPaymentMethodDisplay(checkoutDetails));

            paymentMethodText.setText(printer);
        }
    }

    /* --------------------------------- Model Events --------------- */

    @Override
    public void onModelChange(Model which, ModelEvent e) {
        // The refresh touches views, so it is posted to the UI thread; any event from any model
        // this page listens to triggers it.
        UIRun.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupView(getContentsFragment());
            }
        });
    }
}

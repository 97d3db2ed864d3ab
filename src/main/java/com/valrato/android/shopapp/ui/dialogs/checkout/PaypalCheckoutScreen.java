/*
 * Waiting page of the checkout dialog that decides where to go once the purchase order request has
 * a result. onResume hides both buttons and sets a waiting title. Outside the demo context it also
 * subscribes to CHECKOUT_RESULT events and checks the current request state at once, and onPause
 * removes the subscription. Each check reads the state under the backend manager's lock and moves
 * to the success page on SUCCESS. A missing, INIT or FAILURE request dismisses the dialog, and any
 * other state waits for the next event to check again.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.PurchaseOrderRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.model.SummaryState;
import com.valrato.android.shopapp.context.ContextType;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.EventBus.EventBusClient;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

public class PaypalCheckoutScreen extends PageFragment implements EventBusClient {

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_paypal_checkout;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.error("[Checkout] Paypal Waiting");
        ContentsFragment c = getContentsFragment();
        c.getNextButton().setButtonState(NextButtonState.HIDDEN);
        c.getBackButton().setButtonState(BackButtonState.HIDDEN);

        c.setTitle("Please wait");

        // In the demo context no listener is registered and no state is read, so the page stays on
        // its waiting title with no buttons.
        if(GlobalContext.contextType == ContextType.DIALOGDEMO) {
            // nothing
        } else {
            // Registering before the first check means a result that arrives after registration
            // still triggers another check.
            getTwiceActivity().getUIManager().getEventBus().registerEventBusClientFor(EventBus.EventType.CHECKOUT_RESULT, this);
            handleCheckoutAction();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        getTwiceActivity().getUIManager().getEventBus().unregisterEventBusClientFor(EventBus.EventType.CHECKOUT_RESULT, this);
    }

    protected void handleCheckoutAction() {
        RequestState newState = null;
        BackendManager m = getTwiceActivity().getBackendManager();
        // The request and its state are read while holding the backend manager's monitor, the same
        // object other code can synchronize on.
        synchronized (m) {
            PurchaseOrderRequest p = m.getPurchaseOrderRequest();
            if(p != null) {
                newState = p.getState();
            }
        }

        // A null state covers both a missing request and a request whose state is null.
        if(newState == null || newState == RequestState.INIT) {
            onPurchaseFailure(true);
        } else if(newState == RequestState.SUCCESS) {
            getContentsFragment().changePageTo(CheckoutSuccessScreen.class);
        } else if(newState == RequestState.FAILURE) {
            onPurchaseFailure(true);
        } else {
            // any other state: wait for the next CHECKOUT_RESULT event
        }


    }

    private void onPurchaseFailure(final boolean isRealError) {
        ContentsFragment c = getContentsFragment();

        AppLog.error("[Checkout] Paypal Unable to Checkout");


        UIRun.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With isRealError true the dialog is dismissed whatever the summary says; with
                // false it is dismissed only when the order summary is not KNOWN.
                if (isRealError || getTwiceActivity().getBackendManager().getOrderSummary().getState() != SummaryState.KNOWN) {

                    dismiss(true);
                }
            }
        });
    }

    @Override
    public void onEvent(EventType eventType, Object... payload) {
        if(eventType == EventType.CHECKOUT_RESULT) {
            handleCheckoutAction();
        }
    }
}

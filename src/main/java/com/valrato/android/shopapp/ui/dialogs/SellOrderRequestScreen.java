package com.valrato.android.shopapp.ui.dialogs;

import android.view.View;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.ActionType;
import com.valrato.android.shopapp.request.SellOrderAction;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.sell.AbstractSellOrderRequestSuccessScreen;
import com.valrato.android.shopapp.ui.sell.SellOrderRequestLabelSuccessScreen;

/**
 * Sell order page with one action button. It sends a LABEL SellOrderAction and moves to the
 * success page when the action succeeds.
 */
public class SellOrderRequestScreen extends PageFragment {

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_sell_order_request_screen;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must be assigned before any tap can reach setActionOccuring, which disables this view. A
        // null here would throw there.
        labelButton = getView().findViewById(R.id.ui_dialogs_sell_order_req_send_email);

        handleClick(
                R.id.ui_dialogs_sell_order_req_send_email,
                R.id.ui_dialogs_sell_order_req_send_email_button,
                R.id.ui_dialogs_sell_order_req_send_email_throbber,
                ActionType.LABEL,
                SellOrderRequestLabelSuccessScreen.class);
    }

    /**
     * Wires a tap on itemId to send one SellOrderAction of the given type. The text is swapped for
     * the throbber while it runs. Success changes the page to nextPageClass, and failure restores
     * the button for a retry.
     */
    protected void handleClick(
            int itemId,
            int buttonId,
            int throbberId,
            final ActionType type,
            final Class<? extends AbstractSellOrderRequestSuccessScreen> nextPageClass) {
        final View buttonThrobber = getView().findViewById(throbberId);
        final View buttonText = getView().findViewById(buttonId);
        final View buttonView = getView().findViewById(itemId);

        StandardTapHandler.handle(buttonView, new Runnable() {
            @Override
            public void run() {
                final BackendManager backendManager = getTwiceActivity().getBackendManager();
                final SellOrderAction action =
                        new SellOrderAction(backendManager, type);
                // Only one action may run at a time. A tap while one is current returns false and
                // is dropped.
                if (setActionOccuring(action)) {
                    AppLog.error("[SELL ORDER REQ] Requesting: " + type);
                    final Runnable onFinishUiRunnable = new Runnable() {
                        public void run() {
                            if (action.getState() == RequestState.SUCCESS) {
                                getContentsFragment().changePageTo(nextPageClass);
                                AppLog.error("[SELL ORDER REQ] Success for: " + type);
                            } else {
                                AppLog.error("[SELL ORDER REQ] Failure for: " + type);
                                // Clears the current action so the button is enabled again and the
                                // back button returns. On success it is not cleared, because the
                                // page changes instead.
                                setActionOccuring(null);

                                // Unable to execute this action.
                                backendManager.sendMessage(action.getErrorMessage());

                                buttonThrobber.setVisibility(View.GONE);
                                buttonText.setVisibility(View.VISIBLE);
                            }
                        }
                    };

                    UIRun.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonThrobber.setVisibility(View.VISIBLE);
                            buttonText.setVisibility(View.GONE);
                            boolean result = action.execute(onFinishUiRunnable);
                            if (!result) {
                                AppLog.error("Error firing off SellOrderRequestAction");
                                // A request that never started goes through the same finish path,
                                // so the state check decides and the throbber is undone as on
                                // failure.
                                onFinishUiRunnable.run();
                            }
                        }
                    });
                }
            }
        });
    }

    /** The button being used to launch the fancy return label action. */
    protected View labelButton;

    /** The current action being thrown at the server, if we're currently executing an action. */
    private SellOrderAction currentAction = null;

    /**
     * Sets the specified sell order action as the current action being executed.  Verifies there
     * is not already an action occurring and if an action is specified as currently occurring,
     * it must not already be in that state.
     *
     * @param newAction Action to set as currently occurring
     * @return {@code True} iff the sell order action was set as current.  {@code False} otherwise.
     */
    final boolean setActionOccuring(final SellOrderAction newAction) {
        // The check and the assignment share one lock, so two taps cannot both set an action. The
        // view updates below run outside the lock.
        synchronized (this) {
            // Only two transitions are accepted: null to an action (start) and an action to null
            // (finish). Anything else returns false and leaves the views unchanged.
            if ((currentAction == null && newAction == null) || // Both are null, we ignore this
                (currentAction != null && newAction != null)) {    // Neither is null, we ignore.
                return false;
            }

            currentAction = newAction;
        }

        final boolean actionOccurring = newAction != null;

        // Disable or enable the action buttons
        final View[] views = new View[] {
                labelButton
        };
        for (View view : views) {
            view.setEnabled(!actionOccurring);
            view.setBackgroundColor(getResources().getColor(actionOccurring ?
                    R.color.twice_disabled_button :
                    R.color.twice_red));
        }

        // The back button stays hidden while an action runs, so the page cannot be left
        // mid-request.
        getContentsFragment().getBackButton().setButtonState(actionOccurring ?
                BackButtonState.HIDDEN : BackButtonState.XBUTTON);

        return true;
    }

    @Override
    public void onResume()  {
        super.onResume();

        final ContentsFragment contentsFragment = getContentsFragment();
        // Reapplied on every resume, hidden while an action still runs, as setActionOccuring sets
        // it. Next stays hidden because the action button is the only way forward on this page.
        contentsFragment.getBackButton().setButtonState(currentAction != null ?
                BackButtonState.HIDDEN : BackButtonState.XBUTTON);
        contentsFragment.getNextButton().setButtonState(NextButtonState.HIDDEN);
        contentsFragment.setTitle(
                getTwiceActivity().getResources().getString(R.string.ui_dialogs_sell_order_req_window_title));
    }
}

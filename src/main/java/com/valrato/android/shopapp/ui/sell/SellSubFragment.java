/*
 * Turns the inherited shipping screen into a sell screen. When the inherited view setup succeeds,
 * it shows a sell button and wires taps for sell, sign-in and sign-out. It also shows the
 * signed-in email and shows either the sign-in or the sign-out panel depending on account state. A
 * sell tap swaps the button label for a throbber and runs the inherited save attempt.
 * onSaveAttemptFinished restores the label and, on success, requests the sell-order-request
 * dialog.
 */
package com.valrato.android.shopapp.ui.sell;

import android.view.View;

import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.checkout.ShippingScreen;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class SellSubFragment extends ShippingScreen
{
    protected View
        sellThrobber,
        sellText;

    @Override public boolean designedForFrameFragment()
    {
        return false;
    }

    /**
     * Calling this always throws UnsupportedOperationException, so nothing may ask this screen for
     * a window title.
     */
    @Override protected String getWindowTitle()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Like getWindowTitle, this always throws, so this screen has no dialog type to be dismissed
     * as.
     */
    @Override public DialogType getTypeForDismissal()
    {
        throw new UnsupportedOperationException();
    }

    @Override public int getLayoutId()
    {
        return R.layout.ui_sell_sell;
    }

    @Override protected void setupFailsafeView()
    {
        super.setupFailsafeView();
        // The failsafe layout hides the sell button, so no save can be started from it there.
        getView().findViewById(R.id.ui_sell_sell_sell).setVisibility(View.GONE);
    }

    @Override public boolean setupView(boolean fromCacheIfPossible)
    {
        // All sell wiring below runs only when the inherited setup reports success, and that
        // result is returned unchanged.
        boolean good = super.setupView(fromCacheIfPossible);
        if(good)
        {
            getView().findViewById(R.id.ui_sell_sell_sell).setVisibility(View.VISIBLE);
            sellText = getView().findViewById(R.id.ui_sell_sell_sell_text);
            sellThrobber = getView().findViewById(R.id.ui_sell_sell_sell_throbber);

            StandardTapHandler.handle(getView().findViewById(R.id.ui_sell_sell_sell), new Runnable()
            {
                @Override public void run()
                {
                    // The label-to-throbber swap is skipped while inputs are ignored, but
                    // doAttemptSave still runs in either case.
                    if(!ignoreInputs)
                    {
                        sellThrobber.setVisibility(View.VISIBLE);
                        sellText.setVisibility(View.GONE);
                    }
                    doAttemptSave.run();
                }
            });
            StandardTapHandler.handle(getView().findViewById(R.id.ui_sell_sell_sign_in_button), new Runnable()
            {
                @Override public void run()
                {
                    // A pending install promo takes precedence, so the promo dialog is requested
                    // instead of sign-in.
                    DialogType type = getTwiceActivity().getBackendManager().getAccountModel().isInstallPromoPending()
                            ? DialogType.INSTALLPROMO
                            : DialogType.SIGNIN;
                    getTwiceActivity().getUIManager().getDialogsManager().requestShow(type);
                }
            });
            StandardTapHandler.handle(getView().findViewById(R.id.ui_sell_sell_sign_out_button), new Runnable()
            {
                @Override public void run()
                {
                    getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogType.SIGNOUT);
                }
            });
            ((TwiceTextView)getView().findViewById(R.id.ui_sell_sell_username)).setText(StringUtils.toDisplayText(getTwiceActivity().getBackendManager().getAccountModel().getSignedInEmail()));
            // Exactly one of the two panels is visible: signed in shows sign-out, signed out shows
            // sign-in.
            boolean signedIn = getTwiceActivity().getBackendManager().getAccountModel().isSignedIn();
            getView().findViewById(R.id.ui_sell_sell_sign_in).setVisibility(signedIn ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.ui_sell_sell_sign_out).setVisibility(!signedIn ? View.GONE : View.VISIBLE);
        }
        return good;
    }

    @Override protected void onSaveAttemptFinished(final boolean good)
    {
        // The parent's handling runs first, and the view changes are then posted through UIRun so
        // they happen on the UI thread whatever thread calls this.
        super.onSaveAttemptFinished(good);
        UIRun.runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if(good)
                    getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogType.SELL_ORDER_REQUEST);
                // sellThrobber and sellText are assigned only by a successful setupView, so they
                // can still be null here, for example after the failsafe view.
                if(sellThrobber != null)
                    sellThrobber.setVisibility(View.GONE);
                if(sellText != null)
                    sellText.setVisibility(View.VISIBLE);
            }
        });
    }
}

/*
 * Builds a Stripe card from the checkout model's billing info, creates a Stripe client with the
 * configured API key, and asks Stripe for a token, reporting the outcome through a
 * StripeTokenGenerationListener. User-facing messages are always posted to the UI thread, but the
 * listener is called on whichever thread reaches each outcome. If the client cannot be created,
 * the failure is reported once and no token request is made.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.config.AppConfig;
import com.valrato.android.shopapp.model.CheckoutModel;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.autogen.checkout_settings.CCBillingInfo;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.TextUtils;

public class StripeUtils {

    public static void doAsyncStripeTokenGeneration( CheckoutModel checkoutModel, final TwiceActivity activity, final StripeTokenGenerationListener listener ) {
        // Create stripe card from data.  On success execute the callback, on failure display a message!
        CCBillingInfo cardInfo = checkoutModel.getBillingInfo();

        // Integer.parseInt throws NumberFormatException for a non-numeric expiry month or year,
        // and that exception leaves this method before the listener is called.
        final Card frozenStripeCard = new Card(
                cardInfo.getCardNum(),
                Integer.parseInt(cardInfo.getExpiresMonth()),
                Integer.parseInt(cardInfo.getExpiresYear()),
                cardInfo.getSecurityCode()
        );
        frozenStripeCard.setName( cardInfo.getName() );
        frozenStripeCard.setAddressLine1( cardInfo.getStreet() );
        // A blank second street line is turned into null, so Stripe receives no second address
        // line instead of an empty one.
        frozenStripeCard.setAddressLine2(TextUtils.nullIfBlank( cardInfo.getStreet2()));
        frozenStripeCard.setAddressCity( cardInfo.getCity() );
        frozenStripeCard.setAddressState( cardInfo.getState() );
        frozenStripeCard.setAddressZip( cardInfo.getZip() );

        Stripe stripe;
        try {
            stripe = new Stripe( AppConfig.getInstance().getStripeApiKey() );
        } catch( final Exception e ) {
            UIRun.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    activity.showMessage( "Unable to contact Billing Gateway - " + e.getLocalizedMessage() );
                }
            } );
            // This runs on the calling thread, so the listener may hear of the failure before the
            // posted message is shown.
            listener.onSTGFailure();
            stripe = null;
        }

        // On error, a blank or null exception message is replaced by a generic text before it is
        // shown, and the throwable is logged.
        TokenCallback callback = new TokenCallback() {
            @Override
            public void onSuccess(Token token) {
                // Only the token's id string is passed on; the Token object itself goes no
                // further.
                listener.onSTGSuccess( token.getId() );
            }

            @Override
            public void onError(final Exception e) {
                UIRun.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        String localizedMessage = e.getLocalizedMessage();
                        activity.showMessage( localizedMessage == null || localizedMessage.trim().length() == 0
                                ? "There was an error talking to the Billing Server" : localizedMessage );
                        AppLog.dumpThrowable( e );
                    }
                } );
                listener.onSTGFailure();
            }
        };

        // Failure was already reported above when no gateway could be created
        if( stripe != null ) {
            UIRun.runOnUiThread( new TokenCreator( stripe, frozenStripeCard, callback ) );
        }
    }

    /**
     * Carries the client, card and callback so that the createToken call can be posted to the UI
     * thread as a Runnable.
     */
    private static class TokenCreator implements Runnable {
        private final Stripe stripe;
        private final Card frozenStripeCard;
        private final TokenCallback callback;

        TokenCreator( Stripe s, Card c, TokenCallback tc ) {
            stripe = s;
            frozenStripeCard = c;
            callback = tc;
        }

        @Override
        public void run() {
            stripe.createToken( frozenStripeCard, callback );
        }
    }

    public interface StripeTokenGenerationListener {
        public void onSTGFailure();
        public void onSTGSuccess( String token );
    }

}

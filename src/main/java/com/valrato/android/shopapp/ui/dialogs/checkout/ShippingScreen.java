package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.view.View;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.autogen.checkout_settings.Address;

/**
 * Shipping screen for the checkout dialog
 */
public class ShippingScreen extends ShippingCreditCardBillingCommonBase {

    /**
     * Resolved through the activity's resources, so the title follows the device locale.
     */
    @Override
    protected String getWindowTitle() {
        return getTwiceActivity().getResources().getString(R.string.ui_dialogs_shipping_title);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_shipping;
    }

    @Override
    protected boolean validateFormInto( Address address ) {
        boolean valid = false;

        String email = validateOneField( emailFieldChecker, R.id.ui_dialogs_shipping_email, "Email" );
        if( email != null ) {
            updateTransaction.setEmail( email );
            valid = super.validateFormInto( address );
        }

        return valid;
    }

    @Override
    public boolean setupView (boolean isRefresh) {
        // A failed base setup returns false before any email field is touched.
        if( !super.setupView( isRefresh ) ) {
            return false;
        } else {
            EditText emailET = (EditText) root.findViewById(R.id.ui_dialogs_shipping_email);

            maybeFillFieldWith( emailET, updateTransaction.getEmail(), isRefresh );

            // If logged in, display the user's email as un-editable
            if( getTwiceActivity().getBackendManager().getAccountModel().isSignedIn() ) {
                // Shown on any tap of the locked email field or of its container.
                Runnable emailNotEditable = new Runnable() {
                    @Override
                    public void run() {
                        getTwiceActivity().showMessage( "Because you are signed in, your email can not be changed." );
                    }
                };

                // A signed-in user with an empty field gets the session email, and the field stays
                // editable with no tap handlers, so checkout is not blocked.
                if( emailET.getText().length() == 0 ) {
                    // Shouldn't have let this get this far... if the user was signed in their email should be pre-filled
                    // Throw up some logs so we know it's happening!
                    final String guess = getTwiceActivity().getBackendManager().getAccountModel().getEmail();
                    final String transactionEmail = updateTransaction.getEmail();
                    // Only the lengths are logged, with -1 meaning null, never the email text.
                    AppLog.error( "Email is blank when it shouldn't be; would have prevented checkout ("
                            + (guess == null ? -1 : guess.length()  ) + ","
                            + (transactionEmail == null ? -1 : transactionEmail.length()) + ")" );

                    emailET.setText( StringUtils.nullToEmpty( getTwiceActivity().getBackendManager().getAccountModel().getEmail() ) );
                } else {
                    // Not focusable, so no keyboard opens; the tap handlers on the field and its
                    // parent show the message instead.
                    emailET.setFocusable( false );
                    StandardTapHandler.handle( emailET, emailNotEditable );
                    StandardTapHandler.handle( (View)emailET.getParent(), emailNotEditable );
                }
            } else {
                // Clears a tap handler and the lock left from a signed-in setup; that handler
                // consumes every touch, so the field could not be edited otherwise.
                emailET.setEnabled(true);
                emailET.setFocusableInTouchMode(true);
                StandardTapHandler.unhandle( emailET );
            }

            forEveryEditText(emailET);

            // With false, focus is requested here only when designed for a frame fragment.
            maybeRequestKeyboardFocus(false);

            return true;
        }
    }

    /**
     * Focus on email when forced or when this is a frame fragment.
     */
    public void maybeRequestKeyboardFocus(boolean isResuming) {
        EditText emailET = (EditText) root.findViewById(R.id.ui_dialogs_shipping_email);
        // The field is looked up again and skipped when root does not contain it.
        if( emailET != null && ( isResuming || designedForFrameFragment() ) ) {
            emailET.requestFocus();
        }
    }

    @Override
    protected void onSaveToCheckoutSettings () {
        // Marked complete before commit so the saved copy carries the flag.
        updateTransaction.setShippingComplete( true );
        updateTransaction.commit();
    }

    @Override
    protected Address getPageSpecificAddressInfo () {
        return updateTransaction.getShippingAddress();
    }

    @Override
    protected String getFormString(int formId) {
        return genericGetFormString( formId );
    }

    @Override
    public DialogType getTypeForDismissal() {
        return DialogType.SHIPPING;
    }
}

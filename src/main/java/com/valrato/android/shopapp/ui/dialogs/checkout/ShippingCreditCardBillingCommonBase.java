/*
 * Shared base for the checkout address pages that edit a name, two street lines, city, state and
 * zip held in an Address chosen by the subclass. setupView copies that address into the form and
 * opens a UI update transaction on the checkout details, while setupFailsafeView shows only a
 * throbber. attemptToSave reads the form back into the same Address field by field and stops at
 * the first invalid one. On success it hands further validation to the backend manager. The state
 * spinner keeps its first row as a prompt, and its selected row is restyled after each selection
 * and on resume.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrato.android.R;
import com.valrato.android.common.geo.StateLookup;
import com.valrato.android.common.geo.UsState;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.autogen.checkout_settings.Address;

public abstract class ShippingCreditCardBillingCommonBase
        extends AbstractCheckoutDetailsChangingScreen {

    protected abstract Address getPageSpecificAddressInfo();

    /**
     * Fields are checked in form order, and each later check runs only when the earlier one
     * passed, so checking stops at the first field for which validateOneField returns null. Fields
     * before it are already written to the Address: a failed city, for example, leaves name,
     * street and street2 updated.
     */
    protected boolean validateFormInto(Address currentAddress) {
        AppLog.assertTrue(root != null);

        boolean result = false;
        String fullName = validateOneField(
                addressFieldChecker,
                R.id.ui_dialogs_shipping_billing_full_name,
                "Full Name");
        if(fullName != null) {
            currentAddress.setName(fullName);

            String street = validateOneField(
                    addressFieldChecker,
                    R.id.ui_dialogs_shipping_billing_street,
                    "Street");
            if( street !=null) {
                currentAddress.setStreet(street);

                // The second street line has no checker and is copied exactly as typed, empty text
                // included.
                EditText e = (EditText) root.findViewById(R.id.ui_dialogs_shipping_billing_street_2);
                currentAddress.setStreet2(e.getText().toString());

                String city = validateOneField(
                        addressFieldChecker,
                        R.id.ui_dialogs_shipping_billing_city,
                        "City");

                if(city != null) {
                    currentAddress.setCity(city);

                    if(validateStateSpinnerInto(currentAddress)) {
                        String zip = validateOneField(
                                zipFieldChecker,
                                R.id.ui_dialogs_shipping_billing_zip,
                                "Zip");
                        if(zip != null) {
                            currentAddress.setZip(zip);
                            result = true;
                        }
                    }

                }

            }
        }
        return result;
    }

    /**
     * Rejects the prompt row with a message. Otherwise row n stores the code of
     * UsState.values()[n-1], so row 1 stores the first constant's code; this is the inverse of the
     * 1 + ordinal used in setupView.
     */
    protected boolean validateStateSpinnerInto(Address a) {
        int sel = stateSpinner.getSelectedItemPosition();
        if(sel == 0) {
            getTwiceActivity().showMessage("Please tap and select your state");
            return false;
        }
        // item 0 is the prompt, so states start at position 1
        a.setState(UsState.values()[sel-1].getCode());
        return true;
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the page has no
     * view.
     */
    Spinner stateSpinner = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stateSpinner = null;
    }

    /**
     * Only logs when there is no spinner; otherwise it defers the restyling by posting it to the
     * spinner.
     */
    private void setStateSpinnerSelectedItemTextColor() {
        if(stateSpinner == null) {
            AppLog.error("State Spinner null - this is the cause of the bold Billing state bug");
            return;
        }
        UIRun.postToView(stateSpinner, new Runnable(){
            @Override
            public void run() {
                setSpinnerSelectedItemAppearance(stateSpinner);
            }
        });
    }

    /**
     * Styles the row shown in the closed spinner with no padding, vertical centering and the app
     * font. The prompt row gets gray text and a chosen state gets the edit color. Returns after
     * logging if the spinner or its selected view is null.
     */
    protected void setSpinnerSelectedItemAppearance(Spinner s) {
        if(s == null) {
            AppLog.error("Spinner null - this is the cause of the bold Billing state/etc bug");
            return;
        }
        if(s.getSelectedView() == null) {
            AppLog.error("Spinner view null - this is the cause of the bold Billing state/etc bug");
            return;
        }
        TextView selectedView = (TextView) s.getSelectedView();
        selectedView.setPadding(0,0,0,0);
        selectedView.setGravity(Gravity.CENTER_VERTICAL);
        selectedView.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
        if(s.getSelectedItemPosition() == 0) {
            selectedView.setTextColor(getTwiceActivity().getResources().
                    getColor(R.color.twice_gray));
        } else {
            selectedView.setTextColor(getTwiceActivity().getResources().
                    getColor(R.color.twice_text_edit_color));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        stateSpinner = (Spinner) v.findViewById(R.id.ui_dialogs_shipping_billing_state);
        // The restyling is posted to the spinner rather than done inline, so it runs after this
        // selection callback has returned.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                UIRun.postToView(stateSpinner, new Runnable(){
                    @Override
                    public void run() {
                        setSpinnerSelectedItemAppearance(stateSpinner);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setStateSpinnerSelectedItemTextColor();
    }

    @Override
    protected void setupFailsafeView() {
        // Without a root view nothing is shown, and the problem is only logged.
        if (root == null) {
            AppLog.error("root was null; showing blank screen!");
            return;
        }
        root.findViewById(R.id.ui_dialogs_shipping_billing_throbber).setVisibility(View.VISIBLE);
        root.findViewById(R.id.ui_dialogs_shipping_billing_scroll_view).setVisibility(View.GONE);
    }

    /**
     * Returns false when there is no root view or the checkout details are indeterminate; in the
     * indeterminate case the form has already been made visible but is left unfilled. Returns true
     * once the form is filled.
     */
    @Override
    protected boolean setupView(boolean overwrite) {
        boolean result = false;
        if (root == null) {
            AppLog.error("root was null");
            return false;
        }

        root.findViewById(R.id.ui_dialogs_shipping_billing_throbber).setVisibility(View.GONE);
        root.findViewById(R.id.ui_dialogs_shipping_billing_scroll_view).setVisibility(View.VISIBLE);

        CheckoutDetails details = getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false);
        // The indeterminate check and the start of the UI update both run under the details lock,
        // so no other holder of that lock can change the details between them.
        synchronized (details) {
            if(details.isIndeterminate()) {
                return result;
            }

            updateTransaction = details.beginUpdate(UpdateSource.UI);
        }

        // Each field below passes overwrite on to maybeFillFieldWith and then goes through
        // forEveryEditText.
        Address a = getPageSpecificAddressInfo();

        {
            EditText e = (EditText) root.findViewById(R.id.ui_dialogs_shipping_billing_full_name);
            maybeFillFieldWith(e, a.getName(), overwrite);
            forEveryEditText(e);
        }
        {
            EditText e = (EditText) root.findViewById(R.id.ui_dialogs_shipping_billing_street);
            maybeFillFieldWith(e, a.getStreet(), overwrite);
            forEveryEditText(e);
        }
        {
            EditText e = (EditText) root.findViewById(R.id.ui_dialogs_shipping_billing_street_2);
            maybeFillFieldWith(e, a.getStreet2(), overwrite);
            forEveryEditText(e);
        }

        {
            EditText e = (EditText) root.findViewById(R.id.ui_dialogs_shipping_billing_city);
            maybeFillFieldWith(e, a.getCity(), overwrite);
            forEveryEditText(e);
        }
        {
            EditText e = (EditText) root.findViewById(R.id.ui_dialogs_shipping_billing_zip);
            maybeFillFieldWith(e, a.getZip(), overwrite);
            forEveryEditText(e);
        }

        {
            Spinner s = (Spinner) root.findViewById(R.id.ui_dialogs_shipping_billing_state);
            // The state is replaced only when overwriting or when no state has been chosen yet,
            // meaning prompt row 0 or INVALID_POSITION.
            if(overwrite || s.getSelectedItemPosition() == 0 || s.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                // An unknown code maps to the prompt row, and a found state goes to row 1 +
                // ordinal: ordinal 4 gives row 5.
                UsState state = StateLookup.findState(a.getState());
                int sel = 0;
                if(state != null) {
                    sel = 1 + state.ordinal();
                }
                s.setSelection(sel);

            }
        }
        return true;
    }

    @Override
    protected void attemptToSave() {
        Address a = getPageSpecificAddressInfo();
        if(!validateFormInto(a)) {
            onSaveFailure();
        } else {
            getTwiceActivity().getBackendManager().execute(new Runnable() {
                @Override
                public void run() {
                    doAsyncValidationThenCallBack();
                }
            });
        }
    }

}

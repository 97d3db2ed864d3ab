/*
 * Posts a sell order to the ajax/sell/sell-order endpoint with a JSON body built from the current
 * checkout details. buildBody reads the email and shipping address under the details' lock, then
 * copies them with the action type's label into a flat JSON object; the handler does nothing with
 * the result.
 */
package com.valrato.android.shopapp.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.api.request.AjaxCallback;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.autogen.checkout_settings.Address;

import org.json.JSONObject;

public class SellOrderAction extends AjaxRequest {

    /**
     * Its label becomes the body's type field.
     */
    protected final ActionType type;
    protected final BackendManager shopState;

    public SellOrderAction(BackendManager shopStateIn, ActionType typeIn) {
        super(shopStateIn);
        this.shopState = shopStateIn;
        type = typeIn;
    }

    @Override
    protected JSONObject buildBody() {
        String email;
        Address address;
        CheckoutDetails ds = shopState.getCheckoutDetailsFor(false);
        // The checks and the reads happen under the details' monitor so they see one state; the
        // JSON is built after the lock is released.
        synchronized (ds) {
            // If the details are indeterminate or lack a shipping address, the body cannot be
            // built and the request fails with a RuntimeException.
            if (ds.isIndeterminate() || !ds.isShippingComplete()) {
                AppLog.error("SellOrderRequestAction encountered bad CheckoutDetails; original plan: dismiss => SellSubFragment");
                throw new RuntimeException("CheckoutDetails in flux during SellOrderRequestAction.generateAjaxArg()");
            }

            address = ds.getShippingAddress();
            email = ds.getEmail();
        }

        // JSON errors are rethrown unchecked, as buildBody declares no checked exceptions.
        try {
            JSONObject ret = new JSONObject();
            ret.put("type", type.getLabel());
            ret.put("email", email);
            ret.put("shippingName", address.getName());
            ret.put("shippingStreet", address.getStreet());
            ret.put("shippingStreet2", address.getStreet2());
            ret.put("shippingCity", address.getCity());
            ret.put("shippingState", address.getState());
            ret.put("shippingZip", address.getZip());
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getEndpoint() {
        return "ajax/sell/sell-order";
    }

    @Override
    protected AjaxCallback createHandler() {
        // The handler reports a timeout value of 2000, and its onResult is empty, so reply data is
        // not used.
        return new AjaxCallback(this) {
            @Override
            public int getTimeoutMs() {
                return 2000;
            }

            @Override
            protected void onResult(JSONObject data) {
            }

        };
    }
}

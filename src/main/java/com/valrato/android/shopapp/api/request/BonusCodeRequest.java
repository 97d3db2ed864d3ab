/*
 * Sends a bonus code to the checkout endpoint and applies the server's coupon reply to a checkout
 * draft. When built from a draft, it sends the draft's note as the code and updates that draft
 * without committing it. When built from a bare code, it creates a SERVER-sourced draft from the
 * current checkout details and commits it only if the reply is valid. isValid reports the result
 * once the callback has run.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.CheckoutDetailsDraft;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.tasks.BackendManager;

import org.json.JSONObject;

public class BonusCodeRequest extends AjaxRequest {

    CheckoutDetailsDraft draft = null;
    boolean valid = false;
    private String code = "";

    public BonusCodeRequest(BackendManager appContext, final String code) {
        super(appContext);
        this.code = code;
    }

    public BonusCodeRequest(BackendManager appContext, final CheckoutDetailsDraft draft) {
        this(appContext, draft.getNote());
        this.draft = draft;
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject retval = new JSONObject();

        try{
            retval.put("bonus_code", this.code);
            return retval;
        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getEndpoint() {
        return "ajax/checkout/bonus-code";
    }

    @Override
    protected AjaxCallback createHandler() {
        return new AjaxCallback(this){
            @Override
            protected void onResult(JSONObject response) {
                boolean createdNew = false;

                // Apply the draft
                CheckoutDetails checkoutDetails = getAppContext().getCheckoutDetailsFor(false);
                // Holding the checkout details lock keeps draft creation, apply and commit
                // together with respect to other code that locks the same object.
                synchronized(checkoutDetails) {
                    if(BonusCodeRequest.this.draft == null)
                    {
                        createdNew = true;
                        BonusCodeRequest.this.draft = checkoutDetails.createDraft(UpdateSource.SERVER);
                    }

                    // When this returns false the request still ends in SUCCESS, because onResult
                    // runs after a 200; callers must check isValid, not just getState.
                    BonusCodeRequest.this.valid = BonusCodeRequest.this.draft.applyCouponResponse(response);

                    // Persist the draft
                    if(!BonusCodeRequest.this.valid)
                    {
                        // The message is exposed through getErrorMessage.
                        BonusCodeRequest.this.setErrorMessage("Server sent an invalid response.");
                    }else {
                        // A draft supplied by the caller is left for the caller to commit.
                        if(createdNew) {
                            BonusCodeRequest.this.draft.commit();
                        }
                    }
                }
            }
        };
    }

    public boolean isValid(){
        return this.valid;
    }
}

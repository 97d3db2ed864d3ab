/*
 * Handles the reply to one AjaxRequest. handleResponse is reached through ResponseHandler.run. It
 * checks that the request is ACTIVE, records the status code, and lets processResponse choose
 * SUCCESS or FAILURE. A 200 passes the parsed body to parseSuccess and then to onResult, which
 * subclasses override. Any other code turns the body's "message" field, or a generic string, into
 * the request's error message. The callback writes responseCode, state and errorMessage on its
 * request, and it removes itself from the request's active handlers. Runnables can be attached
 * only while the request is still INIT.
 */
package com.valrato.android.shopapp.api.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.request.AjaxResponse;
import com.valrato.android.shopapp.request.ParseType;
import com.valrato.android.shopapp.request.ResponseHandler;
import com.valrato.android.shopapp.ui.UIRun;

import org.json.JSONObject;

public abstract class AjaxCallback extends ResponseHandler
{
    final AjaxRequest request;
    /**
     * Posted to the UI thread after every response, on success and on failure alike.
     */
    protected Runnable successRunnable = null;
    /**
     * Passed to the app context's execute after every response, before successRunnable is posted.
     */
    protected Runnable finishedRunnable = null;

    public AjaxCallback(AjaxRequest request){
        super();
        this.request = request;
    }

    public AjaxCallback setSuccessRunnable(Runnable runnable){
        if(this.request.state != RequestState.INIT)
        {
            throw new IllegalStateException("state should be INIT");
        }
        this.successRunnable = runnable;
        return this;
    }

    public AjaxCallback setFinishedRunnable(Runnable runnable){
        if(this.request.state != RequestState.INIT)
        {
            throw new IllegalStateException("state should be INIT");
        }
        this.finishedRunnable = runnable;
        return this;
    }

    /**
     * Only checks that the request is still INIT; execute calls it just before switching the
     * request to ACTIVE.
     */
    protected AjaxCallback prepare(){
        if(this.request.state != RequestState.INIT)
        {
            throw new IllegalStateException("state should be INIT");
        }

        return this;
    }

    protected final void handleResponse(AjaxResponse argsInput)
    {
        if(this.request.state != RequestState.ACTIVE)
        {
            throw new IllegalStateException("state should be ACTIVE");
        }
        // Once this handler has left the active set, a later cancel on the request no longer
        // reaches it.
        this.request.removeHandler(this);
        this.storeResponseCode(argsInput);

        if(this.processResponse(argsInput)){
            this.request.state = RequestState.SUCCESS;
        }else{
            this.request.state = RequestState.FAILURE;
        }
        // Reported after the state is final, so the connection manager always receives SUCCESS or
        // FAILURE, never ACTIVE.
        this.request.appContext.getConnectionManager().onTaskResult(this.request.state);

        // Both runnables fire whatever the outcome; finishedRunnable goes to the app context
        // executor and successRunnable to the UI thread.
        if(this.finishedRunnable != null){
            this.request.appContext.execute(this.finishedRunnable);
        }

        if (this.successRunnable != null) {
            UIRun.runOnUiThread(this.successRunnable, false, false);
        }
    }

    private final void storeResponseCode(AjaxResponse argsInput)
    {
        this.request.responseCode = argsInput.responseCode;
        AppLog.info("response code was: " + String.valueOf(this.request.responseCode));
    }

    protected boolean processResponse(AjaxResponse argsInput)
    {
        // Unboxes the Integer that storeResponseCode has just stored. A 200 counts as success even
        // if onResult records an error, as BonusCodeRequest does for a bad coupon.
        if (this.request.responseCode == 200) {

            // The default parseSuccess accepts only ORG_JSON, so handlers with another parse type
            // must override it, as DeviceSessionRequest does.
            this.parseSuccess(argsInput);

            return true;
        }

        if ((this.request.responseCode == -101) || (this.request.responseCode == -102) || (this.request.responseCode == -103))
        {
            AppLog.info("AQuery Library returned -1xx; ajax timeout suspected");
            this.request.setErrorMessage(this.request.getAppContext().getContext().getResources().getString(R.string.generic_ajax_fail));
        }
        else
        {
            try
            {
                // A null body, the text null, or text that is not JSON all give a null object
                // here. parseErrorMessage rejects a null object, so the generic message is used.
                if(argsInput.parseType == ParseType.NONE){
                    // Parse the raw body so that an error message can be extracted
                    JSONObject jobj;
                    try{
                        jobj = argsInput.body != null && !argsInput.body.equals("null") ? new JSONObject(argsInput.body) : null;
                    }catch(Exception e){
                        jobj = null;
                    }
                    // Rebuilt as ORG_JSON so that parseErrorMessage takes its JSONObject branch.
                    argsInput = new AjaxResponse(argsInput.body, ParseType.ORG_JSON, jobj, argsInput.parseFallback, argsInput.statusText, argsInput.responseCode);
                }
                this.parseErrorMessage(argsInput);
            }
            catch (AjaxException ex)
            {
                AppLog.dumpExpectedThrowable(ex);
                this.request.setErrorMessage(this.request.getAppContext().getContext().getResources().getString(R.string.generic_ajax_fail));
            }
            catch (Exception e)
            {
                AppLog.dumpThrowable(e);
                this.request.setErrorMessage(this.request.getAppContext().getContext().getResources().getString(R.string.generic_ajax_fail));
            }
        }
        // Every non-200 path ends here, so the request becomes FAILURE with some error message
        // set.
        return false;
    }

    /**
     * Reads the trimmed "message" field; for example {"message": "  Code expired "} stores "Code
     * expired". A missing or blank field throws AjaxException and an unknown parse type throws a
     * plain Exception; processResponse turns both into the generic message.
     */
    protected void parseErrorMessage(AjaxResponse argsInput)
    throws Exception
    {
        String msg;
        if(argsInput == null){
            throw new AjaxException(this, "Null ajaxResponse");
        }
        else if(argsInput.parsedResponse == null)
        {
            throw new AjaxException(this, "Null ajaxResponse.parsedJsonResponse");
        }else if(argsInput.parseType == ParseType.ORG_JSON){
            if(!((JSONObject)argsInput.parsedResponse).has("message"))
            {
                msg = null;
            }else{
                msg = ((JSONObject)argsInput.parsedResponse).getString("message");
                msg = msg.trim();
            }
        } else if(argsInput.parseType == ParseType.JACKSON_NODE){
            msg = ((JsonNode)argsInput.parsedResponse).path("message").textValue();
            msg = msg.trim();
        }else{
            throw new Exception("Unhandled parse type: " + argsInput.parseType);
        }
        if(msg == null || msg.length() == 0)
        {
            throw new AjaxException(this, "Empty Error Message");
        }else
        {
            this.request.setErrorMessage(msg);
        }
    }

    protected void parseSuccess(AjaxResponse argsInput)
    {
        if(argsInput.parseType == ParseType.ORG_JSON){
            this.onResult((JSONObject)argsInput.parsedResponse);
        }else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Empty by default; requests that need the body of a 200 reply override it.
     */
    protected void onResult(JSONObject response)
    {}
}

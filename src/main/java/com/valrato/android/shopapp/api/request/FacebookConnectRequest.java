/*
 * Base for auth calls that post either an email and password or a Facebook auth response,
 * depending on which constructor was used. The callback passes each successful JSON reply to the
 * subclass's onResponse. onSignedIn marks the account signed in and tells the checkout tracker.
 * updateSession picks the tracker hook from an AuthState and derives the username from the
 * credentials.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;

import org.json.JSONObject;

public abstract class FacebookConnectRequest extends AjaxRequest
{
    protected String email;
    protected String password;
    protected FacebookConnectInfo connectInfo;

    public FacebookConnectRequest(BackendManager appContext, String email, String password) {
        super(appContext);
        this.email = email;
        this.password = password;
        this.connectInfo = null;
    }

    public FacebookConnectRequest(BackendManager appContext, FacebookConnectInfo connectInfo) {
        super(appContext);
        this.email = null;
        this.password = null;
        this.connectInfo = connectInfo;
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject retval = new JSONObject();
        try {
            if(this.connectInfo != null)
            {
                // The Facebook response is sent on its own; email and password are sent only when
                // no connectInfo is set.
                retval.put("facebook_auth_response", this.connectInfo.asJson());
            }else {
                retval.put("email", this.email);
                retval.put("password", this.password);
            }
        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }

        return retval;
    }

    @Override
    protected AjaxCallback createHandler() {
        return new AjaxCallback(this){
            @Override
            protected void onResult(JSONObject response) {
                FacebookConnectRequest.this.onResponse(response);
            }
        };
    }

    protected void updateSession(AuthState authState)
    {
        // Email login uses the email as given; Facebook login prefixes the connect info's email,
        // so "x" becomes "fb_connect__x".
        String username = (this.email == null) ? ("fb_connect__" + this.connectInfo.getEmail()) : this.email;
        switch(authState)
        {
            case SIGNED_IN:
                this.appContext.getCheckoutTracker().onSignedIn(username);
                break;
            case CREATED:
                this.appContext.getCheckoutTracker().onAccountCreated(username);
                break;
            default:
                break;
        }
    }

    protected final void onSignedIn(final JSONObject response)
    {
        // The account model is marked signed in before the checkout tracker is notified.
        this.appContext.getAccountModel().setSignedIn(true);
        this.updateSession(AuthState.SIGNED_IN);
    }

    /**
     * Receives the parsed body of each 200 reply through the callback created above.
     */
    protected abstract void onResponse(final JSONObject response);
}

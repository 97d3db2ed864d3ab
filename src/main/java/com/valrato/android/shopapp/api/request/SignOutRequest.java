/*
 * Signs out by posting an empty JSON body to the sign-out endpoint. execute sends nothing and
 * returns false when no user is signed in. On a result, the handler marks the account as signed
 * out and clears checkout data kept under the user's key.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.tasks.BackendManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOutRequest extends AjaxRequest {
  protected final String userKey;

	public SignOutRequest(BackendManager shopClient) {
		super(shopClient);
    // Captured at construction, so the handler clears data for the user who was signed in when the
    // request was made.
    userKey = StringUtils.toKey(shopClient.getAccountModel().getUserId());
  }

	  @Override
	    public boolean execute(Runnable onDoneRunnable) {
		  if( !getAppContext().getAccountModel().isSignedIn() ) {
			  return false;
		  } else {
			  return super.execute( onDoneRunnable );
		  }
	  }


  @Override
  protected JSONObject buildBody() {
    try {
      return new JSONObject("{}");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
	protected String getEndpoint() {
		return "ajax/user/sign-out";
	}


	@Override
	protected AjaxCallback createHandler() {
		return new AjaxCallback(this) {

			@Override
			protected void onResult(JSONObject result) {
				appContext.getAccountModel().setSignedIn(false);
        appContext.getCheckoutTracker().clearUserData(userKey);
			}
		};
	}

}

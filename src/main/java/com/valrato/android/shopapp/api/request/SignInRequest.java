/*
 * Signs in through the sign-in endpoint, with either Facebook connect data or an email and
 * password handed to the parent. execute sends nothing and returns false when the account model
 * already reports a signed-in user. onResponse records whether the server asked for a
 * merge-account popup. It finishes sign-in through onSignedIn only when no popup was requested.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRequest extends FacebookConnectRequest {

	public SignInRequest(BackendManager shopClient, FacebookConnectInfo fbConnectInfo) {
		super(shopClient, fbConnectInfo);
	}
	
	public SignInRequest(BackendManager shopClient, String email, String password) {
		super(shopClient, email, password);
	}
  
  /**
   * Reset at the start of every response, so it reflects only the latest one.
   */
  private boolean mergeAccountPopupShown = false;
  
  public boolean isMergeAccountPopupShown() {
    return mergeAccountPopupShown;
  }
  
	  @Override
	    public boolean execute(Runnable onDoneRunnable) {
		  if( getAppContext().getAccountModel().isSignedIn() ) {
			  return false;
		  } else {
			  return super.execute( onDoneRunnable );
		  }
	  }
  

	@Override
	protected String getEndpoint() {
		return "ajax/user/sign-in";
	}


	@Override
	protected void onResponse(JSONObject result) {
    mergeAccountPopupShown = false;
    if(result.has("showMergeAccountPopup")) {
      try {
        // A value that is present but not a boolean is logged and leaves the flag false, so
        // sign-in still proceeds.
        mergeAccountPopupShown = result.getBoolean("showMergeAccountPopup");
      } catch ( JSONException e ) {
        AppLog.dumpExpectedThrowable(e);
      }      
    }
    if(!mergeAccountPopupShown) {
      onSignedIn(result);
    }
	}
}

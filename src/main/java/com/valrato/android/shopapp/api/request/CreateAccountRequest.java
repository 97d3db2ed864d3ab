/*
 * Creates an account from either an email and password or Facebook connect info, reusing
 * FacebookConnectRequest for the request and session handling. onResponse reads needsVerification
 * from the reply and moves the session state forward from it.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;

import org.json.JSONObject;

public class CreateAccountRequest extends FacebookConnectRequest
{
  /**
   * Stays false when the key is absent or the reply could not be read.
   */
  private boolean needsVerification;

  public CreateAccountRequest(BackendManager appContext, String email, String password)
  {
    super(appContext, email, password);
  }

  public CreateAccountRequest(BackendManager appContext, FacebookConnectInfo connectInfo)
  {
    super(appContext, connectInfo);
  }

  @Override
  protected String getEndpoint()
  {
    return "ajax/user/create";
  }

  @Override
  protected void onResponse(JSONObject jsonObject)
  {
    try {
      // A missing key counts as false; a non-boolean value or a null reply throws and is handled
      // below.
      needsVerification = jsonObject.has("needsVerification") && jsonObject.getBoolean("needsVerification");
    } catch (Exception e) {
      AppLog.error("Error reading ajax response in CreateAccountAction.");
      AppLog.dumpThrowable(e);
      appContext.sendErrorMessage("There was an error creating your account...");
      // After a read error no session state is changed.
      return;
    }

    // Without verification the user is marked signed in and the session passes through CREATED
    // before SIGNED_IN; with verification only SIGNED_IN is sent.
    if (!needsVerification) {
      appContext.getAccountModel().setSignedIn(true);
      updateSession(AuthState.CREATED);
    }
    updateSession(AuthState.SIGNED_IN);
  }

  public boolean getNeedsVerification() {
    return needsVerification;
  }
}

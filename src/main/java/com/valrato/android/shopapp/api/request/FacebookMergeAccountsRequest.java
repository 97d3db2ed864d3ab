/*
 * Merges a Facebook login with an existing email and password account. The body carries both sets
 * of credentials, and the reply is handled as a plain sign-in.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;

import org.json.JSONObject;

public class FacebookMergeAccountsRequest extends FacebookConnectRequest
{
  public FacebookMergeAccountsRequest(BackendManager appContext, FacebookConnectInfo connectInfo,
                                      String email, String password)
  {
    super(appContext, connectInfo);
    // Assigned after super because the Facebook constructor of the parent takes no email or
    // password.
    this.email = email;
    this.password = password;
  }

  @Override
  protected void onResponse(JSONObject jsonAuthDetails)
  {
    // Skips the parent's response handling and passes the reply straight to onSignedIn.
    onSignedIn(jsonAuthDetails);
  }

  @Override
  protected String getEndpoint()
  {
    return "ajax/user/merge-accounts";
  }

  @Override
  protected JSONObject buildBody()
  {
    JSONObject result = new JSONObject();
    try {
      result.put("facebook_auth_response", connectInfo.asJson());
      result.put("email", email);
      result.put("password", password);
    } catch (Exception e) {
      // JSON write errors are rethrown unchecked because buildBody declares no checked exception.
      throw new RuntimeException(e);
    }
    return result;
  }
}

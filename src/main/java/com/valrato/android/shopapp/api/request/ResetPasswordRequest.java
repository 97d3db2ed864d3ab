/*
 * Asks the server to start a password reset for an email address; the body holds only that email
 * and the reply is ignored.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;

import org.json.JSONObject;

public class ResetPasswordRequest extends AjaxRequest
{
  protected final String email;

  public ResetPasswordRequest(BackendManager appContext, String email)
  {
    super(appContext);
    this.email = email;
  }

  @Override
  protected JSONObject buildBody() {
    // The body is a single-field object, {"email": ...}.
    JSONObject result = new JSONObject();
    try {
      result.put("email", email);
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected String getEndpoint()
  {
    return "ajax/user/reset-password-request";
  }

  @Override
  protected AjaxCallback createHandler()
  {
    // Nothing from the reply is kept; a successful send is the only result.
    return new AjaxCallback(this) {
      @Override
      protected void onResult(JSONObject object)
      {
      }
    };
  }
}

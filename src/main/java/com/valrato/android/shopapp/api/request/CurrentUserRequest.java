package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.HttpMethod;

import org.json.JSONObject;

/**
 * Fetches the current user's email, credit balance and optional install promo code with a GET and
 * stores them in the account model.
 */
public class CurrentUserRequest extends AjaxRequest
{
  public CurrentUserRequest(BackendManager appContext)
  {
    super(appContext);
  }

  @Override
  protected JSONObject buildBody()
  {
    return null;
  }

  @Override
  protected HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }

  @Override
  protected String getEndpoint()
  {
    return "mobile/android/current-user";
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      @Override
      protected void onResult(JSONObject details)
      {
        // With no details, the user is marked signed out locally and an error is shown.
        if (details == null) {
          if (appContext.getAccountModel().isSignedIn()) {
            appContext.getAccountModel().setSignedIn(false);
          }
          appContext.sendErrorMessage("Unable to retrieve user details - please sign out and back in.");
        } else {
          try {
            String email = details.getString("email");
            // Email and creditBalance are required. If either is missing, an error is shown and
            // the account model is left as it was.
            Integer creditBalance = details.getInt("creditBalance");
            // The promo code is optional and becomes null when absent.
            String installPromoCode = details.has("installationPromoCouponCode") ? details.getString("installationPromoCouponCode") : null;
            appContext.getAccountModel().updateAccount(email, creditBalance, installPromoCode);
          } catch (Exception e) {
            AppLog.dumpThrowable(e);
            appContext.sendErrorMessage("Unable to retrieve user details - please sign out and back in.");
          }
        }
      }
    };
  }
}

/*
 * Creates an account through the installation-promo endpoint. onResponse first records whether the
 * promo was already redeemed, then runs the normal account-creation handling, and last clears the
 * pending-promo flag if the user ends up signed in.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;

import org.json.JSONObject;

public class InstallPromoCreateAccountRequest extends CreateAccountRequest
{
  /**
   * Stays false unless the reply explicitly says true.
   */
  protected boolean alreadyRedeemed = false;

  public InstallPromoCreateAccountRequest(BackendManager appContext, FacebookConnectInfo connectInfo)
  {
    super(appContext, connectInfo);
  }

  public InstallPromoCreateAccountRequest(BackendManager appContext, String email, String password)
  {
    super(appContext, email, password);
  }

  public boolean getAlreadyRedeemed() {
    return alreadyRedeemed;
  }

  @Override
  protected String getEndpoint()
  {
    return "mobile/installation-promo/create-account";
  }

  @Override
  public void onResponse(JSONObject jsonObject)
  {
    // Parsed into a local first so the field changes only after the read succeeds.
    boolean alreadyRedeemed = false;
    try {
      alreadyRedeemed = jsonObject.has("alreadyRedeemed") && jsonObject.getBoolean("alreadyRedeemed");
    } catch (Exception e) {
      AppLog.error("Error reading ajax response in InstallPromoCreateOrSignInAction.");
      AppLog.dumpThrowable(e);
      appContext.sendErrorMessage("There was an error accessing your account...");
      // On a read error the parent's account-creation handling is skipped entirely.
      return;
    }

    this.alreadyRedeemed = alreadyRedeemed;

    super.onResponse(jsonObject);
    // Checked after super.onResponse so the sign-in state set there is taken into account.
    if (getAppContext().getAccountModel().isSignedIn()) {
      getAppContext().getAccountModel().setInstallPromoPending(false);
    }
  }
}

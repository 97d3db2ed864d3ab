/*
 * Merges a Facebook login with an email account through the installation-promo endpoint. The
 * reply's alreadyRedeemed flag is read first, the parent then treats the reply as a sign-in, and
 * the pending-promo flag is cleared once the user is signed in.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;

import org.json.JSONObject;

public class InstallPromoMergeAccountsRequest extends FacebookMergeAccountsRequest
{
  /**
   * False unless the reply carries alreadyRedeemed set to true.
   */
  protected boolean alreadyRedeemed = false;

  public InstallPromoMergeAccountsRequest(BackendManager appContext, FacebookConnectInfo connectInfo, String email, String password)
  {
    super(appContext, connectInfo, email, password);
  }

  public boolean getAlreadyRedeemed() {
    return alreadyRedeemed;
  }

  @Override
  protected String getEndpoint()
  {
    return "mobile/installation-promo/merge-accounts";
  }

  @Override
  public void onResponse(JSONObject jsonObject)
  {
    // Kept local so a failed read never changes the field.
    boolean alreadyRedeemed = false;
    try {
      alreadyRedeemed = jsonObject.has("alreadyRedeemed") && jsonObject.getBoolean("alreadyRedeemed");
    } catch (Exception e) {
      AppLog.error("Error reading ajax response in InstallPromoCreateOrSignInAction.");
      AppLog.dumpThrowable(e);
      appContext.sendErrorMessage("There was an error accessing your account...");
      // A read error returns before the parent's sign-in handling runs.
      return;
    }

    this.alreadyRedeemed = alreadyRedeemed;

    super.onResponse(jsonObject);
    // Runs after the parent's handling, so it sees whatever sign-in state that handling left
    // behind.
    if (getAppContext().getAccountModel().isSignedIn()) {
      getAppContext().getAccountModel().setInstallPromoPending(false);
    }
  }
}

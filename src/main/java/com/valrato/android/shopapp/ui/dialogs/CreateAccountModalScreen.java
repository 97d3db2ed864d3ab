/*
 * Create-account page built on the email and password form base. It picks one of four request
 * types from two facts: whether the page is in promo mode and whether Facebook connect info is
 * present. It then routes the result to a verification, already-redeemed or success page. The
 * routing is a static method so that it can be used with any contents fragment and promo flag, not
 * only this page's.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.api.request.FacebookConnectRequest;
import com.valrato.android.shopapp.api.request.InstallPromoCreateAccountRequest;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;

public class CreateAccountModalScreen extends AbstractEmailPasswordFormScreen {
    
    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_create_account_modal;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Assigned after the base onCreateView, which leaves the field null, so that the base's
        // onStart hook finds the Facebook button and attaches the tap handler.
        signInWithFacebook = view.findViewById(R.id.create_account_modal_fb_connect);
        
        return view;
    }
    
    
    @Override
    protected void setupWindow(final ContentsFragment contentsFragment) {
        // setup the back button.
        contentsFragment.getBackButton().setButtonState(isInPromoMode() ? BackButtonState.BACKTEXT : BackButtonState.XBUTTON);
        // setup the create button.
        contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.create_account_modal_next));
        contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
        contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.create_account_modal_title));        
    }
 
    
    @Override
    protected CreateAccountRequest generateAjaxAction() {
        // Promo mode selects InstallPromoCreateAccountRequest, otherwise CreateAccountRequest;
        // each is built from the stored Facebook info when present, else from the typed email and
        // password. For example, promo mode after a successful Facebook sign-in gives an
        // InstallPromoCreateAccountRequest built from the Facebook info.
        return isInPromoMode() ? 
                (getFacebookConnectInfo() == null ? 
                        new InstallPromoCreateAccountRequest(getTwiceActivity().getBackendManager(), email.getText().toString(), password.getText().toString()) :
                        new InstallPromoCreateAccountRequest(getTwiceActivity().getBackendManager(), getFacebookConnectInfo())) :
                 (getFacebookConnectInfo() == null ?
                        new CreateAccountRequest(getTwiceActivity().getBackendManager(), email.getText().toString(), password.getText().toString()) :
                        new CreateAccountRequest(getTwiceActivity().getBackendManager(), getFacebookConnectInfo()));
    }
    
    

    @Override
    protected void changePageBasedOnResult(final FacebookConnectRequest action) {   
        // Reads the promo flag at result time, from the value decided in onCreateView.
        staticChangePageBasedOnResult(action, getContentsFragment(), isInPromoMode());
    }
    
    /**
     * Changes the page based on the result of a create account request.
     * @param action
     * @param contentsFragment
     * @param inPromoMode
     */
    public static void staticChangePageBasedOnResult(final FacebookConnectRequest action, final ContentsFragment contentsFragment, final boolean inPromoMode) {
        // The action must be a CreateAccountRequest, and in promo mode an
        // InstallPromoCreateAccountRequest, or the casts here throw; generateAjaxAction only
        // returns those types. Verification is checked before promo mode, so a promo account that
        // needs verification never reaches the already-redeemed check.
        CreateAccountRequest crAction = (CreateAccountRequest)action;
        // Verification is checked first. When it is needed, promo mode shows the promo's own
        // verification page.
        if (crAction.getNeedsVerification()) {
            // display the verification needed screen..
            contentsFragment.changePageTo(inPromoMode ? InstallPromoVerificationNeededScreen.class : CreateAccountVerificationNeededScreen.class);
        } else {
            // display success and exit..
            if (inPromoMode) {
                // we're skipping the success page and going right to the promo-ready page!
                if (((InstallPromoCreateAccountRequest)crAction).getAlreadyRedeemed()) {
                    // Promo mode and no verification needed, but the request reports the promo was
                    // already redeemed.
                    contentsFragment.changePageTo(InstallPromoAlreadyRedeemedScreen.class);    
                } else {
                    contentsFragment.changePageTo(InstallPromoSuccessScreen.class);
                }                
            } else {
                // Outside promo mode the generic success page is shown.
                contentsFragment.changePageTo(CreateAccountModalSuccessfulScreen.class);
            }
        }        
    }
    
    
}

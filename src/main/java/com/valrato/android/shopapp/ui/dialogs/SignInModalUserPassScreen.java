/*
 * Sign-in page of a paged modal dialog that builds a sign-in request and chooses the next page
 * from its outcome. onCreateView stores the backend manager and the forgot-password link, and the
 * overriding methods below read both. The request is built either from the typed email and
 * password or from Facebook connect info, and in promo mode as the install-promo variant. After
 * the request runs, a merge prompt, a promo result page or a plain "Signed In" dismissal follows.
 * A failed request is still treated as success when the account already reports being signed in.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.FacebookConnectRequest;
import com.valrato.android.shopapp.api.request.InstallPromoSignInRequest;
import com.valrato.android.shopapp.api.request.SignInRequest;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class SignInModalUserPassScreen extends AbstractEmailPasswordFormScreen {

	/**
	 * Set in onCreateView; every request built here and the success message use it.
	 */
	protected BackendManager bm;
	
	private TwiceTextView forgotPassword;
	
	@Override
	public int getLayoutId() { return R.layout.ui_dialogs_signin_modal_user_pass_screen; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		bm = getTwiceActivity().getBackendManager();
		
		forgotPassword = (TwiceTextView)rootView.findViewById(R.id.signin_modal_forgot_password);
		
		signInWithFacebook = rootView.findViewById(R.id.signin_modal_fb_connect);
		
		return rootView;
	}
	
	@Override
	protected void setupWindow(final ContentsFragment contentsFragment) {
		// In promo mode the back button shows as text; otherwise it shows as an X.
		contentsFragment.getBackButton().setButtonState(isInPromoMode() ? BackButtonState.BACKTEXT : BackButtonState.XBUTTON);
		contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.signin_modal_next));
		contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
		contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.signin_modal_title));

		// The forgot-password link swaps this page for the reset-password page inside the same
		// dialog.
		StandardTapHandler.handle(forgotPassword, new Runnable() { public void run() { getContentsFragment().changePageTo(SignInModalResetPasswordScreen.class); } });
	}

	@Override
	protected FacebookConnectRequest generateAjaxAction() {
		// There are four cases: promo or not, crossed with whether Facebook info exists. For
		// example, with promo off and no Facebook info, a SignInRequest is built from the typed
		// email and password.
		if(isInPromoMode())
			return getFacebookConnectInfo() == null ? 
					new InstallPromoSignInRequest(bm, email.getText().toString(), password.getText().toString()) :
					new InstallPromoSignInRequest(bm, getFacebookConnectInfo());
		else
			return getFacebookConnectInfo() == null ? 
					new SignInRequest(bm, email.getText().toString(), password.getText().toString()) :
					new SignInRequest(bm, getFacebookConnectInfo());				
	}
	
	@Override
	protected void changePageBasedOnResult(FacebookConnectRequest signInRequest) {
		// This default success path shows "Signed In" and closes the dialog. It also runs when a
		// null request comes from onDoActionFailure.
		final Runnable defaultRunnable = new Runnable() { public void run() { bm.sendMessage("Signed In"); dismiss(true); } };
		if(signInRequest == null)
			defaultRunnable.run();
		else {
			// In promo mode generateAjaxAction returns InstallPromoSignInRequest objects, and
			// those also reach this cast, so that type must be a SignInRequest.
			SignInRequest req = (SignInRequest)signInRequest;
			ContentsFragment contentsFragment = getContentsFragment();		
			if(req.isMergeAccountPopupShown()) {
				// Copies this page's arguments and adds the Facebook info and the promo flag, so
				// the merge-or-create page gets both.
				Bundle bundle = new Bundle(getArguments());
				bundle.putSerializable("bundle_fb_info", getFacebookConnectInfo());
				bundle.putBoolean("bundle_promo_mode", isInPromoMode());
				contentsFragment.changePageTo(FacebookConnectMergeOrCreateScreen.class, bundle);
			}
			else if(isInPromoMode()) {
				if(((InstallPromoSignInRequest)req).getAlreadyRedeemed())
					contentsFragment.changePageTo(InstallPromoAlreadyRedeemedScreen.class);
				else  
					contentsFragment.changePageTo(InstallPromoSuccessScreen.class);
			}
			else
				defaultRunnable.run();
		}
	}

	/**
	 * When the account already reports signed in, this takes the same default path as a success.
	 * Otherwise nothing happens here.
	 */
	@Override
	protected void onDoActionFailure() {		
		//SignInRequest was not successful.  Maybe we are already signed in?  See if that is the case
		if(bm.getAccountModel().isSignedIn())
			changePageBasedOnResult(null);
	}
}

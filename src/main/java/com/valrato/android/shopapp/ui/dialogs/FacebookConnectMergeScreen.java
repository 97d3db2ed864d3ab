/*
 * Sign-in form used to merge a Facebook identity into an existing account that shares its email.
 * It fills in the hooks it overrides from its form base class: setupWindow configures the title,
 * buttons and forgot-password link; generateAjaxAction builds a merge request from the Facebook
 * info and the typed email and password; changePageBasedOnResult routes to the next screen. Promo
 * mode decides both which request class is built and where the user lands afterwards. The Facebook
 * info comes from this fragment's arguments, under the key FacebookConnectMergeOrCreateScreen
 * defines, because that screen forwards its own arguments here.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.api.request.FacebookConnectRequest;
import com.valrato.android.shopapp.api.request.FacebookMergeAccountsRequest;
import com.valrato.android.shopapp.api.request.InstallPromoMergeAccountsRequest;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectUserSummaryView;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * A screen for logging in when FB email address is already in the system
 */
public class FacebookConnectMergeScreen extends AbstractEmailPasswordFormScreen {

	// Text
	private TwiceTextView forgotPassword;

	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_facebook_connect_merge;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// get views
		forgotPassword =(TwiceTextView) rootView.findViewById(R.id.signin_modal_forgot_password);
		
		FacebookConnectUserSummaryView fbSummary = (FacebookConnectUserSummaryView)rootView.findViewById(R.id.ui_dialogs_facebook_connect_merge_or_create_summary_view);
		// The summary view shows the same Facebook info that is later sent in the merge request.
		fbSummary.setFacebookConnectInfo(getFacebookConnectInfo());
		
		return rootView;
	}	

	@Override
	protected FacebookConnectInfo getFacebookConnectInfo() {
		// Read from the arguments on every call rather than cached, so the arguments must still
		// hold the serialized info whenever a request is built.
		return (FacebookConnectInfo)getArguments().getSerializable(FacebookConnectMergeOrCreateScreen.BUNDLE_KEY_FB_INFO);
	}
	
	
	@Override
	protected void setupWindow(ContentsFragment cf) {
		// set up window.
		cf.getBackButton().setButtonState(BackButtonState.BACKTEXT);
		cf.getNextButton().setButtonState(NextButtonState.HIDDEN);
		cf.setTitle(getTwiceActivity().getResources().getString(R.string.facebook_connect_dialog_title_text));
		// The button ends in the TEXT state with the merge label, because the last setButtonState
		// call wins over the HIDDEN one above.
		cf.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.facebook_connect_action_merge));
		cf.getNextButton().setButtonState(NextButtonState.TEXT);
		
		// The forgot-password link is rebound each time setupWindow runs, and it leads to the
		// reset-password page inside the same contents fragment.
		StandardTapHandler.handle(forgotPassword, new Runnable() {
			public void run() {
				getContentsFragment().changePageTo(SignInModalResetPasswordScreen.class);
			}
		});
	}

	@Override
	protected FacebookConnectRequest generateAjaxAction() {
		// In promo mode the request is an InstallPromoMergeAccountsRequest, and the cast in
		// changePageBasedOnResult depends on that. Both branches pass the same Facebook info,
		// email and password.
		return isInPromoMode() 
				? new InstallPromoMergeAccountsRequest(getTwiceActivity().getBackendManager(), getFacebookConnectInfo(), email.getText().toString(), password.getText().toString())
				: new FacebookMergeAccountsRequest(getTwiceActivity().getBackendManager(), getFacebookConnectInfo(), email.getText().toString(), password.getText().toString());
	}
	
	@Override
	protected void changePageBasedOnResult(FacebookConnectRequest action) {
		final ContentsFragment cf = getContentsFragment();
		// respond.
		if(isInPromoMode()) {
			// This cast holds only while isInPromoMode gives the same answer here as it did when
			// generateAjaxAction built the request.
			if(((InstallPromoMergeAccountsRequest)action).getAlreadyRedeemed()) {
				cf.changePageTo(InstallPromoAlreadyRedeemedScreen.class);
			} else {
				cf.changePageTo(InstallPromoSuccessScreen.class);
			}
			return;
		}
		// move on.
		getTwiceActivity().showMessage("Signed In");
		dismiss(true);
		
	}
}

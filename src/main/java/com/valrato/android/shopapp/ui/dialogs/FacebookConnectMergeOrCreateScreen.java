package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.api.request.InstallPromoCreateAccountRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectUserSummaryView;

/**
 * Shown when a user signs in via facebook to offer the option to merge or create accounts.
 */
public class FacebookConnectMergeOrCreateScreen  extends PageFragment {
	/** For passing FB info**/
	public static final String BUNDLE_KEY_FB_INFO = "bundle_fb_info";
	
	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_facebook_connect_merge_or_create;
	}
	
	
	// View references
	private FacebookConnectUserSummaryView facebookSummaryView;
	private View actionMerge;
	private View actionCreate;
	
	private FacebookConnectInfo fbConnectInfo;
	
	// promo mode flag
	protected boolean inPromoMode; 
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// get views.
		facebookSummaryView = (FacebookConnectUserSummaryView)rootView.findViewById(R.id.ui_dialogs_facebook_connect_merge_or_create_summary_view);		
		actionMerge = rootView.findViewById(R.id.ui_dialogs_facebook_connect_action_merge);
		actionCreate = rootView.findViewById(R.id.ui_dialogs_facebook_connect_action_create);
		
		// set up views.
		fbConnectInfo = (FacebookConnectInfo)getArguments().getSerializable(BUNDLE_KEY_FB_INFO);
		facebookSummaryView.setFacebookConnectInfo(fbConnectInfo);
		StandardTapHandler.handle(actionCreate, new Runnable() {
			public void run() { doCreateAction(); }
		});
		StandardTapHandler.handle(actionMerge, new Runnable() {
			public void run() { doMergeAction(); }
		});
		
		
		// we may have to restore the Promo Mode setting.
		if(savedInstanceState != null && savedInstanceState.containsKey("bundle_promo_mode")) {
			inPromoMode = savedInstanceState.getBoolean("bundle_promo_mode");
		} else if(getArguments() != null && getArguments().containsKey("bundle_promo_mode")) {
			inPromoMode = getArguments().getBoolean("bundle_promo_mode");
		} else {
			// not indicator that we should be in promo mode, so  turn off.
			inPromoMode = false;
		}
		
		return rootView;
	}	

	// Control block
	protected boolean disableInputs = false;	
	
	/**
	 * Creates a new account.
	 */
	protected void doCreateAction() {
		// This blocks repeat taps, and the merge action, while a create request is pending. It is
		// cleared in the callback, or right away when execute refuses to start.
		if(disableInputs) return;
		disableInputs = true;
		// have fb info. create account.
		final CreateAccountRequest action;
		// Promo mode sends the install-promo variant. The same flag is then passed on so the
		// result routing matches.
		if(inPromoMode) {
			action = new InstallPromoCreateAccountRequest(getTwiceActivity().getBackendManager(), fbConnectInfo);
		} else {
			action = new CreateAccountRequest(getTwiceActivity().getBackendManager(), fbConnectInfo);
		}
		// A false return means the request did not start and the callback will not clear the flag,
		// so inputs are re-enabled below.
		if(!action.execute(new Runnable() { public void run() {
			disableInputs = false;
			if(action.getState() == RequestState.SUCCESS) {
				// success.
				CreateAccountModalScreen.staticChangePageBasedOnResult(action, getContentsFragment(), inPromoMode);
				return;
			}
			// On any state other than SUCCESS, the text from getErrorMessage() is shown to the user.
			getTwiceActivity().showMessage(action.getErrorMessage());
			return;
		}})) {
			// failure message
			disableInputs = false;
			AppLog.error("CreateAccountAction.doAction() failed in FBConnectMorC.");
			return;
		}

	}

	/**
	 * Merges an existing account.
	 */
	protected void doMergeAction() {
		// The merge screen gets these same arguments, so the Facebook info and any promo flag
		// carried in them go with it.
		if(disableInputs) return;
		// move to merge.
		getContentsFragment().changePageTo(FacebookConnectMergeScreen.class, getArguments());
	}

	/**
	 * Set up the display.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ContentsFragment cf = getContentsFragment();
		// Here the X button dismisses the whole dialog instead of going back a page.
		cf.getBackButton().setButtonState(BackButtonState.XBUTTON);
		cf.getBackButton().setActionOnClick(new Runnable() { 
			public void run() { dismiss(true); }
		});			
		cf.getNextButton().setButtonState(NextButtonState.HIDDEN);
		cf.setTitle(getTwiceActivity().getResources().getString(R.string.facebook_connect_dialog_title_text));
	}

	
	
}

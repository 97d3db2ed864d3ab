/*
 * Entry page for the install promo, offering a sign-in link and a create-account link. Each time
 * the page resumes, it copies its arguments, adds bundle_promo_mode set to true, and hands that
 * bundle to SignInModalUserPassScreen or CreateAccountModalScreen. Pages such as
 * FacebookConnectMergeOrCreateScreen read the same key to switch into promo behaviour.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * The Install Promo Splash Screen intended for use at install.
 */
public class InstallPromoSplashScreen extends PageFragment {
	// Views
	private TwiceTextView signIn;
	private TwiceTextView create;
	private ImageView imageView;
	
	
	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_install_promo_splash;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// get views
		signIn = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_install_promo_sign_in);
		create = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_install_promo_create);
		imageView = (ImageView)rootView.findViewById(R.id.ui_dialogs_install_promo_image);
		imageView.setImageResource(R.drawable.stack_cash);

		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final ContentsFragment cf = getContentsFragment();
		// The copy means adding the promo flag does not change this fragment's own arguments. The
		// original arguments must be present for the copy to be made.
		final Bundle args = new Bundle(getArguments());
		args.putBoolean("bundle_promo_mode", true);
		setupWindow(cf);
	
		// Handlers are rebound on every resume, each holding the current contents fragment and the
		// fresh argument bundle.
		StandardTapHandler.handle(signIn, new Runnable() {
			public void run() { 
				cf.changePageTo(SignInModalUserPassScreen.class, args);
			}
		});
		StandardTapHandler.handle(create, new Runnable() {
			public void run() { 
				cf.changePageTo(CreateAccountModalScreen.class, args);
			}
		});
	}

	/**
	 * override to change the setup.
	 */
	public void setupWindow(ContentsFragment cf) {
		// set up window.
		cf.setTitle(getTwiceActivity().getResources().getString(R.string.install_promo_splash_title));
		// The X button keeps its default behaviour here, and the next button is hidden because the
		// two links are the only ways onward.
		cf.getBackButton().setButtonState(BackButtonState.XBUTTON);
		cf.getNextButton().setButtonState(NextButtonState.HIDDEN);
	}
}

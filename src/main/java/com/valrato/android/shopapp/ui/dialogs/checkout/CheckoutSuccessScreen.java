/*
 * Shows the page reached after a successful checkout. Its body is a string resource prefix
 * followed by the checkout email, and both the Next and X buttons dismiss the dialog.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class CheckoutSuccessScreen extends PageFragment {
	public CheckoutSuccessScreen() {}

	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_checkout_screen;
	}
	
	private TwiceTextView description;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = null;
		
		// If the normal page inflation throws, the generic text-only layout is used, and
		// description points at its text view.
		try {
			ret = super.onCreateView(inflater, container, savedInstanceState);
			description = (TwiceTextView) ret.findViewById(R.id.ui_dialogs_checkout_text);
		} catch (Exception e) {
			AppLog.dumpThrowable(e);
			ret = inflater.inflate(R.layout.ui_dialogs_generic_text_only_screen, container, false);
			description = (TwiceTextView) ret.findViewById(R.id.ui_dialogs_generic_text);
		}
		
		// The text is built once, when the view is created, and does not follow later changes to
		// the checkout details.
		description.setText(
			getTwiceActivity().getResources().getString(R.string.ui_dialogs_checkout_success_body_prefix) +
			getTwiceActivity().getBackendManager().getCheckoutDetails().getEmail());
		return ret;
	}

	private boolean ignoreInputs = false;

	@Override
	public void onStart() {
		super.onStart();
		AppLog.error("[Checkout] Success Screen.");

		final ContentsFragment contentsFragment = getContentsFragment();
		contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
		contentsFragment.getNextButton().setNextButtonText(
				getTwiceActivity().getResources().getString(R.string.ui_dialogs_checkout_success_action));
		contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
		contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.ui_dialogs_checkout_success_title));
		
		// A single runnable serves both buttons, so either one closes the dialog the same way.
		Runnable dismissAction = new Runnable(){
			public void run() {
				dismiss(true);
			}};
		contentsFragment.getNextButton().setActionOnClick(dismissAction);
		contentsFragment.getBackButton().setActionOnClick(dismissAction);		
	}
}

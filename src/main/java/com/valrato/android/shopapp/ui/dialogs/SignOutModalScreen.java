/*
 * Sign-out page of a paged modal dialog. Each onStart shows a "signing you out" state with a
 * throbbing next button. It then switches to a done state either at once, when no one is signed
 * in, or after a SignOutRequest reports SUCCESS. A failed request posts its error message and
 * triggers the back event. The next button only acts once the done state has set it to TEXT.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.SignOutRequest;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class SignOutModalScreen extends PageFragment {
	
	TwiceTextView label;

	@Override
	public int getLayoutId() { return R.layout.ui_dialogs_signout_modal_screen; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		label = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_signout_modal_screen_label);
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		final ContentsFragment contentsFragment = getContentsFragment();
		contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
		contentsFragment.getNextButton().setButtonState(NextButtonState.THROBBING);
		contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.signout_modal_title_running));
		label.setText("Signing you out...");		
		
		// Shared by both paths to the done state: the title changes, the next button turns to
		// text, and the back button now dismisses the dialog.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.signout_modal_title));
				contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
				contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.signout_modal_next));
				contentsFragment.getBackButton().setActionOnClick(new Runnable() { public void run() { dismiss(true); } });
				label.setText("Success! You're signed out now!");
			}
		};  

		// An account that is already signed out sends no request and shows success right away.
		if(!getTwiceActivity().getBackendManager().getAccountModel().isSignedIn())
			runnable.run();
		else {
			final SignOutRequest signOutRequest = new SignOutRequest(getTwiceActivity().getBackendManager());
			// The callback runs once the request finishes, so its state is checked there rather
			// than right after execute.
			signOutRequest.execute(new Runnable() {
				@Override
				public void run() {
					if(signOutRequest.getState() == RequestState.SUCCESS)
						runnable.run();
					else {
						signOutRequest.getAppContext().sendMessage(signOutRequest.getErrorMessage());
						contentsFragment.getBackButton().triggerBackEvent();
					}
				}
			});
		}
		// While the button still throbs, clicks do nothing; only the done state sets TEXT. Because
		// this runs in onStart, restarting the page while still signed in sends another request.
		contentsFragment.getNextButton().setActionOnClick(new Runnable() { 
			@Override
			public void run() { 
				if(contentsFragment.getNextButton().getButtonState() == NextButtonState.TEXT)
					contentsFragment.getBackButton().triggerBackEvent(); 
			} 
		});
	}
}

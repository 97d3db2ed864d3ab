/*
 * Notice page that fills its text view from the "ui_dialogs_winddown.html" asset when the view is
 * created. On each start it hides the back button, sets the next button to throbbing, and titles
 * the page "Big News". No click action is set on either button here.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class WindDownNoticeScreen extends PageFragment {
	
	TwiceTextView noticeTextView;
	
	@Override
	public int getLayoutId() { return R.layout.ui_dialogs_generic_text_only_screen; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		noticeTextView = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_generic_text);
		// Loaded once per view creation, whereas the button states below are reapplied on each
		// start.
		getTwiceActivity().getUIManager().loadAssetHtmlInto(noticeTextView, "ui_dialogs_winddown.html", true);
	
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		ContentsFragment contentsFragment = getContentsFragment();
		contentsFragment.getBackButton().setButtonState(BackButtonState.HIDDEN);
		contentsFragment.getNextButton().setButtonState(NextButtonState.THROBBING);
		contentsFragment.setTitle("Big News");
	}
}

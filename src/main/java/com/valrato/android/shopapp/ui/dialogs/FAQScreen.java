/*
 * Shows FAQ text loaded from an HTML asset into a text view. With no page argument it loads the
 * main page and shows four link buttons; each button opens a subpage through MainPageLinkRunnable,
 * which passes the asset name under BUNDLE_KEY_PAGE_CONTENTS. onCreateView sets showsMainFAQ, and
 * onStart reads it to choose the back button: an X on the main page, back text on a subpage.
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
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * A FAQ page that provides standard information.
 */
public class FAQScreen extends PageFragment {
	// asset page to show instead of the main FAQ page.
	public static String BUNDLE_KEY_PAGE_CONTENTS = "bundle_key_page_contents";
	
	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_faq;
	}


	
	
	// Views
	TwiceTextView faqTextView; // the view that displays the subscreen info.
	View shoppingButton;
	View sellingButton;
	View returnsButton;
	View otherButton;
	View buttons;
	

	// state
	boolean showsMainFAQ = false;

	/**
	 * Loads the FAQ page.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// inflate view.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// load contents.
		String page = "ui_dialogs_faq__main.html";
		showsMainFAQ = true;
		// Only the presence of the key decides the mode: if the arguments carry it, its value
		// replaces the main page and the link row is hidden.
		if(getArguments() != null && getArguments().containsKey(BUNDLE_KEY_PAGE_CONTENTS)) {
			showsMainFAQ = false;
			page = getArguments().getString(BUNDLE_KEY_PAGE_CONTENTS);
		}
		
		// get views.
		faqTextView = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_faq_text);
		getTwiceActivity().getUIManager().loadAssetHtmlInto(faqTextView, page, true);
		buttons = rootView.findViewById(R.id.ui_dialogs_faq_main_page_links);
		// GONE rather than INVISIBLE, so on a subpage the hidden link row takes no layout space.
		buttons.setVisibility(showsMainFAQ ? View.VISIBLE : View.GONE);
		shoppingButton = rootView.findViewById(R.id.ui_dialogs_faq_buying_button);
		// Tap handlers are attached on subpages too, even though their row is hidden there.
		StandardTapHandler.handle(shoppingButton, new MainPageLinkRunnable(this, "ui_dialogs_faq__buying.html"));
		sellingButton = rootView.findViewById(R.id.ui_dialogs_faq_selling_button);
		StandardTapHandler.handle(sellingButton, new MainPageLinkRunnable(this, "ui_dialogs_faq__selling.html"));
		returnsButton = rootView.findViewById(R.id.ui_dialogs_faq_returns_button);
		StandardTapHandler.handle(returnsButton, new MainPageLinkRunnable(this, "ui_dialogs_faq__returns.html"));
		otherButton = rootView.findViewById(R.id.ui_dialogs_faq_other_button);
		StandardTapHandler.handle(otherButton, new MainPageLinkRunnable(this, "ui_dialogs_faq__other.html"));
		
		return rootView;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		ContentsFragment cf = getContentsFragment();
		if(cf != null) {
			// onCreateView runs before onStart in the fragment lifecycle, so showsMainFAQ is
			// already set for this page here.
			if(showsMainFAQ) {
				cf.getBackButton().setButtonState(BackButtonState.XBUTTON);
			} else {
				cf.getBackButton().setButtonState(BackButtonState.BACKTEXT);
			}
			// When no contents fragment hosts this page, cf is null and the window buttons and
			// title are left untouched.
			cf.getNextButton().setButtonState(NextButtonState.HIDDEN);
			cf.setTitle("FAQ");
		}
	}
}

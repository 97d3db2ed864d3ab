/*
 * Opens one FAQ subpage by putting its asset name under FAQScreen's key. When a contents fragment
 * hosts the screen it swaps to a new FAQScreen; otherwise it asks the dialogs manager to show the
 * FAQ dialog with those arguments.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;

import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;

class MainPageLinkRunnable implements Runnable {
	private final String page;
	final FAQScreen screen;

	public MainPageLinkRunnable(FAQScreen screen, String page) {
		this.screen = screen;
		this.page = page;
	}

	@Override
	public void run() {
		ContentsFragment cf = screen.getContentsFragment();
		Bundle args = new Bundle();
		args.putString(FAQScreen.BUNDLE_KEY_PAGE_CONTENTS, page);
		if(cf != null) {						
			cf.changePageTo(FAQScreen.class, args);
		} else {
			screen.getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.FAQ, args);
		}		
	}
}

/*
 * Fills the InstallPromoInfoScreen template with the already-redeemed text, image and title. Both
 * the X back button and the next button end up calling doAction, which closes the dialog.
 */
package com.valrato.android.shopapp.ui.dialogs;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;

/**
 * Shown when the install promo has already been redeemed.
 */
public class InstallPromoAlreadyRedeemedScreen extends InstallPromoInfoScreen {
	@Override
	public int getBodyResource() {
		return R.string.install_promo_already_redeemed_body;
	}
	@Override
	public int getImageResource() {
		return R.drawable.sparkle_cash;
	}
	@Override
	public void setupWindow(ContentsFragment cf) {
		// set up window.
		cf.setTitle(getTwiceActivity().getResources().getString(R.string.install_promo_already_redeemed_title));
		cf.getBackButton().setButtonState(BackButtonState.XBUTTON);
		cf.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.install_promo_already_redeemed_next));
		cf.getNextButton().setButtonState(NextButtonState.TEXT);
		Runnable finish = new Runnable() { public void run() {
			doAction();
		}};
		// This replaces the back button's default action, so the X and the next button both close
		// the dialog the same way.
		cf.getBackButton().setActionOnClick(finish);
	}
	@Override
	public void doAction() {
		dismiss(true);
	}
}

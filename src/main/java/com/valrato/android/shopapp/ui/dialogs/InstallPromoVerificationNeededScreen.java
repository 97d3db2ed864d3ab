/*
 * Shows the install-promo "verification needed" notice as a variant of InstallPromoInfoScreen,
 * replacing its body text, image and window setup. setupWindow titles the shared contents
 * fragment, gives it an X back button and a text next button, and points the back button at
 * doAction, which calls dismiss(true). It mirrors the success screen except for its string
 * resources.
 */
package com.valrato.android.shopapp.ui.dialogs;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;

public class InstallPromoVerificationNeededScreen extends InstallPromoInfoScreen
{
  @Override
  public int getBodyResource()
  {
    return R.string.install_promo_verification_needed_body;
  }

  @Override
  public int getImageResource()
  {
    return R.drawable.sparkle_cash;
  }

  @Override
  public void setupWindow(ContentsFragment p_contentsFragment)
  {
    p_contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.install_promo_verification_needed_title));
    p_contentsFragment.getBackButton().setButtonState(BackButtonFragment.BackButtonState.XBUTTON);
    p_contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.install_promo_verification_needed_next));
    p_contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
    // The X runs doAction rather than calling dismiss directly, so both exits stay in step if
    // doAction is overridden further.
    p_contentsFragment.getBackButton().setActionOnClick(new Runnable()
    {
      @Override
      public void run()
      {
        doAction();
      }
    });
  }

  @Override
  public void doAction()
  {
    dismiss(true);
  }
}

/*
 * Shows the install-promo success message as a variant of InstallPromoInfoScreen, replacing its
 * body-text and image resource hooks and its window setup. setupWindow gives the shared contents
 * fragment a success title, an X-style back button and a text next button. The back button is
 * wired to doAction, so closing with X and the screen's own action both end in dismiss(true).
 */
package com.valrato.android.shopapp.ui.dialogs;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;

public class InstallPromoSuccessScreen extends InstallPromoInfoScreen
{
  @Override
  public int getBodyResource()
  {
    return R.string.install_promo_success_body;
  }

  @Override
  public int getImageResource()
  {
    return R.drawable.sparkle_cash;
  }

  @Override
  public void setupWindow(ContentsFragment p_contentsFragment)
  {
    p_contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.install_promo_success_title));
    p_contentsFragment.getBackButton().setButtonState(BackButtonFragment.BackButtonState.XBUTTON);
    p_contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.install_promo_success_next));
    p_contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
    // Routing the X through doAction keeps one exit path, so changing doAction also changes what
    // the X does.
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

/*
 * Positive branch of the rate-this-app flow, reached from the start page's yay tap target. Besides
 * the X, its only control is a rate-now tap target that asks GlobalContext to open the store page.
 * The X dismisses the dialog and the next button is hidden.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;

public class RateThisAppYayScreen extends PageFragment
{

  @Override
  public int getLayoutId()
  {
    return R.layout.ui_dialogs_rate_this_app_yay_screen;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    StandardTapHandler.handle(v.findViewById(R.id.ui_dialogs_rate_this_app_now), new Runnable()
    {
      @Override
      public void run()
      {
        // Tapping rate-now only calls openStorePage on GlobalContext with this activity.
        // Nothing else happens on this page.
        GlobalContext.getInstance().openStorePage(getTwiceActivity());
      }
    });
    return v;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    ContentsFragment contentsFragment = getContentsFragment();
    contentsFragment.getBackButton().setButtonState(BackButtonFragment.BackButtonState.XBUTTON);
    // Unlike the start page, this page sets the X's action itself, making the close an explicit
    // dismiss(true).
    contentsFragment.getBackButton().setActionOnClick(new Runnable()
    {
      @Override
      public void run()
      {
        dismiss(true);
      }
    });
    // Hidden because rating goes through the tap target in the layout, not through the shared next
    // button.
    contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.HIDDEN);
    contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.rate_this_app_yay_title));
  }
}

/*
 * First page of the rate-this-app flow: two tap targets move the shared contents fragment to the
 * yay page or the nay page. onStart shows only the X back button, sets the title and records
 * through the app state that the rate prompt was shown. This record is made on every start, not
 * only the first.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class RateThisAppStartScreen extends PageFragment
{
  @Override
  public int getLayoutId()
  {
    return R.layout.ui_dialogs_rate_this_app_start_screen;
  }

  TwiceTextView genericText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    StandardTapHandler.handle(v.findViewById(R.id.ui_dialogs_rate_this_app_yay), new Runnable()
    {
      @Override
      public void run()
      {
        // The chosen page sets its own buttons and title in its onStart.
        getContentsFragment().changePageTo(RateThisAppYayScreen.class);
      }
    });
    StandardTapHandler.handle(v.findViewById(R.id.ui_dialogs_rate_this_app_nay), new Runnable()
    {
      @Override
      public void run()
      {
        getContentsFragment().changePageTo(RateThisAppNayScreen.class);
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
    contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.HIDDEN);
    contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.rate_this_app_title));
    // Marked in onStart rather than onCreateView, so it is recorded each time the page starts.
    getTwiceActivity().getBackendManager().getAppState().markRateAppShown();
  }
}

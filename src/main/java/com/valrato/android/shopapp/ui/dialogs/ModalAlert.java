/*
 * Shows an alert page with a single message, whose text and title arrive through the fragment
 * arguments under BUNDLE_KEY_MESSAGE and BUNDLE_KEY_TITLE. onCreateView reads both keys. When the
 * message is absent it uses a fixed error text and logs the omission; when the title is absent it
 * uses the modal_alert_title string. onStart, which runs after the view exists, hides the back
 * button, shows an "Okay" next button that dismisses, and applies the stored title.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class ModalAlert extends PageFragment
{
  public static final String BUNDLE_KEY_MESSAGE = "bundle_message";
  public static final String BUNDLE_KEY_TITLE = "bundle_title";
  TwiceTextView alertText;
  /**
   * Kept in a field because the title is read in onCreateView but applied to the contents fragment
   * later, in onStart.
   */
  private String alertTitle;

  @Override
  public int getLayoutId()
  {
    return R.layout.ui_dialogs_modal_alert;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    alertText = (TwiceTextView) v.findViewById(R.id.ui_dialogs_modal_alert_text);
    // Default text shown when no message was supplied; the missing key is logged as a throwable so
    // the caller's omission leaves a trace.
    String s_message = "An internal error (106) has occurred.";
    if ((getArguments() != null) && getArguments().containsKey(BUNDLE_KEY_MESSAGE))
    {
      s_message = getArguments().getString(BUNDLE_KEY_MESSAGE);
    }
    else
    {
      AppLog.dumpThrowable(new Exception("Missing Modal Alert Message!"));
    }
    if ((getArguments() != null) && getArguments().containsKey(BUNDLE_KEY_TITLE))
    {
      alertTitle = getArguments().getString(BUNDLE_KEY_TITLE);
    }
    else
    {
      // A missing title is treated as normal and falls back silently to the generic alert title,
      // unlike a missing message.
      alertTitle = getResources().getString(R.string.modal_alert_title);
    }
    alertText.setText(s_message);
    return v;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    ContentsFragment contentsFragment = getContentsFragment();
    // With the back button hidden, the Okay button is the only control left on this page.
    contentsFragment.getBackButton().setButtonState(BackButtonFragment.BackButtonState.HIDDEN);
    contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
    contentsFragment.getNextButton().setNextButtonText("Okay");
    contentsFragment.getNextButton().setActionOnClick(new Runnable()
    {
      @Override
      public void run()
      {
        dismiss(true);
      }
    });
    contentsFragment.setTitle(alertTitle);
  }
}

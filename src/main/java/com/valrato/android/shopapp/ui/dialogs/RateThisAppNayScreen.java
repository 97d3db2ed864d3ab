/*
 * Collects negative feedback as an optional email plus a required message and sends it with a
 * FeedbackRequest. onCreateView pre-fills the email from the account model and wires the message
 * field's keyboard handler to tryToSendFeedback. onStart wires the next button to the same method,
 * so both entry points share one send path. ignoreInputs blocks repeat sends while a request runs
 * and the next button throbs; the request's callback restores both and dismisses on success.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.FeedbackRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

public class RateThisAppNayScreen extends PageFragment
{
  @Override
  public int getLayoutId()
  {
    return R.layout.ui_dialogs_rate_this_app_nay_screen;
  }

  EditText email;
  EditText message;
  /**
   * True only between a successful execute call and its completion callback.
   */
  boolean ignoreInputs = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    email = (EditText) v.findViewById(R.id.ui_dialogs_rate_this_app_nay_email);
    message = (EditText) v.findViewById(R.id.ui_dialogs_rate_this_app_nay_message);
    email.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
    message.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
    String existingEmail = getTwiceActivity().getBackendManager().getAccountModel().getEmail();
    // A blank or whitespace-only stored email counts as none, so focus goes to the email field.
    // Otherwise the email is filled in and the user starts at the message.
    if ((existingEmail != null) && (existingEmail.trim().length() > 0))
    {
      email.setText(existingEmail);
      message.requestFocus();
    }
    else
    {
      email.requestFocus();
    }
    // Hands the message field to UIManager's last-field handler with tryToSendFeedback as its
    // action, giving a keyboard path into the same send logic as the next button.
    UIManager.standardLastEditTextSoftKeyboardHandler(message, new Runnable()
    {
      @Override
      public void run()
      {
        tryToSendFeedback();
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
    contentsFragment.getBackButton().setActionOnClick(new Runnable()
    {
      @Override
      public void run()
      {
        dismiss(true);
      }
    });
    contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
    contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.rate_this_app_nay_action));
    contentsFragment.getNextButton().setActionOnClick(new Runnable()
    {
      @Override
      public void run()
      {
        tryToSendFeedback();
      }
    });
    contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.rate_this_app_nay_title));
  }

  protected void tryToSendFeedback()
  {
    if (!ignoreInputs)
    {
      // The email is sent trimmed and may be empty; only the message is required.
      String userEmail = email.getText().toString().trim();
      String userMessage = message.getText().toString().trim();
      if (userMessage.length() == 0)
      {
        getTwiceActivity().showMessage("Please enter a message");
      }
      else
      {
        final FeedbackRequest feedbackRequest = new FeedbackRequest(getTwiceActivity().getBackendManager(), userEmail, userMessage);
        final ContentsFragment contentsFragment = getContentsFragment();
        // execute reports whether the request was started. The callback runs when the request
        // finishes and re-enables input whatever the outcome.
        if (feedbackRequest.execute(new Runnable()
        {
          @Override
          public void run()
          {
            ignoreInputs = false;
            contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
            if (feedbackRequest.getState() == RequestState.SUCCESS)
            {
              feedbackRequest.getAppContext().sendMessage("Thank you, your feedback has been received.");
              dismiss(true);
            }
            else
            {
              // On failure the page stays open with its text intact, so the user can retry.
              feedbackRequest.getAppContext().sendMessage(feedbackRequest.getErrorMessage());
            }
          }
        }))
        {
          contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.THROBBING);
          ignoreInputs = true;
        }
        else
        {
          // Nothing was started, so inputs stay live and the failure is only logged.
          ignoreInputs = false;
          AppLog.error("Failed to SendNegativeFeedbackAction.doAction().");
        }
      }
    }
  }
}

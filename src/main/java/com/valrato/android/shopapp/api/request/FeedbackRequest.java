/*
 * Sends a feedback message together with the sender's email and ignores what the server returns.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;

import org.json.JSONObject;

public class FeedbackRequest extends AjaxRequest
{
  protected final String email;
  protected final String feedbackMessage;

  public FeedbackRequest(BackendManager appContext, String email, String feedbackMessage)
  {
    super(appContext);
    this.email = email;
    this.feedbackMessage = feedbackMessage;
  }

  @Override
  protected JSONObject buildBody() {
    // The body is a flat object with the two fields email and message.
    JSONObject result = new JSONObject();
    try {
      result.put("email", this.email);
      result.put("message", this.feedbackMessage);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      // The reply is discarded, so nothing from it reaches the caller.
      @Override
      protected void onResult(JSONObject object)
      {
      }
    };
  }

  @Override
  protected String getEndpoint()
  {
    return "mobile/feedback";
  }
}

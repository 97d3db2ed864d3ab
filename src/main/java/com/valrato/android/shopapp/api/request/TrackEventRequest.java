/*
 * Reports one named event with its attributes for a given email. The body wraps the event in an
 * events array with exactly one entry, its time delta fixed at 0.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackEventRequest extends AjaxRequest
{
  private final String email;
  private final String eventName;
  /**
   * Raw Map whose entries are copied into a JSONObject when the body is built.
   */
  private final Map attributes;

  public TrackEventRequest(BackendManager appContext, String _email, String _eventName, Map _attributes)
  {
    super(appContext);
    email = _email;
    eventName = _eventName;
    attributes = _attributes;
  }

  @Override
  protected JSONObject buildBody() {
    JSONObject result = new JSONObject();
    try {
      JSONArray events = new JSONArray();
      // The single event has the form {"name", "attributes", "datetimeDelta"}.
      JSONObject event = new JSONObject();
      event.put("name", eventName);
      event.put("attributes", new JSONObject(attributes));
      // Always 0 here because only one event is sent per request.
      event.put("datetimeDelta", 0);
      events.put(event);

      result.put("email", email);
      result.put("events", events);
    } catch (Exception e) {
      // JSON write errors are rethrown unchecked, since buildBody declares no checked exception.
      throw new RuntimeException(e);
    }

    return result;
  }

  @Override
  protected String getEndpoint()
  {
    return "mobile/ax/event";
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      // The reply is ignored, so nothing from it reaches the caller.
      @Override
      protected void onResult(JSONObject object)
      {
      }
    };
  }
}

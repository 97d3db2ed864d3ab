/*
 * Sends a GET with no body to the heartbeat endpoint and adds no handling of its own for the
 * reply.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.HttpMethod;

import org.json.JSONObject;

public class HeartbeatRequest extends AjaxRequest
{
  public HeartbeatRequest(BackendManager appContext)
  {
    super(appContext);
  }

  @Override
  protected JSONObject buildBody() {
    return null;
  }

  @Override
  protected String getEndpoint()
  {
    return "mobile/heartbeat";
  }

  @Override
  protected HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }

  @Override
  protected AjaxCallback createHandler()
  {
    // The anonymous subclass overrides nothing, so every callback behaviour comes from
    // AjaxCallback.
    return new AjaxCallback(this) {
    };
  }
}

/*
 * Loads the brands list with a GET that carries no body and keeps the reply as a Jackson tree. The
 * handler requests JACKSON_NODE parsing, and parseSuccess stores the node in brands for getBrands
 * to return.
 */
package com.valrato.android.shopapp.api.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.request.ParseType;
import com.valrato.android.shopapp.request.AjaxResponse;

import org.json.JSONObject;

public class BrandsListRequest extends AjaxRequest
{
  /**
   * Null until parseSuccess has run for a successful reply.
   */
  protected JsonNode brands;

  public BrandsListRequest(BackendManager appContext)
  {
    super(appContext);
  }

  @Override
  protected JSONObject buildBody() { return null; }

  @Override
  protected String getEndpoint()
  {
    return "mobile/brands-list";
  }

  @Override
  protected HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }

  public JsonNode getBrands() {
    return brands;
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      @Override
      protected void parseSuccess(AjaxResponse response)
      {
        // The assertion holds only while getParseType below returns JACKSON_NODE; the cast that
        // follows depends on the same pairing.
        AppLog.assertTrue(response.parseType == ParseType.JACKSON_NODE);
        brands = (JsonNode) response.parsedResponse;
      }

      @Override
      public ParseType getParseType()
      {
        return ParseType.JACKSON_NODE;
      }
    };
  }
}

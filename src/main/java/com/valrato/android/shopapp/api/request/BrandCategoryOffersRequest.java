/*
 * Fetches brand category offers with a GET that carries no body and keeps the reply as a Jackson
 * tree. createHandler asks the base callback for JACKSON_NODE parsing, and its parseSuccess stores
 * the parsed node in categoryOffers, which getCategoryOffers then hands out.
 */
package com.valrato.android.shopapp.api.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.AjaxResponse;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.request.ParseType;

import org.json.JSONObject;

public class BrandCategoryOffersRequest extends AjaxRequest
{
  /**
   * Null until a successful reply has been parsed, since only the handler's parseSuccess writes
   * it.
   */
  protected JsonNode categoryOffers;

  public BrandCategoryOffersRequest(BackendManager appContext)
  {
    super(appContext);
  }

  @Override
  protected JSONObject buildBody() { return null; }

  @Override
  protected String getEndpoint()
  {
    return "ajax/sell/brand-category-offers";
  }

  @Override
  protected HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }

  public JsonNode getCategoryOffers() {
    return categoryOffers;
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      @Override
      protected void parseSuccess(AjaxResponse response)
      {
        // This holds only because getParseType below asks for JACKSON_NODE; changing one without
        // the other breaks the cast on the next line.
        AppLog.assertTrue(response.parseType == ParseType.JACKSON_NODE);
        categoryOffers = (JsonNode) response.parsedResponse;
      }

      @Override
      public ParseType getParseType()
      {
        return ParseType.JACKSON_NODE;
      }
    };
  }
}

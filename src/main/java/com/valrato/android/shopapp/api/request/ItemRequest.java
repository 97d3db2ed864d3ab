/*
 * Fetches one shop item by id with a GET and turns the raw reply into a ShopItem. The handler
 * skips parsing and keeps the body text of a 200 reply; toResult later passes that text to
 * ShopItem.updateFromJson together with the app's JSON mapper.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.AjaxResponse;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.request.ParseType;
import com.valrato.android.shopapp.search.ShopItem;

import org.json.JSONObject;

public class ItemRequest extends AjaxRequest
{
  protected final String itemId;
  /**
   * Raw body of a 200 reply; null until one arrives.
   */
  protected String responseBody;

  public ItemRequest(BackendManager appContext, String itemId)
  {
    super(appContext);
    // Surrounding whitespace is dropped before the non-empty check, so " 42 " is sent as "42".
    itemId = StringUtils.nullToEmpty(itemId).trim();
    AppLog.assertTrue(itemId.length() > 0);
    this.itemId = itemId;
  }

  @Override
  protected JSONObject buildBody() {
    try {
      JSONObject result = new JSONObject();
      result.put("id", itemId);
      return result;
    } catch (Exception e) {
      AppLog.dumpThrowable(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  protected String getEndpoint()
  {
    return "/ajax/shop/item";
  }

  @Override
  protected HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }

  /**
   * Returns null instead of throwing when updateFromJson fails, so callers must check for null.
   */
  public ShopItem toResult() {
    ShopItem result = new ShopItem();
    try {
      result.updateFromJson(appContext.getJsonMapper(), getResponseBody());
    } catch (Exception e) {
      AppLog.dumpThrowable(e);
      result = null;
    }
    return result;
  }

  public String getResponseBody()
  {
    return responseBody;
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      @Override
      protected boolean processResponse(AjaxResponse response)
      {
        boolean result;
        // Non-200 replies get the base handling; a 200 skips it and stores the body as plain text,
        // matching ParseType.NONE below.
        if (getResponseCode() != 200) {
          result = super.processResponse(response);
        } else {
          responseBody = response.body;
          result = true;
        }
        return result;
      }

      @Override
      public ParseType getParseType()
      {
        return ParseType.NONE;
      }
    };
  }
}

/*
 * Builds the search call as a GET to the search endpoint. The constructors fix the category, page
 * size and page number. buildBody turns them, plus the sort and filters from the FilterStore, into
 * a JSON object. The handler stores the parsed Jackson tree in responseNode, which callers read
 * through getResponseNode once the request completes. The copy constructor lets a caller fetch
 * later pages with the same category and filter store.
 */
package com.valrato.android.shopapp.api.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.AjaxResponse;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.request.ParseType;
import com.valrato.android.shopapp.model.FilterStore;

import org.json.JSONObject;

public class SearchRequest extends AjaxRequest {
  public final String category;
  public final int numPerPage;
  public final int pageNumber;
  /**
   * Written only by the handler's parseSuccess, so it stays null until a response has been parsed
   * successfully.
   */
  protected JsonNode responseNode;
  public JsonNode getResponseNode() {
    return responseNode;
  }

  public int getNumPerPage() {
    return numPerPage;
  }

  FilterStore filterStore;

  public SearchRequest(BackendManager shopClient, String category,
                       FilterStore filterStore) {
    // Defaults to the first page, because page numbers start at 1 as the main constructor's
    // assertion expects.
    this(shopClient, category, filterStore, 1);
  }

  /**
   * Builds a request for another page with the same client, category and sort; the page size is
   * read again from the search manager, so it can differ from prev's.
   */
  public SearchRequest(SearchRequest prev, int pageNumber) {
    this(prev.appContext, prev.category, prev.filterStore, pageNumber);
  }

  public SearchRequest(BackendManager shopClient, String category,
                       FilterStore filterStore, int pageNumber) {
    super(shopClient);
    AppLog.assertTrue(category != null);
    this.category = category;
    this.filterStore = filterStore;
    // The page size comes from the client's search manager at construction time, not from the
    // caller.
    this.numPerPage = shopClient.getSearchManager()
        .getResultsPerQuery();
    // Page numbers are 1-based, and this assertion checks that the value is positive.
    AppLog.assertTrue(pageNumber > 0);
    this.pageNumber = pageNumber;
  }


  @Override
  protected JSONObject buildBody() {
    JSONObject requestJSON = new JSONObject();
    try {
      AppLog.log("PAGE: " + category, LogLevel.TWO);
      requestJSON.put("category", category);
      requestJSON.put("sort", FilterStore.getSortOption(filterStore
          .getSortType()));
      requestJSON.put("num-per-page", numPerPage);
      requestJSON.put("page", pageNumber);

      // filterStore must be non-null here; a null one fails earlier at the sort line and is
      // rethrown below.
      filterStore.putFiltersJson(category, requestJSON);

      return requestJSON;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected String getEndpoint() {
    return "mobile/android/search_v2";
  }

  @Override
  protected HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }


  @Override
  protected AjaxCallback createHandler() {
    return new AjaxCallback(this) {

      @Override
      protected void parseSuccess(AjaxResponse result) {
        AppLog.assertTrue(result.parseType == ParseType.JACKSON_NODE);
        // The cast relies on getParseType below asking for JACKSON_NODE, which the assertion above
        // checks.
        responseNode = (JsonNode) result.parsedResponse;
      }

      @Override
      public ParseType getParseType() {
        return ParseType.JACKSON_NODE;
      }


    };
  }

}

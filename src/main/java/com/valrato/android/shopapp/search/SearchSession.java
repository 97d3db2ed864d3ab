package com.valrato.android.shopapp.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.valrato.android.common.util.QueryEncoder;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.SearchRequest;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.FilterEvent;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.autogen.shopsearch.FacetResults;
import com.valrato.autogen.shopsearch.Items;
import com.valrato.autogen.shopsearch.ShopSearchAjaxPojo;

import flexjson.JSONDeserializer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Manages a single search, which consists of a single query term 
 * and all results matched by that search.
 * 
 * This class handles paging of results and background decoding of facet results.
 *
 */
public class SearchSession implements ModelListener {
    /**
     * Guards recentRequestTimes, which is shared by all sessions.
     */
    static Object lock = new Object();
    static ArrayList<Long> recentRequestTimes = new ArrayList<Long>();
    // If true all requests wait 10s because too many requests were
    // issued within a short time.
    static boolean throttled = false;

    /**
     * Replaced by the next page request on success and by a fresh first-page request on restart.
     */
    SearchRequest request;
    BackendManager client;
    
    // The ordered mapping of all results retrieved.
    ArrayList<ShopItem> results;
    
    // True once the search has been started
    boolean searching;
    
    /** State of the search result, set to either SUCCESS or FAILED when loading is complete */
    SearchState state;
    
    /** The query term for this search */
    final String query;
    
    /** Registered search callbacks */
    WeakHashMap<SearchListener, Boolean> listeners;
    
    /**
     * For paged results we track which items are already loaded so
     * that we can only return fresh results.
     */
    Set<String> seenIds;
    
    /** The last fetched encoded facet JSON response */
    String facetJson = null;
    /** The last decoded facet response if decoded, null otherwise */
    List<FacetResults> facetResults = null;
    /** A cache of the facet results which is maintained */
    List<FacetResults> cachedFacetResults = null;
    /** Set to true when decoding pending */
    boolean decodingFacets = false;
    /** The sort type selected */
    String sortName = null;

    public SearchSession(BackendManager client, String query, FilterStore filterStore) {
        this.client = client;
        searching = false;
        this.state = SearchState.INIT;
        this.query = query;
        listeners = new WeakHashMap<SearchListener, Boolean>(1);
        request = new SearchRequest(this.client, this.query, filterStore);
        // resetResults reads request.getNumPerPage, so request must be set first.
        resetResults();
        // Sort and filter changes in this store restart the search through onModelChange.
        filterStore.addListener(this);
    }
    
    /** Returns the current state of this search */
    public SearchState getState() {
        return state;
    }

    /**
     * cachedFacetResults is kept, so facets from the earlier request stay available while new ones
     * decode.
     */
    private synchronized void resetResults() {
        results = new ArrayList<ShopItem>(request.getNumPerPage());
        seenIds = new HashSet<String>();
        facetJson = null;
        facetResults = null;
        decodingFacets = false;
    }

    /** Indicates if the search has been started */
    protected boolean isSearching() {
        return searching;
    }
    
    /**
     * Listeners are weak keys and can drop out without removeListener once nothing else refers to
     * them.
     */
    public void addListener(SearchListener listener) {
        listeners.put(listener, true);
    }
    
    public boolean removeListener(SearchListener listener) {
        Boolean removed = listeners.remove(listener);
        return removed != null && removed;
    }
    
    public void clearListeners() {
        listeners.clear();
    }
    
    /**
     * Starts search operation.
     */
    public void startSearch() {
        loadResults();
    }

    /**
     * Issues the current page request if it hasn't been sent yet.
     */
    protected synchronized void loadResults() {
        // Only issue the request if it hasn't been sent yet; if the search manager
        // declines loading more results the search is treated as complete.
        
        if (request.getState() == RequestState.INIT) {
            searching = true;
            // When the manager declines, nothing is sent and the search counts as successful with
            // the results it has.
            if (results == null || client.getSearchManager().trimSearch(this)) {
                final SearchRequest curRequest = request;
                SearchCompletion onSearchComplete = new SearchCompletion(this, curRequest);
                synchronized (lock) {
                    executeThrottled(client, curRequest, onSearchComplete);                    
                }
                AppLog.assertTrue(isSearching());
            } else {
                state = SearchState.SEARCH_SUCCESSFUL;
            }
        }
    }
    
    /** Executes the request, throttling when more than 10 requests were issued in the last 2 seconds */
    private static void executeThrottled(BackendManager client, AjaxRequest ajaxRequest, Runnable runAfterCompletion) {
        // Sliding 2000 ms window: old timestamps are dropped, this one recorded, and an 11th
        // request within 2 s sets throttled. Only a completing search clears it.
        while (!recentRequestTimes.isEmpty() && recentRequestTimes.get(0) < System.currentTimeMillis() - 2000) {
            recentRequestTimes.remove(0);
        }
        recentRequestTimes.add(System.currentTimeMillis());
        if (recentRequestTimes.size() > 10) {
            throttled = true;
        }
        // The completion goes through ThrottledTask, so it waits 10 s while throttled.
        ajaxRequest.execute(null, new ThrottledTask(client, runAfterCompletion));
    }

    /** Notifies transition from search in progress to complete state */
    protected void notifyListeners() {
        for (SearchListener listener : listeners.keySet()) {
            listener.onSearchResultsChanged(this);
        }
    }

    /** Fetch the next page from completed request into the results */
    protected SearchRequest fetchNextPage() {
        // Expects pagination.page, pagination.totalPages, an itemsQuickSummary array and a
        // top-level field named by each item id; any missing piece surfaces as a RuntimeException.
        int currentPage;
        boolean noMorePages;
        try {
            JsonNode pagination = request.getResponseNode().get("pagination");
            currentPage = pagination.get("page").asInt();
            // The last page is reached when page is at least totalPages, e.g. page 3 of 3.
            noMorePages = currentPage >= pagination.get("totalPages").asInt();
            
            ArrayNode items = (ArrayNode) request.getResponseNode().get("itemsQuickSummary");
            for (int i=0; i<items.size(); i++) {
                JsonNode item = items.get(i);
                String id = item.get("id").asText();
                // Ids already loaded from earlier pages are skipped so each item appears once.
                if (seenIds.contains(id)) {
                    AppLog.log("Skipping duplicate search result: " + id, LogLevel.TWO);
                    continue;
                }
                ShopItem shopItem = new ShopItem();
                shopItem.populateFrom(item, request.getResponseNode().get(id).asText());
                results.add(shopItem);
                seenIds.add(id);
            }
            if (request.getResponseNode().has("sort")) {
                sortName =  request.getResponseNode().get("sort").asText();
            } else {
                sortName = null;
            }
            
            if (request.getResponseNode().has("facetResults")) {
                String encodedFacets = request.getResponseNode().get("facetResults").asText();
                // An empty facet string leaves the previous facet state untouched.
                if (encodedFacets != null && encodedFacets.length() > 0) {
                    boolean refreshDecode = false;
                    // Unchanged JSON keeps the decoded facets; new JSON discards them.
                    if (facetJson == null || !facetJson.equals(encodedFacets)) {
                        synchronized (this) {
                            // Decode right away only if facets were already requested; otherwise
                            // decoding waits for getFacetResults.
                            if (decodingFacets || facetResults != null) {
                                // Must decode again for the new JSON
                                refreshDecode = true;
                            }
                            this.facetJson = encodedFacets;
                            this.facetResults = null;
                            // Lets getFacetResults schedule a decode of the new JSON; an in-flight
                            // decode of older JSON is discarded on completion.
                            decodingFacets = false;
                        }
                        if (refreshDecode) {
                            getFacetResults();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        AppLog.log("Got Page " + currentPage + " of Results", LogLevel.ONE);
        if (noMorePages) {
            return null;
        } else {
            // Same query and filters, next page number.
            return new SearchRequest(this.request, currentPage + 1);
        }
    }
    
    public static ShopSearchAjaxPojo parseResponse(String json) {
        return new JSONDeserializer<ShopSearchAjaxPojo>().use(null,
                ShopSearchAjaxPojo.class).use("itemResults.items.values", Items.class).deserialize(json);

    }

    /**
     * Runs a search for the query on the shop server's plain search endpoint and decodes the
     * response with the generated classes; any failure, or a response without item results, throws.
     */
    public static void doQueryOrDie(String query) throws Exception {
        JSONObject args = new JSONObject().put("category", query);
        URL url = new URL(GlobalContext.getInstance().getRootUrl() + "mobile/android/search?"
                + QueryEncoder.getDefault().encode(args));
        InputStream in = url.openStream();
        try {
            if (parseResponse(StringUtils.readStream(in)).getItemResults() == null) {
                throw new Exception("No item results for query " + query);
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Retrieves results of the search as they are loaded, note that this result set can change each time
     * loadResults() is invoked with the iterator throwing a ConcurrentModificationException to indicate that
     * the underlying results changed.
     * 
     * The user of this cursor should re-query the iterator and register a content changed listener to 
     * determine if the result set was updated.
     *  
     * @return result cursor
     */
    public ArrayList<ShopItem> getResults() {
        // Returns the live list, which restart replaces.
        return results;
    }
    
    /** Returns partially decoded facet results or null if none decoded yet. */
    public List<FacetResults> getFacetResults() {
        // If we have a known valid decoded value return
        synchronized (this) {
            // Never blocks: returns decoded facets, else the cached ones, which may be from
            // earlier JSON or null, with at most one decode scheduled.
            if (facetResults != null) {
                return facetResults;
            }
            if (facetJson == null) {
                return cachedFacetResults;
            }
            if (decodingFacets) {
                // Don't schedule another task while we've got live work
                return cachedFacetResults;
            }
            decodingFacets = true;
            // Decode facet JSON in a background task so as to not block the caller.
            FacetDecodeTask task = new FacetDecodeTask(this, facetJson);
            client.execute(task);
            return cachedFacetResults;
        }
    }
    
    @Override
    public void onModelChange(Model model, ModelEvent event) {
        if ((model instanceof FilterStore) && (event instanceof FilterEvent)) {
            // 2001 is a sort change, 2002 a filter change.
            if (((event.getType() == 2001)
                || (event.getType() == 2002))) {
                refresh();
            }
        }
    }

    /**
     * Completely re-loads the search in the background.  Relies on the fact that
     * result set is just a cursor over total query results.  Note the caller must
     * re-query results as fresh data isn't immediately available until the refresh
     * deserializes filter data.
     */
    public void refresh() {
        // A search never started is left as it is.
        if (!isSearching()) {
            return;
        }
        restart();
    }

    /** Resets this search to its initial state with a fresh request and notifies listeners. */ 
    final void restart() {
        // Does not send the new request and does not reset searching; loadResults issues it later.
        state = SearchState.INIT;
        request = new SearchRequest(client, query, client.getSearchManager().getFilterStore());
        resetResults();
        notifyListeners();
    }

    /**
     * Drops the listeners and leaves the filter store, so filter changes no longer restart it.
     */
    public void release() {
        clearListeners();
        client.getSearchManager().getFilterStore().removeListener(this);
    }
}

package com.valrato.android.shopapp.search;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.tasks.BackendManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages searches for a particular session state.  Keeps a map of searches by query
 * term so that an existing search can be reused for a given term.
 * 
 *
 */
public class SearchManager {
    /** The currently selected search, or null if none was selected */
    private SearchSession currentSearch = null;
    
    final BackendManager client;
    final FilterStore filterStore;
    final Map<String, SearchSession> searchesByQuery;
    final int resultsPerQuery;

    public SearchManager(BackendManager client) {
        this.client = client;
        // One filter store is shared by every session of this manager.
        this.filterStore = new FilterStore(client.getSessionStore());
        // Concurrent, so refreshInactive and trimSearch can walk it while getSearch adds to it.
        this.searchesByQuery = new ConcurrentHashMap<String, SearchSession>();
        this.resultsPerQuery = client.getContext().getResources().getInteger(R.integer.num_shop_results_per_query);
    }

    /** Retrieves the search with the given ID, creating a new session if none exists. 
     *  This search is added to the cached search session list and not removed.
     */ 
    public synchronized SearchSession getSearch(String query) {
        AppLog.assertTrue(query != null);
        // Sessions are cached per exact query string and never removed.
        if (!searchesByQuery.containsKey(query)) {
            createSearch(query);
        }
        AppLog.assertTrue(searchesByQuery.containsKey(query));
        return searchesByQuery.get(query);
    }

    /**
     * Replaces any session already stored for the query; the old one stays registered with the
     * filter store.
     */
    public synchronized String createSearch(String query) {
        searchesByQuery.put(query, new SearchSession(client, query, getFilterStore()));
        return query;
    }
    
    /** Converts a query string into an array of search terms */ 
    public synchronized String[] wrapQuery(String query) {
        // Always a single term, which selectSearch asserts.
        return new String[]{query};
    }
    
    public FilterStore getFilterStore() {
        return filterStore;
    }
    
    public int getResultsPerQuery() {
        return resultsPerQuery;
    }

    public void selectSearch(String query) {
        String[] terms = wrapQuery(query);
        AppLog.assertTrue(terms != null && terms.length == 1);
        currentSearch = getSearch(terms[0]);
    }
    
    /**
     * Refreshes all searches except the current one.
     */
    public void refreshInactive() {
        // Every other session restarts, but only if it was started.
        for (SearchSession search : searchesByQuery.values()) {
            if (search != currentSearch) {
                search.refresh();
            }
        }
    }
    
    /**
     * Returns true if more results may be loaded for the given search. When the cache
     * limit is reached and the given search is the current one, the largest other
     * search is refreshed to free its results.
     */
    public boolean trimSearch(SearchSession search) {
        // Worked case with 20 per query: a search under 20 results may always load more. Another
        // search must hold at least 22 to be freed. With a cache limit of 200, a 170 total still
        // allows loading, since 200 > 190.
        if (search.getResults() == null) {
            return true;
        }
        int totalItems = 0;
        SearchSession largest = null;
        // We only trim if the current search has at least one fetch in cache
        if (search.getResults().size() < resultsPerQuery) {
            return true;
        }
        int biggestSearchSize = resultsPerQuery + 1;
        for (SearchSession other : searchesByQuery.values()) {
            List<ShopItem> otherResults = other.getResults();
            if (otherResults != null) {
                totalItems += otherResults.size();
                if (other == search) {
                    continue;
                }
                if (otherResults.size() > biggestSearchSize) {
                    biggestSearchSize = otherResults.size();
                    largest = other;
                }
            }
        }
        if (GlobalContext.getInstance().getSearchCacheLimit() > (totalItems + resultsPerQuery)) {
            return true;
        }
        
        // Only the current search may free the largest other search.
        if (currentSearch == search) {
            if (largest != null) {
                largest.refresh();
                return true;
            }
        }
        return false;
    }
    

    /** Releases all held sessions */
    public void releaseAll() {
        for (SearchSession session : searchesByQuery.values()) {
            session.release();
        }
    }
    
}

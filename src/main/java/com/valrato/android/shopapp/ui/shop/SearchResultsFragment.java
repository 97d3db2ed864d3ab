/*
 * Shows the results of one store search in a grid and keeps the grid's empty view and paging in
 * step with that search. onCreateView reads the search category from the action bar target and
 * reattaches to the search saved under searchKey. If that key no longer resolves, it calls
 * updateSearch to pick a fresh key. It then wires the adapter, click and scroll handlers, and a
 * SearchListener. Result changes update the loading or no-results text and can start another page
 * of results, either at once or after a delay. The delayed path uses
 * mostRecentLoadMoreResultsAttempt so that only the latest attempt fires.
 */
package com.valrato.android.shopapp.ui.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.search.SearchListener;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.search.SearchState;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.autogen.shopsearch.FacetResults;

import java.util.List;

/**
 * Displays the results of a store search in a grid.
 */
public class SearchResultsFragment extends TwiceFragment {

    /* If the user cannot scroll for quite some number of entries, prefetch more entries
     automatically (even if they aren't near the end of the list) */
    public static final int MIN_ACCEPTABLE_PAGE_RESULTS = 100;
    /**
     * Bundle key for searchKey, so a recreated fragment can reattach to the same store search.
     */
    public static final String BUNDLE_KEY_SEARCH_KEY = "bundle_key_search_key";
    /**
     * Child of the grid's empty view that shows the no-results or failure text;
     * updateForStoreState sets its text and tap handling.
     */
    private TwiceTextView gridviewDefaultNoResults;
    private View gridviewDefaultResultsLoading;
    /* Search category, read from the action bar target. */
    protected String searchCategory = null;
    /* Key of the store search this fragment is displaying; kept in the saved instance state. */
    protected String searchKey = null;
    /**
     * Resolved in onCreateView; if it is still null after a key lookup, updateSearch either fills
     * it or throws.
     */
    protected SearchSession storeSearch = null;
    /**
     * Non-null only between onCreateView and onDestroyView;
     * maybeLoadMoreResultsIfGridViewWarrantsIt treats it as a sign that the view is live.
     */
    protected SearchListener storeSearchListener = null;
    protected GridView gridView = null;
    protected SearchResultAdapter searchResultAdapter = null;

    /**
     * Loading more results can be delayed. When the delayed Runnable triggers, we only load more
     * search results if the Runnable has not been replaced with a new one in the meantime.
     */
    Runnable mostRecentLoadMoreResultsAttempt = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // searchKey can still be null if state is saved before onCreateView ran; onCreateView then
        // falls back to updateSearch.
        outState.putString(BUNDLE_KEY_SEARCH_KEY, searchKey);
    }

    /**
     * Picks a search key for the current search category and looks up its store search, trying
     * several times. Throws if no store search could be found. onCreateView() depends on this.
     */
    protected void updateSearch() {
        // Cleared so that the loop below always asks for a fresh key rather than keeping an old
        // session.
        storeSearch = null;
        // Up to 10 tries, each taking a new key from wrapQuery and looking it up; the loop stops
        // at the first try that yields a session.
        for (int searchAttempt = 0; searchAttempt < 10; searchAttempt++) {
            if (storeSearch != null) {
                break;
            }
            // Only the first element of the array that wrapQuery returns is used as the key.
            searchKey = getTwiceActivity().getBackendManager().getSearchManager().wrapQuery(searchCategory)[0];
            storeSearch = getTwiceActivity().getBackendManager().getSearchManager().getSearch(searchKey);
        }
        // All 10 lookups returned null, so the fragment cannot continue without a session.
        if (storeSearch == null) {
            throw new IllegalStateException("updateSearch() unable to leave " +
                    "SearchResultsFragment in a consistent state!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // The category must be set before updateSearch runs, because wrapQuery builds the key from
        // it.
        searchCategory = super.getActionBarTarget().json.get("shop_search_args").asText();
        if (savedInstanceState != null) {
            searchKey = savedInstanceState.getString(BUNDLE_KEY_SEARCH_KEY);
        }
        AppLog.assertTrue(searchCategory != null && searchCategory.length() > 0);
        // A restored key that still resolves keeps the existing session and its results; otherwise
        // updateSearch picks a new key.
        if (searchKey != null) {
            storeSearch = getTwiceActivity().getBackendManager().getSearchManager().getSearch(searchKey);
        }

        if (storeSearch == null) {
            updateSearch();
        }

        AppLog.assertTrue(storeSearch != null);
        SearchResultViewFactory binder = getTwiceActivity().getUIManager().getSearchResultViewFactory();
        // The column count comes from resources, so it can differ per device configuration.
        searchResultAdapter =
                new SearchResultAdapter(this, storeSearch, binder,
                        getTwiceActivity().getResources().getInteger(R.integer.ui_shop_search_results_num_columns));

        gridView = result.findViewById(R.id.ui_shop_search_results_fragment_gridview);
        gridView.setAdapter(searchResultAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The clicked position maps straight to the adapter item, which is shown as a
                // ShopItem.
                ShopItem shopItem = (ShopItem)searchResultAdapter.getItem(position);
                getTwiceActivity().getUIManager().showItem(shopItem);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // A change in scroll state checks for more results at once, without the 2-second
                // delay.
                maybeLoadMoreResultsIfGridViewWarrantsIt(false);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // The grid shows this view only while the adapter is empty; the loading and no-results
        // views below live inside it.
        gridView.setEmptyView(result.findViewById(R.id.ui_shop_search_results_fragment_gridview_default_view));
        gridviewDefaultResultsLoading =
                result.findViewById(R.id.ui_shop_search_results_fragment_gridview_default_view_loading);
        gridviewDefaultNoResults =
                result.findViewById(R.id.ui_shop_search_results_fragment_gridview_default_view_no_results);

        if (storeSearch == null) {
            updateForStoreState(SearchState.INIT);
        } else {
            // Sets the empty view for whatever state the session is already in, because the
            // listener only reports later changes.
            updateForStoreState(storeSearch.getState());
        }

        // The state update is posted to the UI thread because it touches views; the load-more
        // check uses the delayed path.
        storeSearchListener = new SearchListener() {
            @Override
            public void onSearchResultsChanged(final SearchSession search) {
                if (search != null) {
                    UIRun.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateForStoreState(search.getState());
                        }
                    });
                    maybeLoadMoreResultsIfGridViewWarrantsIt(true);
                }
            }

            @Override
            public void onFacetResultsDecoded(SearchSession search, List<FacetResults> facetResultsList) {
                // Nothing to do yet ...
            }
        };
        // Registered last, so callbacks find the adapter and empty-view children already in place.
        storeSearch.addListener(storeSearchListener);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (storeSearch != null && storeSearchListener != null) {
            storeSearch.removeListener(storeSearchListener);
        }
        // With this field cleared, later calls to maybeLoadMoreResultsIfGridViewWarrantsIt do
        // nothing for a destroyed view.
        storeSearchListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the category as viewed on every resume, not only on first display.
        getTwiceActivity().getBackendManager().getCheckoutTracker().onCategoryViewed(searchCategory);
    }

    /**
     * Sets only the children of the grid's empty view, so the result matters only while the grid
     * has no items.
     */
    final void updateForStoreState(SearchState state) {
        FilterStore filterStore = getTwiceActivity().getBackendManager().getSearchManager().getFilterStore();
        switch (state) {
            case INIT:
                gridviewDefaultResultsLoading.setVisibility(View.VISIBLE);
                gridviewDefaultNoResults.setVisibility(View.GONE);
                // Removes any tap handler left over from an earlier SEARCH_SUCCESSFUL state.
                gridviewDefaultNoResults.setOnTouchListener(null);
                break;
            case SEARCH_SUCCESSFUL:
                String displayText = "No results";
                // With at least one active filter, the text reads "No results. Tap here to clear
                // filters." and tapping clears every filter.
                if (filterStore.countFilters() > 0) {
                    displayText += ". Tap here to clear filters.";
                    StandardTapHandler.handle(gridviewDefaultNoResults, new Runnable() {
                        @Override public void run() {
                            filterStore.clearFilters();
                        }
                    });
                } else {
                    // With no filters there is nothing to clear, so the earlier tap handler is
                    // dropped.
                    gridviewDefaultNoResults.setOnTouchListener(null);
                }
                gridviewDefaultNoResults.setText(displayText);
                gridviewDefaultResultsLoading.setVisibility(View.GONE);
                gridviewDefaultNoResults.setVisibility(View.VISIBLE);
                break;
            case SEARCH_FAILED:
                // The failure text has no tap action.
                gridviewDefaultNoResults.setOnTouchListener(null);
                gridviewDefaultNoResults.setText("Failed to reach Shopfront; retrying soon...");
                gridviewDefaultResultsLoading.setVisibility(View.GONE);
                gridviewDefaultNoResults.setVisibility(View.VISIBLE);
                break;
            // Any SearchState value other than these three throws.
            default:
                // Should not be possible.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ui_shop_search_results_fragment;
    }

    /* Loads more results when the grid is scrolled far enough or holds too few results,
     either right away or after a delay. */
    protected void maybeLoadMoreResultsIfGridViewWarrantsIt(boolean delay) {
        // Does nothing before the view is built or after onDestroyView has cleared the listener.
        if (gridView != null && getView() != null && storeSearchListener != null) {
            // Loads more when any of three holds: the last visible position is past the item
            // count, the first visible position has reached half the count (integer division), or
            // there are fewer than 100 results. For example, with 250 results and first visible
            // position 125, 125 >= 125 triggers a load; with 60 results, a load always triggers.
            if (gridView.getLastVisiblePosition() > searchResultAdapter.getCount()
                    || (gridView.getFirstVisiblePosition() >= searchResultAdapter.getCount() / 2)
                    || (searchResultAdapter.getCount() < MIN_ACCEPTABLE_PAGE_RESULTS)
                    ) {
                if (!delay) {
                    storeSearch.startSearch();
                } else {
                    // Each delayed call makes a new Runnable and records it as the most recent
                    // one. After 2000 ms it starts a search only if it is still that one. For
                    // example, calls at 0 ms and 500 ms give a single search at 2500 ms.
                    Runnable postedLoadMoreResultsAttempt = new Runnable() {
                        @Override
                        public void run() {
                            if (this == mostRecentLoadMoreResultsAttempt) {
                                storeSearch.startSearch();
                            }
                        }
                    };
                    // The write takes the fragment's monitor, because this path can be reached
                    // from the search listener's thread.
                    synchronized (this) {
                        mostRecentLoadMoreResultsAttempt = postedLoadMoreResultsAttempt;
                    }
                    UIRun.postDelayed(postedLoadMoreResultsAttempt, 2000);
                }
            }
        }
    }
}

/*
 * Feeds a grid from a SearchSession by registering as its listener and adopting the session's
 * result list on the UI thread whenever it reports a change. setStoreSearch moves the listener
 * from the old session to the new one, loads its current results and starts its search. getView
 * delegates each cell to SearchResultViewFactory, passing whether the position lies in the grid's
 * first or last row. After each change the grid is notified and the fragment may load more
 * results.
 */
package com.valrato.android.shopapp.ui.shop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrato.android.shopapp.search.SearchListener;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.autogen.shopsearch.FacetResults;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter implements SearchListener
{
    final SearchResultsFragment searchResultsFragment;
    SearchSession storeSearch;
    ArrayList<ShopItem> searchResults;

    SearchResultViewFactory viewFactory;
    int numColumns;


    public SearchResultAdapter(SearchResultsFragment searchResultsFragment, SearchSession storeSearch, SearchResultViewFactory viewFactory, int numColumns)
    {
        this.searchResultsFragment = searchResultsFragment;
        this.viewFactory = viewFactory;
        this.numColumns = numColumns;
        this.searchResults = new ArrayList<ShopItem>();
        setStoreSearch(storeSearch);
    }

    public void setStoreSearch(SearchSession storeSearch)
    {
        // Detaching first stops the previous session from pushing results into this adapter.
        if(this.storeSearch != null)
            this.storeSearch.removeListener(this);

        this.storeSearch = storeSearch;
        if(this.storeSearch != null)
        {
            this.storeSearch.addListener(this);
            // Current results are pulled before startSearch so any already held by the session
            // appear at once.
            onSearchResultsChanged(storeSearch);
            this.storeSearch.startSearch();
        }
    }

    @Override public int getCount()
    {
        return searchResults.size();
    }

    @Override public Object getItem(int position)
    {
        return searchResults.get(position);
    }

    @Override public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable when the result list changes.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        if(position < 0 || position >= searchResults.size())
            throw new IllegalStateException("Attempt to adapt search result out of range: "+position+"("+searchResults.size()+")");
        // A recycled view is reused as is; only a missing one is built by the factory.
        if (convertView==null)
            convertView = viewFactory.createSearchResultView();

        // The first row is positions below numColumns. The last row starts at
        // (ceil(count/numColumns)-1)*numColumns; with 3 columns and 7 items that is ceil(7/3)=3,
        // (3-1)*3=6, so only position 6 is in the last row.
        boolean firstRow = position < numColumns;
        boolean lastRow = position >= (((int)Math.ceil((1.0*getCount())/numColumns))-1)*numColumns;
        viewFactory.resetViewForItem(convertView, searchResults.get(position), firstRow, lastRow);

        return convertView;

    }


    @Override public void onSearchResultsChanged(final SearchSession searchSession)
    {
        UIRun.runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // A null session or null result list yields an empty list. Otherwise the session's
                // own list object is used, not a copy.
                if(searchSession != null && searchSession.getResults() != null)
                    searchResults = searchSession.getResults();
                else
                    searchResults = new ArrayList<ShopItem>();
                notifyDataSetChanged();
                searchResultsFragment.maybeLoadMoreResultsIfGridViewWarrantsIt(false);
            }
        });
    }

    @Override public void onFacetResultsDecoded(SearchSession searchSession, List<FacetResults> results)
    {
        // Facet results are not used by this adapter.
    }
}

/*
 * Base class for navbar filter pages. Each page follows the store search of the current page and
 * rebuilds its views whenever facet results arrive. onCreateView registers for action bar target
 * changes and attaches the page as a listener to the current page's search. Listener callbacks
 * post facet results to the UI thread, where the subclass's updateViewOnStoreSearchChanged
 * rebuilds the views. updateCheckboxSection helps subclasses turn one facet into sorted checkboxes
 * tied to the FilterStore. onDestroyView undoes both registrations, so they stay paired with
 * onCreateView.
 */
package com.valrato.android.shopapp.ui.shop.filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.FilterCheckListener;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.search.SearchListener;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.CanNameResources;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox;
import com.valrato.autogen.shopsearch.FacetResults;
import com.valrato.autogen.shopsearch.Values;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Base class for item-filter pages in the navbar. Keeps track of the store search of the current
 * page and rebuilds the page's views when new facet results are decoded.
 */
public abstract class AbstractFilterPage extends PageFragment implements SearchListener {

    // Root view of this page; null once the view has been destroyed.
    protected View rootView;

    /*
        Store search of the current page. This page listens to it while its view exists.
     */
    protected SearchSession backingStoreSearch;

    /**
     * Registered in onCreateView, then unregistered and cleared in onDestroyView.
     */
    private EventBus.EventBusClient navbarChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set before updateBackingStoreSearch, because facet results delivered during
        // that call are posted only while rootView is non-null.
        View result = rootView = super.onCreateView(inflater, container, savedInstanceState);

        navbarChangeListener = new EventBus.EventBusClient() {
            @Override
            public void onEvent(EventBus.EventType type, Object... args) {
                if (type == EventBus.EventType.ACTION_BAR_TARGET_CHANGE) {
                    // The navbar now points at another page, so the page switches to that page's
                    // store search.
                    updateBackingStoreSearch();
                }
            }
        };
        getTwiceActivity().getUIManager().getEventBus().
                registerEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, navbarChangeListener);

        updateBackingStoreSearch();
        // Builds the initial views with null before any facet results have arrived.
        updateViewOnStoreSearchChanged(null);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, the shared next button becomes a "Clear filters" button that empties
        // the FilterStore.
        NextButtonFragment nextButton = getContentsFragment().getNextButton();
        nextButton.setButtonState(NextButtonFragment.NextButtonState.TEXT);
        nextButton.setNextButtonText("Clear filters");
        nextButton.setActionOnClick(new Runnable() {
            @Override public void run() {
                getTwiceActivity().getBackendManager().getSearchManager().getFilterStore().clearFilters();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        if (backingStoreSearch != null) {
            // Stops listening before the reference is dropped, so a destroyed page gets no further
            // callbacks.
            backingStoreSearch.removeListener(AbstractFilterPage.this);
        }
        backingStoreSearch = null;
        getTwiceActivity().getUIManager().getEventBus().
                unregisterEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, navbarChangeListener);
        navbarChangeListener = null;
    }

    /*
        Switches to the store search of the current page and shows its facet results, if any.
     */
    protected synchronized void updateBackingStoreSearch() {
        // Detaches from the previous search first, so the page listens to only one search;
        // onFacetResultsDecoded asserts that the session matches.
        if (backingStoreSearch != null) {
            backingStoreSearch.removeListener(AbstractFilterPage.this);
        }
        backingStoreSearch = getTwiceActivity().getUIManager().getCentralViewManager().getStoreSearchForCurrentPage();
        if (backingStoreSearch == null) {
            // No store search for the current page: close this page.
            dismiss(true);
        } else {
            // Facet results that already exist are delivered now instead of waiting for the
            // search's next change.
            backingStoreSearch.addListener(AbstractFilterPage.this);
            List<FacetResults> frs = backingStoreSearch.getFacetResults();
            if (frs != null) {
                onFacetResultsDecoded(backingStoreSearch, frs);
            }
        }
    }

    void onUiThreadUpdateViewOnStoreSearchChanged(final List<FacetResults> facetResultsList) {
        // Callers may be on any thread. Posting to rootView runs the rebuild on the UI thread, and
        // results that arrive after the view is gone are dropped.
        if (rootView != null) {
            // Must run on UI thread if we are accessing individual views.
            UIRun.postToView(rootView, new Runnable() {
                @Override
                public void run() {
                    updateViewOnStoreSearchChanged(facetResultsList);
                }
            });
        }
    }


    /*
        Rebuilds the page's views for the given facet results (null right after the view is
        created). Called on the UI thread.
     */
    protected abstract void updateViewOnStoreSearchChanged(List<FacetResults> facetResultsList);

    protected void updateCheckboxSection(FacetResults facetResults, LinearLayout queryResultOutputLayout,
                                         FilterType filterType) {
        // Passes null as the filtering regex.
        updateCheckboxSection(facetResults, queryResultOutputLayout, filterType, null);
    }

    /* Warning: no synchronization */
    protected void updateCheckboxSection(FacetResults facetResults, LinearLayout queryResultOutputLayout,
                                         FilterType filterType, String filteringRegex) {
        // Old checkboxes are removed first, so repeated calls replace the section instead of
        // appending to it.
        queryResultOutputLayout.removeAllViews();
        FilterStore filterStore = getTwiceActivity().getBackendManager().getSearchManager().getFilterStore();
        final CanNameResources canNameResources = getTwiceActivity().getUIManager().getCanNameResources();

        // Sorts the facet's value list in place, ascending by each can name's sort index. Any
        // non-Values entry compares equal. For example, indices 3 and 7 give 3 - 7 = -4, so the
        // first value comes first.
        Collections.sort(facetResults.getValues(), new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                if (!(left instanceof Values) || !(right instanceof Values)) {
                    return 0;
                }
                int leftIndex = canNameResources.canNameToSortIndex(((Values)left).getCanName());
                int rightIndex = canNameResources.canNameToSortIndex(((Values)right).getCanName());
                return leftIndex - rightIndex;
            }
        });

        /*
            Ensure our filter store's selections accurately reflects the newly decoded values section.
         */
        getTwiceActivity().getBackendManager().getSearchManager().getFilterStore().syncSelection(facetResults.getValues(), filterType);

        // Compiled once per call rather than once per value; it stays null when no regex is given
        // and is passed to failsFilter as is.
        Pattern filter = filteringRegex == null ? null : Pattern.compile(filteringRegex);
        boolean first = true;
        for (Values value : (List<Values>) facetResults.getValues()) {
            if (value.failsFilter(filter)) {
                continue;
            }
            TwiceCheckbox check = new TwiceCheckbox(getTwiceActivity());
            CheckboxUtils.standardSetupCheckboxFor(check, value, getTwiceActivity());
            // Each checkbox updates the FilterStore entry for this filter type and this value's
            // can name.
            check.setCheckedBoxChangeHandler(new FilterCheckListener(Objects.requireNonNull(filterStore), filterType, value.getCanName()));
            int heightPx = getTwiceActivity().getResources().getDimensionPixelSize(R.dimen.ui_navbar_filters_checkbox_height);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
            // Every checkbox but the first gets a 1-pixel top margin, leaving a thin gap between
            // rows.
            if (!first) {
                layoutParams.setMargins(0, 1, 0, 0);
            }
            check.setPadding(getTwiceActivity().getResources().getDimensionPixelSize(R.dimen.ui_navbar_filters_checkbox_horizontal_padding),
                    0,
                    getTwiceActivity().getResources().getDimensionPixelSize(R.dimen.ui_navbar_filters_checkbox_horizontal_padding),
                    0);
            queryResultOutputLayout.addView(check, layoutParams);
            first = false;
        }
        // Subclasses style the section only after it has been filled.
        setCheckboxSectionBackground(queryResultOutputLayout);
    }

    protected abstract void setCheckboxSectionBackground(View layoutToModify);

    /*
        SearchListener events :
     */

    @Override
    public void onSearchResultsChanged(SearchSession session) {
        // Reads from backingStoreSearch rather than the session argument, and only forwards lists
        // that are non-null.
        List<FacetResults> frs = backingStoreSearch.getFacetResults();
        if (frs != null) {
            onFacetResultsDecoded(backingStoreSearch, frs);
        }
    }

    @Override
    public void onFacetResultsDecoded(SearchSession session, List<FacetResults> facetResultsList) {
        // Results must come from the store search this page listens to.
        AppLog.assertTrue(session == backingStoreSearch);

        // Null or empty lists are ignored, so the views keep their previous contents.
        if (facetResultsList != null && facetResultsList.size() > 0) {
            onUiThreadUpdateViewOnStoreSearchChanged(facetResultsList);
        }
    }

    /*
        Common helper methods:
     */

    public String getBrandsShowingDisplay(boolean available) {
        // The number of brand filters currently selected.
        int brandStoreSize = getTwiceActivity().getBackendManager().getSearchManager().getFilterStore().getFilters(FilterType.BRAND).size();
        // No brand filter means every brand is shown. For example, 3 brands give "3 brands
        // showing" when available is true and "3 showing" when it is false.
        if (brandStoreSize == 0) {
            return "All" + (available ? " brands" : "") + " showing";
        } else if (brandStoreSize == 1) {
            return "1" + (available ? " brand" : "") + " showing";
        } else {
            return String.valueOf(brandStoreSize) + (available ? " brands" : "") + " showing";
        }
    }
}

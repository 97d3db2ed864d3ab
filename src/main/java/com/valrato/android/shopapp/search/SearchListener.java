/*
 * Callbacks from SearchSession on result changes, and from FacetDecodeTask once facet JSON is
 * decoded.
 */
package com.valrato.android.shopapp.search;

import com.valrato.autogen.shopsearch.FacetResults;

import java.util.List;

public interface SearchListener {

    void onSearchResultsChanged(SearchSession session);

    void onFacetResultsDecoded(SearchSession search, List<FacetResults> facetResults);
}

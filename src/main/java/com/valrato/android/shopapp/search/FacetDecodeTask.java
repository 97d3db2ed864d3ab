/*
 * Decodes facet JSON into FacetResults as a background task. If the session still holds the same
 * JSON, it stores the result in facetResults and cachedFacetResults and calls each listener.
 * SearchSession.getFacetResults sets decodingFacets before scheduling this task, and the task
 * clears it when done.
 */
package com.valrato.android.shopapp.search;

import com.valrato.android.shopapp.AppLog;
import com.valrato.autogen.shopsearch.FacetResults;
import com.valrato.autogen.shopsearch.Values;

import flexjson.JSONDeserializer;

import java.util.ArrayList;

/**
 * Performs facet results JSON decoding and updates the requester when
 * complete.
 *
 */
class FacetDecodeTask implements Runnable {
    final SearchSession search;
    private final String json;

    FacetDecodeTask(SearchSession search, String json) {
        this.search = search;
        this.json = json;
    }

    @Override
    public void run() {
        ArrayList<FacetResults> results;
        try {
            // The use mappings tell flexjson which classes to build at the given nested paths of
            // the decoded list.
            JSONDeserializer<ArrayList<FacetResults>> deserializer = new JSONDeserializer<ArrayList<FacetResults>>().use("values", FacetResults.class).use(
                    "values.values.values", Values.class);
            results = deserializer.deserialize(json);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
            // Clearing the flag on failure lets a later getFacetResults call schedule another
            // decode.
            search.decodingFacets = false;
            throw new RuntimeException(e);
        }
        synchronized (search) {
            // If facet JSON changed while we were decoding ignore the result as out of
            // date
            if (search.facetJson != null && search.facetJson.equals(json)) {
                search.facetResults = results;
                search.cachedFacetResults = results;
                for (SearchListener listener : search.listeners.keySet()) {
                    listener.onFacetResultsDecoded(search, search.facetResults);
                }
                search.decodingFacets = false;
            }
        }
    }
}

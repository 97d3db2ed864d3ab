/*
 * SearchCompletion sets the outcome, and restart sets the state back to INIT.
 */
package com.valrato.android.shopapp.search;

public enum SearchState {
    INIT,
    SEARCH_SUCCESSFUL,
    SEARCH_FAILED
}

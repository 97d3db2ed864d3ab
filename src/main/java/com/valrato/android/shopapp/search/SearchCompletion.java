/*
 * Runs when a session's page request completes, handed on by ThrottledTask. It ignores requests
 * that the session has since replaced. On failure it reports the error message and, if no page has
 * succeeded yet, marks the session failed and schedules a RetryCompletion. On success it appends
 * the page through fetchNextPage and installs the next page request.
 */
package com.valrato.android.shopapp.search;

import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.SearchRequest;
import com.valrato.android.shopapp.context.GlobalContext;

class SearchCompletion implements Runnable {
    final SearchSession search;
    private final AjaxRequest request;
    
    SearchCompletion(SearchSession search, AjaxRequest request) {
        this.search = search;
        this.request = request;
    }
    
    @Override
    public void run() {
        // Any completion clears the global throttle flag that SearchSession.executeThrottled may
        // have set.
        SearchSession.throttled = false;
        // restart or a later page replaces search.request, so a stale completion must leave the
        // session alone.
        if (request == search.request) {
            
            if (search.request.getState() != RequestState.SUCCESS) {
                if (search.state == SearchState.INIT) {
                    search.state = SearchState.SEARCH_FAILED;
                    search.client.scheduleDelayed(new RetryCompletion(this), GlobalContext.getInstance().getRetryDelayMs());
                }
                // Must re-trigger the next execution since flow-completion
                // logic inside the AjaxRequest is disconnected as we don't
                // execute they same way.
                search.client.sendMessage(search.request.getErrorMessage());
                search.notifyListeners();
            } else {
                search.state = SearchState.SEARCH_SUCCESSFUL;
                SearchRequest next = search.fetchNextPage();
                if (next != null) {
                    search.request = next;
                    if (search.client.isTornDown()) {
                        search.request = null;
                    }
                }
                search.notifyListeners();
            }
        }
    }
}

/*
 * Scheduled by SearchCompletion after the first page fails; after the delay it restarts the
 * session only if it is still SEARCH_FAILED.
 */
package com.valrato.android.shopapp.search;

class RetryCompletion implements Runnable {
    final SearchCompletion outerTask;

    RetryCompletion(SearchCompletion searchCompletion) {
        this.outerTask = searchCompletion;
    }

    @Override
    public void run() {
        if (outerTask.search.state == SearchState.SEARCH_FAILED) {
            outerTask.search.restart();
        }
    }

}

/*
 * Wraps a completion callback passed to AjaxRequest.execute. While SearchSession.throttled is set,
 * it schedules the callback after 10 seconds; otherwise it runs it at once through the client.
 */
package com.valrato.android.shopapp.search;

import com.valrato.android.shopapp.tasks.BackendManager;

import java.util.concurrent.RejectedExecutionException;

class ThrottledTask implements Runnable { 
    private final BackendManager client;
    private final Runnable task;
    
    ThrottledTask(BackendManager client, Runnable task) {
        this.client = client;
        this.task = task;
    }
    
    @Override
    public void run() {
        // A RejectedExecutionException from the client is swallowed, so in that case the callback
        // never runs.
        try {
            if (SearchSession.throttled) {
                client.scheduleDelayed(task, 10000);
            } else {
                client.execute(task);
            }
        } catch (RejectedExecutionException e) {}
    }
}

package com.valrato.android.shopapp;

/**
 * Runs on the UI thread and leaves the manager locked again once the request is passed to
 * requestShow, unless it was the demo's last pending request.
 */
class DialogRequestRunnable implements Runnable {
    final DialogRequest request;

    DialogRequestRunnable(DialogRequest dialogRequest) {
        request = dialogRequest;
    }

    @Override
    public void run() {
        // unlock just long enough to show the requested dialog
        request.demo.activity.getUIManager().getDialogsManager().setLocked(false);
        request.demo.activity.getUIManager().getDialogsManager().requestShow(request.type, request.arguments);
        request.demo.activity.getUIManager().getDialogsManager().setLocked(--request.demo.pendingRequests > 0);
    }
}

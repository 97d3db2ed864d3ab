/*
 * Scheduled job for one demo dialog: building it counts it as pending on the demo, and running it
 * posts a DialogRequestRunnable to the UI thread.
 */
package com.valrato.android.shopapp;

import android.os.Bundle;

import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;

class DialogRequest implements Runnable {
    final DialogsDemo demo;
    DialogType type;
    Bundle arguments;

    public DialogRequest(DialogsDemo demo, DialogType type) {
        this(demo, type, null);
    }

    public DialogRequest(DialogsDemo demo, DialogType type, Bundle arguments) {
        this.demo = demo;
        this.type = type;
        this.arguments = arguments;
        // Counted at construction rather than at run, so the count covers requests still waiting
        // on their delay.
        demo.pendingRequests++;
    }

    @Override
    public void run() {
        UIRun.runOnUiThread(new DialogRequestRunnable(this));
    }
}

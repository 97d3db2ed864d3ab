/*
 * Fragment base that carries a UIManager and a BackendManager set through setters, each of which
 * fails with an AssertionError on null.
 */
package com.valrato.android.shopapp;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIManager;

public class ManagedFragment extends TwiceFragment {
    protected UIManager uiManager;
    protected BackendManager component;
    public UIManager getUiManager() {
        return uiManager;
    }

    public void setUiManager(UIManager uiManager) {
        AppLog.assertTrue(uiManager != null);
        this.uiManager = uiManager;
    }

    public BackendManager getComponent() {
        return component;
    }

    public void setComponent(BackendManager component) {
        AppLog.assertTrue(component != null);
        this.component = component;
    }

    public ManagedFragment() {
        super();
        // Retained so the same instance, with its injected managers, survives the activity being
        // re-created on configuration changes.
        setRetainInstance(true);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }
}

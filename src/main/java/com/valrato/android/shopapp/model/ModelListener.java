/*
 * Callback a registered listener receives with each model event.
 */
package com.valrato.android.shopapp.model;

public interface ModelListener {
    void onModelChange(Model model, ModelEvent event);
}

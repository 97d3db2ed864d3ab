package com.valrato.android.shopapp.model;

/**
 * A callback interface for someone to notify them that a change they requested
 * completed later; whether for success or failure.
 */
public interface CartChangeListener {
    void onRequestedCartChangeResult(CartChangeResult result);
}

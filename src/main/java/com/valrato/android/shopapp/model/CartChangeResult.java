package com.valrato.android.shopapp.model;

/**
 * The outcome of a change request to the Shopping Cart.
 */
public enum CartChangeResult {
    FAILED, IN_PROGRESS, SUCCESS, REDUNDANT
}

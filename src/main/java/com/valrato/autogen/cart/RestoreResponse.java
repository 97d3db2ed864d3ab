/*
 * Carries two raw lists, restored items and unavailable items, with no element type checked. Each
 * getter returns the exact list last passed to its setter, or null.
 */
package com.valrato.autogen.cart;

import java.util.List;

public class RestoreResponse {
    private List restoredItems;
    private List unavailableItems;

    public List getRestoredItems() {
        return restoredItems;
    }

    public void setRestoredItems(List restoredItems) {
        this.restoredItems = restoredItems;
    }

    public List getUnavailableItems() {
        return unavailableItems;
    }

    public void setUnavailableItems(List unavailableItems) {
        this.unavailableItems = unavailableItems;
    }
}

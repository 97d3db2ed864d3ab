/*
 * Base change event holding the changed model and its integer type code.
 */
package com.valrato.android.shopapp.model;

public class ModelEvent {

    final Model model;
    private final int type;

    protected ModelEvent(Model model, int type) {
        this.model = model;
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

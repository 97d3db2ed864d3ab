package com.valrato.android.shopapp.model;

/**
 * One immutable choice in a checkout model. index and position are stored exactly as given, and
 * nothing here relates the two.
 */
public class CheckoutOption  {

    final boolean selected, enabled;
    final int index, position;
    final String label, value;
    final CheckoutModel model;

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    public CheckoutOption(CheckoutModel model, int idx, boolean selected, boolean enabled, String label, String value, int pos) {
        this.model = model;
        this.index = idx;
        this.selected = selected;
        this.enabled = enabled;
        this.label = label;
        this.value = value;
        this.position = pos;
    }
}

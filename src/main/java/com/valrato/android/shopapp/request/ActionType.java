/*
 * Lists request action kinds, each with a label sent as a request's type field.
 */
package com.valrato.android.shopapp.request;

public enum ActionType {

    LABEL("label");

    private final String label;

    ActionType(String labelIn) {
        label = labelIn;
    }

    public String getLabel() {
        return label;
    }
}

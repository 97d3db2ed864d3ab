/*
 * Event sent by FilterStore: type 2001 follows a sort change and 2002 a filter change; filterType
 * is null unless a single type changed.
 */
package com.valrato.android.shopapp.model;

public class FilterEvent extends ModelEvent {
    final FilterStore filterStore;
    private final FilterType filterType;
    
    protected FilterEvent(FilterStore model, int type, FilterType changedFilter) {
        super(model, type);
        this.filterStore = model;
        this.filterType = changedFilter;
    }

}

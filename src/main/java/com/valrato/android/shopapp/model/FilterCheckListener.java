/*
 * Checking the box adds canName to the shared FilterStore under filterType, and unchecking removes
 * it.
 */
package com.valrato.android.shopapp.model;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox.CheckedBoxChangeHandler;

public class FilterCheckListener implements CheckedBoxChangeHandler {
    final FilterStore filterStore;
    FilterType filterType;
    String canName;

    public FilterCheckListener(FilterStore filterStore, FilterType filterType, String myCanName) {
        this.filterStore = filterStore;
        this.filterType = filterType;
        this.canName = myCanName;
        // FilterStore saves each type's values joined by commas and splits on commas when loading,
        // so a comma inside a value would come back as several values.
        AppLog.assertTrue(myCanName.indexOf(',') == -1);
    }

    @Override
    public void onChanged(boolean checked) {
        if (checked) {
            filterStore.addFilter(filterType, canName);
        } else {
            filterStore.removeFilter(filterType, canName);
        }
    }
}

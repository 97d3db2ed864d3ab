package com.valrato.android.shopapp.model;

import android.content.SharedPreferences;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.autogen.shopsearch.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates filtering options selected for a SearchSession. Rather than tightly couple the
 * FilterStore state and the SearchRequest it contains filter values that persist across search
 * sessions.
 *
 */
public class FilterStore extends Model {
    
    /**
     * Out-of-range indices yield an empty string instead of throwing.
     */
    public static String getSortOption(int index) {
        if (index >= 0 && index < sortOptions.length) {
            return sortOptions[index];
        } else {
            return "";
        }
    }
    
    
    /** Returns publicly available sort options */
    public static final String[] sortOptions = {
        "most-popular", "lowest-price", "highest-price"
    };
    
    /** Current sort type applied, by index */
    private int sortType = 0;

    /** Filter values selected */
    private Map<FilterType, Set<String>> filters;

    public FilterStore(PersistentSettings context) {
        super(context);

        // Initialize filters to an empty set
        filters = new HashMap<FilterType, Set<String>>(FilterType.values().length);
        for (FilterType filterType : FilterType.values()) {
            filters.put(filterType, new HashSet<String>());
        }
        // Preferences are keyed by the class's canonical name, so every FilterStore instance reads
        // and writes the same stored values.
        SharedPreferences settings = this.context.getPreferences(this.getClass().getCanonicalName());
        sortType = settings.getInt("SORT_TYPE", 0);
        for (FilterType filterType : FilterType.values()) {
            // Each facet is stored as one comma-joined string under "FILTER_TYPE__" plus its
            // label, e.g. "FILTER_TYPE__brand" holding "a,b".
            if (settings.contains("FILTER_TYPE__" + filterType.getLabel())) {
                String saved = settings.getString("FILTER_TYPE__" + filterType.getLabel(), "");
                // Splitting an empty string gives one empty element, so this check keeps an empty
                // saved facet as an empty set.
                if (saved.length() > 0) {
                    filters.get(filterType).addAll(Arrays.asList(saved.split(",")));
                }
            }
        }
    }

    /** Set the sort type to be applied to the next search */
    public void setSortType(int sortType) {
        // Re-selecting the current index does nothing: no write and no event.
        if (this.sortType == sortType) {
            return;
        }
        // Indices outside sortOptions are ignored without an event.
        if (sortType >= 0 && sortType < sortOptions.length) {
            this.sortType = sortType;
            SharedPreferences settings = context.getPreferences(this.getClass().getCanonicalName());
            settings.edit().putInt("SORT_TYPE", this.sortType).commit();
            // Event type 2001 marks a sort change; SearchSession restarts on it.
            notifyListeners(new FilterEvent(this, 2001, null));
        }
    }

    /** @return the current sort type */
    public int getSortType() {
        return sortType;
    }

    /** Returns the current filter values for a particular facet */
    public Set getFilters(FilterType filterType) {
        // Read-only view over the live set, so later changes show through. Every FilterType has a
        // set from the constructor.
        return Collections.unmodifiableSet(filters.get(filterType));
    }

    /** Updates the current filter values for a particular facet */
    public void addFilter(FilterType type, String filter) {
        // Values must not contain commas, since the stored form is comma-joined and split again on
        // load.
        filters.get(type).add(filter);
        saveFilter(type);
    }

    /** Updates the current filter values for a particular facet */
    public void addFilters(FilterType type, Collection<String> filter) {
        for (String value : filter) {
            filters.get(type).add(value);
        }
        saveFilter(type);
    }

    /** Updates the current filter values for a particular facet */
    public boolean removeFilter(FilterType type, String filter) {
        // Saves and notifies even when the value was not present.
        boolean success = filters.get(type).remove(filter);
        saveFilter(type);
        return success;
    }

    private void saveFilter(FilterType type) {
        writeFilter(type, true);
    }
    
    /**
     * notify is false only from clearFilters, which sends one event after writing every facet.
     */
    private void writeFilter(FilterType type, boolean notify) {
        SharedPreferences settings = context.getPreferences(this.getClass().getCanonicalName());
        settings.edit().putString("FILTER_TYPE__" + type.getLabel(), StringUtils.join(",", filters.get(type).toArray(new String[0]))).commit();
        if (notify) {
            // Event type 2002 marks a filter change; type is null when all facets changed.
            notifyListeners(new FilterEvent(this, 2002, type));
        }
    }
    
    /**
     * Update selection of all of the options based on current values of the selected set 
     * @param type of facet
     */
    public void syncSelection(List<Values> values, FilterType type) {
        // Work on a copy so matched names can be struck off without touching the stored selection.
        HashSet<String> residualFilterValues = new HashSet<String>(filters.get(type));
        for (Values value : values) {
            if (residualFilterValues.contains(value.getCanName())) {
                value.setIsSelected(true);
                residualFilterValues.remove(value.getCanName());
            } else {
                value.setIsSelected(false);
            }
        }
        // Selected values the server did not list are appended as unavailable but selected, so
        // they still show as chosen; the case is logged.
        if (residualFilterValues.size() > 0) {
            String residualNames = "";
            for (String item : residualFilterValues) {
                residualNames += ";" + item;
                // Insert into the facet list with a safe value and set the option to disabled
                Values pseudo = new Values();
                pseudo.setCanName(item);
                pseudo.setDispName(item);
                pseudo.setIsAvailable(false);
                pseudo.setIsSelected(true);
                values.add(pseudo);
            }
            AppLog.dumpThrowable(
                    new Exception("Non-zero residual filter-set in hotPatch() " + residualFilterValues.size() + " " + residualNames));
        }
    }
    
    public void putFiltersJson(String category, JSONObject ajaxUrlData) throws JSONException {
        // Color is sent for every category but "all" and "jeans"; wash only for "jeans"; "shoes"
        // drops both size facets; shoe size goes only with "shoes" or "all".
        boolean doColor = (!category.equals("all") && !category.equals("jeans"));  
        boolean doWash = category.equals("jeans");
        for (FilterType filterType: FilterType.values()) {
            if (doColor == false && filterType == FilterType.COLOR) {
                continue;
            }
            if (doWash == false && filterType == FilterType.WASH) {
                continue;
            }
            if ("shoes".equals(category)) {
                if (filterType == FilterType.CLOTHING_SIZE || filterType == FilterType.DEPRECATED_SIZE) {
                    continue;
                }
            } else {
                if (filterType == FilterType.SHOE_SIZE && !"all".equals(category)) {
                    continue;
                }
            }
            Set<String> setValues = filters.get(filterType);
            // Facets with no selection are left out of the request.
            if (setValues.size() == 0) {
                continue;
            }
            String data = StringUtils.join(",", setValues.toArray(new String[0]));
            ajaxUrlData.put(filterType.getLabel(), data);
        }
    }


    /**
     * Writes each facet empty without events, sends one 2002 event with a null facet, then resets
     * the sort, which sends 2001 only if it was not 0.
     */
    public void clearFilters() {
        // Empties each set in place, so views from getFilters show the cleared state
        for (FilterType filterType : FilterType.values()) {
            filters.get(filterType).clear();
            writeFilter(filterType, false);
        }
        notifyListeners(new FilterEvent(this, 2002, null));
        setSortType(0);
    }

    /**
     * Total of selected values across all facets.
     */
    public int countFilters() {
        int count = 0;
        for (FilterType filterType : FilterType.values()) {
            count += filters.get(filterType).size();
        }
        return count;
    }

}

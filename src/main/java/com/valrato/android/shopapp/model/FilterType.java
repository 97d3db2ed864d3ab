package com.valrato.android.shopapp.model;

/**
 * Labels serve as request parameter names and in preference keys, so renaming one drops stored
 * selections.
 */
public enum FilterType {
    // The shopsearch filter type 'size' is deprecated; clothing and
    // shoe sizes use 'clothing-size' and 'shoe-size'.
    DEPRECATED_SIZE("size"), COLOR("color"), WASH("wash"), BRAND("brand"), CLOTHING_SIZE("clothing-size"), SHOE_SIZE("shoe-size");
    
    private String label;

    
    private FilterType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

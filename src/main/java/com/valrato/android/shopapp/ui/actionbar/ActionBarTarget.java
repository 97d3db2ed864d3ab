package com.valrato.android.shopapp.ui.actionbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.common.util.StringUtils;

/**
 * Wraps one target's JSON. The title comes from override_title if present, then any runtime
 * override, then display_string.
 */
public class ActionBarTarget {
    public final JsonNode json;
    protected final String normalDisplayString, overrideTitleString;
    protected String overrideDisplayString = null;

    public ActionBarTarget(JsonNode json) {
        this.json = json;
        normalDisplayString = StringUtils.toDisplayString(json.path("display_string").asText());

        // The override title.
        // if it's null, that means that the title here will NOT be overridden.
        String overrideTitle;
        if (json.has("override_title")) overrideTitle = json.path("override_title").asText();
        else overrideTitle = null;

        if(overrideTitle==null) {
            overrideTitleString =  null;
        } else {
            overrideTitleString = StringUtils.toDisplayString(overrideTitle);
        }
    }


    /**
     * @param overrideDisplay pass not-null to change the get*DisplayString* methods.
     *                        pass in null to restore the original normal json mappings.
     */
    void setOverrideDisplayString(String overrideDisplay) {
        // Null clears the runtime override, so getDisplayString returns display_string again.
        if(overrideDisplay == null) {
            overrideDisplayString = null;
        } else {
            overrideDisplayString = StringUtils.toDisplayString(overrideDisplay);
        }
    }

    public String getDisplayString() {
        return overrideDisplayString!=null? overrideDisplayString : normalDisplayString;
    }

    /**
     * A JSON override_title always wins over a runtime override in the title bar.
     */
    public String getTitleString() {
        return overrideTitleString !=null? overrideTitleString : getDisplayString();
    }
}

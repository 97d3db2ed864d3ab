/*
 * Fills one checkbox from a facet value for reuse in a list: it first detaches the current change
 * handler, then sets background, text, checked state, availability, the stuck-on text and the
 * icon. Callers attach their own handler afterwards.
 */
package com.valrato.android.shopapp.ui.shop.filters;

import com.valrato.android.R;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.ui.widgets.CanNameResources;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox;
import com.valrato.autogen.shopsearch.Values;

public class CheckboxUtils {

    public static void standardSetupCheckboxFor(
            TwiceCheckbox checkbox,
            Values checkboxData,
            TwiceActivity twiceActivity) {

        CanNameResources canNameResources = twiceActivity.getUIManager().getCanNameResources();

        checkbox.setCheckedBoxChangeHandler(null);

        checkbox.setBackgroundColor(
                twiceActivity.getResources().getColor(R.color.twice_whitebg_standard_bg));

        // The label is the display name followed by whatever suffix the can-name resources give
        // for the value's can name.
        checkbox.setText(
                checkboxData.getDispName() + canNameResources.getDispNameSuffix(checkboxData.getCanName()));

        checkbox.setChecked(checkboxData.getIsSelected());

        checkbox.setQuasiEnabledFlag(checkboxData.getIsAvailable());

        checkbox.setStuckOnText(
                twiceActivity.getResources().getString(R.string.ui_navbar_filters_stuck_on_checkbox));

        final int canNameResource = canNameResources.canNameToIconResource(checkboxData.getCanName());
        // A resource id of 0 means no icon is mapped for this can name, so the icon is hidden
        // rather than left over from a recycled row.
        if (canNameResource != 0) {
            checkbox.showIcon(canNameResource);
        } else {
            checkbox.hideIcon();
        }
    }
}

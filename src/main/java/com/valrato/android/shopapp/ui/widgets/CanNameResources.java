/*
 * Holds three fixed lookup tables keyed by can name strings, filled once in the constructor: a
 * sort index, a color checkbox icon resource and a display-name suffix. Each getter checks
 * containsKey first and falls back to 0, 0 or an empty string for names it does not know. Sort
 * indices restart at 0 in each group of names (pet sizes, reg sizes, wash tones, colors, numeric
 * sizes), so they only order names within one group; "pet-xs", "light-blue", "red" and "1" all
 * share index 0.
 */
package com.valrato.android.shopapp.ui.widgets;

import com.valrato.android.R;
import com.valrato.android.shopapp.TwiceActivity;

import java.util.HashMap;
import java.util.Map;

// NOTE: Resources for canName
public class CanNameResources {
    /**
     * Can name to sort position; lower values come first, and several names may share a value.
     */
    private final Map<String, Integer> canNameToSortOrder;
    /**
     * Can name to drawable resource id, filled only for color names.
     */
    private final Map<String, Integer> canNameToIcon;
    /**
     * Can name to text appended after a name when shown, filled only for the pet and reg sizes.
     */
    private final Map<String, String> canNameToDisplayStringSuffix;
    TwiceActivity twiceActivity;

    public CanNameResources(TwiceActivity twiceActivity) {
        this.twiceActivity = twiceActivity;
        //
        // canNameToSortOrder
        //

        this.canNameToSortOrder = new HashMap<>();
        // sizes sort in ascending order
        this.canNameToSortOrder.put("pet-xs", 0);
        this.canNameToSortOrder.put("pet-s", 1);
        this.canNameToSortOrder.put("pet-m", 2);
        this.canNameToSortOrder.put("pet-l", 3);
        this.canNameToSortOrder.put("pet-xl", 4);

        // The reg sizes reuse the pet indices, so "reg-m" and "pet-m" compare as equal.
        this.canNameToSortOrder.put("reg-xs", 0);
        this.canNameToSortOrder.put("reg-s", 1);
        this.canNameToSortOrder.put("reg-m", 2);
        this.canNameToSortOrder.put("reg-l", 3);
        this.canNameToSortOrder.put("reg-xl", 4);

        // Wash tones form their own group, starting again at 0.
        this.canNameToSortOrder.put("light-blue", 0);
        this.canNameToSortOrder.put("medium-blue", 1);
        this.canNameToSortOrder.put("dark-blue", 2);
        this.canNameToSortOrder.put("black-wash", 3);
        this.canNameToSortOrder.put("grey-wash", 4);
        this.canNameToSortOrder.put("white-wash", 5);
        this.canNameToSortOrder.put("color", 6);
        this.canNameToSortOrder.put("distressed", 7);

        // Colors run 0 to 14 in the listed order.
        this.canNameToSortOrder.put("red", 0);
        this.canNameToSortOrder.put("orange", 1);
        this.canNameToSortOrder.put("yellow", 2);
        this.canNameToSortOrder.put("green", 3);
        this.canNameToSortOrder.put("blue", 4);
        this.canNameToSortOrder.put("purple", 5);
        this.canNameToSortOrder.put("pink", 6);
        this.canNameToSortOrder.put("tan", 7);
        this.canNameToSortOrder.put("brown", 8);
        // "gray" and "grey" keep distinct neighboring indices, 9 and 10, though both map to the
        // same icon below.
        this.canNameToSortOrder.put("gray", 9);
        this.canNameToSortOrder.put("grey", 10);
        this.canNameToSortOrder.put("black", 11);
        this.canNameToSortOrder.put("white", 12);
        this.canNameToSortOrder.put("black-and-white", 13);
        this.canNameToSortOrder.put("multicolored", 14);

        // Numeric sizes map to twice the value minus 2, so "N" and "N.0" share an index and each
        // half size falls between them: "4" and "4.0" give 6, "4.5" gives 7, "5" gives 8. Values
        // outside 1 to 15.5, or written another way such as "04", are not listed and fall back to
        // 0.
        this.canNameToSortOrder.put("1.0", 0);
        this.canNameToSortOrder.put("1", 0);
        this.canNameToSortOrder.put("1.5", 1);
        this.canNameToSortOrder.put("2.0", 2);
        this.canNameToSortOrder.put("2", 2);
        this.canNameToSortOrder.put("2.5", 3);
        this.canNameToSortOrder.put("3.0", 4);
        this.canNameToSortOrder.put("3", 4);
        this.canNameToSortOrder.put("3.5", 5);
        this.canNameToSortOrder.put("4.0", 6);
        this.canNameToSortOrder.put("4", 6);
        this.canNameToSortOrder.put("4.5", 7);
        this.canNameToSortOrder.put("5.0", 8);
        this.canNameToSortOrder.put("5", 8);
        this.canNameToSortOrder.put("5.5", 9);
        this.canNameToSortOrder.put("6.0", 10);
        this.canNameToSortOrder.put("6", 10);
        this.canNameToSortOrder.put("6.5", 11);
        this.canNameToSortOrder.put("7.0", 12);
        this.canNameToSortOrder.put("7", 12);
        this.canNameToSortOrder.put("7.5", 13);
        this.canNameToSortOrder.put("8.0", 14);
        this.canNameToSortOrder.put("8", 14);
        this.canNameToSortOrder.put("8.5", 15);
        this.canNameToSortOrder.put("9.0", 16);
        this.canNameToSortOrder.put("9", 16);
        this.canNameToSortOrder.put("9.5", 17);
        this.canNameToSortOrder.put("10.0", 18);
        this.canNameToSortOrder.put("10", 18);
        this.canNameToSortOrder.put("10.5", 19);
        this.canNameToSortOrder.put("11.0", 20);
        this.canNameToSortOrder.put("11", 20);
        this.canNameToSortOrder.put("11.5", 21);
        this.canNameToSortOrder.put("12.0", 22);
        this.canNameToSortOrder.put("12", 22);
        this.canNameToSortOrder.put("12.5", 23);
        this.canNameToSortOrder.put("13.0", 24);
        this.canNameToSortOrder.put("13", 24);
        this.canNameToSortOrder.put("13.5", 25);
        this.canNameToSortOrder.put("14.0", 26);
        this.canNameToSortOrder.put("14", 26);
        this.canNameToSortOrder.put("14.5", 27);
        this.canNameToSortOrder.put("15.0", 28);
        this.canNameToSortOrder.put("15", 28);
        this.canNameToSortOrder.put("15.5", 29);

        //
        // canNameToIcon
        //

        this.canNameToIcon = new HashMap<>();
        // Only color names get icons; sizes, wash tones and numeric sizes fall through to 0 in
        // canNameToIconResource.
        this.canNameToIcon.put("red", R.drawable.checkbox_color_icon_red);
        this.canNameToIcon.put("orange", R.drawable.checkbox_color_icon_orange);
        this.canNameToIcon.put("yellow", R.drawable.checkbox_color_icon_yellow);
        this.canNameToIcon.put("green", R.drawable.checkbox_color_icon_green);
        this.canNameToIcon.put("blue", R.drawable.checkbox_color_icon_blue);
        this.canNameToIcon.put("purple", R.drawable.checkbox_color_icon_purple);
        this.canNameToIcon.put("pink", R.drawable.checkbox_color_icon_pink);
        this.canNameToIcon.put("tan", R.drawable.checkbox_color_icon_tan);
        this.canNameToIcon.put("brown", R.drawable.checkbox_color_icon_brown);
        // Both spellings point at the gray drawable.
        this.canNameToIcon.put("grey", R.drawable.checkbox_color_icon_gray);
        this.canNameToIcon.put("gray", R.drawable.checkbox_color_icon_gray);
        this.canNameToIcon.put("black", R.drawable.checkbox_color_icon_black);
        this.canNameToIcon.put("white", R.drawable.checkbox_color_icon_white);
        this.canNameToIcon.put("black-and-white", R.drawable.checkbox_color_icon_black_and_white);
        this.canNameToIcon.put("multicolored", R.drawable.checkbox_color_icon_multicolored);

        //
        // canNameToDisplayString
        //

        this.canNameToDisplayStringSuffix = new HashMap<>();
        // Each suffix begins with a space, so concatenating it after a name leaves a gap, e.g.
        // "pet-m" adds " (8-10)".
        this.canNameToDisplayStringSuffix.put("pet-xs", " (0-2)");
        this.canNameToDisplayStringSuffix.put("pet-s", " (4-6)");
        this.canNameToDisplayStringSuffix.put("pet-m", " (8-10)");
        this.canNameToDisplayStringSuffix.put("pet-l", " (12-14)");
        this.canNameToDisplayStringSuffix.put("pet-xl", " (16+)");

        // Reg sizes carry the same ranges as the matching pet sizes.
        this.canNameToDisplayStringSuffix.put("reg-xs", " (0-2)");
        this.canNameToDisplayStringSuffix.put("reg-s", " (4-6)");
        this.canNameToDisplayStringSuffix.put("reg-m", " (8-10)");
        this.canNameToDisplayStringSuffix.put("reg-l", " (12-14)");
        this.canNameToDisplayStringSuffix.put("reg-xl", " (16+)");
    }

    // NOTE: used for sorting by particular can name is desired
    public int canNameToSortIndex(String canName) {
        // A name that is absent, null included, gets 0, the same index as the first entry of every
        // group, so unknown names sort together with the smallest ones.
        return this.canNameToSortOrder.containsKey(canName) ? this.canNameToSortOrder.get(canName) : 0;
    }

    /**
     * Returns 0 when no icon is mapped; Android never assigns 0 as a resource id, so callers can
     * test for it before setting an image.
     */
    public int canNameToIconResource(String canName) {
        return this.canNameToIcon.containsKey(canName) ? this.canNameToIcon.get(canName) : 0;
    }

    public String getDispNameSuffix(String canName) {
        // Unknown names yield an empty string, so the result can always be concatenated without a
        // null check.
        return this.canNameToDisplayStringSuffix.containsKey(canName) ? this.canNameToDisplayStringSuffix.get(canName) : "";
    }
}

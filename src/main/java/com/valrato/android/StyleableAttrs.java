package com.valrato.android;

/** Custom attribute id arrays for obtainStyledAttributes, each in ascending id order. */
public final class StyleableAttrs {
	/** MaxBoundsLinearLayout: index 0 is subtracted from the width, index 1 from the height. */
	public static final int[] MaxBoundsLinearLayout = { R.attr.maxBoundsSubtractWidth, R.attr.maxBoundsSubtractHeight };
}

package com.valrato.android.shopapp.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A simple extension of the {@link TextView} that automatically sets
 * the font family to the app's default.
 */
public class TwiceTextView extends TextView {

	/**
	 * The font is shared by all instances. It is loaded from assets when first needed and reused
	 * after that.
	 */
	protected static Typeface twiceFont = null;
	
	public TwiceTextView(Context context) {
		super(context);
		doConstructorCommon(context);
	}

	public TwiceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doConstructorCommon(context);
	}

	public TwiceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doConstructorCommon(context);
	}
	
	protected void doConstructorCommon(Context context) {
		// In edit mode the font is not applied and keeps its default.
		if (!isInEditMode()) {
			// apply the font regardless of what it is currently
			if (twiceFont == null) {
				twiceFont = Typeface.createFromAsset(context.getAssets(), "IdealSans-Light-Pro.otf");
			}
			this.setTypeface(twiceFont);
			// This drops the font's extra top and bottom padding, which changes the line height.
			this.setIncludeFontPadding(false);
		}
	}
}

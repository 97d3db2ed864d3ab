/*
 * Caps a LinearLayout's measured width and height: onMeasure first shrinks the size offered by the
 * parent by an optional fixed amount, then replaces it with the XML maximum when that is smaller,
 * keeping the parent's measure mode. All four limits use -1 for unset and come only from XML
 * attributes read once in the constructors.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valrato.android.R;

/** A linear layout which can set both a maximum width and height.
 */
public class MaxBoundsLinearLayout extends LinearLayout {
	private int mBoundedWidth;
	private int mBoundedHeight;
	private int mSubtractFromWidth = -1;
	private int mSubtractFromHeight = -1;

	public MaxBoundsLinearLayout(Context context) {
		super(context);
		this.constructorCommon(context, null);
	}

	public MaxBoundsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.constructorCommon(context, attrs);
	}

	@SuppressLint("NewApi")
	public MaxBoundsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.constructorCommon(context, attrs);
	}

	private void constructorCommon(Context context, AttributeSet attrs) {
		if (attrs == null) {
			this.mBoundedHeight = -1;
			this.mBoundedWidth = -1;
		} else {
			// Android XML attributes
			TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxWidth, android.R.attr.maxHeight});
			// Standard maxWidth and maxHeight attributes, read as pixel sizes; -1 when absent.
			this.mBoundedWidth = a.getDimensionPixelSize(0, -1);
			this.mBoundedHeight = a.getDimensionPixelSize(1, -1);
			a.recycle();

			TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.MaxBoundsLinearLayout);
			// Custom subtract amounts, read as truncated pixel offsets; -1 when absent.
			this.mSubtractFromWidth = b.getDimensionPixelOffset(R.styleable.MaxBoundsLinearLayout_maxBoundsSubtractWidth, -1);
			this.mSubtractFromHeight = b.getDimensionPixelOffset(R.styleable.MaxBoundsLinearLayout_maxBoundsSubtractHeight, -1);
			b.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// XML width
		int subtractFromWidthAdjustedForXmlBound = View.MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);

		// Example: a parent offering 800 px with a subtract of 100 leaves 700; a maxWidth of 500
		// then yields a 500 px spec, while a maxWidth of 900 keeps 700.
		if (this.mSubtractFromWidth >= 0)
			subtractFromWidthAdjustedForXmlBound -= this.mSubtractFromWidth;

		// Bound width
		widthMeasureSpec = (this.mBoundedWidth < 0 || this.mBoundedWidth >= subtractFromWidthAdjustedForXmlBound) ? View.MeasureSpec.makeMeasureSpec(subtractFromWidthAdjustedForXmlBound, widthMode)
				: View.MeasureSpec.makeMeasureSpec(this.mBoundedWidth, widthMode);

		// Adjust height
		int subtractFromHeightAdjustedForXmlBound = View.MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		if (this.mSubtractFromHeight >= 0)
			subtractFromHeightAdjustedForXmlBound -= this.mSubtractFromHeight;

		// Height uses the bound only when it is above 0 and below the adjusted size, so a
		// maxHeight of 0 leaves height unbounded, whereas a maxWidth of 0 does cap width.
		super.onMeasure(
				widthMeasureSpec,
				(this.mBoundedHeight > 0 && this.mBoundedHeight < subtractFromHeightAdjustedForXmlBound) ? View.MeasureSpec.makeMeasureSpec(this.mBoundedHeight, heightMode)
						: View.MeasureSpec.makeMeasureSpec(subtractFromHeightAdjustedForXmlBound, heightMode));
	}
}

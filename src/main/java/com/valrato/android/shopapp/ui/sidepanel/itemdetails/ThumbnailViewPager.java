/*
 * A ViewPager for item thumbnails that steps one page at a time through moveLeft and moveRight.
 * When its height is unspecified, it sizes itself to its first child, and it lets a zoomed
 * TouchImageView page take horizontal drags instead of changing page.
 */
package com.valrato.android.shopapp.ui.sidepanel.itemdetails;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ortiz.touch.TouchImageView;

public class ThumbnailViewPager extends ViewPager
{

	public ThumbnailViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ThumbnailViewPager(Context context)
	{
		super(context);
	}

	public void moveLeft()
	{
		// Stops at page 0, so moving left from the first page does nothing.
		if(this.getCurrentItem() > 0)
			this.setCurrentItem(this.getCurrentItem() - 1);
	}

	public void moveRight()
	{
		if(this.getCurrentItem() < this.getAdapter().getCount())
			this.setCurrentItem(this.getCurrentItem() + 1);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// The pager measures itself first; when the height spec is UNSPECIFIED, the first child is
		// measured with the same specs and its height replaces the pager's, keeping the width from
		// super.
		super.onMeasure(widthSpec, heightSpec);
		View view = this.getChildAt(0);
		if (view != null && MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED)
		{
			view.measure(widthSpec, heightSpec);
			setMeasuredDimension(getMeasuredWidth(), view.getMeasuredHeight());
		}
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// For a page that is a RelativeLayout whose first child is a TouchImageView, that view's
		// isZoomed() decides the result instead of the default check.
		if(v instanceof RelativeLayout && ((RelativeLayout) v).getChildAt(0) instanceof TouchImageView) {
			return ((TouchImageView) ((RelativeLayout) v).getChildAt(0)).isZoomed();
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}

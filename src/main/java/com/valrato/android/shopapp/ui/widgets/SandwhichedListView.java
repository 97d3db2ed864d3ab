/*
 * A ListView that, on every intercept check, tells a chosen ancestor ViewGroup not to intercept
 * touch events, so drags inside the list stay with the list. setCrustyAncestor sets that ancestor.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

//List view that VERY VERY VERY VERY forcefully prevents ancestors from intercepting touch events
public class SandwhichedListView extends ListView {

	ViewGroup crustyAncestor;
	
	public SandwhichedListView(Context context) {
		super(context);
		constructorCommon();
	}

	public SandwhichedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructorCommon();
	}

	public SandwhichedListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		constructorCommon();
	}

	public void setCrustyAncestor(ViewGroup crustyAncestor) {
		this.crustyAncestor = crustyAncestor;
	}
	
	private void constructorCommon() {
		// A view being constructed is not yet in a hierarchy, so this normally leaves
		// crustyAncestor null.
		if (getParent() instanceof ViewGroup) {
			crustyAncestor = (ViewGroup)getParent();
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (crustyAncestor != null)
		{
			// This is repeated on every event because ViewGroup clears the disallow flag when a
			// new gesture starts.
			crustyAncestor.requestDisallowInterceptTouchEvent(true);
		}
		return super.onInterceptTouchEvent(ev);
	}
}

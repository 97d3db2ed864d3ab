package com.valrato.android.common.ui.sidepanel;

import android.view.MotionEvent;

/**
 * Consulted only while no interception is active.
 */
public interface AutoInterceptor {
	
	/**
	 * Returns true if the gesture that this event belongs to should be
	 * intercepted automatically.
	 */
	public boolean shouldAutoIntercept(MotionEvent event);
	
	/**
	 * The gesture over which shouldAutoIntercept() returned true is over.
	 */
	public void onAutoInterceptedGestureOver();
}

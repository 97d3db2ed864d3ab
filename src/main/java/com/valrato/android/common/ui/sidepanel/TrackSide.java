package com.valrato.android.common.ui.sidepanel;

/**
 * The side that the side-paneled view should slide in / out from.
 */
public enum TrackSide {
	/**
	 * Chooses which track TrackManager.addView attaches the view's animation to.
	 */
	LEFT,
	RIGHT;
}

package com.valrato.android.shopapp;

import android.view.View;
import android.view.ViewTreeObserver;

class TwiceActivity$3 implements ViewTreeObserver.OnGlobalLayoutListener {
	final TwiceActivity activity;
	private final View view;

	TwiceActivity$3(final TwiceActivity _activity,final View root){
		activity = _activity;
		view = root;
	}

	@Override
	public void onGlobalLayout() {

		final int newHeight = view.getHeight();
		// lastHeight starts at 0, so the first non-zero layout notifies.
		if (newHeight != activity.lastHeight) {

			activity.notifyHeightChanged(newHeight);

		}

		// Updated after notifying, so getLastHeight still returns the old height during the
		// callbacks.
		activity.lastHeight = newHeight;
	}
}

/*
 * A single tap during an intercepted gesture sends the layout's active track back to rest at its
 * normal slide speed.
 */
package com.valrato.android.common.ui.sidepanel;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    final ManuallyDismissableSidePaneledFrameLayout layout;

    TapGestureListener(ManuallyDismissableSidePaneledFrameLayout layout) {
        super();
        this.layout = layout;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        super.onDown(e);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // With no active track, the tap is still reported as consumed.
        if (layout.activeTrack != null)
            layout.activeTrack.settleToRest();
        return true;
    }
}

/*
 * Turns a mostly horizontal fling into closing the layout's active track: a leftward fling on the
 * left track, or a rightward one on the right track, sends that track back to rest.
 */
package com.valrato.android.common.ui.sidepanel;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    final ManuallyDismissableSidePaneledFrameLayout layout;

    FlingGestureListener(ManuallyDismissableSidePaneledFrameLayout layout) {
        super();
        this.layout = layout;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        super.onDown(e);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1,
                     MotionEvent e2, float velocityX,
                     float velocityY) {
        boolean result = false;

        if (layout.activeTrack != null && e1 != null && e2 != null) {
            float dx = Math.abs(e2.getX()
                    - e1.getX());
            float dy = Math.abs(e2.getY()
                    - e1.getY());

            // Only flings whose horizontal travel is at least their vertical travel count, so a
            // tie such as dx 30, dy 30 is treated as horizontal.
            if (!(dx < dy)) {
                if (layout.activeTrack == layout.trackManager.getLeftTrack()
                        && e2.getX() < e1.getX()) {
                    // The fling never runs slower than the track's normal slide speed: velocityX
                    // -5 with a slide speed of 40 gives 40.
                    float speed = Math.max(Math.abs(velocityX), layout.trackManager.getSlideSpeed(true));
                    layout.activeTrack.flingToRest(speed);
                } else if (layout.activeTrack == layout.trackManager.getRightTrack()
                        && e2.getX() > e1.getX()) {
                    float speed = Math.max(Math.abs(velocityX), layout.trackManager.getSlideSpeed(false));
                    layout.activeTrack.flingToRest(speed);
                }

                // Any horizontal fling is reported as handled, even one in the opening direction
                // that moves nothing.
                result = true;
            }
        }
        return result;
    }
}

package com.valrato.android.shopapp.ui.effects;

import com.valrato.android.shopapp.ui.UIRun;

/**
 * Animates a price from a start value to a stop value over a number of frames.
 */
public class TwicePriceAnimator {

    public static interface AnimationActuator {
        public void setTextFor( int pennies );
    }

    boolean running = false;

    protected final int startPennies;
    protected final int stopPennies;
    protected final int numFramesTotal;
    protected       int numFramesRemaining;

    protected final int runMillis;

    /**
     * numFrames is the total frame count, not a rate.
     */
    public TwicePriceAnimator( int startPennies, int stopPennies, int runMillis, int numFrames ) {
        this.startPennies = startPennies;
        this.stopPennies = stopPennies;
        this.runMillis = runMillis;
        this.numFramesTotal = numFrames;
    }

    public void animate( AnimationActuator actuator ) {
        this.numFramesRemaining = numFramesTotal;
        running = true;

        // The start value shows at once; the first interpolated value comes after the first delay.
        actuator.setTextFor( startPennies );
        animateOneFrameAndMaybeScheduleMore( actuator );
    }

    /**
     * Each step waits its share of runMillis, e.g. 1000 ms over 3 frames waits 334, 333, 333,
     * exactly 1000 in total. Values interpolate linearly, so 0 to 300 shows 100, 200, 300.
     */
    protected void animateOneFrameAndMaybeScheduleMore( final AnimationActuator actuator ) {
        if( running ) {
            // Reached after the last frame, or at once when the frame count is zero; shows
            // stopPennies exactly.
            if( numFramesRemaining <= 0 ) {
                actuator.setTextFor( stopPennies );
            } else {
                // Delay is equal to how much further along we are in the animation in terms of milliseconds, that we weren't on last frame.
                // If either of these is not a multiple of numFrames, it's cut off.
                int delay = (runMillis * numFramesRemaining / numFramesTotal) - (runMillis * (--numFramesRemaining) / numFramesTotal);

                // Linear interpolation between start and stop for the current frame
                final int value = ((numFramesTotal - numFramesRemaining) * stopPennies
                                    + numFramesRemaining * startPennies) / numFramesTotal;

                // Schedules the next invocation when the time comes to do so
                UIRun.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the frame once killAnimation has run.
                        if( running ) {
                            actuator.setTextFor( value );
                            animateOneFrameAndMaybeScheduleMore( actuator );
                        }
                    }
                }, delay);
            }
        }
    }

    /**
     * Frames already posted still fire but do nothing while running is false.
     */
    public void killAnimation() {
        this.running = false;
    }

}

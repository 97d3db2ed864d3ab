package com.valrato.android.shopapp.ui.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 *
 * A drawable similar to {@link android.graphics.drawable.TransitionDrawable}, where
 * the layers can also be removed, as well as added.
 *
 *
 */
public class TriStateDrawable extends Drawable {

    /**
     * The transition states. STARTING makes the next draw() record the start time, RUNNING makes
     * draw() compute the fade, and NONE leaves mAnimAlpha as it is.
     */
    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;

    /**
     * alphaDrawable is the drawable currently shown, betaDrawable fades in over it, and
     * gammaDrawable waits until beta becomes alpha.
     */
    Drawable alphaDrawable = null;
    Drawable betaDrawable = null;
    Drawable gammaDrawable = null;

    /**
     * Each release callback is paired with the slot beside it and moves with its drawable when the
     * slots shift.
     */
    Runnable onAlphaFreed = null;
    Runnable onBetaFreed = null;
    Runnable onGammaFreed = null;

    /**
     * Opacity cache. reapply() and reapplyToDrawable() clear it whenever a slot or a drawable's
     * state changes.
     */
    boolean mHaveOpacity = false;
    private int mOpacity;

    private int mTransitionState = TRANSITION_NONE;
    private int mDuration;
    private int mOriginalDuration;
    private int mAlpha = 0xFF;
    private ColorFilter mColorFilter = null;
    private boolean mCrossFade;

    private int mFrom;
    private int mTo;
    private long mStartTimeMillis;
    private boolean mReverse;
    private boolean mVisible = true;
    private boolean mRestart = false;
    private Rect lastBounds = null;

    int mTransitionTime;
    public TriStateDrawable(int transitionTimeMillis) {
        this.mTransitionTime = transitionTimeMillis;
    }

    /**
     * Each callback is nulled after it runs, so a drawable's release task runs at most once.
     */
    public synchronized void clearDrawables () {
        alphaDrawable = null;
        if (onAlphaFreed != null) {
            onAlphaFreed.run();
            onAlphaFreed = null;
        }
        betaDrawable = null;
        if (onBetaFreed != null) {
            onBetaFreed.run();
            onBetaFreed = null;
        }
        gammaDrawable = null;
        if (onGammaFreed != null) {
            onGammaFreed.run();
            onGammaFreed = null;
        }
        resetTransition();
        this.reapply();
    }

    /**
     *
     * Add a Drawable to the TriStateDrawable. Drawables are first added in order alpha, and then
     * scheduled for transition to be drawn as beta. Any drawables added later get the state
     * gamma, and if there is another new drawable added while both the beta and gamma states
     * are not null, the old gamma state will be freed, and the new drawable will become the
     * gamma state.
     *
     * In this context, "to be freed" means that a "Runnable onFreed.run()" will be called, if
     * it is non-null, when the drawable is later freed.
     *
     *
     * @param drawable The Drawable to add
     * @param onFreed If non-null, a task to execute in order to close resources associated with
     *                the Drawable.
     */
    public synchronized void addDrawable(Drawable drawable, Runnable onFreed) {
        if (drawable == null) {
            throw new NullPointerException("Drawable argument not allowed to be null");
        }

        if (alphaDrawable == null) {
            alphaDrawable = drawable;
            onAlphaFreed = onFreed;
        }
        else {
            // Only filling beta starts a fade. A gamma drawable waits, without a transition, until
            // maybeCycle() promotes it.
            if (betaDrawable == null) {
                betaDrawable = drawable;
                onBetaFreed = onFreed;
                startTransition(mTransitionTime);
            }
            else {
                // The replaced gamma is released at once, and its callback is overwritten on the
                // next line.
                if (onGammaFreed != null) {
                    onGammaFreed.run();
                }
                gammaDrawable = drawable;
                onGammaFreed = onFreed;
            }
        }

        invalidateSelf();
        // A newly added drawable takes the current alpha, color filter, visibility and bounds, so
        // it matches the drawables already held.
        reapplyToDrawable(drawable);
    }

    /**
     * Runs after a fade finishes. It releases alpha, shifts beta into alpha and gamma into beta,
     * and starts the next fade only if there was a gamma; otherwise it resets the transition.
     */
    protected synchronized void maybeCycle () {
        if (betaDrawable == null) {
            return;
        }

        if (onAlphaFreed != null) {
            onAlphaFreed.run();
        }
        alphaDrawable = betaDrawable;
        onAlphaFreed = onBetaFreed;

        betaDrawable = gammaDrawable;
        onBetaFreed = onGammaFreed;
        gammaDrawable = null;
        onGammaFreed = null;

        reapply();

        if (betaDrawable != null) {
            startTransition(mTransitionTime);
        } else {
            // Nothing is fading in, so the promoted alpha is drawn alone and in full.
            resetTransition();
        }
    }

    @Override
    public int getOpacity() {
        if (!mHaveOpacity) {
            // Only alpha and beta are drawn, so gamma is left out of the opacity.
            int opacity = (alphaDrawable == null) ? PixelFormat.TRANSPARENT : alphaDrawable.getOpacity();
            if (betaDrawable != null) {
                opacity = Drawable.resolveOpacity(opacity, betaDrawable.getOpacity());
            }
            mOpacity = opacity;
            mHaveOpacity = true;
        }
        return mOpacity;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;

        reapply();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mColorFilter = cf;
        reapply();
    }

    private void reapply () {
        mHaveOpacity = false;
        for (Drawable drawable : new Drawable[] {alphaDrawable, betaDrawable, gammaDrawable}) {
            if (drawable == null) continue;
            reapplyToDrawable(drawable);
        }
    }

    private void reapplyToDrawable (Drawable drawable) {
        mHaveOpacity = false;
        drawable.setAlpha(mAlpha);
        drawable.setColorFilter(mColorFilter);
        drawable.setVisible(mVisible, mRestart);

        if (lastBounds != null) {
            drawable.setBounds(lastBounds);
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        boolean result = false;

        if (alphaDrawable != null) {
            result = alphaDrawable.getPadding(padding);
        } else {
            // Reports zero padding when there is nothing to show.
            padding.bottom = padding.top = padding.left = padding.right = 0;
        }

        return result;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed =  super.setVisible(visible, restart);
        mVisible = visible;
        // The restart flag is kept as well, so drawables added later get the same setVisible()
        // call.
        mRestart = restart;
        reapply();
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        int max = 0;
        // Gamma counts here, so the size already covers a waiting drawable. The result is 0 when
        // all slots are empty.
        for (Drawable drawable : new Drawable[] {alphaDrawable, betaDrawable, gammaDrawable}) {
            if (drawable == null) continue;
            max = Math.max(max, drawable.getIntrinsicWidth());
        }
        return max;
    }

    @Override
    public int getIntrinsicHeight() {
        int max = 0;
        for (Drawable drawable : new Drawable[] {alphaDrawable, betaDrawable, gammaDrawable}) {
            if (drawable == null) continue;
            max = Math.max(max, drawable.getIntrinsicHeight());
        }
        return max;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        lastBounds = bounds;
        reapply();
    }

    /**
     * Starts the transition for the given duration.
     */
    protected void startTransition(int durationMillis) {
        mFrom = 0;
        mTo = 0xFF;
        mAnimAlpha = 0;
        mOriginalDuration = durationMillis;
        mDuration = mOriginalDuration;
        mReverse = false;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    protected void resetTransition() {
        mAnimAlpha = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    /**
     * Reverses the transition, picking up where the transition currently is.
     * If the transition is not currently running, this will start the transition
     * with the specified duration. If the transition is already running, the
     * duration is derived from the original one.
     *
     * @param duration The duration to use if no transition is running.
     */
    public void reverseTransition(int duration) {
        long time = SystemClock.uptimeMillis();

        // Once the last transition's time has passed, this starts a new full fade in whichever
        // direction mTo points away from.
        if ((time - mStartTimeMillis) > mDuration) {
            // We are already past the transition period, so start over
            if (mTo == 0) {
                mFrom = 0;
                mTo = 0xFF;
                mAnimAlpha = 0;
                mReverse = false;
            } else {
                mFrom = 0xFF;
                mTo = 0;
                mAnimAlpha = 0xFF;
                mReverse = true;
            }
            mOriginalDuration = duration;
            mDuration = mOriginalDuration;
            mTransitionState = TRANSITION_STARTING;
            invalidateSelf();
            return;
        }

        mReverse = !mReverse;

        mFrom = mAnimAlpha;
        mTo = mReverse ? 0 : 0xFF;

        // reversing takes as long as has already elapsed; going forward again takes what remains
        mDuration = (int) (mReverse ? time - mStartTimeMillis
                : mOriginalDuration - (time - mStartTimeMillis));
        mTransitionState = TRANSITION_STARTING;
    }

    private int mAnimAlpha = 0;

    @Override
    public void draw(Canvas canvas) {
        boolean done = true;

        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // The clock starts on the first frame rather than in startTransition(), so the
                // delay until the first draw is not counted.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    long now = SystemClock.uptimeMillis();
                    long elapsed = now - mStartTimeMillis;
                    float normalized = ((float) elapsed) / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    // For example, with 0 to 255 over 300 ms, 150 ms in gives 127.
                    mAnimAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
                }
                break;

            default: { /* do nothing */ }
        }

        int alpha = mAnimAlpha;
        final boolean crossFade = mCrossFade;

        if (done) {

            // If we're done, just draw the appropriate drawable[s] and return
            if (!crossFade || alpha == 0) {
                if (alphaDrawable == null) {
                    return;
                }
                alphaDrawable.draw(canvas);
            }

            if (alpha == 0xFF && betaDrawable != null) {
                betaDrawable.draw(canvas);
            }

            // The slots shift only after a fade that finished at full beta has been drawn, not
            // after one reversed back to alpha.
            if (alpha == 0xFF) {
                maybeCycle();
            }

            return;
        }

        Drawable d;
        d = alphaDrawable;
        if (crossFade) {
            // The outgoing layer is scaled by the remaining fade. For example, with mAlpha 255 and
            // alpha 85, it is drawn at 170.
            d.setAlpha(mAlpha * (0xFF - alpha) / 0xFF);
        }
        d.draw(canvas);
        if (crossFade) {
            // The drawable's own alpha is restored so the temporary fade value does not stay on
            // it.
            d.setAlpha(mAlpha);
        }

        if (alpha > 0 && betaDrawable != null) {
            d = betaDrawable;
            // Beta always fades in by the progress, whether or not cross-fade is on.
            d.setAlpha(mAlpha * alpha / 0xFF);
            d.draw(canvas);
            d.setAlpha(mAlpha);
        }

        // This schedules the next frame until the fade reports done.
        invalidateSelf();
    }


    /**
     * Enables or disables the cross fade of the drawables. When cross fade
     * is disabled, the alpha drawable is always drawn and the beta drawable
     * is drawn only when the transition is "running".
     *
     * When cross fade is enabled, both drawable are always drawn and faded
     * accordingly when the transition is running.
     *
     * By default cross fade is disabled.
     *
     * @param enabled True to enable cross fading, false otherwise.
     */
    public void setCrossFadeEnabled(boolean enabled) {
        mCrossFade = enabled;
    }

    /**
     * Indicates whether the cross fade is enabled for this transition.
     *
     * @return True if cross fading is enabled, false otherwise.
     *
     * @see #setCrossFadeEnabled(boolean)
     */
    public boolean isCrossFadeEnabled() {
        return mCrossFade;
    }
}

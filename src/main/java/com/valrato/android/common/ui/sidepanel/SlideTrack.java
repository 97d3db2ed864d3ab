package com.valrato.android.common.ui.sidepanel;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.valrato.android.shopapp.AppLog;

import java.util.HashMap;

/**
 * Tracks the position of one side's slide and moves the Views attached to it.
 */
public class SlideTrack implements Animator.AnimatorListener, AnimatorUpdateListener {
	
	final TrackManager manager;
	
	/**
	 * The position of the track when it is closed.
	 */
	private float restPosition;
	
	/**
	 * The position of the track when it is fully open.
	 */
	private float openPosition;
	
	private float position;
	
	// lower bound of the position
	private float minPosition;
	
	// upper bound of the position
	private float maxPosition;
	
	private HashMap<AnimatorProxy, Float> viewOffsets;
	
	boolean speedQueued;
	
	float queuedSpeed;
	
	ValueAnimator animator;
	
	boolean animating;

	float animationTarget;

	public SlideTrack(TrackManager manager, float restPosition, float openPosition) {
		this.manager = manager;
		speedQueued = false;
		queuedSpeed = -1f;
		animating = false;
		animationTarget = -1f;
		animator = null;
		this.restPosition = restPosition;
		this.openPosition = openPosition;
		position = restPosition;
		viewOffsets = new HashMap<AnimatorProxy, Float>();
		updateBounds();
	}
	
	private void updateBounds() {
		// The bounds are ordered regardless of direction. Rest 300 and open 0 give a min of 0 and
		// a max of 300.
		if (restPosition < openPosition) {
			minPosition = restPosition;
			maxPosition = openPosition;
		} else {
			minPosition = openPosition;
			maxPosition = restPosition;
		}
		
		// see that the position is still legal
		clampPosition(position);
	}
	
	public void setRestPosition(float restPosition) {
		this.restPosition = restPosition;
		updateBounds();
	}
	
	public float getRestPosition() {
		return restPosition;
	}

	public float getPosition() {
		return position;
	}
	
	public void setPosition(float position) {
		// Dragging has no effect while an animation is running. The animation alone moves the
		// track then.
		if (!animating) {
			clampPosition(position);
		}
	}
	
	/**
	 * Example: with bounds 0..300, 350 is stored as 300 and -20 as 0. The attached views are moved
	 * on every call.
	 */
	protected void clampPosition(float position) {
		if (position < minPosition)
			this.position = minPosition;
		else if (position > maxPosition)
			this.position = maxPosition;
		else
			this.position = position;
		
		applyOffsets();
	}
	
	public void setOpenPosition(float openPosition) {
		this.openPosition = openPosition;
		updateBounds();
	}
	
	public float getOpenPosition() {
		return openPosition;
	}
	
	public boolean isClosed() {
		// Exact comparison works because rest is one of the clamp bounds, so reaching it always
		// yields exactly restPosition.
		return position == restPosition;
	}
	
	public void snapToRest() {
		position = restPosition;
		applyOffsets();
		
		if (animator != null) {
			// end() would move the track and report onAnimationEnd itself: detach both listeners first
			animator.removeAllListeners();
			animator.removeAllUpdateListeners();
			animator.end();
			animationTarget = -1f;
			
			onAnimationEnd(animator);
		}
	}
	
	// 1 at the rest position, 0 at the open position
	public float getRestFraction() {
		// Equal rest and open positions count as fully at rest, which avoids a division by zero.
		if (restPosition == openPosition)
			return 1;
		// Example: rest 0, open 300, position 75 gives 0.75.
		return (position - openPosition) / (restPosition - openPosition);
	}

	protected void addViewOffset(AnimatorProxy animation, float offset) {
		viewOffsets.put(animation, offset);
		applyOffsets();
	}
	
	protected void applyOffsets() {
		for (AnimatorProxy animation : viewOffsets.keySet()) {
			// Each view sits at its own offset plus the track position. With an offset of 40 and a
			// position of 100, the view is placed at 140.
			animation.setTranslationX(viewOffsets.get(animation) + position);
		}
	}
	
	public void settleToRest() {
		flingToRest(manager.getSlideSpeed(this == manager.leftTrack));
	}
	
	public void flingToRest(float speed) {
		// Speeds below 10 per second are raised to 10, which caps the duration. A distance of 300
		// then takes at most 30000 ms.
		if (speed < 10) {
			AppLog.error("speed was less than 10f! - " + speed);
			speed = 10f;
		}
		
		// animate if we aren't already animating
		boolean started = animateTo(position, restPosition, speed);
		
		// if we were already animating, set a flag that 
		// will initiate this animation at the end of the first animation.
		if (!started) {
			// A running animation cannot be replaced, so the request is remembered and run when
			// that animation ends.
			speedQueued = true;
			// Keeps the fastest of several queued requests. The initial -1 always loses to a real
			// speed.
			queuedSpeed = Math.max(queuedSpeed, speed);
		}
	}

	public void settleToOpen() {
		flingToOpen(manager.getSlideSpeed(this == manager.leftTrack));
	}
	
	public void flingToOpen(float speed) {
		animateTo(position, openPosition, speed);
	}
	
	public boolean isAnimating() {
		return animating;
	}
	
	protected boolean animateTo(float startPosition, float targetPosition, 
			float speedValue) {
		boolean startedAnimation = false;
		
		// This returns false and changes nothing while an animation is running, including any
		// speed passed in.
		if (!animating) {
			animating = true;
			animationTarget = targetPosition;

			manager.onAutoSlideBegin(this);
			
			// Example: moving from 300 to 0 at 30 per second gives 10000 ms.
			int durationMillis = (int) (1000 * Math.abs((startPosition - targetPosition) / speedValue));
			
			animator = ValueAnimator.ofFloat(startPosition, targetPosition);
			animator.setDuration(durationMillis);
			animator.addListener(this);
			animator.addUpdateListener(this);
			animator.start();
			
			startedAnimation = true;
		}
		
		return startedAnimation;
	}
	

	// called for each frame of the running animation
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Rejects callbacks from any animator other than the current one.
		if (animation != animator)
			throw new IllegalStateException("Wrong Animator");
		
		float position = (Float) animator.getAnimatedValue();
		
		clampPosition(position);
	}
	
	@Override
	public void onAnimationStart(Animator animation) {}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The flags are cleared before the callbacks, so onAutoSlideOver sees the track as idle
		// and the queued flingToRest below can start a new animation.
		animating = false;
		animator = null;
		
		manager.onAutoSlideOver(this);
		
		if (speedQueued) {
			// A queued close is dropped if the track already ended at rest.
			if (!isClosed())
				flingToRest(queuedSpeed);
			queuedSpeed = -1f;
			speedQueued = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {}

	// cancel() reports onAnimationEnd after this, which does the cleanup
	@Override
	public void onAnimationCancel(Animator animation) {}
	
	public void attachAnimations() {
		// The offsets do not store their View, so each one is matched by identity against the
		// manager's map.
		for (AnimatorProxy offsetAnimation : viewOffsets.keySet()) {
			for (View view : manager.viewAnimations.keySet()) {
				if (offsetAnimation == manager.viewAnimations.get(view))
					view.setAnimation(offsetAnimation);
			}
		}
	}
	
	public void detachAnimations() {
		for (AnimatorProxy offsetAnimation : viewOffsets.keySet()) {
			for (View view : manager.viewAnimations.keySet()) {
				if (offsetAnimation == manager.viewAnimations.get(view))
					view.clearAnimation();
			}
		}
	}
}

package com.valrato.android.common.ui.sidepanel;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.HashMap;

public class TrackManager {
	
	protected float slideDuration;
	
	protected final SlideTrack leftTrack;
	
	protected final SlideTrack rightTrack;
	
	/**
	 * Holds one animation per view. SlideTrack uses this map to find the View behind each of its
	 * offsets.
	 */
	protected HashMap<View, AnimatorProxy> viewAnimations;
	
	public TrackManager() {
		this(Float.MIN_VALUE, Float.MIN_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	}
	
	public TrackManager(float leftTrackRest, float leftTrackOpen,
			float rightTrackRest, float rightTrackOpen) {
		leftTrack = new SlideTrack(this, leftTrackRest, leftTrackOpen);
		rightTrack = new SlideTrack(this, rightTrackRest, rightTrackOpen);
		viewAnimations = new HashMap<View, AnimatorProxy>();
		
		// Counts as seconds for a full slide: getSlideSpeed divides the distance by it, and the
		// result is used as units per second.
		slideDuration = 10;
	}
	
	public void setSlideDuration(float timeToSlide) {
		if (timeToSlide <= 0)
			throw new IllegalArgumentException("timeToSlide must be positive");
		// The setter rejects zero and negatives, so getSlideSpeed never divides by zero.
		slideDuration = timeToSlide;
	}
	
	/**
	 * Gets the slide speed of a SlideTrack: the distance between its
	 * rest and open positions divided by the slide duration.
	 * @param leftTrack true if getting value for the left track, false if 
	 * getting value for the right track.
	 */
	public float getSlideSpeed(boolean leftTrack) {
		// Example: rest 0, open 300, slideDuration 10 gives 30 per second, which animateTo turns
		// into a full slide of 10000 ms.
		return leftTrack ? 
				Math.abs(this.leftTrack.getOpenPosition() - this.leftTrack.getRestPosition()) / slideDuration :
				Math.abs(this.rightTrack.getOpenPosition() - this.rightTrack.getRestPosition()) / slideDuration;
	}

	public void addView(View view, float offset, TrackSide side) {
		// A view that is already added keeps its first side and offset. Later calls for it do
		// nothing.
		if (!viewAnimations.containsKey(view)) {
			AnimatorProxy animation = AnimatorProxy.wrap(view);
			viewAnimations.put(view, animation);
			
			switch (side) {
			case LEFT:
				leftTrack.addViewOffset(animation, offset);
				break;
			case RIGHT:
				rightTrack.addViewOffset(animation, offset);
				break;
			}
		}
	}
	
	public SlideTrack getLeftTrack() {
		return leftTrack;
	}
	
	public SlideTrack getRightTrack() {
		return rightTrack;
	}

	protected void onAutoSlideBegin(SlideTrack slideTrack) {}
	
	protected void onAutoSlideOver(SlideTrack slideTrack) {}
}

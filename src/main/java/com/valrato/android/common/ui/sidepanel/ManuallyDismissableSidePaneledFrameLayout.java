package com.valrato.android.common.ui.sidepanel;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valrato.android.shopapp.AppLog;

public class ManuallyDismissableSidePaneledFrameLayout extends InterceptingFrameLayout 
		implements View.OnTouchListener {
	
	/**
	 * Kept within 0..1 by setSlideInThreshold and compared against SlideTrack.getRestFraction when
	 * a drag ends.
	 */
	private float slideInThreshold = 0.0f;

	SlideTrack activeTrack = null;
	
	/**
	 * The swipe positions in the x and y directions. 
	 *
	 *<p> Timeline:
	 * <p> When MotionEvent.ACTION_DOWN is called set to the new position.
	 * <p> When MotionEvent.ACTION_UP is called, reset to -1.
	 * <p> When MotionEvent.ACTION_MOVE is called, the active track is moved by the horizontal distance.
	 */	
	boolean swiping = false;
	private float swipeX = -1.0f;
	private float swipeY = -1.0f;
	
	public TrackManager trackManager = new TrackManager() {
		
		@Override
		protected void onAutoSlideBegin(SlideTrack track) {
			// Any auto slide switches on interception. Later gestures then go to the active track
			// until both tracks are closed again.
			setIntercepting(true);
			activeTrack = track;
			
			onTrackAutoSlideBegin(track);
		}
		
		@Override
		protected void onAutoSlideOver(SlideTrack track) {
			// Prefers the track that just moved, then any open track. Interception is cleared only
			// when nothing is open.
			if (!track.isClosed()) {
				// if this track isn't closed, it can be considered the active track.
				activeTrack = track;
			} else if (!getLeftTrack().isClosed()) {
				// if the left track is open, it is the active track
				activeTrack = getLeftTrack();
			} else if (!getRightTrack().isClosed()) {
				// if the right track is open, it is the active track
				activeTrack = getRightTrack();
			} else {
				// if both tracks are closed, there is no current active track
				setIntercepting(false);
				activeTrack = null;
				swiping = false;
			}
			
			onTrackAutoSlideOver(track);
		}
	};
	
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * constructor's context.
	 */
	protected GestureDetectorCompat tapDetector = new GestureDetectorCompat(getContext(), new TapGestureListener(this));

	protected GestureDetectorCompat flingDetector = new GestureDetectorCompat(getContext(), new FlingGestureListener(this));
	
	public ManuallyDismissableSidePaneledFrameLayout(Context context) {
		super(context);
	}

	public ManuallyDismissableSidePaneledFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ManuallyDismissableSidePaneledFrameLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSlideInThreshold(float slideInThreshold) {
		// Example: 1.5 becomes 1, and -0.2 becomes 0.
		this.slideInThreshold = Math.min(Math.max(0f, slideInThreshold), 1f);
	}
	
	public float getSlideInThreshold() {
		return slideInThreshold;
	}
	
	@Override
	public boolean onInterceptedTouchEvent(MotionEvent event) {
		// With no active track, intercepted events get the plain FrameLayout handling.
		if (activeTrack == null) {
			return super.onInterceptedTouchEvent(event);
		} else {
			// swipe and tap
			tapDetector.onTouchEvent(event);
			return trackSlideInEvent(event);			
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reached when this layout is registered as an OnTouchListener, including the replayed
		// ACTION_DOWN from InterceptingFrameLayout.
		return trackSlideInEvent(event);
	}
	
	/**
	 * Tracks a MotionEvent and reacts accordingly.
	 */
	public boolean trackSlideInEvent(MotionEvent event) {
		if (activeTrack == null) {
			return false;
		} else {
			flingDetector.onTouchEvent(event);

			boolean result = false;

			// Raw screen coordinates stay steady while the tracked views are translated underneath
			// the finger.
			float x = event.getRawX();
			float y = event.getRawY();

			// Respond to the different swipe events
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A second ACTION_DOWN during a drag is left unhandled and returns false.
				if (!swiping) {
					initDrag(event);
					result = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (!swiping) { // started halfway in the drag
					AppLog.error("unexpected gesture started halfway done?");
					// Without a prior ACTION_DOWN, swipeX is still -1. Starting the drag here
					// makes dX 0 on this event instead of a jump.
					initDrag(event);
				}

				// The distance in the horizontal direction the user is
				// swiping
				float dX = x - swipeX;

				// This is ignored while the track is animating.
				activeTrack.setPosition(activeTrack.getPosition() + dX);

				swipeX = x;
				result = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The fraction is 1 at rest. With a threshold of 0.5, a release at 0.75 settles to
				// rest and a release at 0.3 settles open.
				if (activeTrack.getRestFraction() > slideInThreshold) {
					activeTrack.settleToRest();
				} else {
					activeTrack.settleToOpen();
				}
				swiping = false;
				swipeY = -1.0f;
				swipeX = -1.0f;
				result = true;
				break;

			}

			return result;
		}
	}

	protected void initDrag(MotionEvent event) {
		swipeX = event.getRawX();
		swipeY = event.getRawY();

		swiping = true;
	}
	
	protected void onTrackAutoSlideOver(SlideTrack track) {}
	protected void onTrackAutoSlideBegin(SlideTrack track) {}
}

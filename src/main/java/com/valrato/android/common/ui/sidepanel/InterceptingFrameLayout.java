package com.valrato.android.common.ui.sidepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class InterceptingFrameLayout extends FrameLayout {
	
	/***
	 * Shadow of the assigned OnTouchListener.
	 * 
	 * This is required so we can re-"fire" events that we intercept that
	 * were a MotionEvent.ACTION_DOWN, so that the View that wants it can
	 * handle it. 
	 */
	private View.OnTouchListener onTouchListenerShadow;
	
	/**
	 * Determines if all MotionEvents should be captured.
	 */
	private boolean isIntercepting = false;
	
	/**
	 * The last MotionEvent.ACTION_DOWN that we encountered; 
	 */
	private MotionEvent lastDownEvent = null;
	
	/**
	 * An implementation for AutoInterceptor to trigger automatic 
	 * interception. Set via {@link #setAutoInterceptImplementation(AutoInterceptor)}.
	 */
	private AutoInterceptor autoInterceptImplementation = null;
	
	/**
	 * Cache for the current AutoInterceptor value.
	 * @see AutoInterceptor#shouldAutoIntercept(MotionEvent)
	 */
	private boolean isAutoIntercepting = false;

	public InterceptingFrameLayout(Context context) {
		super(context);
	}

	public InterceptingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InterceptingFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isIntercepting() {
		return isIntercepting;
	}
	
	public void setIntercepting(boolean isIntercepting) {
		this.isIntercepting = isIntercepting;
	}
	
	/**
	 * Runs for every event before it reaches a child. Returning true makes the rest of the gesture
	 * come to this layout's own onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) { 
		boolean didIntercept = false;
		
		// An ACTION_DOWN starts a new gesture, so any auto-intercept from the previous gesture
		// ends here. onAutoInterceptedGestureOver therefore fires when the next gesture starts,
		// not when the old one finishes.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A copy: the framework recycles the event it hands in once dispatch returns.
			if (lastDownEvent != null) lastDownEvent.recycle();
			lastDownEvent = MotionEvent.obtain(ev);
			if (isAutoIntercepting) {
				isAutoIntercepting = false;
				if (autoInterceptImplementation != null)
					autoInterceptImplementation.onAutoInterceptedGestureOver();
			}
		}
		
		// shouldAutoIntercept is consulted only while neither flag is set, and a true result then
		// holds for every remaining event of the gesture.
		if (isIntercepting || isAutoIntercepting) {
			didIntercept = true;
		} else if (autoInterceptImplementation != null &&
				autoInterceptImplementation.shouldAutoIntercept(ev)) {
			
			// should auto intercept
			didIntercept = true;
			isAutoIntercepting = true; // cache result for all events of this gesture
			
			// if this event is not the ACTION_DOWN itself, refire the
			// last ACTION_DOWN event
			if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
				// We have a ACTION_DOWN that we have intercepted, but it may have
				// been captured by a target view. Since we want to redirect
				// the entire event sequence to ourselves, we shall re-fire
				// the touch event.
				if (onTouchListenerShadow != null) {
					// A registered listener takes the replayed event instead of onTouchEvent, not
					// in addition to it.
					onTouchListenerShadow.onTouch(this, lastDownEvent);
				} else {
					this.onTouchEvent(lastDownEvent);
				}
			}
		}
		
		return didIntercept;
	}
	
	/**
	 * Overrides default OnTouchListener assignment, storing it in a shadow variable
	 * that can be called in {@link #onInterceptTouchEvent(MotionEvent)}.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		// View has no public getter for its OnTouchListener, so a copy is kept for replaying the
		// ACTION_DOWN.
		onTouchListenerShadow = l;
		super.setOnTouchListener(l);
	}
	
	/**
	 * Set the auto-interception implementation.
	 * This is the object that contains the business logic for determining
	 * whether a touch event should be automatically intercepted, and
	 * if so, how to tell the implementor that the auto-intercepted gesture
	 * is over.
	 * @param autoInterceptImplementation
	 */
	public void setAutoInterceptImplementation(
			AutoInterceptor autoInterceptImplementation) {
		this.autoInterceptImplementation = autoInterceptImplementation;
	}

	/**
	 * Sealed; events of intercepted gestures are passed to
	 * {@link #onInterceptedTouchEvent(MotionEvent)}.
	 * 
	 * To override this method, see {@link #onInterceptedTouchEvent(MotionEvent)}.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The flags are checked on every event, so events go to onInterceptedTouchEvent only while
		// one of them is set.
		if (isIntercepting || isAutoIntercepting)
			return onInterceptedTouchEvent(event);
		else
			return super.onTouchEvent(event);
	}
	
	/**
	 * Similar to {@link #onTouchEvent(MotionEvent)}.
	 * 
	 * This is called for all MotionEvents that are in the middle of
	 * an intercepted gesture.
	 */
	public boolean onInterceptedTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}

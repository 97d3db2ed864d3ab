/*
 * Hosts a central view with a left and a right side panel and registers each panel with the
 * inherited trackManager as a slide track. init stores the panels and the slide-in callback,
 * queues track registration on this view, reads slide timing from resources, and gives each panel
 * a gesture-based auto-intercept rule. onSizeChanged resets each track's rest and open positions
 * when the width changes. Auto-slide callbacks show a panel and turn on its interception when a
 * slide starts. When a slide ends closed, they hide the panel, detach its animations and run the
 * slide-in callback, then report to an optional external listener.
 */
package com.valrato.android.shopapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import android.support.v4.view.GestureDetectorCompat;

import com.valrato.android.R;
import com.valrato.android.common.ui.sidepanel.AutoInterceptor;
import com.valrato.android.common.ui.sidepanel.InterceptingFrameLayout;
import com.valrato.android.common.ui.sidepanel.ManuallyDismissableSidePaneledFrameLayout;
import com.valrato.android.common.ui.sidepanel.SlideTrack;
import com.valrato.android.common.ui.sidepanel.TrackSide;

/**
 * Wires up the central view to the side panel logic for the Left Panel and right panels.
 */
public class ViewJuggler extends ManuallyDismissableSidePaneledFrameLayout {
	public interface SlideListener {
		public void onTrackAutoSlideBegin(boolean isLeftTrack);
		public void onTrackAutoSlideOver(boolean isLeftTrack);
	}
	InterceptingFrameLayout leftPanel = null;
	InterceptingFrameLayout rightPanel = null;
	Runnable onSlideInCallback = null;
	private SlideListener externalSlideListener = null;

	public ViewJuggler(Context context) {
		super(context);
	}

	public ViewJuggler(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewJuggler(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses the view's own width when the dimension resolves to zero or less, e.g.
	 * right_panel_width of 0 on a 1080px wide view gives 1080.
	 */
	public final int getRightPanelSize() {
		int rightPanelWidth = getResources().getDimensionPixelOffset(R.dimen.right_panel_width);
		return rightPanelWidth <= 0 ? this.getWidth() : rightPanelWidth;
	}

	public void init(final InterceptingFrameLayout leftPanel,
					 final InterceptingFrameLayout rightPanel,
					 Runnable onSlideInCallback) {
		this.leftPanel = leftPanel;
		this.rightPanel = rightPanel;
		this.onSlideInCallback = onSlideInCallback;
		// Registration goes through UIRun.postToView, so it runs from this view's queue and is
		// skipped if UIRun's run identifier changes before it runs.
		UIRun.postToView(this, new Runnable() {	// runs on view.post()
			@Override
			public void run() {
				float rightPanelWidth = getRightPanelSize();
				float leftPanelWidth = getResources().getDimensionPixelOffset(R.dimen.left_panel_width);
				// The left panel is placed at minus its width and the right panel at plus its
				// width, one on each side of the central view.
				trackManager.addView(leftPanel, -leftPanelWidth, TrackSide.LEFT);
				trackManager.addView(rightPanel, rightPanelWidth, TrackSide.RIGHT);
			}
		});
		leftPanel.setOnTouchListener(this);
		rightPanel.setOnTouchListener(this);
		// getFloat reads the resolved value as a float, so panel_slide_time and
		// panel_slide_in_threshold must be float-typed resources.
		TypedValue slideTimeValue = new TypedValue();
		getResources().getValue(R.dimen.panel_slide_time, slideTimeValue, true);
		float slideTime = slideTimeValue.getFloat();
		trackManager.setSlideDuration(slideTime);

		TypedValue slideInThreshold = new TypedValue();
		getResources().getValue(R.dimen.panel_slide_in_threshold, slideInThreshold, true);
		this.setSlideInThreshold(slideInThreshold.getFloat());
				
		InterceptingFrameLayout[] panels = new InterceptingFrameLayout[2];
		panels[0] = leftPanel;
		panels[1] = rightPanel;
		// Each panel gets its own AutoInterceptor with its own gesture state, so a gesture on one
		// panel does not affect the other.
		for (InterceptingFrameLayout panel : panels) panel.setAutoInterceptImplementation(new AutoInterceptor() {
			final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					super.onDown(e);
					return true;
				}
				
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					// Only the first scroll of a gesture sets the direction, and horizontal wins
					// when |dx| > 4|dy|: dx=10, dy=2 gives 10>8 and intercepts, while dx=10, dy=3
					// gives 10>12 and does not.
					if (beginNewGesture) {
						if (Math.abs(distanceX) > Math.abs(4*distanceY))
							gestureBeganWithXScroll = true;
						beginNewGesture = false;
					}
					return true;
				}
			};
			boolean beginNewGesture = true;
			boolean gestureBeganWithXScroll = false;
			GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
			
			@Override public boolean shouldAutoIntercept(MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// The flag is read before the reset so that the UP or CANCEL event itself still
				// returns the gesture's decision.
				boolean xWins = gestureBeganWithXScroll;

				if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP)
					onGestureOver();
				return xWins;
			}
			@Override
			public void onAutoInterceptedGestureOver() {
				onGestureOver();
			}

			private void onGestureOver() {
				beginNewGesture = true;
				gestureBeganWithXScroll = false;
			}
		});
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only width changes reset the tracks. Left opens to +leftPanelWidth and right to
		// -rightPanelWidth from rest 0, and both snap to rest, which closes any open panel.
		if (w != oldw) {
			float leftPanelWidth = getResources().getDimensionPixelOffset(R.dimen.left_panel_width);
			float rightPanelWidth = getRightPanelSize();
			
			trackManager.getLeftTrack().setRestPosition(0);
			trackManager.getLeftTrack().setOpenPosition(leftPanelWidth);
			trackManager.getLeftTrack().snapToRest();
			
			trackManager.getRightTrack().setRestPosition(0);
			trackManager.getRightTrack().setOpenPosition(-rightPanelWidth);
			trackManager.getRightTrack().snapToRest();
		}
	}

	public void setExternalSlideListener(SlideListener slideListener) {
		this.externalSlideListener = slideListener;
	}

	@Override
	public void onTrackAutoSlideBegin(SlideTrack track) {
		super.onTrackAutoSlideBegin(track);
		// Any track other than the left one is handled as the right track.
		if (track == trackManager.getLeftTrack()) {
			leftPanel.setVisibility(View.VISIBLE);
			leftPanel.setIntercepting(true);
		}
		else {
			rightPanel.setVisibility(View.VISIBLE);
			rightPanel.setIntercepting(true);
		}
		if (externalSlideListener != null) {
			externalSlideListener.onTrackAutoSlideBegin(track == trackManager.getLeftTrack());
		}
	}
	@Override
	public void onTrackAutoSlideOver(SlideTrack track) {
		super.onTrackAutoSlideOver(track);
		if (track == trackManager.getLeftTrack()) {
			leftPanel.setIntercepting(false);
			// onSlideInCallback runs without a null check, so init must have received a non-null
			// callback before any slide ends closed.
			if (track.isClosed()) {
				leftPanel.setVisibility(View.GONE);
				trackManager.getLeftTrack().detachAnimations();
				onSlideInCallback.run();
			}
		} else {
			rightPanel.setIntercepting(false);
			if (track.isClosed()) {
				rightPanel.setVisibility(View.GONE);
				trackManager.getRightTrack().detachAnimations();
				onSlideInCallback.run();
			}
		}
		if (externalSlideListener != null) {
			externalSlideListener.onTrackAutoSlideOver(track == trackManager.getLeftTrack());
		}
	}

	public SlideTrack getLeftTrack() {
		return trackManager.getLeftTrack();
	}

	public SlideTrack getRightTrack() {
		return trackManager.getRightTrack();
	}

	/**
	 * Undims the overlay with id central_view_dimmer_overlay, looked up among this view's
	 * descendants; onSomePanelsVisible dims it the same way.
	 */
	public void onNoPanelsVisible() {
		UIManager.undimView(findViewById(R.id.central_view_dimmer_overlay));
	}

	public void onSomePanelsVisible() {
		UIManager.dimView(findViewById(R.id.central_view_dimmer_overlay));
	}


}

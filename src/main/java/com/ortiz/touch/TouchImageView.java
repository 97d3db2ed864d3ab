/*
 * Lets the user zoom and pan a shop item image on top of the fitted view. Touch events go to a
 * ScaleGestureDetector and a GestureDetector. Their listeners change the zoom matrix, which only
 * ever holds a uniform scale and a translation, and each change ends in updateImageMatrix. That
 * method rebuilds the fit from the current size and drawable, applies the zoom after it, and
 * shifts the zoom's translation so the picture never leaves a gap it could fill.
 */
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.valrato.android.shopapp.ui.widgets.StoreItemImageView;

//StoreItemImageView that zooms (pinch, or double tap) from 1x to 3x and pans while zoomed, kept within its bounds.
//The centered fit that FIT_CENTER would give is done in the image matrix, under the zoom.
public class TouchImageView extends StoreItemImageView {

	/**
	 * Largest zoom factor: double tap jumps straight to it, and pinching is clamped to it.
	 */
	public static final float MAX_ZOOM = 3f;

	//Zoom and pan in view coordinates, applied after the fit
	private final Matrix zoom = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		touchConstructorCommon(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchConstructorCommon(context);
	}

	private void touchConstructorCommon(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Returning true makes the detector measure the next factor from this event, so
				// each call passes only the step since the last one.
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A single tap counts as a click only once the detector knows it is not the first
				// half of a double tap.
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) resetZoom();
				else zoomBy(MAX_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning is refused at 1x and during a pinch, so a two-finger gesture moves the
				// image only through the scale focus.
				if (!isZoomed() || scaleDetector.isInProgress()) return false;
				// distanceX and distanceY run from the new point back to the old one, hence the
				// minus signs.
				zoom.postTranslate(-distanceX, -distanceY);
				updateImageMatrix();
				return true;
			}
		});
	}

	//The base class allows FIT_CENTER only; that fit is kept, but done in the matrix so the zoom can apply on top of it
	@Override
	public void setScaleType(ScaleType ty) {
		super.setScaleType(ty);
		// Whatever type was asked for goes to the base class first, then MATRIX is passed to
		// actuallySetScaleType so the matrix from updateImageMatrix is the one drawn.
		actuallySetScaleType(ScaleType.MATRIX);
	}

	public boolean isZoomed() {
		return getZoom() > 1f;
	}

	public void resetZoom() {
		zoom.reset();
		updateImageMatrix();
	}

	private float getZoom() {
		float[] values = new float[9];
		zoom.getValues(values);
		// The zoom only ever gets uniform scales and translations, so its x scale is the zoom
		// factor.
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float current = getZoom();
		// E.g. at 2.5x a pinch factor of 1.5 asks for 3.75 and is held at 3, so the matrix then
		// scales by 3 / 2.5 = 1.2 about the focus.
		float target = Math.max(1f, Math.min(MAX_ZOOM, current * factor));
		//Back at 1x the zoom is cleared outright, so rounding cannot leave it just above 1
		if (target == 1f) zoom.reset();
		else zoom.postScale(target / current, target / current, focusX, focusY);
		updateImageMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Every event is taken, so both detectors see whole gestures from the first down.
		return true;
	}

	//A new bitmap or size: fit again under the current zoom
	@Override
	protected void resetForDispItemAndSize() {
		super.resetForDispItemAndSize();
		updateImageMatrix();
	}

	//Centered fit of the drawable in the padded view, then the zoom, moved so the image leaves no gap it could fill
	private void updateImageMatrix() {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		Drawable d = getDrawable();
		Matrix matrix = new Matrix();
		RectF image = new RectF(0, 0, w, h);
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			image.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.setRectToRect(new RectF(image), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		matrix.mapRect(image);
		RectF shown = new RectF(image);
		zoom.mapRect(shown);
		// E.g. a 200x100 drawable in a 400x400 view fits to 400x200 with its top at 100. Zoomed 3x
		// about (0,0) it spans (0,300) to (1200,900), so the x shift is 0 and the y shift is -300,
		// which lifts its top edge to the view's top. The shift is stored in zoom itself, so later
		// gestures start from the clamped position.
		zoom.postTranslate(clampShift(shown.left, shown.right, w), clampShift(shown.top, shown.bottom, h));
		matrix.postConcat(zoom);
		setImageMatrix(matrix);
	}

	//Centers a span smaller than the view, else keeps it over the whole view
	private static float clampShift(float start, float end, float size) {
		// A span no wider than the view is centered: start 100, end 300 and size 400 give (400 -
		// 300 - 100) / 2 = 0.
		if (end - start <= size) return (size - end - start) / 2;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}
}

package com.valrato.android.shopapp.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.PhotoPrefsFactory;
import com.valrato.android.shopapp.image.ThumbnailManager;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;

//Subclass of ImageView which handles setting its image asynchronously through a thumbnail manager.
//Note that bitmaps are requested on size change only when the width and height are >0.
public class StoreItemImageView extends ImageView {

	public static final boolean TRY_TO_UPSCALE_RECEIVED_IMAGES = false;
	/**
	 * Delay in milliseconds before ImageReceiver retries a request that completed without success.
	 */
	public static final int RETRY_THUMBNAIL_INTERVAL = 3 * 1000;
	
	//Holds drawable for subsequently displayed images
	protected TriStateDrawable triStateDrawable;
	
	//Results of requests with lower IDs than this are stale and get checked back in instead of displayed
	int minAcceptableRequestId = 0;
	

	//Factory to produce parameters to use for the pending bitmap request.
	protected PhotoPrefsFactory prefsFactory = null;
	protected PhotoPrefs photoPrefs = null;
	protected PhotoPrefs lastRequestedPhotoPrefs = null;
	
	//Can be null when not in use
	protected ThumbnailManager itemPhotoManager = null;
	
	boolean scaleToFullSize = false;

	//If null, getParent() is used instead, which may or may not really be correct
	private View fullscreenContainerReference = null;
	
	boolean detached = true;
	
	ImageReceiver bitmapReceiver;
	
	private boolean doHr = false;
	private int hrHeight = getResources().getDimensionPixelSize(R.dimen.twice_standard_hr_height);
	int hrColor = 0;

	public StoreItemImageView(Context context) {
		super(context);
		constructorCommon(context);
	}

	public StoreItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructorCommon(context);
	}

	public StoreItemImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		constructorCommon(context);
	}
	
	
	protected void constructorCommon(Context context) {
		// Every image is shown through this drawable, whose fade time comes from a resource.
		triStateDrawable = new TriStateDrawable(context.getResources().getInteger(R.integer.ui_shop_search_result_image_fade_millis));
		triStateDrawable.setColorFilter(null);
		
		setScaleType(ScaleType.FIT_CENTER);
		
		bitmapReceiver = new ImageReceiver(this);
		
		// A drawable set by the super constructor (for example from XML) is kept as the first
		// layer.
		if (getDrawable() != null) {
			triStateDrawable.addDrawable(getDrawable(), null);
		}
		super.setImageDrawable(triStateDrawable);
	}
	
	@Override
	public void setImageURI(Uri uri) { 	throw(new UnsupportedOperationException("StoreItemImageView can't resolve URI's for images"));	}
	
	@Override
	public void setImageResource(int resId) {	setImageDrawable(getResources().getDrawable(resId));	}
	
	@Override 
	public void setImageDrawable(Drawable drawable) {
		AppLog.assertTrue(drawable != null);
		// While the super constructor runs, triStateDrawable is still null, so the drawable goes
		// straight to ImageView; constructorCommon then moves it into triStateDrawable.
		if (triStateDrawable != null) {
			triStateDrawable.clearDrawables();
			triStateDrawable.addDrawable(drawable, null);
		}
		else {
			super.setImageDrawable(drawable);
		}
	}
	
	
	public void setPhotoManager(ThumbnailManager manager) {
		AppLog.assertTrue(manager != null);
		// A view can be bound to only one manager; setting the same one again is allowed.
		AppLog.assertTrue(this.itemPhotoManager == null || this.itemPhotoManager == manager);
		itemPhotoManager = manager;
		
		if (itemPhotoManager != null) {
			// Raising the minimum makes results of any earlier requests stale, so they are checked
			// in instead of shown.
			minAcceptableRequestId = itemPhotoManager.nextRequestId();
		}
		else minAcceptableRequestId++;
		
		requestLayout();		
		
		requestThumbnailUpdate();
	}
	

	
	//If set to true, this will scale the image to fit it exactly to the end of the screen. This will call requestLayout()
	//iff it changes.
	public void setScaleToFullSize(boolean fsSize) {
		if (scaleToFullSize != fsSize) {
			scaleToFullSize = fsSize;
			requestLayout();
		}
	}
	
	
	public boolean getScaleToFullSize() { return scaleToFullSize; }
	
	//========================================================================================================================
	
	protected void actuallySetScaleType(ScaleType ty) {	super.setScaleType(ty);	}
	
	/**
	 * Measuring and the hr bar assume a centered fit, so any other scale type throws, including
	 * one given in XML during inflation.
	 */
	@Override
	public void setScaleType(ScaleType ty) {
		if (ty == ImageView.ScaleType.FIT_CENTER) {
			super.setScaleType(ScaleType.FIT_CENTER);
		}
		else {
			throw(new IllegalArgumentException("Only FIT_CENTER should be used"));			
		}
	}
	
	
	//========================================================================================================================
	
	public void setFullscreenContainerReference(View containerFrame) {
		fullscreenContainerReference = containerFrame;
	}
	
	/**
	 * Falls back from the explicit container to the parent; 0 means unknown, and onMeasure then
	 * ignores it.
	 */
	public int getFullscreenReferenceHeight() {
		if (fullscreenContainerReference != null) {
			return(fullscreenContainerReference.getHeight());
		}
		else if ((getParent() != null) && (getParent() instanceof View)) {
			return(((View)getParent()).getHeight()); 
		}
		else {
			return(0);
		}		
	}
	
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		if (GlobalContext.getInstance().isPhotoDebug()) setBackgroundColor(Color.BLACK);
		int finalW, finalH;
		
		int wSize = MeasureSpec.getSize(wSpec);
		int hSize = MeasureSpec.getSize(hSpec);
		finalW = wSize;
		finalH = hSize;
		int fullScreenH = getFullscreenReferenceHeight();
		
		//If we're not specified a height exactly and we're set to scale to fullscreen, do it.
		if ((MeasureSpec.getMode(hSpec) == MeasureSpec.EXACTLY) && (hSize > 0)) {
			//Pass!
		}
		else if (scaleToFullSize && (fullScreenH > 0)) {
			// Not exact, so fill the reference height instead of the offered one.
			finalH = fullScreenH;
		}
		else if ((scaleToFullSize) && (MeasureSpec.getMode(hSpec) == MeasureSpec.AT_MOST) && (hSize > 0)) {
			//Pass
		}
		else {
			// Otherwise derive the height from the width, as PhotoPrefs would size the image. An
			// unknown height (0) becomes Integer.MAX_VALUE so only the width limits it.
			PhotoPrefs prefs = new PhotoPrefs(null, null);
			prefs.setFrameWidth(finalW);
			prefs.setFrameHeight(finalH > 0 ? finalH : Integer.MAX_VALUE);
			prefs.setOversamples(false);
			prefs.setOutOfMemoryHeuristicsEnabled(false);
			prefs.prepare(null);
			finalH = prefs.getPreparedTargetHeight();
		}
		
		setMeasuredDimension(finalW, finalH);
	}
	
	//========================================================================================================================
	
	
	public synchronized void setDisplayPrefsFactory(PhotoPrefsFactory factory) {
		// Stale results are fenced off before cancelling, so a result arriving in between is still
		// discarded.
		if (itemPhotoManager != null) minAcceptableRequestId = itemPhotoManager.nextRequestId();
		cancelPendingThumbnailUpdates();
		
		prefsFactory = factory;
		if (factory != null) photoPrefs = factory.generatePrefs();
		else photoPrefs = null;
		
		if ((itemPhotoManager != null) && !detached && (photoPrefs != null)) {
			//Special case optimization: if the image is already in memory, don't show a blank screen-fill color at all
			lastRequestedPhotoPrefs = photoPrefs;
			photoPrefs = prefsFactory.generatePrefs();
			
			lastRequestedPhotoPrefs.setFrameWidth(getMeasuredWidth());
			lastRequestedPhotoPrefs.setFrameHeight(getMeasuredHeight());
			// Holds the thumbnail name at [0] and its bitmap at [1]. On a hit the bitmap replaces
			// the layers at once and no request is made.
			Object[] thumb = itemPhotoManager.peekThumbnail(lastRequestedPhotoPrefs);
			if (thumb != null) {
				setDispItemBitmap((Bitmap)thumb[1], (String)thumb[0], false);
				return;
			}
		}
		
		// Transparent placeholder until the requested bitmap arrives.
		triStateDrawable.clearDrawables();
		triStateDrawable.addDrawable(new ColorDrawable(Color.TRANSPARENT), null);
		
		requestThumbnailUpdate();		
	}
	

	public ShopItem getDisplayedItem() {
		 return( (photoPrefs != null) ? photoPrefs.getStoreItem() : null);
	}
	
	public StoreItemPhotoAngle getDisplayedThumbnailType() {
		 return( (photoPrefs != null) ? photoPrefs.getPhotoAngle() : null);
	}
	
	//========================================================================================================================
	
	
	//Resize invalidates our display bitmap
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetForDispItemAndSize();
		// Requests only once both sides are positive; a zero-size layout waits for the next size
		// change.
		if ((getWidth()*getHeight()) > 0) requestThumbnailUpdate();		
	}
	
	
	//Does nothing without a manager or while detached. Otherwise cancels pending requests and requests a bitmap
	//for the current prefs at the measured size.
	protected void requestThumbnailUpdate() {
		if ((itemPhotoManager != null) && !detached) {
			// Only one request per receiver is pending at a time.
			cancelPendingThumbnailUpdates();
			
			if (photoPrefs != null) {
				// Same hand-off as in setDisplayPrefsFactory; the frame is the measured size.
				lastRequestedPhotoPrefs = photoPrefs;
				photoPrefs = prefsFactory.generatePrefs();
				lastRequestedPhotoPrefs.setFrameWidth(getMeasuredWidth());
				lastRequestedPhotoPrefs.setFrameHeight(getMeasuredHeight());
				
				itemPhotoManager.requestThumbnail(bitmapReceiver, lastRequestedPhotoPrefs); 
			}
		}
	}
	
	protected void cancelPendingThumbnailUpdates() {
		if (itemPhotoManager != null) itemPhotoManager.cancelRequest(bitmapReceiver);		
	}
	
	@Override
	public synchronized void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;		
		// Attachment can come before layout; with no size yet, onSizeChanged makes the request.
		if ((getWidth()*getHeight()) > 0) requestThumbnailUpdate();		
	}
	
	@Override
	public synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
		// Nulling the prefs makes any late result get checked in rather than shown.
		setDisplayPrefsFactory(null);
	}
	
	//========================================================================================================================
	

	//Losing our display bitmap due to either a size change or (in a theoretical case) a change of display item
	protected void resetForDispItemAndSize() {
		// ImageView ignores setting the drawable it already has, so it is cleared first to force a
		// re-read of the drawable's bounds.
		super.setImageDrawable(null);
		super.setImageDrawable(triStateDrawable);
	}

	
	final void setDispItemBitmap(Bitmap bitmap, String thumbnailName) {
		setDispItemBitmap(bitmap, thumbnailName, true);
	}
	
	//If detached, the thumbnail is checked back in right away. Otherwise the bitmap is added to the drawable,
	//clearing earlier drawables first unless justChangeDrawables is set.
	protected synchronized void setDispItemBitmap(Bitmap bitmap, String thumbnailName, boolean justChangeDrawables) {
		if (detached) {
			// A detached view keeps nothing; the thumbnail goes straight back to the manager.
			triStateDrawable.clearDrawables();
			itemPhotoManager.checkInThumb(thumbnailName);
		}
		else {
			// true (the callback path) keeps earlier layers; false (a cache hit) replaces them.
			if (!justChangeDrawables) triStateDrawable.clearDrawables();
			BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
			d.setFilterBitmap(false);
			d.setDither(false);
			// The thumbnail is checked in through this runnable rather than here.
			triStateDrawable.addDrawable(d, new Runnable() {
				@Override
				public void run() {
					itemPhotoManager.checkInThumb(thumbnailName);
				}
			});
			resetForDispItemAndSize();
		}
	}
	
	public void setHrColor(int color) {
		// 0 turns the bar off and leaves hrColor unchanged.
		if (color == 0) {
			doHr = false;
		}	else {
			doHr = true;
			hrColor = color;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (doHr && (lastRequestedPhotoPrefs != null) && lastRequestedPhotoPrefs.isPrepared()) {
			int wWidth = getWidth();
			int imageWidth = lastRequestedPhotoPrefs.getPreparedTargetWidth();
			// Centers the bar under the prepared image, e.g. 720 wide and 600 prepared gives
			// offset 60, and the bar spans x 60 to 660 across the bottom hrHeight pixels.
			int wOffset = (int)Math.round(0.5 * (wWidth - imageWidth));
		
			int top = getHeight() - hrHeight;
			int bottom = top + hrHeight;
			int right = wOffset + imageWidth;
			
			canvas.save();
			canvas.clipRect(wOffset, top, right, bottom);
			canvas.drawColor(hrColor);
			canvas.restore();
		}
		
		// Draws alternating 100px dashes, 10px thick, along the horizontal and vertical center
		// lines.
		if (GlobalContext.getInstance().isPhotoDebug()) {
		  boolean flip = false;
			int baseY = getHeight()/2;
			int incr = 100;
			for (int i = 0; i < getWidth(); i += incr) {
				canvas.save();
				canvas.clipRect(i, baseY, i + incr, baseY + (incr/10));
				canvas.drawColor(flip ? 0xFFDDDDDD : 0xFF333333);
				canvas.restore();
				flip = !flip;
			}
			
			
			int baseX = getWidth()/2;
			for (int i = 0; i < getHeight(); i += incr) {
				canvas.save();
				canvas.clipRect(baseX, i, baseX + (incr/10), i + incr);
				canvas.drawColor(flip ? 0xFFDDDDDD : 0xFF333333);
				canvas.restore();
				flip = !flip;
			}
		}
	}
}

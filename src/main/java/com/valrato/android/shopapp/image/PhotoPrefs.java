/*
 * Describes which photo of a shop item to load and at what size. A caller sets the frame size and
 * oversampling, then calls prepare. prepare stores the client and picks a PhotoSizeType by
 * climbing sizes until memory, the item's highest resolution or the frame stops it. The setters
 * assert that they run before prepare. After prepare, the chosen size feeds the target dimensions,
 * the photo key and URL, and the stream opened by the client, and subclasses can insert text into
 * the key.
 */
package com.valrato.android.shopapp.image;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PhotoPrefs {

	/**
	 * Null until prepare runs, and while it is null the memory check skips the photo-cache test.
	 */
	protected BackendManager backendManager;

	private boolean outOfMemoryHeuristics = true;
	private PhotoSizeType photoSizeType;
	private boolean oversample;
	private int frameWidth;
	private int frameHeight;
	private final StoreItemPhotoAngle photoAngle;
	/**
	 * Once set to true it never returns to false, so prepare runs the size choice at most once.
	 */
	private boolean prepared = false;

  public static final boolean scaleToWidth = false;
	
	private boolean canHandleMemoryFootprintFor(PhotoSizeType type) {
		if( !outOfMemoryHueristicsEnabled() ) {
			return true;
		}
		// When the heuristics are on, a null size counts as not fitting.
		if( type == null ) {
			return false;
		}
		Runtime r = Runtime.getRuntime();

		long cur = r.totalMemory();
		long freefromCur = r.freeMemory();
		// free heap left, minus a fixed safety margin
		long available = r.maxMemory() - (cur - freefromCur) - 100000;
		// Example: with a maxMemory of 64,000,000 and 40,000,000 bytes in use, available is
		// 23,900,000, which is enough for W1500's 11,700,000 bytes.
		if( available < type.memoryFootprint ) {
			AppLog.log( "canHandleMemoryFootprintFor: ram limited: " + type, LogLevel.TWO );
			return false;
		} else {
			// Counts one photo per angle, at least 1 and at most the global photo-angle limit; no item
			// or no angles counts as 1.
			int numPhotos = ( getStoreItem() == null || getStoreItem().getPhotoSetAngles() == null ) ? 1 : Math.min( Math.max( 1, getStoreItem().getPhotoSetAngles().length ), GlobalContext.getInstance().getMaxPhotoAngles() );
			// The photo cache must hold every angle at this size; for example, 3 angles at W900
			// need 3 × 4,212,000 = 12,636,000 bytes.
			if( backendManager != null && backendManager.getPhotoLoader().getPhotoCache().getAvailableBytes() < numPhotos * type.memoryFootprint ) {
				AppLog.log( "canHandleMemoryFootprintFor: ram limited 2: " + type, LogLevel.TWO );
				return false;
			}
			return true;
		}
	}


	private final ShopItem storeSearchResult;
	public PhotoPrefs(ShopItem result) {
		// A null item falls back to the FRONT angle; otherwise the item's primary angle is used.
		this(result, result == null ? StoreItemPhotoAngle.FRONT : result.getPrimaryAngle());
	}
	
	
	public PhotoPrefs(ShopItem result, StoreItemPhotoAngle photoAngle) {
		storeSearchResult = result;
		this.photoAngle = photoAngle;
	}

	public ShopItem getStoreItem() {
		return storeSearchResult;
	}

	public StoreItemPhotoAngle getPhotoAngle() {
		return photoAngle;
	}

	public boolean outOfMemoryHueristicsEnabled() {
		return outOfMemoryHeuristics;
	}

	public void setOutOfMemoryHeuristicsEnabled(boolean enabled) {
		outOfMemoryHeuristics = enabled;
	}


    public boolean oversamples() {
        return oversample;
    }


	public void setOversamples(boolean oversamples) {
		AppLog.assertTrue( !isPrepared() );
		oversample = oversamples;
	}


	/**
	 * Returns the photo size type, choosing it first if not yet chosen.
	 */
	public PhotoSizeType getStoreItemPhotoSizeType() {
		// If called before prepare, this picks a size from the current frame without the cache
		// check, and prepare recomputes the size anyway.
		if( photoSizeType == null ) {
			setStoreItemPhotoSizeType();
		}
		return photoSizeType;
	}
	
	/**
	 * Picks the largest size above W85 that fits in memory, does not exceed the
	 * photo's highest resolution and, unless oversampling, fits in the frame.
	 */
	private void setStoreItemPhotoSizeType() {
		// Frame sizes default to 0, so with no frame set and no oversampling every larger size
		// fails the frame test and W85 results.
		int preferredWidth = getFrameWidth();
		int preferredHeight = getFrameHeight();
		// Without a positive highest resolution on the item, W900's width caps the choice.
		int maxPhotoSize = PhotoSizeType.W900.pixelWidth;
		if( getStoreItem() != null && getStoreItem().getPhotoHighestRes() != null && getStoreItem().getPhotoHighestRes() > 0 ) {
			maxPhotoSize = getStoreItem().getPhotoHighestRes();
		}

		// W85 is the floor: it is returned when no larger size passes, and it is never checked
		// against memory or the frame itself.
		PhotoSizeType chosenSize = PhotoSizeType.W85;


		PhotoSizeType iterSize = PhotoSizeType.W85;
		do {
			// Climbing stops at the first size that fails. For example, a 300×400 frame without
			// oversampling accepts W160 and W230 (230×299), then stops at W400 because it is too
			// wide, so W230 is chosen.
			iterSize = iterSize.next();
			// Reached right after W1500, so W1500 is the largest size that can be chosen.
			if( iterSize == PhotoSizeType.UNBOUNDED_SIZE ) {
				break;
			}
			if( !canHandleMemoryFootprintFor( iterSize ) ) {
				break;
			} else if( iterSize.pixelWidth <= maxPhotoSize && ( oversamples() || ( iterSize.pixelWidth <= preferredWidth && iterSize.pixelHeight <= preferredHeight ) ) ) {
				chosenSize = iterSize;
			} else {
				break;
			}
		} while( true );

		setStoreItemPhotoSizeType( chosenSize );
	}


	protected void setStoreItemPhotoSizeType(PhotoSizeType photoSizeType) {
		// Once prepare has run this fixes the size; prepare itself calls it before setting the
		// prepared flag, so the assertion holds there.
		AppLog.assertTrue( !isPrepared() );
		this.photoSizeType = photoSizeType;
	}

	/**
	 * @return the frameWidth
	 */
	public int getFrameWidth() {
		return frameWidth;
	}

	/**
	 * @param frameWidth
	 *            the frameWidth to set
	 */
	public void setFrameWidth(int frameWidth) {
		AppLog.assertTrue( !isPrepared() );
		this.frameWidth = frameWidth;
	}


	/**
	 * @return the frameHeight
	 */
	public int getFrameHeight() {
		return frameHeight;
	}


	/**
	 * @param frameHeight
	 *            the frameHeight to set
	 */
	public void setFrameHeight(int frameHeight) {
		AppLog.assertTrue( !isPrepared() );
		this.frameHeight = frameHeight;
	}

	public void prepare(BackendManager backendManager) {
		// Later calls are ignored, including calls that pass a different client.
		if( !prepared ) {
			this.backendManager = backendManager;

			// Recomputes the size even if a getter already chose one, this time with the client's
			// cache check in effect.
			setStoreItemPhotoSizeType();
		
			prepared = true;
		}
	}
	
	public boolean isPrepared() {
		return prepared;
	}


	
	public int getPreparedTargetWidth() {
		if (!isPrepared()) {
			throw new IllegalStateException("Prefs not prepare()'d");
		}
		// Never wider than the frame; for example, W400 in a 300-pixel frame gives 300.
		return Math.min(getStoreItemPhotoSizeType().pixelWidth, getFrameWidth());
	}

	public int getPreparedTargetHeight() {
		if (!isPrepared()) {
			throw new IllegalStateException("Prefs not prepare()'d");
		}
		PhotoSizeType photoSizeType = getStoreItemPhotoSizeType();
		if (getFrameWidth() >= photoSizeType.pixelWidth) {
			return photoSizeType.pixelHeight;
		} else {
			// Scales the height by the frame width to keep the photo's proportions: a 300-pixel
			// frame with W400 gives 300 × 520 / 400 = 390, with integer division truncating.
			return (getFrameWidth() * photoSizeType.pixelHeight) / photoSizeType.pixelWidth;
		}
	}


	/**
	 * @return the storeItemPhotoKey
	 */
	public final String getPhotoKey() {
		return getPhotoKeyFor(getStoreItemPhotoSizeType());
	}
	/**
	 * @return the storeItemPhotoKey
	 */
	public String getPhotoKeyFor(PhotoSizeType photoSizeType) {
		if (!isPrepared()) {
			throw new IllegalStateException("Prefs not prepare()'d");
		}
		// Requires a shop item, because the key is built from its photo set id.
		return getPhotoKeyFor(photoSizeType, getStoreItem().getPhotoSetID(), getPhotoAngle(), optionalPostAngleUrlComponent());
	}
	
	
	public static String getPhotoKeyFor(PhotoSizeType photoSizeType, String photoSetID, StoreItemPhotoAngle angle, String postAngleString) {
	  // For example, set id "abc", angle piece P, no extra text and W400 give "abc-P-400.jpg";
	  // StringBuffer writes a null set id as "null".
	  return new StringBuffer().append(photoSetID).append("-").append(angle.toPieceOfUrl()).append(postAngleString).append("-").append(photoSizeType.pixelWidth).append(".jpg").toString();
	}
	
	/**
	 * Override this to add some optional string into image URL between angle component and size.
	 */
	protected String optionalPostAngleUrlComponent() {
		return "";
	}

	public URL getPhotoUrl() throws MalformedURLException {
		if (!isPrepared()) {
			throw new IllegalStateException("Prefs not prepare()'d");
		}
		return getPhotoUrlForSuffix(getPhotoKey());
	}
	
	public static URL getPhotoUrlForSuffix(String suffix) throws MalformedURLException {
		// The key is appended to the configured photo base URL.
		return new URL(GlobalContext.getInstance().getPhotoUrl() + suffix);
	}


	public InputStream getPhotoData() {
		if (!isPrepared()) {
			throw new IllegalStateException("Prefs not prepare()'d");
		}
		// Opening the stream is left to the client that prepare stored.
		return backendManager.openPhotoStream(this);
	}
}

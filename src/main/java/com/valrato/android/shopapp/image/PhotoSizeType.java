/*
 * Lists photo sizes in ascending width, each with pixel dimensions and a memory estimate. next and
 * previous step through declaration order, which PhotoPrefs relies on when it climbs sizes.
 */
package com.valrato.android.shopapp.image;

public enum PhotoSizeType {

  NONE(-1, -1), W85(85, 110), W160(160, 208), W230(230, 299), W400(400, 520),
  W900(900, 1170), W1500(1500, 1950), UNBOUNDED_SIZE(-1, -1),;
  public final int pixelWidth;
  public final int pixelHeight;
  // bytes needed at 4 bytes per pixel
  public final int memoryFootprint;

  private PhotoSizeType (int pixelWidth, int pixelHeight) {
    this.pixelWidth = pixelWidth;
    this.pixelHeight = pixelHeight;
    // For W400 this is 400 × 4 × 520 = 832,000 bytes, while NONE and UNBOUNDED_SIZE get 4.
    memoryFootprint = pixelWidth * 4 * pixelHeight;
  }

  public final PhotoSizeType previous() {
    // Returns null for NONE, the first constant.
    return ordinal() == 0 ? null : values()[ordinal() - 1];
  }

  public final PhotoSizeType next() {
    // Returns null for UNBOUNDED_SIZE, the last constant.
    return ordinal() == values().length - 1 ? null : values()[ordinal() + 1];
  }
}

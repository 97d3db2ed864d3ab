/*
 * Supplies PhotoPrefs instances on demand through its single generatePrefs method.
 */
package com.valrato.android.shopapp.image;

public interface PhotoPrefsFactory {
	public PhotoPrefs generatePrefs();
}

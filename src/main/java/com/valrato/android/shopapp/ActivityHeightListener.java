/*
 * Callback reporting an activity's new height and its difference from normal.
 */
package com.valrato.android.shopapp;

public interface ActivityHeightListener {
    public void onActivityHeightChanged(int newHeight, int differenceFromNormal);
}

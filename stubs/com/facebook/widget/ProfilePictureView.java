// Stand-in for the Facebook Android SDK 3.x's ProfilePictureView: an empty frame that fetches no picture.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {
	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropped(boolean cropped) {
	}

	public void setProfileId(String profileId) {
	}
}

/*
 * Horizontal LinearLayout that inflates its own child layout and shows a user's full name, email
 * and cropped profile picture taken from a FacebookConnectInfo. Both constructors run
 * doConstructorCommon, which looks up the three child views that setFacebookConnectInfo later
 * writes to.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.facebook.widget.ProfilePictureView;
import com.valrato.android.R;

public class FacebookConnectUserSummaryView extends LinearLayout {
	// members
	TwiceTextView name;
	TwiceTextView email;
	ProfilePictureView facebookPictureView;

	// initialize
	public FacebookConnectUserSummaryView(Context context) {
		super(context);
		this.doConstructorCommon(context, /*attributeSet*/null);
	}

	public FacebookConnectUserSummaryView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.doConstructorCommon(context, /*attributeSet*/null);
	}

	private void doConstructorCommon(Context context, AttributeSet attributeSet) {
		//
		// Set layout transforms, aspect
		//

		this.setWeightSum(1f);
		this.setOrientation(LinearLayout.HORIZONTAL);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this view makes the inflated layout's children its own, so findViewById
		// below can reach them.
		inflater.inflate(R.layout.ui_widget_facebook_user_summary, this, true);

		// Get members
		this.name = (TwiceTextView) this.findViewById(R.id.ui_widget_facebook_name);
		this.email = (TwiceTextView) this.findViewById(R.id.ui_widget_facebook_email);
		this.facebookPictureView = (ProfilePictureView) this.findViewById(R.id.ui_widget_facebook_profile_picture);
		// Fails at construction when the layout lacks any of the three ids, rather than later
		// inside setFacebookConnectInfo.
		if (this.name == null || this.email == null || this.facebookPictureView == null)
			throw new NullPointerException();

		// Configure
		this.facebookPictureView.setCropped(true);
	}

	// functional
	public void setFacebookConnectInfo(FacebookConnectInfo info) {
		// A null first or last name shows as the text "null" through string concatenation.
		this.name.setText(info.getFirstName() + " " + info.getLastName());
		this.email.setText(info.getEmail());
		this.facebookPictureView.setProfileId(info.getFacebookUserId());
	}
}

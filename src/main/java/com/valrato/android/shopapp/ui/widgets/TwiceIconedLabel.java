package com.valrato.android.shopapp.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.UIRun;

public class TwiceIconedLabel extends LinearLayout {

	ImageView leftIconView;
	TwiceTextView textView;
	ImageView rightIconView;

	int defaultTextColorId = 0;

	public TwiceIconedLabel(Context context) {
		super(context);
		doConstructorCommon(context);
	}

	public TwiceIconedLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		doConstructorCommon(context);
	}

	@SuppressLint("NewApi")
	public TwiceIconedLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doConstructorCommon(context);
	}

	private void doConstructorCommon(Context context) {

		this.setWeightSum(1);
		this.setOrientation(HORIZONTAL);

		// inflate the layout:
		LayoutInflater inflater = LayoutInflater.from(context);
		// This reuses the checkbox layout. The icon view becomes the left icon and the checkmark
		// view becomes the right icon. The stuck-on text view is inflated but never referenced.
		inflater.inflate(R.layout.ui_widget_checkbox, this, true);

		// setup the references to the children
		this.leftIconView = (ImageView) this
				.findViewById(R.id.ui_widget_checkbox_icon);
		this.textView = (TwiceTextView) this
				.findViewById(R.id.ui_widget_checkbox_text);
		this.rightIconView = (ImageView) this
				.findViewById(R.id.ui_widget_checkbox_checkmark_image);

		if (leftIconView == null || textView == null || rightIconView == null) {
			throw new NullPointerException();
		}

		// The constructor never calls setupForState() directly. The text color is first applied
		// when this posted update runs.
		this.setDefaultTextColorId(R.color.twice_whitebg_disabled_text_color);

	}

	/**
	 * The color depends only on the default id and ignores the enabled state.
	 */
	protected void setupForState() {

		this.textView.setTextColor(getResources().getColor(this.defaultTextColorId));

	}

	public void setText(CharSequence text) {
		this.textView.setText(text);
	}

	public void setDefaultTextColorId(int newDefaultColor) {
		this.defaultTextColorId = newDefaultColor;

		// The id is stored at once, but the view is recolored later through UIRun.
		UIRun.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupForState();
			}
		});
	}

	/**
	 * Hides the left image view and clears the image drawable.
	 */
	public void hideLeftIcon() {
		this.leftIconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.leftIconView.setVisibility(GONE);
	}

	/**
	 * Sets the left image view's image resource to the resource id specified
	 * and makes it visible.
	 * 
	 * @param resourceId
	 *            A drawable resource id to set this left image view to
	 */
	public void showLeftIcon(int resourceId) {
		this.leftIconView.setImageResource(resourceId);
		this.leftIconView.setVisibility(VISIBLE);
	}

	/**
	 * Hides the right image view and clears the image drawable.
	 */
	public void hideRightIcon() {
		this.rightIconView
				.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.rightIconView.setVisibility(GONE);
	}

	/**
	 * Sets the right image view's image resource to the resource id specified
	 * and makes it visible.
	 * 
	 * @param resourceId
	 *            A drawable resource id to set this right image view to
	 */
	public void showRightIcon(int resourceId) {
		this.rightIconView.setImageResource(resourceId);
		this.rightIconView.setVisibility(VISIBLE);
	}
}

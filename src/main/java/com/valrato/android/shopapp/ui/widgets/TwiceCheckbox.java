/*
 * A horizontal row that inflates an icon, a primary text, a "stuck on" text and a checkmark image,
 * and behaves as a checkbox. A click anywhere on the row goes through setChecked, which redraws
 * through setupForState and then notifies the registered handler. The enabled flag, the
 * quasi-enabled flag and the checked flag together pick the text color, whether the stuck-on text
 * shows, and which checkmark image is drawn. Each setter that changes one of these flags, or the
 * default color, calls setupForState again.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.UIRun;

@SuppressLint("NewApi")
public class TwiceCheckbox extends LinearLayout {

    ImageView iconImageView;
    TwiceTextView primaryText;
    TwiceTextView stuckOnText;
    ImageView checkmarkImageView;

    private TwiceCheckbox.CheckedBoxChangeHandler myCheckBoxChangedHandler = null;

    boolean isChecked = false;
    private boolean quasiEnabled = false;

    private int defaultPrimaryTextColorId;

    public TwiceCheckbox(Context context) {
        super(context);
        doConstructorCommon(context);
    }

    public TwiceCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        doConstructorCommon(context);
    }

    public TwiceCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doConstructorCommon(context);
    }

    private void doConstructorCommon (Context context) {

        this.setWeightSum(1);
        this.setOrientation(HORIZONTAL);

        // inflate the layout:
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing true attaches the inflated children directly to this layout, which is why the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.ui_widget_checkbox, this, true);

        // setup the references to the children
        iconImageView = (ImageView) this.findViewById(R.id.ui_widget_checkbox_icon);
        primaryText = (TwiceTextView) this.findViewById(R.id.ui_widget_checkbox_text);
        stuckOnText = (TwiceTextView) this.findViewById(R.id.ui_widget_checkbox_stuck_on_text);
        checkmarkImageView = (ImageView) this.findViewById(R.id.ui_widget_checkbox_checkmark_image);

        // Fails at construction if the layout lacks any of the four ids, because later methods use
        // these fields without null checks.
        if (iconImageView == null || primaryText == null || stuckOnText == null || checkmarkImageView == null) {
            throw new NullPointerException();
        }

        this.setDefaultPrimaryTextColorId(R.color.twice_whitebg_disabled_text_color);

        // hook up our click handler:
        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A quasi-enabled box toggles both ways, while a box that is merely enabled can
                // only be unchecked: enabled, not quasi and checked goes to unchecked, but
                // enabled, not quasi and unchecked stays as it is. A disabled box never toggles,
                // since isQuasiEnabled also requires isEnabled.
                if (isQuasiEnabled() || (isEnabled() && isChecked())) {
                    setChecked(!isChecked);
                }
            }
        });

        setupForState();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every touch away from the children lets the row's own click listener handle taps
        // that land on the text or the images.
        return true;
    }

    public void setCheckedBoxChangeHandler (TwiceCheckbox.CheckedBoxChangeHandler handler) {
        this.myCheckBoxChangedHandler = handler;
    }

    public void setChecked (boolean isChecked) {
        // Setting the same value returns early, so the handler is called only on a real change and
        // never twice for one state.
        if (this.isChecked == isChecked) {
            return;
        }

        this.isChecked = isChecked;
        setupForState();
        if (this.myCheckBoxChangedHandler != null) {
            this.myCheckBoxChangedHandler.onChanged(this.isChecked);
        }
        return;
    }

    public boolean isChecked () {
        return this.isChecked;
    }

    protected void setupForState () {

        // Disabled gives the disabled color; enabled and checked gives highlight; enabled,
        // unchecked and quasi-enabled gives standard; enabled, unchecked and not quasi falls back
        // to defaultPrimaryTextColorId.
        int primaryTextColorId = isEnabled() ?
                (isChecked ? R.color.twice_whitebg_highlight_text_color :
                    (isQuasiEnabled() ? R.color.twice_whitebg_standard_text_color :
                        defaultPrimaryTextColorId)) :
                            R.color.twice_whitebg_disabled_text_color;

        primaryText.setTextColor(getResources().getColor(primaryTextColorId));

        stuckOnText.setTextColor(getResources().getColor(R.color.twice_whitebg_highlight_text_color));
        // Shown only when checked and not quasi-enabled, which includes a checked box that is
        // disabled.
        stuckOnText.setVisibility( (isChecked && !isQuasiEnabled()) ? VISIBLE : GONE);

        checkmarkImageView.setImageResource(isChecked ? R.drawable.checkbox_checkmark_checked : R.drawable.checkbox_checkmark_unchecked);
    }

    public void setText (CharSequence text) {
        this.primaryText.setText(text);
    }

    public void setStuckOnText (CharSequence text) {
        this.stuckOnText.setText(text);
    }


    public boolean isQuasiEnabled () {
        // The stored flag counts only while the view is enabled, so disabling the box also turns
        // off quasi behaviour without clearing the flag.
        return isEnabled() && quasiEnabled;
    }

    public void setQuasiEnabledFlag (boolean isQuasiEnabled) {
        if (this.quasiEnabled != isQuasiEnabled) {
            this.quasiEnabled = isQuasiEnabled;
            setupForState();
        }
    }

    @Override
    public void setEnabled (boolean enabled) {
        // The XOR is true only when the new value differs from the current one, so setupForState
        // runs only on a real flip.
        boolean changed = isEnabled() ^ enabled;
        super.setEnabled(enabled);
        if (changed) {
            setupForState();
        }
    }

    public void setDefaultPrimaryTextColorId (int newDefaultColor) {
        this.defaultPrimaryTextColorId = newDefaultColor;
        // The refresh is handed to UIRun.runOnUiThread and is not run inline here.
        UIRun.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupForState();
            }
        });
    }

    public void hideIcon () {
        // Swaps in a transparent drawable before hiding the view, so the old image is not held
        // while the icon is gone.
        iconImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        iconImageView.setVisibility(GONE);
    }

    public void showIcon (int resourceId) {
        iconImageView.setImageResource(resourceId);
        iconImageView.setVisibility(VISIBLE);
    }

    /**
     * Receives the new checked state after setChecked has already refreshed the visuals.
     */
    public static interface CheckedBoxChangeHandler {
        public void onChanged (boolean newCheckedState);
    }
}

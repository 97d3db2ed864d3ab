/*
 * A text span that restyles the text it covers with the UIManager font, a fixed color resource,
 * the header text size and subpixel positioning. Measurement and drawing both go through the same
 * helper, so the width used for layout matches the width that is drawn.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.UIManager;

public class TwiceTypefaceSpan extends MetricAffectingSpan {

	final UIManager uiManager;
	
	public TwiceTypefaceSpan (UIManager uiManager) {
		this.uiManager = uiManager;
	}
	
	private void genericTextPaintChanger (TextPaint textPaint) {
		textPaint.setTypeface(uiManager.getTwiceFont());
		
		textPaint.setColor(uiManager.getTwiceActivity().getResources().getColor(R.color.twice_white));
		
		textPaint.setTextSize(uiManager.getTwiceActivity().getResources().getDimensionPixelSize(R.dimen.twice_small_caps_header_text_size));
			
		// OR-ing keeps the paint's existing flags and only adds subpixel positioning.
		textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			
	}
	
	@Override
	public void updateMeasureState(TextPaint textPaint) {
		genericTextPaintChanger(textPaint);
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		genericTextPaintChanger(textPaint);
	}

}

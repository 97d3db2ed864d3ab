/*
 * The EditText is made in the constructor, so it exists as soon as the view is inflated and is
 * never replaced.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A search box: one single-line EditText, created in code, filling this layout's width. Whoever
 * owns the list reads and watches the text through getEditText().
 */
public class TwiceSearchView extends LinearLayout {
	final EditText editText;

	public TwiceSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setHint("Search");
		// Shows a search action key; what it does is left to whoever listens on getEditText().
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		addView(editText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public EditText getEditText() {
		return editText;
	}
}

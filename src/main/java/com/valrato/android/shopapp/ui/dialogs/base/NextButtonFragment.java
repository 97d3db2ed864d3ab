/*
 * A child fragment that shows a next button in one of three states: hidden, a throbber, or text.
 * The setters store their value and refresh the views only once onCreateView has set
 * buttonContainer. onCreateView restores the state and text from the saved bundle, applies them,
 * and routes taps on the container to the actionOnClick runnable.
 */
package com.valrato.android.shopapp.ui.dialogs.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class NextButtonFragment extends TwiceFragment {
	
	public static final String FRAG_TAG = "frag_next_button";
	public static final String BUNDLE_KEY_STATE = "bundle_state";
	public static final String BUNDLE_KEY_BUTTON_TXT = "bundle_button_txt";

	public static enum NextButtonState { HIDDEN, THROBBING, TEXT }

	/**
	 * Saved by ordinal, so reordering the enum would change what a saved bundle restores.
	 */
	private NextButtonState state = NextButtonState.HIDDEN;
	private String nextButtonText = "";
	private View.OnClickListener clickListener = null;
	
	private View buttonContainer;

	/**
	 * Chainable; before the view exists it only stores the text, which onCreateView later applies.
	 */
	public NextButtonFragment setNextButtonText(String nbt) {
		nextButtonText = nbt;

		if (buttonContainer != null) {
			setupViewsForCurrentState();
		}
		
		return this;
	}

	public String getNextButtonText() {
		return nextButtonText;
	}

	public NextButtonFragment setButtonState(NextButtonState state) {
		this.state = state;
		
		if (buttonContainer != null) {
			setupViewsForCurrentState();
		}
		return this;
	}

	public NextButtonState getButtonState() { return state; }

	protected void setupViewsForCurrentState() {
		// Precondition: callers must check that the view exists, as the setters do.
		AppLog.assertTrue(buttonContainer != null);
		
		switch (state) {
		case HIDDEN:
			buttonContainer.findViewById(R.id.next_button_throbber).setVisibility(View.GONE);
			buttonContainer.findViewById(R.id.next_button_text).setVisibility(View.GONE);
			break;
			
		case THROBBING:
			buttonContainer.findViewById(R.id.next_button_throbber).setVisibility(View.VISIBLE);
			buttonContainer.findViewById(R.id.next_button_text).setVisibility(View.GONE);
			break;
			
		case TEXT:
			((TwiceTextView)buttonContainer.findViewById(R.id.next_button_text)).setText(nextButtonText);
			buttonContainer.findViewById(R.id.next_button_throbber).setVisibility(View.GONE);
			buttonContainer.findViewById(R.id.next_button_text).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_base_next_button_fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// From here on buttonContainer is set, so the setters also refresh the views.
		buttonContainer = super.onCreateView(inflater, container, savedInstanceState);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_KEY_STATE)) {
				// Indexes values() with the ordinal that onSaveInstanceState wrote.
				state = NextButtonState.values()[savedInstanceState.getInt(BUNDLE_KEY_STATE)];
			}
			
			if (savedInstanceState.containsKey(BUNDLE_KEY_BUTTON_TXT)) {
				nextButtonText = savedInstanceState.getString(BUNDLE_KEY_BUTTON_TXT);
			}
		}
		
		setupViewsForCurrentState();
		
		// The whole container is the tap target; each tap goes through actionOnNext.
		StandardTapHandler.handle(buttonContainer, new Runnable() {
			@Override
			public void run() {
				actionOnNext();
			}
		});
		
		return buttonContainer;
	}
	
	@Override	
	public void onSaveInstanceState(Bundle b) {
		// Read back in onCreateView: the state as an ordinal, the text as a string.
		b.putInt(BUNDLE_KEY_STATE, state.ordinal());
		b.putString(BUNDLE_KEY_BUTTON_TXT, nextButtonText);
	}

	protected void actionOnNext() {
		// Taps do nothing until setActionOnClick supplies a runnable.
		if (actionOnClick != null) {
			actionOnClick.run();
		}
	}
	
	protected Runnable actionOnClick = null;
	public void setActionOnClick(Runnable a) {
		actionOnClick = a;
	}

}

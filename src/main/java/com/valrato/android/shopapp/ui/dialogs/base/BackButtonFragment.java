package com.valrato.android.shopapp.ui.dialogs.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;

/**
 * Small back-button child fragment whose tap runs a replaceable action; by default it walks the
 * fragment stacks upward to find something to go back from.
 */
public class BackButtonFragment extends TwiceFragment {
	
	public static final String FRAG_TAG = "frag_back_button";
	public static final String BUNDLE_KEY_STATE = "bundle_state";
	
	public enum BackButtonState  {
		
		HIDDEN,
		
		/** Hooks up to stack popping by default. Use setActionOnClick to change the action.
		 */
		XBUTTON,
		
		BACKTEXT,
		
		;
	}
	
	private View buttonContainer;
	
	BackButtonState state = BackButtonState.XBUTTON;
	private final Runnable DEFAULT_BACK_ACTION = new Runnable() {
		@Override
		public void run() {
			// In HIDDEN state the default action does nothing. A custom action set through
			// setActionOnClick still runs in every state.
			if (state != BackButtonState.HIDDEN) {
				defaultBackEvent();
			}
		}		
	};
	protected Runnable actionOnClick = DEFAULT_BACK_ACTION;

	/**
	 * 
	 * @return this fragment, so that calls can be chained
	 */
	public BackButtonFragment setButtonState(BackButtonState newState) {
		this.state = newState;	
		// Before onCreateView only the state is recorded. onCreateView applies it to the views
		// once they exist.
		if (buttonContainer != null) {
			setupViewsForCurrentState();
		}
		return this;
	}

	protected void setupViewsForCurrentState() {
		AppLog.assertTrue(buttonContainer != null);
		switch (state) {
			case HIDDEN:
				buttonContainer.findViewById(R.id.back_button_xclose_image).setVisibility(View.GONE);
				buttonContainer.findViewById(R.id.back_button_text).setVisibility(View.GONE);
				break;
			case XBUTTON:
				buttonContainer.findViewById(R.id.back_button_xclose_image).setVisibility(View.VISIBLE);
				buttonContainer.findViewById(R.id.back_button_text).setVisibility(View.GONE);				
				break;
			case BACKTEXT:
				buttonContainer.findViewById(R.id.back_button_xclose_image).setVisibility(View.GONE);
				buttonContainer.findViewById(R.id.back_button_text).setVisibility(View.VISIBLE);				
				break;
			default:
				break;
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_base_back_button_fragment;
	}

	
	public void triggerBackEvent() {
		// With a null action, taps do nothing.
		if (actionOnClick!= null) {
			actionOnClick.run();
		}
	}
	
	
	/** 
	 * <p><i> 
	 * The default action pops the stack of this fragment or of its nearest ancestor that has a non-empty stack.<br>
	 *        Next, if there is no such stack, pops the activity's fragments stack<br>
	 *        Next, if that stack is empty as well, then calls onBackPressed on the Activity 
	 * </i>
	 */
	public void defaultBackEvent() {
		staticDefaultBackEvent(BackButtonFragment.this, getTwiceActivity());
	}

	/**
	 * <p><i> Pops the stack of the given fragment or of its nearest ancestor that has a non-empty stack.<br>
	 *        Next, if there is no such stack, pops the activity's stack or calls onBackPressed</i>
	 * 
	 * @param baseFragment - the fragment whose own stack is given preference
	 */
	public static void staticDefaultBackEvent(Fragment baseFragment, TwiceActivity ta) {
		
		Fragment curr = baseFragment;
		// Stops at the first fragment, starting with baseFragment itself, whose child manager has
		// back stack entries. It ends at null when no fragment in the chain has any.
		while (curr != null) {
			if (curr.getChildFragmentManager().getBackStackEntryCount() == 0) {
				curr = curr.getParentFragment();
			} else {
				break;
			}
		}
		
		if (curr != null) {
			try {
				curr.getChildFragmentManager().popBackStackImmediate();	
			} catch (IllegalStateException exc) {
				AppLog.dumpThrowable(exc);
			}
		} else {	
			FragmentManager fm = ta.getSupportFragmentManager();
			
			// The activity's onBackPressed runs only when no fragment in the chain and not the
			// activity's own manager has an entry.
			if (fm.getBackStackEntryCount() > 0) {
				try {
					fm.popBackStackImmediate();
				} catch (IllegalStateException exc) {
					AppLog.dumpThrowable(exc);
				}
			} else {
				ta.onBackPressed();
			}
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		buttonContainer = super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_STATE)) {
			// The state is restored by ordinal, so reordering or removing enum constants changes
			// what old saved states mean. An ordinal out of range throws.
			state = BackButtonState.values()[savedInstanceState.getInt(BUNDLE_KEY_STATE)];
		}
		setupViewsForCurrentState();
		
		StandardTapHandler.handle(buttonContainer, new Runnable() {
			public void run() {
				triggerBackEvent();
			}			
		});
		return buttonContainer;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored as an ordinal, which onCreateView reads back.
		outState.putInt(BUNDLE_KEY_STATE, state.ordinal());
	}
	
	/**
	 * Resets to default actions
	 */
	public void setActionOnClickToDefault() {
		setActionOnClick(DEFAULT_BACK_ACTION);
	}

	public void setActionOnClick(Runnable actOnClick) {
		this.actionOnClick = actOnClick;
	}

}

/*
 * Template for a single install-promo message page: subclasses supply a string resource for the
 * body, a drawable for the image, their window setup and a next-button action. onCreateView puts
 * the text and image into a shared layout, and onStart configures the window and then binds the
 * next button to doAction.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrato.android.R;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * A generic form screen for displaying an install promo message.
 */
public abstract class InstallPromoInfoScreen extends PageFragment {

	private TwiceTextView descriptionText;
	private ImageView imageView;
	
	public abstract int getBodyResource();
	public abstract int getImageResource();
	public abstract void setupWindow(ContentsFragment cf);

	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_install_promo_p;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
				
		// get views
		descriptionText = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_generic_text);
		// getBodyResource must return a string resource id, because it is resolved through
		// getString before being set.
		descriptionText.setText(getTwiceActivity().getResources().getString(getBodyResource()));
		imageView = (ImageView)rootView.findViewById(R.id.ui_dialogs_install_promo_image);
		imageView.setImageResource(getImageResource());
		
		return rootView;
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		final ContentsFragment cf = getContentsFragment();
		// setupWindow runs before the next button is bound, so any next-button action a subclass
		// sets in setupWindow is replaced by doAction.
		setupWindow(cf);
		cf.getNextButton().setActionOnClick(new Runnable() {
			public void run() { doAction(); }
		});
	}


	
	/** override to provide an action for your screen**/
	public abstract void doAction();
}

/*
 * A dialog page that offers to restore a saved cart: pressing Next sends a RestoreCartRequest, and
 * once the cart model reports a full update the page shows how many items came back and Next
 * closes the dialog. The page listens to the backend's cart model from onCreateView until
 * onDestroyView. The Next click handler, the request's finish callback and onModelChange share two
 * flags. ignoreInputs blocks repeat taps while a request is pending, and cartRestored decides
 * whether Next sends the request or dismisses the dialog. resetupUiForState redraws the text and
 * button from cartRestored, both in onStart and after a full update.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.cart.RestoreCartRequest;
import com.valrato.android.shopapp.model.CartChangedEvent;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.android.shopapp.ui.widgets.UIStringUtils;

public class RestoreCartModalScreen extends PageFragment implements ModelListener {
    /** True if this UI is not to surface user input. */
    boolean ignoreInputs = false;

    /** Since the RestoreCart is a background task, we're preserving state over time to reflect
     *  our current UI state.  This captures it. */
    boolean cartRestored = false;

    /**
     * Set in onCreateView; resetupUiForState later fills it with either the restore prompt or the
     * restored-count sentence.
     */
    private TwiceTextView descriptionText;

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_cart_restore;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A full update from this model is what flips cartRestored, so the listener must be in
        // place before the request can finish.
        getTwiceActivity().getBackendManager().getCartModel().addListener(this);
        
        descriptionText = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_cart_restore_description);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getTwiceActivity().getBackendManager().getCartModel().removeListener(this);
    }
    
    @Override
    public void onStart()  {
        super.onStart();

        final ContentsFragment contentsFragment = getContentsFragment();
        // Back is hidden on this page, so the Next button is the only control the page sets up.
        contentsFragment.getBackButton().setButtonState(BackButtonState.HIDDEN);
        contentsFragment.setTitle(
                getTwiceActivity().getResources().getString(R.string.restore_modal_title));

        contentsFragment.getNextButton().setActionOnClick(new Runnable() {
            @Override
        	public void run() {
            	// Taps are dropped while a request is in flight. The flag is set after a started
            	// execute and cleared in the finish callback.
            	if (!ignoreInputs) {
	            	if (cartRestored) {
	            		// After the cart model has reported a full update, Next closes the dialog
	            		// instead of sending another request.
	            		dismiss(true);
	            	} else {	            		
		            	final RestoreCartRequest request = 
		            			new RestoreCartRequest(getTwiceActivity().getBackendManager());
		                // On success the callback only clears ignoreInputs and leaves the redraw
		                // to onModelChange. On failure it reports the error message and returns
		                // the button to text.
		                boolean result = request.execute(UIRun.wrap(new Runnable() { 
		                    public void run() {      
		                    	ignoreInputs = false;
		                        if (request.getState() != RequestState.SUCCESS) {
		                        	request.getAppContext().sendMessage(request.getErrorMessage());	                        
		                        	
		                        	contentsFragment.getNextButton().setButtonState(
		                        			NextButtonState.TEXT);
		                        }
		                    }}));
		                // A true result means the request started, so the button throbs until the
		                // callback runs. A false result shows a generic failure message and logs
		                // it, leaving ignoreInputs unchanged.
		                if (result) {
		                	contentsFragment.getNextButton().setButtonState(
		                			NextButtonState.THROBBING);
	                        ignoreInputs = true;
		                } else {
		                    getTwiceActivity().showMessage(
		                    		getTwiceActivity().getResources().getString(
		                    				R.string.generic_ajax_fail));
		                    AppLog.error("Unable to RestoreCart");
		                }
	            	}
            	}
        	}
        });

        // The count is read only when cartRestored is true, as on a restart after the restore.
        resetupUiForState(getTwiceActivity().getBackendManager().getCartModel().getItemCount());
    }
    
    
    /***
     * Pulls all our existing UI state and reconfigures it as needed based on the current model
     * state.
     */
    protected void resetupUiForState(int currentNumItems) {
    	final ContentsFragment contentsFragment = getContentsFragment();
    	
        if (cartRestored) {        
            contentsFragment.getNextButton().setNextButtonText(
                    getTwiceActivity().getResources().getString(R.string.restore_modal_success_next));
            final String numItems =
                    UIStringUtils.cartCountToDisplayString(currentNumItems);
            // For a count of 1 the sentence reads display string + " was " + success text; 0 or 3
            // take " were ".
            final String wasWere = currentNumItems == 1 ? " was " : " were ";
            final String statusText =
                    getTwiceActivity().getResources().getString(R.string.restore_modal_success_desc);
            descriptionText.setText(numItems + wasWere + statusText);
        } else {
	        contentsFragment.getNextButton().setNextButtonText(
	                getTwiceActivity().getResources().getString(R.string.restore_modal_action));
	        descriptionText.setText(
	                getTwiceActivity().getResources().getString(R.string.restore_modal_desc));
        }
		// Both branches end with the button as plain text, which also stops a throbber left from
		// the request.
		contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
    }

    @Override
    public void onModelChange(final Model model, final ModelEvent event) {
    	// Detect the model CartRestored event and, if so, update the UI appropriately.
    	if (model instanceof CartModel) {
	    	// Only full updates set cartRestored; other cart event types leave the page as it is.
	    	// The redraw is posted with UIRun.runOnUiThread because it touches views.
	    	if (event.getType() == CartChangedEvent.TYPE_FULL_UPDATE) {
	        	cartRestored = true;
	        	
	        	UIRun.runOnUiThread(new Runnable() {
	        	    /** {@inheritDoc} */
	        	    public void run() {
	                	// The count comes from the model that raised the event.
	                	resetupUiForState(((CartModel)model).getItemCount());
	        	    };                    
	        	});
	    	} 
    	}
    }
}

/*
 * Shows a confirmation page that summarizes the cart item count, the order total and the payment
 * method, and places the order when Next is tapped. While resumed it listens to the cart, checkout
 * details and order summary models and rebuilds the text on the event types it checks; it stops
 * listening in onPause. A tap locks the page and starts a two-step purchase. Step one either uses
 * an empty token for the default card or first gets a token asynchronously through StripeUtils;
 * step two runs a PurchaseOrderRequest. Success switches to CheckoutSuccessScreen, and each
 * failure path goes through onPurchaseFailure.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.PurchaseOrderRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.model.CartChangedEvent;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.model.OrderSummary;
import com.valrato.android.shopapp.model.SummaryState;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.android.shopapp.ui.widgets.UIStringUtils;

public class CheckoutScreen extends PageFragment implements ModelListener {
	public CheckoutScreen() {}

	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_checkout_screen;
	}

	/**
	 * Points at whichever text view the inflated layout provides, the checkout layout's text or
	 * the generic fallback's text, and updateDescription writes into it.
	 */
	TwiceTextView description;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			final View ret = super.onCreateView(inflater, container, savedInstanceState);
			description = (TwiceTextView) ret.findViewById(R.id.ui_dialogs_checkout_text);
			return ret;
		} catch (Exception e) {
			// If the normal page inflation throws, a generic text-only layout is used instead so
			// the page can still show its text.
			AppLog.dumpThrowable(e);
			final View ret = inflater.inflate(R.layout.ui_dialogs_generic_text_only_screen, null);
			description = (TwiceTextView) ret.findViewById(R.id.ui_dialogs_generic_text);
			return ret;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause removes these three registrations through the same getters, so both methods must
		// keep reaching the same models.
		getTwiceActivity().getBackendManager().getCartModel().addListener(CheckoutScreen.this);
		getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false).addListener(CheckoutScreen.this);
		getTwiceActivity().getBackendManager().getOrderSummary().addListener(CheckoutScreen.this);
		// Refreshes immediately, because model changes made while the page was paused were not
		// delivered to it.
		updateDescription();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getTwiceActivity().getBackendManager().getCartModel().removeListener(CheckoutScreen.this);
		getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false).removeListener(CheckoutScreen.this);
		getTwiceActivity().getBackendManager().getOrderSummary().removeListener(CheckoutScreen.this);
	}

	protected void updateDescription() {
		// While a purchase is in flight, model events such as those caused by refreshCheckout
		// leave the confirmed text unchanged.
		if (pageLocked)
			return;
		// The view is updated on the UI thread whichever thread calls this, whether onResume,
		// onModelChange or the failure handler.
		UIRun.runOnUiThread(new Runnable() {
			@Override public void run() {
				description.setText(
					"You're about to complete your order of " +
					UIStringUtils.cartCountToDisplayString(getTwiceActivity ().
						getBackendManager().getCartModel().getItemCount()) +
					" for " +
					getTwiceActivity().getBackendManager().getOrderSummary().getTotalText() +
					" with " +
					UIStringUtils.getPaymentMethodDisplay(getTwiceActivity().
						getBackendManager().getCheckoutDetails()));
			}
		});
	}
	
	/**
	 * Both flags are set by the Next tap and cleared only in onPurchaseFailure. After a success
	 * they stay set, because the page is replaced.
	 */
	boolean ignoreInputs = false;
	boolean pageLocked = false;

	@Override
	public void onStart() {
		super.onStart();

		final ContentsFragment contentsFragment = getContentsFragment();
		contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
		contentsFragment.getNextButton().setNextButtonText(
				getTwiceActivity().getResources().getString(R.string.ui_dialogs_checkout_action));
		contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
		contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.ui_dialogs_checkout_title));
		contentsFragment.getNextButton().setActionOnClick(new Runnable(){
			public void run() {
				// Drops repeated taps so that only one purchase starts per attempt.
				if (ignoreInputs)
					return;
				AppLog.error("[Checkout] Stripe Checkout 'Next' Clicked.");
				ignoreInputs = true;
				pageLocked = true;
				// A throbbing Next button and a hidden back button keep the user from leaving
				// mid-purchase.
				contentsFragment.getNextButton().setButtonState(NextButtonState.THROBBING);
				contentsFragment.getBackButton().setButtonState(BackButtonState.HIDDEN);
				onPurchaseStepOne();
			}});
	}
	
	final void onPurchaseStepOne() {
		// The default card skips token generation and sends the request with an empty token.
		if (getTwiceActivity().getBackendManager().getCheckoutDetails().getBillingInfo().getIsDefaultCard()) {
			onPurchaseStepTwo(new PurchaseOrderRequest(getTwiceActivity().getBackendManager(), ""));
		} else {
			StripeUtils.doAsyncStripeTokenGeneration(
				getTwiceActivity().getBackendManager().getCheckoutDetails(),
				getTwiceActivity(),
				new StripeUtils.StripeTokenGenerationListener() {
					@Override public void onSTGSuccess(String token) {
						PurchaseOrderRequest purchaseRequest = new PurchaseOrderRequest(getTwiceActivity().getBackendManager(), token);
						onPurchaseStepTwo(purchaseRequest);
					}
					@Override public void onSTGFailure() {
						// Unlocks with dismissal, then asks for the BILLING dialog so the user can
						// correct the details.
						getTwiceActivity().showAlert("Please double check your billing info and try again");
						onPurchaseFailure(true);
						getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogType.BILLING);
					}});
		}
	}
	
	final void onPurchaseStepTwo(final PurchaseOrderRequest request) {
		final ContentsFragment contentsFragment = getContentsFragment();
		final BackendManager backendManager = getTwiceActivity().getBackendManager();
		// The first runnable picks the UI outcome. The second records CHECKOUT_RESULT and, on
		// failure, reports the error and refreshes checkout data. A false return is handled as a
		// request that was never started.
		if (!request.execute(new Runnable() {
				@Override public void run() { 
					if (request.getState() == RequestState.SUCCESS)
						contentsFragment.changePageTo(CheckoutSuccessScreen.class);
					else onPurchaseFailure(true);
				}
			}, new Runnable() {
				@Override public void run() {
					backendManager.recordEvent(EventType.CHECKOUT_RESULT);
					if (request.getState() != RequestState.SUCCESS) {
						backendManager.sendErrorMessage(request.getErrorMessage());
						backendManager.refreshCheckout();
					}
				}
			}))
		{
			// Uses false so that the page stays open with its buttons restored when the order
			// summary is still KNOWN.
			backendManager.sendErrorMessage(getTwiceActivity().getResources().getString(R.string.generic_ajax_fail));
			onPurchaseFailure(false);
		} else 
			backendManager.setPurchaseOrderRequest(request);
	}
	
	/**
	 * Dismisses when resyncAndDismiss is true or the order summary is not KNOWN; otherwise it
	 * refreshes the text and restores the Next text and X buttons. For example, execute returning
	 * false with a KNOWN summary keeps the page open.
	 */
	final void onPurchaseFailure(final boolean resyncAndDismiss) {
		final ContentsFragment contentsFragment = getContentsFragment();
		// The flags are cleared before posting so that the updateDescription call below is not
		// blocked by pageLocked.
		ignoreInputs = false;
		pageLocked = false;
		AppLog.error("[Checkout] Unable to Checkout");
		
		UIRun.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resyncAndDismiss ||
						(getTwiceActivity().getBackendManager().getOrderSummary().getState() != SummaryState.KNOWN)) {
					dismiss(true);
					return;
				}
				
				updateDescription();
				contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
				contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
			}
		});
	}

	@Override
	public void onModelChange(Model model, ModelEvent event) {
		// Other events from these models are ignored, and so are events from any other model.
		if ((model instanceof CartModel && event.getType() == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED) ||
				(model instanceof CheckoutDetails && event.getType() == 4001) ||
				(model instanceof OrderSummary && event.getType() == 8001)) {
			updateDescription();
		}
	}
}

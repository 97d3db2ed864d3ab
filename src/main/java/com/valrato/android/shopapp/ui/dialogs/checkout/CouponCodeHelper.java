/*
 * Runs the coupon field of an AbstractCheckoutDetailsChangingScreen that edits a
 * CheckoutDetailsDraft. The draft's note holds the typed code and its bonus code holds the code
 * already applied. Before a save, doAsyncValidationThenCallBack either clears the applied coupon
 * (empty cart or blank field) or checks the code through a BonusCodeRequest. If a different
 * non-empty coupon would be replaced, the save callback is stored and a REPLACECOUPONCONFIRM
 * dialog is shown. The answer arrives as a REPLACE_COUPON event, which is received only between
 * begin() and end(). Declining reverts the draft and field and reports a save failure.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.api.request.BonusCodeRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.model.CheckoutDetailsDraft;
import com.valrato.android.shopapp.ui.EventBus.EventBusClient;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;

class CouponCodeHelper implements EventBusClient {
	final TwiceActivity twiceActivity;
	/**
	 * The draft being edited; its note fills the field and is copied back into the field on
	 * revert.
	 */
	final CheckoutDetailsDraft updateTransaction;
	final AbstractCheckoutDetailsChangingScreen screen;
	
	protected CouponCodeHelper(TwiceActivity _twiceActivity, CheckoutDetailsDraft _updateTransaction, AbstractCheckoutDetailsChangingScreen _screen) {
		twiceActivity = _twiceActivity;
		updateTransaction = _updateTransaction;
		screen = _screen;
		AppLog.assertTrue(twiceActivity != null);
		AppLog.assertTrue(updateTransaction != null);
		AppLog.assertTrue(screen != null);
	}
	
	protected void begin() {
		twiceActivity.getUIManager().getEventBus().registerEventBusClientFor(EventType.REPLACE_COUPON, this);
	}
	
	protected void end() {
		twiceActivity.getUIManager().getEventBus().unregisterEventBusClientFor(EventType.REPLACE_COUPON, this);
	}
	
	/**
	 * Set by standardHandlingForCouponCodeField. restoreOldCodeThenSaveFailure writes to it, so
	 * that method must run first.
	 */
	EditText couponCode;
	
	protected void standardHandlingForCouponCodeField(EditText _couponCode, boolean overwrite) {
		couponCode = _couponCode;
		screen.maybeFillFieldWith(
				couponCode, 
				updateTransaction.getNote(),
				overwrite);
		// Signed-in users can type a code. Otherwise the field cannot take focus, and taps on the
		// field or its parent show a sign-in message.
		if (twiceActivity.getBackendManager().getAccountModel().isSignedIn()) {
			couponCode.setFocusable(true);
			StandardTapHandler.unhandle(couponCode);
		} else {
			final Runnable showSignInError = new Runnable() {
				@Override
				public void run() {
					twiceActivity.showMessage("You must be signed in to use a coupon!");
				}};
			couponCode.setFocusable(false);
			StandardTapHandler.handle(couponCode, showSignInError);
			StandardTapHandler.handle((View)(couponCode.getParent()), showSignInError);
		}
		screen.forEveryEditText(couponCode);
	}

	// Validates the coupon (if there is one) with the backend before running the callback.
	public void doAsyncValidationThenCallBack(Runnable saveCompleteCallback) {
		// No backend call is made here. For example, with the note blank and the bonus code
		// "SAVE10", the applied coupon is cleared and, because "SAVE10" differs from "",
		// confirmation is requested first.
		if ((twiceActivity.getBackendManager().getCartModel().getItemCount() < 1) ||
				(StringUtils.nullToEmpty(updateTransaction.getNote()).trim().length() == 0)) {
			updateTransaction.clearAppliedCoupon();
			if (nonEmptyCouponWouldBeReplaced())
				confirmCouponReplacement(saveCompleteCallback);
			else saveCompleteCallback.run();
		} else {
			doAsyncCouponValidation(saveCompleteCallback);
		}
	}

	/**
	 * Compares trimmed codes, so an old code " A1 " and a note "A1" count as the same and return
	 * false. A blank old code also returns false.
	 */
	final boolean nonEmptyCouponWouldBeReplaced() {
		final String oldCode = StringUtils.nullToEmpty(updateTransaction.getBonusCode()).trim();
		return ((oldCode.length() != 0) &&
				(!oldCode.equals(StringUtils.nullToEmpty(updateTransaction.getNote()).trim())));
	}

	final void confirmCouponReplacement(Runnable saveCompleteCallback) {
		String oldCoupon;
		// The old side prefers the applied coupon's value and label over the raw bonus code. The
		// new side uses the payment option filled in by validation. A blank code on either side
		// shows "(No Coupon)".
		if ((updateTransaction.getBonusCode() == null) ||
				(updateTransaction.getBonusCode().trim().length() == 0))
			oldCoupon = "(No Coupon)";
		else if (updateTransaction.getAppliedCoupon() != null)
			oldCoupon = updateTransaction.getAppliedCoupon().getValue() +
				" (" + updateTransaction.getAppliedCoupon().getLabel() + ")";
		else
			oldCoupon = updateTransaction.getBonusCode();
		oldCoupon = oldCoupon.trim();

		String newCoupon;
		if ((updateTransaction.getNote() == null) ||
				(updateTransaction.getNote().trim().length() == 0))
			newCoupon = "(No Coupon)";
		else if (updateTransaction.getPaymentOption() != null)
			newCoupon = updateTransaction.getPaymentOption().getValue() +
				" (" + updateTransaction.getPaymentOption().getLabel() + ")";
		else
			newCoupon = updateTransaction.getNote();
		newCoupon = newCoupon.trim();
		
		Bundle bundle = new Bundle();
		bundle.putString("bundle_old_coupon", oldCoupon);
		bundle.putString("bundle_new_coupon", newCoupon);
		bundle.putBoolean("bundle_windows_under", true);

		// Stored before the dialog is shown so that onEvent can run the save once the user
		// confirms.
		waitingForCouponReplaceCallback = saveCompleteCallback;
		
		twiceActivity.getUIManager().getDialogsManager().requestShow(
			DialogType.REPLACECOUPONCONFIRM, bundle);
	}

	protected Runnable waitingForCouponReplaceCallback = null;
	
	protected void doAsyncCouponValidation(final Runnable saveCompleteCallback) {
		final BonusCodeRequest bonusCodeRequest = new BonusCodeRequest(twiceActivity.getBackendManager(), updateTransaction);
		AppLog.assertTrue(bonusCodeRequest.execute(
			new Runnable() {
				@Override public void run() {
					// Only a successful, valid response can continue. A valid response that leaves
					// no payment option reverts the draft, and a failed or invalid check reports
					// an error and a save failure without reverting.
					if ((bonusCodeRequest.getState() == RequestState.SUCCESS) && (bonusCodeRequest.isValid())) {
						if ((updateTransaction.getPaymentOption() != null) && nonEmptyCouponWouldBeReplaced())
							confirmCouponReplacement(saveCompleteCallback);
						else if (updateTransaction.getPaymentOption() == null)
							restoreOldCodeThenSaveFailure();
						else saveCompleteCallback.run();
					} else {
						bonusCodeRequest.getAppContext().sendErrorMessage("Couldn't Verify Coupon Code: " + bonusCodeRequest.getErrorMessage());
						screen.onSaveFailure();
					}
				}}));
	}

	@Override
	public void onEvent(EventType eventType, Object... args) {
		// Events arriving when no confirmation is pending are ignored. args[0] is unboxed as the
		// Boolean answer, so a null value would throw.
		if ((eventType == EventType.REPLACE_COUPON) && (waitingForCouponReplaceCallback != null)) {
			if ((Boolean) args[0]) {
				Runnable callback = waitingForCouponReplaceCallback;
				// Cleared before running, so a repeated confirmation event cannot run the same
				// save twice.
				waitingForCouponReplaceCallback = null;
				callback.run();
			} else {
				restoreOldCodeThenSaveFailure();
			}
		}
	}

	final void restoreOldCodeThenSaveFailure() {
		// Reverts the draft through revertToOwner, then shows its resulting note in the field
		// before reporting the failure to the screen.
		updateTransaction.revertToOwner();
		couponCode.setText(StringUtils.nullToEmpty(updateTransaction.getNote()));
		screen.onSaveFailure();
	}
}

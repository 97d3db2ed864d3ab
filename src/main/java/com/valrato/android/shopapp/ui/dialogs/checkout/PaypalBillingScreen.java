/*
 * Edits PayPal billing details. setupView swaps the loading throbber for the form, starts a fresh
 * checkout update transaction, pre-fills the PayPal email and wires the coupon field.
 * attemptToSave checks the email, stores it and the coupon in the transaction, and reports success
 * only after the coupon helper's asynchronous validation calls back. onSaveToCheckoutSettings
 * marks billing complete with PayPal and commits.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.view.View;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.PaymentMethod;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;

public class PaypalBillingScreen extends AbstractCheckoutDetailsChangingScreen {
	protected CouponCodeHelper couponHelper;
	
	@Override
	protected String getFormString(int fieldId) {
		return super.genericGetFormString(fieldId);
	}
	
	@Override
	public DialogType getTypeForDismissal() {
		return DialogType.BILLING;
	}
	
	@Override
	protected void onSaveToCheckoutSettings() {		
		updateTransaction.setBillingComplete(true);
		updateTransaction.setLastPaymentMethod(PaymentMethod.PAYPAL);
		updateTransaction.commit();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_billing_paypal;
	}
	
	@Override
	protected String getWindowTitle() {
		return getTwiceActivity().getResources().getString(R.string.ui_dialogs_billing_paypal_title);
	}
	
	@Override
	protected void setupFailsafeView() {
		// The failsafe view shows the throbber and hides the form; setupView reverses both.
		if (root == null) {
			AppLog.error("root was null; showing blank screen!");			
		} else {
			root.findViewById(R.id.ui_dialogs_billing_paypal_throbber).setVisibility(View.VISIBLE);
			root.findViewById(R.id.ui_dialogs_billing_paypal_scroll_view).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean setupView(boolean isRefresh) {
		if (root == null) {
			AppLog.error("root was null");
			return false;
		}
		
		root.findViewById(R.id.ui_dialogs_billing_paypal_throbber).setVisibility(View.GONE);
		root.findViewById(R.id.ui_dialogs_billing_paypal_scroll_view).setVisibility(View.VISIBLE);
		
		// establish some kind of handle to this again:
		updateTransaction = getTwiceActivity().getBackendManager().getCheckoutDetails().beginUpdate(UpdateSource.UI);
		
		if (couponHelper != null)
			couponHelper.end();
		couponHelper = new CouponCodeHelper(getTwiceActivity(), updateTransaction, this);

		final EditText emailField = (EditText) root.findViewById(R.id.ui_dialogs_billing_paypal_email);
		maybeFillFieldWith(emailField, updateTransaction.getPayPalEmail(), 
				isRefresh);
		forEveryEditText(emailField);
		emailField.requestFocus();
		
		final EditText couponCode = (EditText) root.findViewById(R.id.ui_dialogs_billing_paypal_coupon);
		couponHelper.standardHandlingForCouponCodeField(couponCode, isRefresh);		
		
		return true;
	}
	
	@Override
	protected void attemptToSave() {
		// A null result means the email failed its check; the save then fails without any coupon
		// validation.
		String email = validateOneField(emailFieldChecker,
				R.id.ui_dialogs_billing_paypal_email, "PayPal Email");
		if (email == null) {
			onSaveFailure();
			return;
		} else {
			updateTransaction.setPayPalEmail(email);
		}
		updateTransaction.setBonusCode(genericGetFormString(R.id.ui_dialogs_billing_paypal_coupon));
		
		couponHelper.begin();	
		// Success is reported only from the coupon callback; the helper begun here is ended in
		// onSaveAttemptFinished.
		couponHelper.doAsyncValidationThenCallBack(new Runnable() {
			@Override
			public void run() {
				onSaveSuccessful();
			}
		});
	}
	
	@Override
	protected void onSaveAttemptFinished(boolean success) {		
		if(couponHelper != null)
			couponHelper.end();
	}

	@Override
	public BackButtonState backButtonType() {
		return BackButtonState.BACKTEXT;
	}

}

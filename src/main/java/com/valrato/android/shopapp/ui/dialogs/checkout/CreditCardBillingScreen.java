/*
 * Edits card billing details. setupView fills the form from the transaction's billing info and
 * masks a stored card until a card field or expiry spinner is touched. When shipping is complete,
 * billing can mirror the shipping address. On save, validateFormInto checks the card with the
 * Stripe Card class and writes the results into the billing info and the transaction.
 * doAsyncValidationThenCallBack then validates the coupon and, only for a newly entered card,
 * requests a Stripe token before calling onSaveSuccessful or onSaveFailure. The coupon helper is
 * rebuilt on each setupView and ended when a save attempt finishes.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.model.PaymentMethod;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox.CheckedBoxChangeHandler;
import com.valrato.autogen.checkout_settings.Address;
import com.valrato.autogen.checkout_settings.CCBillingInfo;
import com.stripe.android.model.Card;

/**
 * For editing credit card billing info.
 */
public class CreditCardBillingScreen extends ShippingCreditCardBillingCommonBase {
	
	/**
	 * True only while shipping is complete and the checkbox is checked; it redirects getFormString
	 * and validateStateSpinnerInto to the shipping address.
	 */
	boolean billingSameAsShipping;
	
	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_billing;
	}
	
	@Override
	protected String getWindowTitle() {
		return getTwiceActivity().getResources().getString(R.string.ui_dialogs_billing_title);
	}
	
	@Override
	protected String getFormString(int fieldId) {
		// When billing mirrors shipping, each address field id maps to the matching shipping
		// getter and any other id throws UnsupportedOperationException, so card, security code and
		// coupon values are read with genericGetFormString instead.
		if (billingSameAsShipping == false)
			return super.genericGetFormString(fieldId);
		else
			// if same as shipping, always use the shipping address
			if (R.id.ui_dialogs_shipping_billing_full_name == fieldId)
				return updateTransaction.getShippingAddress().getName();
			else if (R.id.ui_dialogs_shipping_billing_street == fieldId)
				return updateTransaction.getShippingAddress().getStreet();
			else if (R.id.ui_dialogs_shipping_billing_street_2 == fieldId)
				return updateTransaction.getShippingAddress().getStreet2();
			else if (R.id.ui_dialogs_shipping_billing_city == fieldId)
				return updateTransaction.getShippingAddress().getCity();
			else if (R.id.ui_dialogs_shipping_billing_state == fieldId)
				return updateTransaction.getShippingAddress().getState();
			else if (R.id.ui_dialogs_shipping_billing_zip == fieldId)
				return updateTransaction.getShippingAddress().getZip();
			else
				throw new UnsupportedOperationException();
	}
	
	@Override
	protected boolean validateStateSpinnerInto(Address si) {
		// When mirroring shipping, the state spinner is not checked at all; the shipping state is
		// copied as is.
		if (!billingSameAsShipping)
			return super.validateStateSpinnerInto(si);
		else {
			//special treatment if same as shipping: 
			// just copy the state over.  
			si.setState(
					updateTransaction.getShippingAddress().getState());
			
			return true;
		}
	}
	
	EditText cardNum, securityCode;
	protected CouponCodeHelper couponHelper;
	/**
	 * cardNumberWasAlreadyPresent means the billing info held a four-character last4;
	 * cardNumberEverChanged is set once the masked fields are cleared. Together they decide
	 * whether the card is revalidated and tokenized on save.
	 */
	boolean cardNumberWasAlreadyPresent, cardNumberEverChanged;
	
	@Override
	protected boolean setupView(boolean isRefresh) {
		if (!super.setupView(isRefresh))
			return false;
		// The previous helper is ended before a new one is bound to the current transaction.
		if (couponHelper != null)
			couponHelper.end();
		couponHelper = new CouponCodeHelper(getTwiceActivity(), updateTransaction, this);
		final CCBillingInfo bi = updateTransaction.getBillingInfo();
		EditText couponCode = (EditText) root.findViewById(R.id.ui_dialogs_billing_coupon);
	
		cardNum = (EditText) root.findViewById(R.id.ui_dialogs_billing_card);
		securityCode = (EditText) root.findViewById(R.id.ui_dialogs_billing_security_code);
		
		// a stored card shows only its last four digits until the user starts editing it
		String last4 = bi.getLast4();
		cardNumberEverChanged = false;
		// Only exactly four characters count, e.g. "4242" masks the fields, while null or "42"
		// leaves them empty and editable.
		cardNumberWasAlreadyPresent = (last4!=null && last4.length()==4);
		for (EditText et : new EditText[] { cardNum, securityCode }) {
			String text = "";
			// A stored card shows bullets in both fields, which cannot take focus; a click clears
			// them through onMaybeClearCreditCard.
			if (cardNumberWasAlreadyPresent) {
				text = 
					(et==cardNum) ?
						"\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 "+last4
					:
						"\u2022\u2022\u2022\u2022"
				;
				et.setHint("");
				et.setFocusable(false);
				et.setFocusableInTouchMode(false);
				et.setClickable(true);
				et.setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								onMaybeClearCreditCard();
							}
				});
			}
			et.setText(StringUtils.toDisplayText(text));
			forEveryEditText(et);
			// Focus on either field also triggers the one-time clearing of a masked card.
			editTextClearsCreditCard(et);
		}
		
		StandardTapHandler.handle(root.findViewById(R.id.ui_dialogs_billing_security_code_help),
				new Runnable() {
					public void run() {
						getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogType.SECURITY_CODE_HELP);
					}
				});
		
		View cb_container =  root.findViewById(R.id.ui_dialogs_billing_same_as_shipping_container);
		final View others = root.findViewById(R.id.ui_dialogs_billing_hide_if_same_as_shipping);		
		final TwiceCheckbox cb = 
				(TwiceCheckbox)root.findViewById(R.id.ui_dialogs_billing_checkbox_same_as_shipping);
	
		cb.setText(getTwiceActivity().getResources().getString(R.string.ui_dialogs_shipping_billing_same_prompt));
		
		cb.setDefaultPrimaryTextColorId(R.color.twice_gray);
		
		// The saved same-as-shipping choice is honored only if shipping is complete; otherwise it
		// is forced false.
		billingSameAsShipping = (updateTransaction.isShippingComplete() && updateTransaction.isBillingSameAsShipping());
				
		// Without complete shipping the checkbox is disabled and tapping its container only shows
		// a message, so billingSameAsShipping stays false.
		if (updateTransaction.isShippingComplete() == false) {			
			// disabled.  Nudge them to start over in the cart.
			cb_container.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					getTwiceActivity().showMessage(
						"Please enter your shipping information via the shopping cart before using this checkbox."
					);				
				}
			});
			cb.setEnabled(false);
			cb.setClickable(false);
		} else {	
			// active
			cb_container.setOnClickListener(null);
			cb.setEnabled(true);
			cb.setClickable(true);
			cb.setQuasiEnabledFlag(true);
			// Each toggle updates the flag and hides the billing-only fields while billing mirrors
			// shipping.
			cb.setCheckedBoxChangeHandler(new CheckedBoxChangeHandler() {
				public void onChanged(boolean is_checked) {
					billingSameAsShipping = is_checked;
					others.setVisibility(billingSameAsShipping ? View.GONE : View.VISIBLE);
				}
			});
			cb.setChecked(billingSameAsShipping);
		}	
		
		final Spinner monthSpinner = (Spinner) root.findViewById(R.id.ui_dialogs_billing_exp_month);

		int selmonth = -1;
		try {
			// A stored month "1" to "12" becomes index 0 to 11; e.g. "03" gives 2 and spinner
			// position 3, since position 0 is "none". Unparsable or out-of-range input gives -1
			// and position 0.
			selmonth = Integer.parseInt(bi.getExpiresMonth()) - 1;
			if (selmonth < 0 || selmonth >= 12)
				throw new Exception();
		} catch (Exception ex) {
			// either no selection, or invalid.
			selmonth = -1; // will get set to 0, aka "none" below
		}

		// The stored month is applied only on refresh or when nothing is chosen yet, so a user's
		// pick survives a non-refresh rebuild.
		if (isRefresh
				|| monthSpinner.getSelectedItemPosition() == 0
				|| monthSpinner.getSelectedItemPosition() == -1)
			monthSpinner.setSelection(selmonth + 1);
		
		
		int selyear = -1;
		try {
			// Years 2014 to 2033 map to offsets 0 to 19, e.g. "2016" gives 2 and position 3;
			// anything earlier, later or unparsable falls back to position 0.
			selyear = Integer.parseInt(bi.getExpiresYear()) - 2014;
			if (selyear < 0)
				throw new Exception();
			if (selyear >= 20)
				throw new Exception();
		} catch (Exception ex) {
			// either no selection, or invalid
			selyear = -1; // will get set to 0, aka "none", below
		}
		
		final Spinner yearSpinner = (Spinner) root.findViewById(R.id.ui_dialogs_billing_exp_year);
		if (isRefresh
				|| yearSpinner.getSelectedItemPosition() == 0
				|| yearSpinner.getSelectedItemPosition() == -1)
			yearSpinner.setSelection(selyear + 1);
		
		// finally, all set, set up the spinners:
		UIRun.postToView(monthSpinner, new Runnable() {
			@Override
			public void run() {
				setupBillingSpinner(monthSpinner);
			}
		});
		UIRun.postToView(yearSpinner, new Runnable() {
			@Override
			public void run() {
				setupBillingSpinner(yearSpinner);				
			}
		});		
		
		couponHelper.standardHandlingForCouponCodeField(couponCode, isRefresh);		

		return true;
	}
	
	/**
	 * Used for both the month and the year spinner.
	 */
	protected void setupBillingSpinner(final Spinner spinner) {
		// Any new selection refreshes the spinner's look and clears a masked stored card, so
		// changing the expiry requires re-entering the card.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				setSpinnerSelectedItemAppearance(spinner);
				onMaybeClearCreditCard();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// just in in case it's already set from something before it was
		// finished getting laid out and appearance value set, 
		// call it again so that it really gets set up right...
		UIRun.postToView(spinner, new Runnable() {
			// Reapplied after layout so a selection made earlier also gets its appearance.
			@Override
			public void run() {					
				setSpinnerSelectedItemAppearance(spinner);
			}
		});
	}
	
	protected void editTextClearsCreditCard(EditText et) {
		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					onMaybeClearCreditCard();
				}
			}
		});
	}
	
	/**
	 * The clearing runs at most once: it needs a stored card, both fields bound, and no earlier
	 * clearing. The flag is set right away, before the posted UI work runs, so repeated taps or
	 * focus changes do nothing more.
	 */
	protected void onMaybeClearCreditCard() {
		if (cardNumberWasAlreadyPresent &&
				cardNum != null &&
				securityCode != null &&
				!cardNumberEverChanged
		) {
			UIRun.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Fields become focusable, drop the click handler and are emptied so a full
					// new number and code can be typed.
					for (EditText et : new EditText[] { cardNum, securityCode }) {
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.setOnClickListener(null);
						et.setText("");
						et.clearComposingText();						
					}									
					cardNum.setHint(
							getTwiceActivity().getResources().
							getString(R.string.shipping_billing_modal_card_number_hint));
					securityCode.setHint(
							getTwiceActivity().getResources().
							getString(R.string.shipping_billing_modal_security_code_hint));
					cardNum.requestFocus();
				}
			});
			cardNumberEverChanged = true;
		}
	}
	
	@Override
	protected boolean validateFormInto(final Address address) {		
		if (!super.validateFormInto(address))
			return false;
				
		CCBillingInfo bi = (CCBillingInfo) address;
		// validate card number, etc.
		int month = ((Spinner) root.findViewById(R.id.ui_dialogs_billing_exp_month))
				.getSelectedItemPosition();
		bi.setExpiresMonth("" +  (month));
		// Reverses setupView's offset: position p gives 2014 + p - 1, e.g. position 3 gives 2016.
		int year = ((Spinner) root.findViewById(R.id.ui_dialogs_billing_exp_year))
				.getSelectedItemPosition() + 2014 - 1;
		bi.setExpiresYear("" + (year));
		String cc = genericGetFormString(R.id.ui_dialogs_billing_card);
		String sc = genericGetFormString(R.id.ui_dialogs_billing_security_code);
		// The Card is built even for a stored card, because its expiry is still checked below.
		Card creditCard = new Card(cc, month, year, sc);		

		//
		// Validating CC stuff
		//
		
		
		if (cardNumberWasAlreadyPresent==false || cardNumberEverChanged) {
			if (!creditCard.validateNumber()) {
				getTwiceActivity().showMessage("Please provide a valid \"Card number\"");
				return false;
			}
			if (!creditCard.validateCVC()) {
				getTwiceActivity().showMessage("Please provide a valid \"Security code\"");
				return false;
			}
			
			// Keeps the last four digits, or the whole number if shorter, e.g. "4242424242424242"
			// gives "4242".
			String last4 = creditCard.getNumber().length() < 4 ? creditCard.getNumber()
					: creditCard.getNumber().substring(creditCard.getNumber().length()
								- 4);		
			
			bi.setIsDefaultCard(false);
			bi.setCardNum(cc);
			bi.setSecurityCode(sc);
			bi.setCardType(creditCard.getType());
			bi.setLast4(last4);
			
		}
		
		// The expiry is checked for both new and stored cards.
		if (!creditCard.validateExpiryDate()) {
			getTwiceActivity().showMessage("Please provide a valid expiration month and year");
			return false;
		}
		
		// Coupon, same-as-shipping choice and Stripe as payment method are written only after
		// every check passed.
		updateTransaction.setBonusCode(genericGetFormString(R.id.ui_dialogs_billing_coupon));
		updateTransaction.setBillingSameAsShipping(billingSameAsShipping);
		updateTransaction.setLastPaymentMethod(PaymentMethod.STRIPE);
		
		return true;
	}
	
	@Override
	public void doAsyncValidationThenCallBack() {
		// The helper is begun here and ended in onSaveAttemptFinished.
		couponHelper.begin();	
		
		couponHelper.doAsyncValidationThenCallBack(new Runnable() {
			@Override
			public void run() {
				// Only a new or re-entered card needs a Stripe token; an untouched stored card
				// saves straight away.
				if (cardNumberWasAlreadyPresent == false || cardNumberEverChanged == true) {
					// also call out to Stripe to get a token for the card
					StripeUtils.doAsyncStripeTokenGeneration(
							updateTransaction, 
							getTwiceActivity(),
							new StripeUtils.StripeTokenGenerationListener() {
								@Override
								public void onSTGSuccess(String token) {
									onSaveSuccessful();
								}
								@Override
								public void onSTGFailure() {
									onSaveFailure();
								}
							});						
				} else {
					// no change on credit card, so just save
					onSaveSuccessful();
				}
			}
		});
	}
	
	@Override
	protected void onSaveToCheckoutSettings() {
		// Marks billing complete with Stripe as payment method and commits the transaction.
		updateTransaction.setBillingComplete(true);
		updateTransaction.setLastPaymentMethod(PaymentMethod.STRIPE);
		updateTransaction.commit();
	}
	
	@Override
	protected void onSaveAttemptFinished(boolean success) {
		if(couponHelper != null)
			couponHelper.end();
	}
	
	@Override
	public DialogType getTypeForDismissal() {
		return DialogType.BILLING;
	}
	
	@Override
	protected Address getPageSpecificAddressInfo() {
		return updateTransaction.getBillingInfo();
	}



	@Override
	public BackButtonState backButtonType() {
		return BackButtonState.BACKTEXT;
	}
}

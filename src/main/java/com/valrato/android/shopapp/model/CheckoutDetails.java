package com.valrato.android.shopapp.model;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.autogen.checkout_settings.Address;
import com.valrato.autogen.checkout_settings.CCBillingInfo;
import com.valrato.autogen.checkout_settings.CheckoutSettings;

/**
 * The canonical checkout details. Changes are made on a
 * CheckoutDetailsDraft or CheckoutDetailsUpdate and applied
 * with commit().
 */
public class CheckoutDetails extends CheckoutModel
{
	/**
	 * Starts indeterminate, so beginUpdate() throws until an update has been committed;
	 * createDraft() and createUpdateFrom() still work meanwhile.
	 */
	public CheckoutDetails(PersistentSettings p, BackendManager store)
	{
		super(p);

		backendManager = store;
		indeterminate = true;
	}

	/**
	 * A snapshot of the state of checkoutDetails that can be modified.
	 */
	public synchronized CheckoutDetailsDraft createDraft(UpdateSource source)
	{
		// Copying under this object's lock, which commit() also takes, keeps the snapshot from
		// mixing values from two commits.
		CheckoutDetailsDraft w = new CheckoutDetailsDraft(this, source);

		w.copyFrom(this);
		return w;
	}

	/**
	 * Begin an update. To commit the changes to checkoutDetails,
	 * you need to call commit() on the CheckoutDetailsUpdate object.
	 */
	public synchronized CheckoutDetailsUpdate beginUpdate(UpdateSource source)
	{
		// Use createUpdateFrom() to build the first update; only its commit() clears
		// indeterminate.
		if (isIndeterminate())
			throw new IllegalStateException("Can't begin an update to CheckoutDetails while"
											+ "isIndeterminate() is true.");

		CheckoutDetailsUpdate u = new CheckoutDetailsUpdate(this, source);

		u.copyFrom(this);
		return u;
	}

	/**
	 * Builds an update from the given settings; null settings are
	 * treated as empty.
	 */
	public synchronized CheckoutDetailsUpdate createUpdateFrom(UpdateSource source,
															CheckoutSettings update)
	{
		CheckoutDetailsUpdate ret = new CheckoutDetailsUpdate(this, source);

		// A null argument becomes settings with every field null, so the rest takes the same path
		// as an empty server response.
		if (update == null)
		{
			update = new CheckoutSettings();
			update.setBillingAddress(null);
			update.setEmail(null);
			update.setLastPaymentMethod(null);
			update.setPayPalEmail(null);
			update.setShippingAddress(null);
		}

		ret.setShippingAddress((update.getShippingAddress() == null)
			? new Address()
			: new Address(update.getShippingAddress()));
		ret.setBillingInfo((update.getBillingAddress() == null)
								? new CCBillingInfo()
								: new CCBillingInfo(update.getBillingAddress()));
		ret.setEmail(StringUtils.nullToEmpty(update.getEmail()));
		ret.setPayPalEmail(StringUtils.nullToEmpty(update.getPayPalEmail()));

		// Bonus code starts as the account's install-promo code, or "" when that is null; a non-blank note on this
		// object replaces it below.
		ret.setBonusCode(StringUtils.nullToEmpty(backendManager.getAccountModel().getInstallPromo()));
		ret.paymentOption = null;

		// Transfer the note *if* it is non-empty.
		if (getNote() != null && getNote().trim().length() > 0)
		{
			ret.setBonusCode(getNote());
			ret.paymentOption = paymentOption;
		}

		// "pay_pal" maps to PAYPAL, "card" to STRIPE, and anything else, including null, to
		// UNKNOWN.
		if ("pay_pal".equals(update.getLastPaymentMethod()))
			ret.setPaymentType(PaymentMethod.PAYPAL);
		else if ("card".equals(update.getLastPaymentMethod()))
			ret.setPaymentType(PaymentMethod.STRIPE);
		else
			ret.setPaymentType(PaymentMethod.UNKNOWN);

		// Sync last payment method based on contents of
		// CheckoutDetailsDraft.
		boolean hasPayPalEmail = ret.getPayPalEmail().trim().length() > 0;
		boolean hasCC = ret.getBillingInfo() != null
							&& ret.getBillingInfo().getLast4() != null
							&& ret.getBillingInfo().getLast4().trim().length() > 0;
		// Precedence: PAYPAL with a PayPal email wins, then a card with a non-blank last4, then a
		// PayPal email alone, else UNKNOWN.
		if (ret.getSecondaryPaymentMethod() == PaymentMethod.PAYPAL
			&& hasPayPalEmail)
			ret.setLastPaymentMethod(PaymentMethod.PAYPAL);
		else if (hasCC)
			ret.setLastPaymentMethod(PaymentMethod.STRIPE);
		else if (hasPayPalEmail)
			ret.setLastPaymentMethod(PaymentMethod.PAYPAL);
		else
			ret.setLastPaymentMethod(PaymentMethod.UNKNOWN);

		// True only when the settings carried a shipping address.
		ret.setShippingComplete(update.getShippingAddress() != null);

		ret.setBillingComplete(hasPayPalEmail || (
			hasCC && update.getBillingAddress() != null && update.getBillingAddress().getExpiresMonth() != null
			&& update.getBillingAddress().getExpiresYear() != null && update.getBillingAddress().getLast4() != null));

		// Reads the two flags the calls above just set, so this must stay after
		// them.
		ret.setBillingSameAsShipping(ret.shippingComplete && ret.billingComplete && ret.getShippingAddress().equals(ret.getBillingInfo()));

		return ret;
	}

	public boolean isIndeterminate()
	{
		return indeterminate;
	}

	/**
	 * Only CheckoutDetailsUpdate.commit() clears this again.
	 */
	public void setIndeterminate()
	{
		indeterminate = true;
	}

	// Cleared when a CheckoutDetailsUpdate is committed
	protected boolean indeterminate;

    protected final BackendManager backendManager;
}

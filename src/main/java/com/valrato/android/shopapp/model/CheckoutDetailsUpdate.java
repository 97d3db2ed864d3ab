package com.valrato.android.shopapp.model;

import com.valrato.autogen.checkout_settings.Address;
import com.valrato.autogen.checkout_settings.CCBillingInfo;

/**
 * Instances are created by CheckoutDetails.beginUpdate()
 *
 * When commit() is called, the changes to this instance are propagated
 * back to the CheckoutDetails instance that created it.
 */
public class CheckoutDetailsUpdate extends CheckoutDetailsDraft
{
	protected CheckoutDetailsUpdate(CheckoutDetails p, UpdateSource s)
	{
		super(p, s);
	}

    public CheckoutDetailsUpdate setShippingComplete(boolean complete)
	{
		// createUpdateFrom() reads it back when it calls setBillingSameAsShipping().
		shippingComplete = complete;
		return this;
	}

    public CheckoutDetailsUpdate setBillingComplete(boolean complete)
	{
		// Also read back by createUpdateFrom() for setBillingSameAsShipping().
		billingComplete = complete;
		return this;
	}


    public CheckoutDetailsUpdate setShippingAddress(Address add)
	{
		shippingAddress = add;
		return this;
	}

    public CheckoutDetailsUpdate setBillingInfo(CCBillingInfo bill)
	{
		billingInfo = bill;
		return this;
	}

    public CheckoutDetailsUpdate setEmail(String email)
	{
		this.email = email;
		return this;
	}

    public CheckoutDetailsUpdate setPayPalEmail(String email)
	{
		payPalEmail = email;
		return this;
	}

    public CheckoutDetailsUpdate setLastPaymentMethod(PaymentMethod method)
	{
		paymentMethod = method;
		return this;
	}

    public CheckoutDetailsUpdate setPaymentType(PaymentMethod method)
	{
		secondaryPaymentMethod = method;
		return this;
	}

    public CheckoutDetailsUpdate setBillingSameAsShipping(boolean same)
	{
		billingSameAsShipping = same;
		return this;
	}

	@Override
    public void commit()
	{
		// Copy and flag change happen under the same lock the owner's snapshot methods hold, so no
		// snapshot sees one without the other.
		synchronized (owner)
		{
			owner.copyFrom(this);
			owner.indeterminate = false;
		}

		// Listeners run after the lock is released.
		owner.notifyListeners(new CheckoutDetailsEvent(owner, 4001, source));
	}
}

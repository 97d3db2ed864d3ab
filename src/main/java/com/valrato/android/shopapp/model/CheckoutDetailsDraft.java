package com.valrato.android.shopapp.model;

import com.valrato.android.shopapp.AppLog;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A snapshot of CheckoutDetails state for the purpose of updating;
 * A 'scratchpad' for performing updates on the state of an instance
 * of CheckoutDetails.
 */
public class CheckoutDetailsDraft extends CheckoutModel
{
	/**
	 * A draft has no PersistentSettings of its own.
	 */
	protected CheckoutDetailsDraft(CheckoutDetails parent, UpdateSource s)
	{
		super(null);
		owner = parent;
		source = s;
	}


	public CheckoutDetailsDraft setBonusCode(String code)
	{
		note = code;
		return this;
	}

	/**
	 * Returns the owner's committed note, not the value given to setBonusCode() on this draft.
	 */
	public String getBonusCode()
	{
		return owner.note;
	}

	/**
	 * Returns the owner's committed option, not this draft's paymentOption.
	 */
	public CheckoutOption getAppliedCoupon()
	{
		return this.owner.paymentOption;
	}


	/**
	 * Applies a bonus code response. Coupons are stored on this draft;
	 * other code types refresh the checkout state. Returns false on error
	 * or when the coupon was computed for a different cart.
	 */
	public boolean applyCouponResponse(JSONObject couponObject)
	{
		boolean ret = false;
		try
		{
			// A missing or non-"coupon" type refreshes checkout state from the backend, clears the
			// coupon on this draft and still returns true.
			if ((!couponObject.has("bonusCodeType")) || (!couponObject.getString("bonusCodeType").equals("coupon")))
			{
				AppLog.info("Non coupon code for bonusCode, refreshing state.");
				this.owner.backendManager.refreshCheckoutDetails();
				if (couponObject.has("bonusCodeType") && couponObject.getString("bonusCodeType").equals("giftCertificate"))
				{
					this.owner.backendManager.sendErrorMessage("Your store credit has been applied");
				}
				clearAppliedCoupon();
				ret = true;
			}
			else
			{
				// isFreeShipping, discountedTotal, appliedCoupons and discountedItems are
				// required; a missing key throws and is handled below as a failure. isFinalSale
				// defaults to false.
				boolean isFreeShipping = couponObject.getBoolean("isFreeShipping");
				boolean isFinalSale = false;
				if (couponObject.has("isFinalSale"))
					isFinalSale = couponObject.getBoolean("isFinalSale");
				int discountedTotal = couponObject.getInt("discountedTotal");
				JSONArray couponArray = couponObject.getJSONArray("appliedCoupons");
				int couponLength = couponArray.length();

				// Only a single coupon is handled.
				if (couponLength > 1)
				{
					AppLog.error("Multiple coupons seen in CheckoutDetails," + " but only coded for one.");
					couponLength = 1;
				}

				String dispID = null;
				String label = null;

				// Reads at most one entry; with an empty array dispID and label stay null.
				for (int i = 0; i < couponLength; i++)
				{
					dispID = couponArray.getJSONObject(i).getString("dispID");
					label = couponArray.getJSONObject(i).getString("description");
				}

				int nitems = couponObject.getJSONArray("discountedItems").length();

				// Marking the cart model unsynced leaves the cart to be fetched again before a
				// coupon is reapplied.
				if (nitems != this.owner.backendManager.getCartModel().getItemCount())
				{
					// The coupon was computed for a different cart; drop it.
					AppLog.error("coupon thinks cart contents are " + nitems + "; but Cart has: "
									+ this.owner.backendManager.getCartModel().getItemCount());
					this.owner.backendManager.getCartModel().refresh(false);

					clearAppliedCoupon();
					return false;
				}

				paymentOption =
					new CheckoutOption(this,
						discountedTotal,
						isFreeShipping,
						isFinalSale,
						dispID,
						label,
						nitems);
				ret = true;
			}
		}
		catch (Exception e)
		{
			AppLog.dumpThrowable(e);
			paymentOption = null;
			ret = false;
		}

		return ret;
	}

	/**
	 * Also drops the applied coupon, since it belongs to the code being cleared.
	 */
	public CheckoutDetailsDraft clearBonusCode()
	{
		note = "";
		return clearAppliedCoupon();
	}

	public CheckoutDetailsDraft clearAppliedCoupon()
	{
		paymentOption = null;
		return this;
	}

	/**
	 * Restores only the note and the applied option.
	 */
	public CheckoutDetailsDraft revertToOwner()
    {
        note = owner.note;
        paymentOption = owner.paymentOption;
        return this;
    }

	/**
	 * Unlike CheckoutDetailsUpdate.commit(), this leaves the owner's indeterminate flag as it was.
	 */
	public void commit()
	{
		synchronized (owner)
		{
			owner.copyFrom(this);
		}

		owner.notifyListeners(new CheckoutDetailsEvent(owner, 4001, source));
	}

	final CheckoutDetails owner;

	protected final UpdateSource source;
}

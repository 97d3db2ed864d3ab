/*
 * Keeps the order totals for the summary panel in step with the cart, checkout details and
 * account, listening to all three. recalculate sets state to NULL, UNKNOWN or KNOWN and fills the
 * price fields only when KNOWN. onModelChange recalculates or drops an applied coupon, and starts
 * a coupon sync when a signed-in cart has a code but no applied coupon. couponPending is shared
 * with CouponSyncTask and CouponSyncRetry, which clear it once the server answers.
 */
package com.valrato.android.shopapp.model;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.BonusCodeRequest;
import com.valrato.autogen.shopsearch.Items;

/**
 * Top level object description in the model
 * for the order summary panel; computes the totals
 * from the cart, the checkout details and the account.
 */
public class OrderSummary extends Model
						implements ModelListener
{
	protected int subtotal;
	protected int shippingCost;
	/**
	 * discount is zero or negative and is added, not subtracted, when totals are formed.
	 */
	protected int discount;
	protected int totalBeforeTax;
	protected int tax;
	protected int couponDiscount;
	protected int total;
	/**
	 * Set by syncCoupon while a bonus-code request is in flight; it keeps state UNKNOWN until the
	 * sync task or its retry clears it.
	 */
	public boolean couponPending = false;

	private SummaryState state;

	public SummaryState getState()
	{
		return state;
	}

	public OrderSummary(PersistentSettings p, BackendManager st,
		CartModel it, CheckoutDetails cd, AccountModel f)
	{
		super(p);
		store = st;
		items = it;
		checkoutDetails = cd;
		account = f;

		items.addListener(this);
		checkoutDetails.addListener(this);
		account.addListener(this);

		state = SummaryState.UNKNOWN;

		recalculate();
	}

	protected BackendManager store;
	protected CartModel items;
	protected CheckoutDetails checkoutDetails;
	protected AccountModel account;

	/**
	 * This method can be called *several times* throughout
	 * the lifetime of an OrderSummary. Posts event 8001 from this
	 * object when the prices are known or the state changed.
	 */
	synchronized final void recalculate()
	{
		SummaryState oldState = state;

		// A fresh, empty cart gives NULL; a stale cart falls to the checks below whatever its
		// count.
		if (!items.isStale() && items.getItemCount() == 0)
		{
			state = SummaryState.NULL;
		}
		else
		{
			if (items.isStale() || checkoutDetails.isIndeterminate())
			{
				state = SummaryState.UNKNOWN;
			}
			else if (account.isSignedIn() && account.getStoreCredit() == null)
			{
				// A signed-in account needs its store credit loaded, since that credit is
				// subtracted from the total at the end.
				state = SummaryState.UNKNOWN;
			}
			else if (needsCouponSync() && !hasAppliedCoupon())
			{
				// A code that is not yet an applied coupon would change the discount, so prices
				// wait for the sync.
				state = SummaryState.UNKNOWN;
			}
			else if (couponPending)
			{
				state = SummaryState.UNKNOWN;
			}
			else
			{
				state = SummaryState.KNOWN;
			}
		}

		// This is the state at which we can calculate prices.
		if (state == SummaryState.KNOWN)
		{
			subtotal = 0;
			for (Items i : items.getItems())
				if (items.isItemInCart(i.getId()))
					subtotal += i.getPrice().intValue();

			// With subtotal 6000 and a coupon's discounted total of 4500,
			// discount is -1500; 4500 is below 4900, so shipping is 495.
			CheckoutOption couponOption = checkoutDetails.getPaymentOption();

			discount = 0;
			boolean freeShipping = false;
			if (couponOption != null && couponOption.getLabel() != null)
			{
				freeShipping = couponOption.isFreeShipping();
				// The coupon's discounted total must not exceed the subtotal; otherwise the
				// mismatch is logged and recalculate throws IllegalStateException.
				boolean subtotalOk = subtotal >= couponOption.getDiscountedTotal();

				if (!subtotalOk)
				{
					AppLog.error("Subtotal too small?!" + (checkoutDetails != null
															? checkoutDetails.note
															: ""));
					String ids = "";
					for (Items i : items.getItems())
						ids += i.getId() + ":";
					AppLog.dumpThrowable(new Exception("subtotal too small: "
						+ store.getAccountModel().getDebugInfo()
						+ " " + subtotal + " "
						+ couponOption.getDiscountedTotal() + " " + items.getItems().size()
						+ " " + ids));
					throw new IllegalStateException("subtotal too small: " + subtotal
						+ " " +
						((checkoutDetails != null) ? checkoutDetails.note : "---")
						+ " " + couponOption.getDiscountedTotal() + " " + items.getItems().size() + " "
						+ couponOption.getItemCount());
				}

				discount -= (subtotal - couponOption.getDiscountedTotal());
			}

			if (subtotal + discount >= 4900)
			{
				shippingCost = 0;
			}
			else
			{
				shippingCost = 495;
			}

			// With a subtotal of 3000 and a free-shipping coupon total of 3000, discount becomes
			// -495 and totalBeforeTax 3000.
			if (freeShipping)
				discount -= shippingCost;

			totalBeforeTax = Math.max(0, subtotal + shippingCost + discount);

			// Tax is based on the price before store credit.
			tax = 0;
			// Tax needs isBillingComplete() and a non-empty zip; the part before any "-" is parsed as an
			// int, so "90210-1234" is taxed as 90210 and a non-numeric zip gets no tax.
			if (checkoutDetails.isBillingComplete())
			{
				String taxZip = checkoutDetails.getShippingAddress().getZip();
				if (taxZip != null && taxZip.length() != 0)
					try {
						// The base is subtotal plus discount, floored at zero, and shippingCost is
						// not added; a base of 4500 at a rate of 0.1 rounds to a tax of 450.
						tax = (int) Math.round(GlobalContext.getInstance().getTaxRate(Integer.parseInt(taxZip.split("-")[0])) *
												Math.max(0, subtotal + discount));
					} catch (NumberFormatException e) {
						AppLog.dumpExpectedThrowable(e);
					}
			}

			total = totalBeforeTax + tax;

			// Store credit is applied last.
			if (!account.isSignedIn())
				couponDiscount = 0;
			else
				couponDiscount = -Math.min(account.getStoreCredit(),
					total);

			// Store credit covers at most the total: a credit of 2000 against a total of 1500
			// gives couponDiscount -1500 and a total of 0, shown as FREE.
			total += couponDiscount;

			// KNOWN always notifies, even when the totals did not change; the other states notify
			// only when the state changes.
			notifyListeners(new OrderSummaryEvent(this,
				8001));
		}
		else if (oldState != state) // state changed
			notifyListeners(new OrderSummaryEvent(this,
				8001));
	}

	protected String formatPrice(int price)
	{
		if (state == SummaryState.KNOWN)
			return GlobalContext.getInstance().formatPrice(price);
		else
			return "$ " + "\u2014";
	}

	public String getSubtotalText()
	{
		return formatPrice(subtotal);
	}

	public String getShippingText()
	{
		if (state == SummaryState.KNOWN && shippingCost == 0)
			return "Free!";
		else
			return formatPrice(shippingCost);
	}

	public String getDiscountText()
	{
		return formatPrice(discount);
	}

	public boolean hasTax()
	{
		return tax != 0;
	}

	public String getTaxText()
	{
		return formatPrice(tax);
	}

	public boolean hasCouponDiscount()
	{
		return couponDiscount != 0;
	}

	public String getCouponDiscountText()
	{
		return formatPrice(couponDiscount);
	}

	public String getTotalText()
	{
		String ret = null;
		if (state == SummaryState.KNOWN && total == 0)
			ret = "FREE";
		else
			ret = formatPrice(total);

		return ret;
	}

	public int getTotal()
	{
		// Meant for the KNOWN state only; in any other state the value is whatever the last KNOWN
		// pass left.
		AppLog.assertTrue(state == SummaryState.KNOWN);
		return total;
	}

	@Override
	public void onModelChange(Model source, ModelEvent event)
	{
		int type = event.getType();

		boolean dataChanged = false;
		// Reacts to any account event, to cart item-count changes, and to checkout-details events
		// of type 4001, which commits send.
		if (source == account
			|| (source == items && type == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED)
			|| (source == checkoutDetails && type == 4001))
		{
			if (type == 4001)
			{
				if (checkoutDetails != null
					&& checkoutDetails.getPaymentOption() != null
					&& checkoutDetails.getPaymentOption().isFinalSale())
				{
					store.sendMessageWithDetail("All items purchased with \"" + checkoutDetails.getPaymentOption().getLabel()
						+ "\" are final sale and cannot be returned for any reason.",
						"These items are final sale"
						);
				}
			}

			dataChanged = true;
		}

		if (dataChanged)
		{
			// A cart count change drops the applied coupon but keeps the code; the commit's 4001
			// event comes back here and recalculates.
			if (source == items && type == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED)
			{
				synchronized (checkoutDetails)
				{
					checkoutDetails.createDraft(UpdateSource.BACKEND)
						.clearAppliedCoupon() // retains bonus code
						.commit();
				}
			}
			else
			{
				recalculate();

			}

			// A signed-in, non-empty cart with a code but no applied coupon asks the server; a
			// signed-out account has its code cleared instead.
			if (needsCouponSync() && !hasAppliedCoupon())
			{
				syncCoupon();
			}
			else if (!account.isSignedIn() && hasCouponCode())
			{
				checkoutDetails.createDraft(UpdateSource.BACKEND).clearBonusCode().commit();
			}
		}
	}

	protected void syncCoupon()
	{
		// Set before the request so the recalculate below reports UNKNOWN; if execute returns
		// false, the flag is reset at once.
		couponPending = true;
		CheckoutDetails updateCheckoutDetails = store.getCheckoutDetailsFor(false);
		String couponString = updateCheckoutDetails.getNote();
		BonusCodeRequest couponRequest =
			new BonusCodeRequest(this.store, couponString);
		boolean success = couponRequest.execute(null, new CouponSyncTask(this,
						couponRequest,
						couponString,
						updateCheckoutDetails));

		if (!success)
		{
			couponPending = false;
			AppLog.assertTrue(false);
		}
		else
			recalculate();
	}

	public boolean needsCouponSync()
	{
		// True only for a determinate checkout, a non-empty cart and a signed-in account holding a
		// non-blank note.
		return !checkoutDetails.isIndeterminate()
						&& items.getItemCount() >= 1
						&& account.isSignedIn()
					? hasCouponCode()
					: false;
	}

	public boolean hasCouponCode()
	{
		String couponCode = checkoutDetails.getNote();

		return (couponCode != null && couponCode.trim().length() != 0);
	}

	public boolean hasAppliedCoupon()
	{
		return checkoutDetails.getPaymentOption() != null;
	}
}

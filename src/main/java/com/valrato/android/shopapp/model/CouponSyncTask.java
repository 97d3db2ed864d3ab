package com.valrato.android.shopapp.model;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.api.request.BonusCodeRequest;
import com.valrato.android.shopapp.api.request.RequestState;

class CouponSyncTask implements Runnable
{
	/**
	 * Handles the result of a coupon request; a rejected coupon is
	 * removed, other failures are retried later.
	 */
	CouponSyncTask(OrderSummary o, BonusCodeRequest r, String couponString, CheckoutDetails details)
	{
		this.orderSummary = o;
		this.request = r;
		this.code = couponString;
		this.details = details;
	}

	final OrderSummary orderSummary;
	private final BonusCodeRequest request;
	private final String code;

	private final CheckoutDetails details;

	@Override
	public void run()
	{
		// A valid response ends the pending state and reprices.
		if (request.getState() == RequestState.SUCCESS && true == request.isValid())
		{
			orderSummary.couponPending = false;

			orderSummary.recalculate();
		}
		else
		{
			// A 400 response is treated as a rejected code: it is cleared and the pending state
			// ends.
			if ((request.getResponseCode() != null) && (request.getResponseCode().intValue() == 400))
			{
				// This is a bad coupon; we notify the user and remove the coupon.
				orderSummary.store.sendErrorMessage("The coupon " + code + " was removed: " + request.getErrorMessage());

				synchronized (details)
				{
					details.createDraft(UpdateSource.BACKEND).clearBonusCode().commit();
				}

				orderSummary.couponPending = false;

				orderSummary.recalculate();
			}
			else
			{
				AppLog.error("Trouble syncing coupon with the server: " + request.getErrorMessage());
				// retry later
				orderSummary.store.scheduleDelayed(new CouponSyncRetry(this),
					GlobalContext.getInstance().getRetryDelayMs());
			}
		}
	}
}

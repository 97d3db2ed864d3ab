/*
 * Delayed retry for a coupon sync: it clears the pending flag when no sync is needed, or else
 * requests the coupon again.
 */
package com.valrato.android.shopapp.model;

class CouponSyncRetry implements Runnable
{

	CouponSyncRetry(CouponSyncTask t)
	{
		task = t;
	}

	final CouponSyncTask task;

	@Override
	public void run()
	{
		if (!task.orderSummary.needsCouponSync() || task.orderSummary.hasAppliedCoupon())
			task.orderSummary.couponPending = false;
		else
			task.orderSummary.syncCoupon();
	}
}

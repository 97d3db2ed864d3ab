/*
 * Completion callback for the current-user request, ignored once a newer request has replaced it.
 * A failure queues a Retry after the global retry delay. Success copies the account's install
 * promo code into the checkout details as a bonus code through a committed draft.
 */
package com.valrato.android.shopapp.tasks;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.model.CheckoutDetailsDraft;
import com.valrato.android.shopapp.model.UpdateSource;

class CurrentUserCallback
implements Runnable {
	final BackendManager backendManager;
	private final AjaxRequest request;

	CurrentUserCallback(BackendManager backendManager, AjaxRequest request) {
		this.backendManager = backendManager;
		this.request = request;
	}

	@Override
	public void run() {
		// Ignores stale requests. Any state other than SUCCESS schedules a retry after the global
		// retry delay.
		if (this.request == this.backendManager.currentUserRequest) {
			AppLog.log("GetUserDetailsAction had status: " + this.request.getState(), LogLevel.ONE);
			if (this.request.getState() != RequestState.SUCCESS) {
				this.backendManager.scheduleDelayed(new Retry(this, this.request), GlobalContext.getInstance().getRetryDelayMs());
			} else {
				String bonusCode;
				// The trimmed install promo code becomes the bonus code only when it is non-empty and
				// differs from the current one, so an unchanged code causes no commit.
				if (this.backendManager.accountModel.getInstallPromo() != null && (bonusCode = StringUtils.nullToEmpty(this.backendManager.accountModel.getInstallPromo()).trim()).length() > 0 && !bonusCode.equals(this.backendManager.checkoutDetails.getNote())) {
					// Creating, editing and committing the draft all happen under the
					// checkoutDetails lock. Setting a new bonus code also drops any applied
					// coupon.
					synchronized (this.backendManager.checkoutDetails) {
						CheckoutDetailsDraft draft = this.backendManager.checkoutDetails.createDraft(UpdateSource.BACKEND);
						draft.setBonusCode(bonusCode);
						draft.clearAppliedCoupon();
						draft.commit();
					}
				}
			}
		}
	}

	/**
	 * Keeps the request it was made for, so at run time it can tell whether that request is still
	 * current.
	 */
	static class Retry
	implements Runnable {
		final CurrentUserCallback outer;
		private final AjaxRequest request;

		Retry(CurrentUserCallback outer, AjaxRequest request) {
			this.outer = outer;
			this.request = request;
		}

		@Override
		public void run() {
			// The retry refreshes checkout details only if this request is still current and the user
			// is still logged in.
			if (this.request == this.outer.backendManager.currentUserRequest && this.outer.backendManager.accountModel.isSignedIn()) {
				this.outer.backendManager.refreshCheckoutDetails();
			}
		}
	}
}

// Stand-in for the PayPal Android SDK's PaymentActivity: finishes at once unpaid (RESULT_CANCELED), or with RESULT_OK and the confirmation a test handed to setNextConfirmation.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	private static PaymentConfirmation nextConfirmation;

	/** The next PaymentActivity returns this confirmation with RESULT_OK (once); null makes it answer unpaid. */
	public static void setNextConfirmation(PaymentConfirmation confirmation) {
		nextConfirmation = confirmation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Intent extras go unread here; the SDK's activity builds its payment screen from them.
		PaymentConfirmation confirmation = nextConfirmation;
		nextConfirmation = null;
		if (confirmation == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation));
		}
		finish();
	}
}

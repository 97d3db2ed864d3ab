// Stand-in for the PayPal Android SDK's PaymentConfirmation: the confirmation JSON a test hands in; its "response" part is the proof of payment.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {
	private final JSONObject confirmation;

	public PaymentConfirmation(JSONObject confirmation) {
		this.confirmation = confirmation;
	}

	/** The proof of payment (the confirmation's "response"), or null when there is none. */
	public Object a() {
		return confirmation.opt("response");
	}

	/** The confirmation as JSON. */
	public JSONObject b() {
		return confirmation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(confirmation.toString());
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		@Override
		public PaymentConfirmation createFromParcel(Parcel source) {
			try {
				return new PaymentConfirmation(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}

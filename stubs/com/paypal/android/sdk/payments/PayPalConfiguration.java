// Stand-in for the PayPal Android SDK's PayPalConfiguration: holds the e-mail to prefill; nothing is sent.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPalConfiguration implements Parcelable {
	private String defaultUserEmail;

	public PayPalConfiguration() {
	}

	/** Sets the e-mail the payment screen would prefill. */
	public PayPalConfiguration b(String defaultUserEmail) {
		this.defaultUserEmail = defaultUserEmail;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(defaultUserEmail);
	}

	public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {
		@Override
		public PayPalConfiguration createFromParcel(Parcel source) {
			return new PayPalConfiguration().b(source.readString());
		}

		@Override
		public PayPalConfiguration[] newArray(int size) {
			return new PayPalConfiguration[size];
		}
	};
}

/*
 * Serializable value object for a Facebook sign-in result: user names, user id, photo URL, email,
 * access token and its remaining lifetime. Every String passes through StringUtils.clean both in
 * the constructor and in each setter, so fields are stored only in cleaned form. asJson turns the
 * fields into a JSONObject under fixed key names, and debugString, also used by toString, joins
 * the profile fields with semicolons.
 */
package com.valrato.android.shopapp.ui.widgets;

import com.valrato.android.common.util.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectInfo implements Serializable {
	// members
	private String firstName, lastName, facebookUserId, photoUrl, email, token;
	/**
	 * Remaining token lifetime; the sign-in flow in FacebookUtils fills it in seconds, computed
	 * from the session's expiration date.
	 */
	private int tokenExpiresIn;

	// construct
	public FacebookConnectInfo(String firstName,
	                           String lastName,
	                           String facebookUserId,
	                           String photoUrl,
	                           String email,
	                           String token,
	                           int tokenExpiresIn) {
		this.firstName = StringUtils.clean(firstName);
		this.lastName = StringUtils.clean(lastName);
		this.facebookUserId = StringUtils.clean(facebookUserId);
		this.photoUrl = StringUtils.clean(photoUrl);
		this.email = StringUtils.clean(email);
		this.token = StringUtils.clean(token);
		this.tokenExpiresIn = tokenExpiresIn;
	}

	// getters + setters
	public JSONObject asJson() throws JSONException {
		final JSONObject result = new JSONObject();
		// Only email is normalized and escaped on its way out; the other fields are put as stored.
		// If any value is null, JSONObject.put removes that key instead of writing it.
		result.put("email", StringUtils.escape(StringUtils.normalize(this.email)));
		result.put("userID", this.facebookUserId);
		result.put("url", this.photoUrl);
		result.put("first_name", this.firstName);
		result.put("last_name", this.lastName);
		result.put("accessToken", this.token);
		result.put("expiresIn", this.tokenExpiresIn);
		return result;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = StringUtils.clean(firstName);
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = StringUtils.clean(lastName);
	}

	public String getFacebookUserId() {
		return this.facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = StringUtils.clean(facebookUserId);
	}

	public String getPhotoUrl() {
		return this.photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = StringUtils.clean(photoUrl);
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = StringUtils.clean(email);
	}

	public String debugString() {
		// Leaves out the token and its expiry.
		return this.firstName + ";" + this.lastName + ";" + this.email + ";" + this.photoUrl + ";" + this.facebookUserId;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = StringUtils.clean(token);
	}

	public int getTokenExpiresIn() {
		return this.tokenExpiresIn;
	}

	public void setTokenExpiresIn(int tokenExpiresIn) {
		this.tokenExpiresIn = tokenExpiresIn;
	}

	// overrides
	@Override
	public String toString() {
		return this.debugString();
	}
}

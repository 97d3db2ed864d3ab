// Stand-in for the Facebook Android SDK 3.x's Session: contacts no sign-in service; it opens only for the account a test handed to setTestAccount, else it fails as if the user declined.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class Session {
	private static Session activeSession;
	private static GraphUser testUser;
	private static String testAccessToken;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;
	GraphUser user;

	Session() {
	}

	/**
	 * Hands in the account the next session opens for: the Graph user as JSON (id, first_name,
	 * last_name, email, and optionally picture {"data":{"url":...}} for /me/picture) and its access
	 * token, valid for one hour. Null clears it.
	 */
	public static void setTestAccount(String graphUserJson, String accessToken) {
		try {
			testUser = graphUserJson == null ? null : new GraphUser(new JSONObject(graphUserJson));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		testAccessToken = accessToken;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** Reports OPENING, then OPENED with the handed-in account (used once), or CLOSED_LOGIN_FAILED. */
	public void openForRead(final OpenRequest openRequest) {
		final GraphUser account = testUser;
		final String token = testAccessToken;
		testUser = null;
		testAccessToken = null;
		state = SessionState.OPENING;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				openRequest.callback.call(Session.this, SessionState.OPENING, null);
				if (account != null) {
					user = account;
					accessToken = token;
					expirationDate = new Date(System.currentTimeMillis() + 3600 * 1000L);
					state = SessionState.OPENED;
					openRequest.callback.call(Session.this, state, null);
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
					openRequest.callback.call(Session.this, state, new Exception("User declined the log in"));
				}
			}
		});
	}

	/** No login activity is ever started, so no result is this session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		/**
		 * The application id and caching strategy are ignored; the SDK's builder keeps both for
		 * the session it builds.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Builder setTokenCachingStrategy(TokenCachingStrategy tokenCachingStrategy) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		/**
		 * Permissions are dropped here; the SDK asks the user for them at sign-in.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}
	}
}

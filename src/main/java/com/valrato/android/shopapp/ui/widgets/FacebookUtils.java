package com.valrato.android.shopapp.ui.widgets;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.context.GlobalContext;

import java.util.Arrays;

public class FacebookUtils {
	// interface
	public interface FacebookConnectSignInListener {
		public void onFacebookConnectSuccess(FacebookConnectInfo info);
		public void onFacebookConnectFailure(Throwable t);
	}

	/**
	 * Opens a new session asking for email, then sends the "me" and picture requests together.
	 * Success is reported once, after both have succeeded. Each failure, a declined or failed
	 * opening included, is reported on its own, so a listener may see more than one.
	 */
	public static void doFacebookConnectSignIn(final TwiceActivity twiceActivity,
	                                           final FacebookConnectSignInListener listener) {
		//
		// State to collect
		//

		final FacebookConnectInfo connectInfo = new FacebookConnectInfo(
				/*firstName*/null,
				/*lastName*/null,
				/*facebookUserId*/null,
				/*photoUrl*/null,
				/*email*/null,
				/*token*/null,
				/*tokenExpiresIn*/0);
		// Only successful callbacks increment it, so reaching 2 means both requests succeeded, in
		// whichever order they finished.
		final FacebookUtils.SynchronizedCounter synchronizedCounter = new FacebookUtils.SynchronizedCounter();

		//
		// Setup actions to occur, namely extracting data from email + photo Graph API calls
		//

		final Request.GraphUserCallback afterUserInfo = new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				try {
					if (response.getError() != null) {
						twiceActivity.showMessage(response.getError().getErrorMessage());
						listener.onFacebookConnectFailure(new Exception("Didn't complete FB API call: " + response.getError().getErrorMessage()));
					} else {
						// Milliseconds left until the session expires. For example, 3,600,000
						// becomes an expiresIn of 3600 seconds below.
						final long tokenExpiresInMillis = Session.getActiveSession().getExpirationDate().getTime() - System.currentTimeMillis();

						connectInfo.setFirstName(user.getFirstName());
						connectInfo.setLastName(user.getLastName());
						connectInfo.setFacebookUserId(user.getId());

						try {
							// getString throws when the key is absent; that case is expected and
							// leaves the email null.
							connectInfo.setEmail(user.getInnerJSONObject().getString("email"));
						} catch (Exception e) {
							AppLog.dumpExpectedThrowable(e);
							connectInfo.setEmail(null);
						}

						connectInfo.setToken(Session.getActiveSession().getAccessToken());
						connectInfo.setTokenExpiresIn((int) (tokenExpiresInMillis / 1000));

						// Check to call success
						if (synchronizedCounter.incrementAndGet() == 2)
							listener.onFacebookConnectSuccess(connectInfo);
					}
				} catch (Exception e) {
					listener.onFacebookConnectFailure(e);
				}
			}
		};

		// Photo request parameters
		final Bundle params = new Bundle();
		// With redirect false, the picture endpoint answers with JSON holding data.url, which
		// afterPhotoInfo reads, rather than with the image itself.
		params.putBoolean("redirect", false);
		params.putString("width", "50");
		params.putString("height", "50");
		params.putString("type", "normal");

		final Request.Callback afterPhotoInfo = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					// Any missing part of the reply (no graph object, no data, no url) throws and
					// is reported as a failure.
					connectInfo.setPhotoUrl(response.getGraphObject().getInnerJSONObject().getJSONObject("data").getString("url"));
					if (synchronizedCounter.incrementAndGet() == 2)
						listener.onFacebookConnectSuccess(connectInfo);
				} catch (Exception e) {
					listener.onFacebookConnectFailure(e);
				}
			}
		};

		final Session.StatusCallback statusCallback = new Session.StatusCallback() {
			boolean requestedMe = false;

			@Override
			public void call(Session session, SessionState state, Exception e) {
				if (e != null)
					listener.onFacebookConnectFailure(e);
				else if (session.isOpened() && !this.requestedMe) {
					// Only request user info once per sign-in
					this.requestedMe = true;

					try {
						Request.newMeRequest(session, afterUserInfo).executeAsync();
						new Request(session, "/me/picture", params, HttpMethod.GET, afterPhotoInfo).executeAsync();
					} catch (Exception e1) {
						listener.onFacebookConnectFailure(e1);
					}
				}
			}
		};

		// When SSO is skipped, an always-empty token cache is used as well
		final boolean shouldSkipFacebookSSO = GlobalContext.getInstance().shouldSkipFacebookSso();

		try {
			final Session.OpenRequest openRequest = new Session.OpenRequest(twiceActivity);

			// Disable single sign on
			if (shouldSkipFacebookSSO)
				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

			// Needed for the email field read in afterUserInfo.
			openRequest.setPermissions(Arrays.asList("email"));
			openRequest.setCallback(statusCallback);

			// Create, open
			final Session session = new Session.Builder(twiceActivity).setApplicationId(GlobalContext.getInstance().getFacebookAppId())
					.setTokenCachingStrategy(shouldSkipFacebookSSO ?
							                         new FacebookAlwaysEmptyCache() :
							                         new SharedPreferencesTokenCachingStrategy(twiceActivity.getApplicationContext()))
					.build();
			// Must be set before opening, because afterUserInfo reads the token and expiry through
			// Session.getActiveSession().
			Session.setActiveSession(session);
			session.openForRead(openRequest);
		} catch (Exception e) {
			listener.onFacebookConnectFailure(e);
		}
	}

	// helpers
	static class SynchronizedCounter {
		private int count = 0;
		public synchronized int incrementAndGet() {
			return ++this.count;
		}
	}
}

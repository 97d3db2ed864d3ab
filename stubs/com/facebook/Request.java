// Stand-in for the Facebook Android SDK 3.x's Request: contacts no Graph server; /me answers with the account handed to Session.setTestAccount, /me/picture with its "picture" field.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Callback callback;

	/**
	 * Parameters and HTTP method are dropped here; the SDK's Request sends them with the Graph
	 * call.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	/** Answers on the main thread, as the real request's callback runs there. */
	public void executeAsync() {
		// Returns nothing here, where the SDK's executeAsync returns the RequestAsyncTask that
		// runs the call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(answer());
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is not open"));
		}
		if ("/me".equals(graphPath)) {
			return new Response(session.user, null);
		}
		JSONObject picture = session.user.getInnerJSONObject().optJSONObject("picture");
		if ("/me/picture".equals(graphPath) && picture != null) {
			return new Response(new GraphObject(picture), null);
		}
		return new Response(null, new FacebookRequestError("No answer for " + graphPath));
	}

	public interface Callback {
		public void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}
}

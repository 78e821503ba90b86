// Stand-in for the Facebook Android SDK 3 Request: the "me" request answers StandInSettings.userId on the main looper when the session is open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (session != null && session.isOpened()) callback.onCompleted(StandInSettings.user(StandInSettings.userId), new Response(null));
			else callback.onCompleted(null, new Response(new FacebookException("Session is not open")));
		});
	}
}

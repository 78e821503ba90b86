// Stand-in for the Google Analytics v1 EasyTracker: the tracking calls only log; nothing is sent.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	/**
	 * Ignores the context, where the library reads its tracking settings from the app's resources
	 * through it.
	 */
	public void setContext(Context context) {
	}

	public void trackActivityStart(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void trackActivityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void trackActivityRetainNonConfigurationInstance() {
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}

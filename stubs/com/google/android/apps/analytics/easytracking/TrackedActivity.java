// Stand-in for the Google Analytics v1 EasyTracking TrackedActivity: a plain Activity (the app's subclasses call the tracker through Utils).
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}

// Stand-in for the Fiksu FiksuTrackingManager: initialize does nothing.
package com.fiksu.asotracking;

import android.app.Application;

public class FiksuTrackingManager {

	public static void initialize(Application application) {
	}
}

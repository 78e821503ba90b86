// Settings of the Facebook SDK stand-in: the user id, access token and friend ids that it answers (system properties or set by a test).
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StandInSettings {

	public static String userId = System.getProperty("facebook.userId", "100000000000001");
	public static String accessToken = System.getProperty("facebook.accessToken", "stand-in-token");
	public static List<String> friendIds = new ArrayList<String>(Arrays.asList(System.getProperty("facebook.friendIds", "100000000000002,100000000000003").split(",")));

	private StandInSettings() {
	}

	public static GraphUser user(final String id) {
		return () -> id;
	}
}

/*
 * Collects the string keys under which settings, session data, purchase state and profile fields
 * are stored and read, the name of the preference store, and two numeric age bounds. Most keys
 * equal their constant's name, but several do not, so code must read and write through the
 * constant rather than a literal.
 */
package com.priverex.android;

import android.os.Build;

public class PreferencesConstants {
	
	
	public static final String GOOGLE_ANALYTICS_APID = "GOOGLE_ANALYTICS_APID";

	public static final String MEDIALETS_APID = "MEDIALETS_APID";

	public static final String MIN_HEIGHT = "MIN_HEIGHT";
	public static final String MAX_HEIGHT = "MAX_HEIGHT";
	public static final String MAX_AGE = "MAX_AGE";
	public static final String MIN_AGE = "MIN_AGE";
	
	public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";
	
	public static final String INAPPBILLING = "INAPPBILLING";
	
	public static final String CHAT_MESSAGES_NUMBER = "CHAT_MESSAGES_NUMBER";
	public static final String CHAT_AUTO_EXIT = "CHAT_AUTO_EXIT";

	public static final String CHAT_AUTO_ENTER = "CHAT_AUTO_ENTER";
	
	public static final String FAKE_NOTIFICATION_DONE_PURCHASE_STATE = "FAKE_NOTIFICATION_DONE_PURCHASE_STATE";
	public static final String FAKE_NOTIFICATION_DONE_PROD_CHOOSE = "FAKE_NOTIFICATION_DONE_PROD_CHOOSE";
	public static final String FAKE_NOTIFICATION_DONE_TYPE = "FAKE_NOTIFICATION_DONE_TYPE";
	public static final String FAKE_NOTIFICATION_DONE_PAYLOAD = "FAKE_NOTIFICATION_DONE_PAYLOAD";
	
	public static final String ABSOLUTE_PROFILE_ID = "ABSOLUTE_PROFILE_ID";
	
	public static final String PAYLOAD = "PAYLOAD";
	
	public static final String RUN_MEDIA_SCANNER = "RUN_MEDIA_SCANNER";

	public static final String TARGET_GENDER = "TARGET_GENDER";
	public static final String GLOBAL_SEARCH = "GLOBAL_SEARCH";
	public static final String MAP_CREATED = "MAP_CREATED";
	/**
	 * The stored key puts the words in a different order from the constant name, here and on the
	 * next line, so a literal "ADVSEARCHLAT" would address a different entry.
	 */
	public static final String ADVSEARCHLAT = "LATITUDEADVSEARCH";
	public static final String ADVSEARCHLON = "LONGITUDEADVSEARCH";

	/**
	 * These three keys carry a trailing 2 that the constant names lack, as do OLDELAY, OLSAFETIME
	 * and OLSAFETIMEOK below; entries saved under the unsuffixed strings are not read through
	 * these constants.
	 */
	public static final String TIME_OF_LAST_ADD = "TIME_OF_LAST_ADD2";
	public static final String RESET_SAFE_PERIOD = "RESET_SAFE_PERIOD2";
	public static final String REMAINING_SAFE_PERIOD = "REMAINING_SAFE_PERIOD2";
	
	
	public static final String LAST_PRODUCT_CHOOSE = "LAST_PRODUCT_CHOOSE";

	public static final String FIRST_REQUEST_SOMADL_TRACKING_PERFORMED = "FIRST_REQUEST_SOMADL_TRACKING_PERFORMED";

	public static final String LAST_PURCHASE_DESCRIPTION = "LAST_PURCHASE_DESCRIPTION";
	public static final String LAST_PURCHASE_TYPE = "LAST_PURCHASE_TYPE";

	/**
	 * Build.VERSION.RELEASE is appended when the class loads, so this key and REVIEW_COUNTER
	 * change with the OS release string; after an OS update, values stored under the previous key
	 * are no longer found and read as absent.
	 */
	public static final String FIRST_ACCESS = "FIRST_ACCESS"+Build.VERSION.RELEASE;
	public static final String REVIEW_COUNTER = "REVIEW_COUNTER"+Build.VERSION.RELEASE;
	public static final String MAP_LAST_LAT = "MAP_LAST_LAT";
	public static final String MAP_LAST_LON = "MAP_LAST_LON";
	public static final String MAP_LAST_ZOOM = "MAP_LAST_ZOOM";
	/**
	 * Plain numeric limits, 18 and 100, unlike MIN_AGE and MAX_AGE above, which are key names
	 * rather than values.
	 */
	public static final int AGE_MIN_VALUE = 18;
	public static final int AGE_MAX_VALUE = 100;
	// profile basic info
	public static final String AGE = "AGE";
	public static final String ZODIAK = "ZODIAK";
	public static final String FOOD = "FOOD";
	public static final String FILM = "FILM";
	public static final String MUSIC = "MUSIC";
	public static final String TIPS = "TIPS";
	public static final String BOOKS = "BOOKS";
	public static final String LOOKING_FOR = "LOOKING_FOR";
	public static final String EYES = "EYES";
	public static final String FEELINGS = "FEELINGS";
	public static final String HAIR = "HAIR";
	public static final String MAYBE = "MAYBE";
	public static final String NO_WANT = "NO_WANT";
	public static final String PHOTO_GALLERY = "PHOTO_GALLERY";
	public static final String UNREAD_MESSAGES = "UNREAD_MESSAGES";
	public static final String LAST_ONLINE = "LAST_ONLINE";
	public static final String LAST_TIME_ONLINE = "LAST_TIME_ONLINE";
	public static final String SESSION_TOKEN_TIME_EXPIRING = "SESSION_TOKEN_TIME_EXPIRING";

	// preferences basic info
	public static final String MY_PREFERENCES = "FlirtMapPref";
	public static final String LOGIN = "LOGIN";
	public static final String PASSWORD = "PASSWORD";
	/**
	 * The stored key is SESSIONTOKEN without an underscore, unlike SESSION_TIME and
	 * SESSION_TOKEN_TIME_EXPIRING.
	 */
	public static final String SESSION_TOKEN = "SESSIONTOKEN";
	public static final String SESSION_TIME = "SESSION_TIME";
	public static final String OLDELAY = "OLDELAY2";
	public static final String OLSAFETIME = "OLSAFETIME2";
	public static final String OLSAFETIMEOK = "OLSAFETIMEOK2";
	public static final String GENDER = "GENDER";
	public static final String RANGE = "RANGE";
	public static final String SOUND = "SOUND";
	public static final String NOTIFICATION = "NOTIFICATION";
	public static final String DISTANCE = "DISTANCE";

}

/*
 * Holds a town, country, country code and id, and copies them to and from Intent extras under four
 * fixed keys.
 */
package com.priverex.android.registration;

import android.content.Intent;

public class MyLocation {

	public String country;
	public String countryCode;
	public int locationId;
	public String town;
	private static final String COUNTRY = "country";
	private static final String COUNTRY_CODE = "countryCode";
	private static final String LOCATION_ID = "locationId";
	private static final String TOWN = "town";

	@Override
	public String toString() {
		// Intent extras that are missing give null strings and an id of 0, so "" is returned. The
		// no-argument constructor gives empty strings and -1, so ", " is returned.
		if (town != null && country != null) {
			return String.format("%s, %s", town, country);
		} else {
			return "";
		}
	}

	public MyLocation() {
		country = "";
		countryCode = "";
		locationId = -1;
		town = "";
	}

	public MyLocation(Intent intent) {
		country = intent.getStringExtra(COUNTRY);
		countryCode = intent.getStringExtra(COUNTRY_CODE);
		locationId = intent.getIntExtra(LOCATION_ID, 0);
		town = intent.getStringExtra(TOWN);
	}

	public void putInIntent(Intent intent) {
		intent.putExtra(COUNTRY, country);
		intent.putExtra(COUNTRY_CODE, countryCode);
		intent.putExtra(LOCATION_ID, locationId);
		intent.putExtra(TOWN, town);
	}
}

/*
 * A process-wide singleton that holds one mutable Location. The constructor seeds it from the last
 * known fix of the GPS, then network, then passive provider, falling back to the profile's saved
 * coordinates or a 0.1/0.1 placeholder. Listener callbacks, started by requestUpdates, and
 * setLocationManually overwrite the coordinates in place on that same object, so any holder of the
 * reference sees them change. hasLocation stays false until one of those two paths stores a fix.
 */
package com.priverex.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHolder implements LocationListener {

	private static LocationHolder mLocationHolder;
	
	public Location location;
	
	private final long TEN_MINUTES = 10 * 60 * 1000;
	
	/**
	 * This Boolean indicates if the the system is tracking the user position.
	 * Remember to don't ask for position if this is not set to true
	 */
	private boolean mHasLocation;
	public Context mContext;

	private LocationHolder(Context context) {
		mContext = context.getApplicationContext();
		mHasLocation = false;
		LocationManager locManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getLastKnownLocation throws IllegalArgumentException for an unknown provider;
			// catching it lets the next provider be tried.
			location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if(location == null){
			try {
				location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if(location == null){
			try {
				location = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if(location == null){
				// In every constructor path mHasLocation remains false, even when a fix or the
				// profile coordinates were found.
				if(MyProfile.getInstance()!=null && MyProfile.getInstance().getProfile()!= null && MyProfile.getInstance().getProfile().location!=null){
					location = new Location(LocationManager.GPS_PROVIDER);
					location.setAltitude(0);
					location.setLongitude(MyProfile.getInstance().getProfile().location.getLongitude());
					location.setLatitude(MyProfile.getInstance().getProfile().location.getLatitude());
				}else{
					location = new Location(LocationManager.GPS_PROVIDER);
					location.setAltitude(0);
					// setLocationManually ignores a location within 0.2 of 0/0, so it never accepts
					// this placeholder as a real fix.
					location.setLongitude(0.1);
					location.setLatitude(0.1);
				}
			}
		}
	}
	
	/**
	 * Retrieve the LocationHolder singleton instance
	 */
	public static LocationHolder getInstance(Context context) {
		// Only the first call's context is used; later calls return the existing instance.
		if (mLocationHolder == null)
			mLocationHolder = new LocationHolder(context.getApplicationContext());
		return mLocationHolder;
	}
	
	/**
	 * Request user position updates
	 */
	public void requestUpdates() {
		// Removing this listener first keeps repeated calls from registering it twice.
		stopUpdates();
		
		LocationManager locManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 1000, this);
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 1000, this);
	}
	
	public void stopUpdates() {
		LocationManager locManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		locManager.removeUpdates(this);
	}

	/**
	 * Receive user position notification when position effectively changes
	 */
	@Override
	public void onLocationChanged(Location l) {
		// The lock is the location object itself, which is never reassigned after construction.
		// Only latitude, longitude and altitude are copied, not time, accuracy or provider.
		synchronized (location) {
			mHasLocation = true;
			location.setLatitude	(l.getLatitude	());
			location.setLongitude	(l.getLongitude	());
			location.setAltitude	(l.getAltitude	());
		}
	}
	
	public void setLocationManually(Location l) {
		synchronized (location) {
			// A location within 0.2 of 0/0 (the placeholder, or none known) is ignored.
			if(Math.abs(l.getLatitude())>0.2 || Math.abs(l.getLongitude())>0.2){
				mHasLocation = true;
				location.setLatitude	(l.getLatitude	());
				location.setLongitude	(l.getLongitude	());
				location.setAltitude	(l.getAltitude	());
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	/**
	 * Reports whether a real update has been stored since construction.
	 */
	public boolean hasLocation() {
		return mHasLocation;
	}

}

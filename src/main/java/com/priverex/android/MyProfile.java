/*
 * A process-wide singleton for the signed-in user's profile data: one Profile, unread counts,
 * coins, registration date, preferences, gallery visibility and VIP info. refresh applies the full
 * profile JSON, makes sure a thumbnail is cached, passes the profile location to LocationHolder,
 * and calls the server for gallery visibility and, for VIP profiles, VIP info. miniRefresh updates
 * counters from a smaller JSON. resetProfile installs a new instance, so references taken earlier
 * from getInstance keep the old data.
 */
package com.priverex.android;

import android.content.Context;
import android.location.Location;

import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyProfile {
	private static MyProfile mMyProfile = new MyProfile();
	private Profile mProfile;
	public  Location locFromServer;
	private int mUnreadMessages = 0;
	public int totalCoins = 0;
	public Date registrationDate = null;
	public boolean mPush;
	public boolean mSounds;
	private volatile boolean mIsGalleryVisible = true;
	private int totUnreadNotif = 0;
	private VipInfo mVipInfo;
	private boolean isSubscribed = false;

	private MyProfile() {
		mProfile = new Profile();
	}

	/**
	 * Retrieve the MyProfile singleton instance
	 */
	public static MyProfile getInstance() {
		return mMyProfile;
	}

	public synchronized Profile getProfile() {
		return mProfile;
	}

	/**
	 * All steps share one catch, so a failure skips everything after it; for example, a missing
	 * "registrationDate" leaves the date unchanged and skips both network refreshes. Because those
	 * requests run while holding the instance lock, other synchronized accessors wait for them.
	 */
	public synchronized void refresh(JSONObject profile, Context mContext) {
		// 'Z' is matched as a literal, so the time zone is set to UTC explicitly.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");		
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			mProfile.refresh(profile);
			// The thumbnail is downloaded only when no cached copy is found.
			byte[] thumb = mProfile.getThumb(Utils.getExternalCacheDirWithReflection(mContext).getAbsolutePath());			
			if(thumb==null)
				mProfile.loadThumb(Utils.getExternalCacheDirWithReflection(mContext).getAbsolutePath(),mContext);
			mUnreadMessages = mProfile.totUnreadMessages;
			totalCoins = profile.getJSONObject("profile").getInt("totalCoins");
			// Ignored while the profile location is within 0.2 of 0/0.
			LocationHolder.getInstance(mContext).setLocationManually(mProfile.location);
			// The value must follow the form year-month-dayTHH:mm:ssZ and is read as UTC.
			this.registrationDate = sdf.parse(profile.getJSONObject("profile").getString("registrationDate"));
			refreshGalleryVisibility(mContext);
			if(mProfile.isVip())
				refreshVipInfo(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing "sounds" key leaves both flags unchanged; a missing "push" key leaves only push
	 * unchanged.
	 */
	public synchronized void refreshPreferences(JSONObject preferences) {
		try {
			mSounds = preferences.getBoolean("sounds");
			mPush	= preferences.getBoolean("push");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On failure the previous value is kept, which is true for a new instance. The field is
	 * volatile, so isGalleryVisible reads it without the lock.
	 */
	private synchronized void refreshGalleryVisibility(Context c)  {
		try {
			mIsGalleryVisible = Requests.doGALLERY_AUTH(c);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keys are applied in order, and those before a missing key are still updated.
	 */
	public synchronized void miniRefresh(JSONObject mini) {
		try {
			totUnreadNotif = mini.getInt("totUnreadNotif");
			isSubscribed   = mini.getBoolean("isSubscribed");
			mUnreadMessages= mini.getInt("totUnreadMessages"); 
			totalCoins	   = mini.getInt("totalCoins");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Any IO failure or null response sets mVipInfo to null rather than keeping the old value.
	 */
	public synchronized void refreshVipInfo(Context c)  {
		JSONObject json		= null;
		try { json = Requests.doVIP_INFORequest(c);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(json!=null)
			mVipInfo = new VipInfo(json);
		else
			mVipInfo = null;
	}

	public boolean isGalleryVisible() {
		return mIsGalleryVisible;
	}

	public VipInfo getVipInfo() {
		return mVipInfo;
	}

	public synchronized int getUnreadMessages() {
		return mUnreadMessages;
	}

	public synchronized int getTotalNotif() {
		return totUnreadNotif;
	}

	public boolean isSubscribed() {
		return isSubscribed;
	}

	public static void resetProfile() {
		mMyProfile = new MyProfile();
	}
}

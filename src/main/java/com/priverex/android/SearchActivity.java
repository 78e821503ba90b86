/*
 * Lets the user set distance, age and last-online sliders, stores them in the "FlirtMapPref"
 * preferences, and then either returns RESULT_OK for a basic search or opens advanced search.
 * Releasing a slider builds GetProfilesParams and asks ProfilesHolder for a matching count. The
 * count comes back through onProfilesHolderCountUpdate while this activity is registered as a
 * listener, between onResume and onPause. Advanced search needs a subscription. Without one, a
 * dialog offers PurchaseActivity or InAppBillingActivity, and advanced search is retried on return
 * if the profile is now subscribed. With no internet connection, onCreate returns before any view
 * is set up.
 */
package com.priverex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priverex.android.chat.ChatAlert;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.maps.MapObject;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.util.Vector;

public class SearchActivity extends TrackedActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, ProfilesHolder.OnProfilesHolderListener {

	/**
	 * Request code for AdvancedSearchActivity; the OK and KO constants are the result codes
	 * checked when it returns.
	 */
	private static final int ADVANCED_SEARCH = 140;
	public static final int ADVANCED_SEARCH_OK = 141;
	public static final int ADVANCED_SEARCH_KO = 142;
	
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;


	private SeekBar mDistanceBar;
	private SeekBar mAgeBar;
	private SeekBar mLastTimeOnLineBar;

	private Button mSearch;
	private Button mAdvancedSearch;
	
	private ProgressBar mPb;


	private TextView mProfilesCount;
	private ProfilesHolder mPh;
	
	private LocationHolder mLocationHolder;
	private ChatAlert mChatAlert;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_options);
		
		Utils.gasetContext(this);
		
		// Returning here leaves every view field and the preferences null, and the slider, click
		// and count callbacks dereference them without checks.
		if(!Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
			return;
		}

		mLocationHolder = LocationHolder.getInstance(getApplicationContext());
		
		mAdvancedSearch = (Button) findViewById(R.id.advanced_search);
		mAdvancedSearch.setOnClickListener(this);
		
		mDistanceBar = (SeekBar) findViewById(R.id.DistanceSeekBar);
		// Ranges are 0–150 for distance, 0–20 for age and 0–144 for last online; the stored values
		// are written back into these bars unchanged.
		mDistanceBar.setMax(150);
		mDistanceBar.setOnSeekBarChangeListener(this);
		mDistanceBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_drawable));

		mAgeBar = (SeekBar) findViewById(R.id.AgeSeekBar);
		mAgeBar.setMax(20);
		mAgeBar.setOnSeekBarChangeListener(this);
		mAgeBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));

		mLastTimeOnLineBar = (SeekBar) findViewById(R.id.LastOnLineSeekBar);
		mLastTimeOnLineBar.setMax(144);
		mLastTimeOnLineBar.setOnSeekBarChangeListener(this);
		mLastTimeOnLineBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));

		mSearch = (Button) findViewById(R.id.searchNowButton);
		mSearch.setOnClickListener(this);

		// These labels mark the ends of the last-online slider.
		TextView hours = (TextView) findViewById(R.id.TextView11);
		hours.setText(String.format("<24 %s", getResources().getString(R.string.hours)));
		
		TextView weeks = (TextView) findViewById(R.id.TextView12);
		weeks.setText(String.format(">1 %s", getResources().getString(R.string.week)));

		// The same file and keys are read by updatePreferencesData and written by setPreferences,
		// so the sliders reopen at the last committed values.
		mPreferences = getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();


		updatePreferencesData();

	}
	
	@Override
    protected void onStart() {
        super.onStart();
        Utils.gatrackActivityStart(this);
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
		Object x = super.onRetainNonConfigurationInstance();
        Utils.gatrackActivityRetainNonConfigurationInstance(this);
        return x;
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        Utils.gatrackActivityStop(this);
    }
	
	public void startActivity(Intent intent) {
        // Activities started through startActivity report back under Checks.FAKE_RESULT;
        // onActivityResult acts only on ADVANCED_SEARCH and FINISH_PURCHASE.
        startActivityForResult(intent, Checks.FAKE_RESULT);
	}
	
	/**
	 * Results with any other request code are ignored, and the superclass is not called.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		switch (requestCode) {
		
		case ADVANCED_SEARCH:
			// Success finishes this screen with PICK_PROFILES_FROM_ADVANCED_SEARCH for the caller;
			// any other result leaves the user here.
			if(resultCode == ADVANCED_SEARCH_OK){
				setResult(MainActivity.PICK_PROFILES_FROM_ADVANCED_SEARCH);
				finish();
			}
			break;
		case PurchaseActivity.FINISH_PURCHASE:
			// The purchase screen's result code is not checked; only the profile's subscription
			// flag decides whether advanced search opens.
			if(MyProfile.getInstance().getProfile().isSubscribed){
				startAdvancedSearch();
			}
			break;
		}
	}

	
	private void startAdvancedSearch(){
		// The current slider values are committed before leaving, so they are restored when this
		// screen is next created.
		setPreferences();
		Intent intent = new Intent(this,AdvancedSearchActivity.class);
		startActivityForResult(intent, ADVANCED_SEARCH);
	}
	
	
	public void onPause() {
		
		super.onPause();
		// The listener is removed whenever onResume registered it, whatever the connection is now.
		if(mPh != null){
			mPh.removeOnProfilesHolderListener(this);
		}
		
		if(mChatAlert != null)
			mChatAlert.unbindChatService();
	}

	public void onResume() {

		super.onResume();
		
		if(!Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
		} else {
			// Registration here is undone in onPause; while registered, count updates arrive
			// through onProfilesHolderCountUpdate.
			mPh = ProfilesHolder.getInstance();
			mPh.addOnProfilesHolderListener(this);

			mProfilesCount = (TextView) findViewById(R.id.profilesCountTextView);
			mProfilesCount.setText("");

			mPb = (ProgressBar) findViewById(R.id.ProgressBar01);

			// mSearch is null if onCreate returned early while offline. Search stays disabled
			// until a slider is released or a check changes.
			if(mSearch != null)
				mSearch.setEnabled(false);
		}
		
		// Created even when offline, so onPause always has a chat alert to unbind.
		mChatAlert = new ChatAlert(this);
	} 

	private void updatePreferencesData(){

		// The getInt defaults apply on first use: 150 distance, 10 age and 144 last online, which
		// are the widest distance and last-online settings and the middle of the age range.
		mDistanceBar.setProgress(mPreferences.getInt("DISTANCE", 150));

		mAgeBar.setProgress(mPreferences.getInt("AGE", 10));

		mLastTimeOnLineBar.setProgress(mPreferences.getInt("LAST_TIME_ONLINE", 144));
	}


	/**
	 * Dragging alone does nothing; the profile count is requested only when the touch ends.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}


	public void onStartTrackingTouch(SeekBar seekBar) {
		

	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchNowButton:
			setPreferences();
			setResult(RESULT_OK);
			finish();
			break;

		case R.id.advanced_search:
			if(MyProfile.getInstance().getProfile().isSubscribed){
				startAdvancedSearch();
			}
			else
				showSubscriptionBuilder();
			break;

		default:
			break;
		}
	}
	
	
	private void showSubscriptionBuilder(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.flirtpass);
		builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final SearchActivity activity = this;
		builder.setPositiveButton(R.string.yes_thanks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!Checks.checkInAppBilling(activity)){
					Intent intent = new Intent(activity, PurchaseActivity.class);
					intent.putExtra("PURCHASE_TARGET", 1);
					activity.startActivityForResult(intent, PurchaseActivity.FINISH_PURCHASE);
				}
				else{
					Intent intent = new Intent(activity, InAppBillingActivity.class);
					intent.putExtra("PURCHASE_TYPE", 1);
					activity.startActivityForResult(intent, PurchaseActivity.FINISH_PURCHASE);

				}
			}
		});
		
		builder.setMessage(R.string.buy_subscription_for_advanced_search);
		builder.show();
	}


	private void setPreferences() {

		// Global search is always stored as true, matching the global flag used in the count
		// requests.
		mEditor.putBoolean("GLOBAL_SEARCH", true);

		mEditor.putInt("DISTANCE", mDistanceBar.getProgress());

		mEditor.putInt("AGE", mAgeBar.getProgress());
		
		mEditor.putInt("LAST_TIME_ONLINE", mLastTimeOnLineBar.getProgress());
		
		// commit writes synchronously, so the values are stored before finish or the next activity
		// starts.
		mEditor.commit();

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

		// The spinner replaces the count until onProfilesHolderCountUpdate hides it again.
		mPb.setVisibility(View.VISIBLE);
		mProfilesCount.setVisibility(View.GONE);
		
		GetProfilesParams Params = new GetProfilesParams(false);
		Params.age = mAgeBar.getProgress();
		Params.distance = mDistanceBar.getProgress();
		Params.lastonline = mLastTimeOnLineBar.getProgress();
		Params.global = true;
		Params.targetGender = WebSettings.getWebSettings().targetGender;
		
		// The location is read without a null check, so LocationHolder must already hold a fix.
		Location location = mLocationHolder.location;
		Params.lat = location.getLatitude();
		Params.lon = location.getLongitude();
		
		mSearch.setEnabled(true);
		
		// The returned tracker is not used.
		EasyTracker.getTracker();

		// Each slider sends its own analytics event; any other id sends none but still requests a
		// count.
		switch (seekBar.getId()) {
		case R.id.DistanceSeekBar:
			Utils.trackMedialetsEvent("people/search/distance_slider_changed",this);
			Utils.ganalyticsTrackPage("people/search/distance_slider_changed");
			break;
			
		case R.id.AgeSeekBar:
			Utils.trackMedialetsEvent("people/search/target_slider_changed",this);
			Utils.ganalyticsTrackPage("people/search/target_slider_changed");
			break;
			
		case R.id.LastOnLineSeekBar:
			Utils.trackMedialetsEvent("people/search/online_slider_changed",this);
			Utils.ganalyticsTrackPage("people/search/online_slider_changed");
			break;
		}
		
		// Every slider is sent, not just the one released, so the count reflects all three filters
		// together.
		mPh.updateProfilesCount(Params, getApplicationContext());

	}


	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// mPb is only set by an online onResume, so this check skips the request until then.
		// Unlike a slider release, this request does not set targetGender.
		if(mPb != null){
			mPb.setVisibility(View.VISIBLE);
			mProfilesCount.setVisibility(View.GONE);
			
			GetProfilesParams Params = new GetProfilesParams(false);
			Params.age = mAgeBar.getProgress();
			Params.distance = mDistanceBar.getProgress();
			Params.lastonline = mLastTimeOnLineBar.getProgress();
			Params.global = true;
			Location location = mLocationHolder.location;
			Params.lat = location.getLatitude();
			Params.lon = location.getLongitude();
			mSearch.setEnabled(true);
			mPh.updateProfilesCount(Params, getApplicationContext());
		}

	}

	/**
	 * Of the listener callbacks, only the count update is used here; the profile, friend, geo and
	 * thumbnail callbacks are deliberately empty.
	 */
	public void onProfilesHolderUpdate(Vector<Profile> profiles, long count) {
	}

	public void onProfilesHolderCountUpdate(long count) {

		mPb.setVisibility(View.GONE);
		// A count of 12 shows "12 " followed by the people_found string.
		mProfilesCount.setText(count + " " + getString(R.string.people_found));
		mProfilesCount.setVisibility(View.VISIBLE);

	}
	
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	public void onGetFriendsEnd(Vector<Profile> friend) {


	}

	public void onGetFriendsProgress(Vector<Profile> friend) {


	}

	public void onGeoProfilesHolderUpdate(long count, Vector<Vector<MapObject>> cluster, boolean verified) {

	}

	public void onProfileHolderProgres(Vector<Profile> residen) {
		

	}

	public void onStartGeoProfilesHolderUpdate() {
		

	}

	public void onProgressDownloadThumbGeoProfile(boolean all) {
		

	}

	public void onFinishedDownloadThumbGeoProfile(boolean all) {
		

	}
}

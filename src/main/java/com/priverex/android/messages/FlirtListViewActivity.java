/*
 * Lists the user's friends (flirts) so one can be picked, and hands the choice back to the caller
 * through setResult. Each resume clears the ProfileIconsAdapter and registers with the
 * ProfilesHolder singleton. It then asks the holder for friends; onGetFriendsProgress appends each
 * batch, and onGetFriendsEnd closes the progress dialog. An empty result shows a message that
 * finishes with result -1. Tapping a row finishes with RESULT_FIRST_USER plus the row id. onPause
 * unregisters and stops the adapter thread.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priverex.android.Profile;
import com.priverex.android.ProfileIconsAdapter;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.maps.MapObject;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.util.Vector;

public class FlirtListViewActivity extends TrackedActivity implements ProfilesHolder.OnProfilesHolderListener, AdapterView.OnItemClickListener {

	/**
	 * Holds this activity, so the holder callbacks can check isFinishing and build dialogs.
	 */
	private Context mContext;
	private Handler mHandler;

	private ListView mFlirtListView;
	private ProfileIconsAdapter mAdapter;
	private ProgressDialog mPd;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.gasetContext(this);

		mContext = this;
		mHandler = new Handler();

		setContentView(R.layout.geo_profiles_listview_layout);

		// Without a connection no views or adapter are set up. onResume sets them up once a
		// connection is available, and onPause checks mAdapter before touching it.
		if (!Checks.isInternetConnectionEnabled(this)) {
			Checks.checkConnection(this);
		} else {

			setUpList();

		}


	}

	private void setUpList() {
		mFlirtListView = (ListView) findViewById(R.id.GeoProfileListView);

		// The adapter receives this activity's Handler, the external cache directory path and the
		// application context.
		mAdapter = new ProfileIconsAdapter(getLayoutInflater(), R.layout.geoprofile_list_item_layout, false, mHandler, getResources(), Utils.getExternalCacheDirWithReflection(this).getAbsolutePath(), getApplicationContext());
		mFlirtListView.setAdapter(mAdapter);

		mFlirtListView.setOnItemClickListener(this);
		// Show progress dialog
		if(!isFinishing())
			mPd = ProgressDialog.show(this, "", getString(R.string.please_wait));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object o = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return o;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!Checks.isInternetConnectionEnabled(this)) {
			Checks.checkConnection(this);
		} else {

			// A list that onCreate skipped for lack of a connection is built here on the first
			// connected resume.
			if (mAdapter == null)
				setUpList();
			// The adapter is emptied before friends are fetched again, so each resume lists them
			// once.
			mAdapter.clear();
			// Registration comes before updateFriends so the progress and end callbacks reach this
			// activity.
			ProfilesHolder.getInstance().addOnProfilesHolderListener(this);
			ProfilesHolder.getInstance().updateFriends(getApplicationContext());
			// The adapter thread runs from here until stopThread in onPause.
			mAdapter.startThread();
		}	
	}

	@Override
	public void startActivity(Intent i) {
		startActivityForResult(i, Checks.FAKE_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mAdapter != null) {
			// Unregistering only when an adapter exists matches onResume, which registers only
			// after the adapter is built.
			ProfilesHolder.getInstance().removeOnProfilesHolderListener(this);
			mAdapter.stopThread();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is used as an index into the friends vector. A deleted profile is ignored, while
		// a null or empty friends list returns the id without any check. The result
		// is the id plus RESULT_FIRST_USER, so that the first friend is not read as a back press.
		if(ProfilesHolder.getInstance().getFriends() == null || 
			ProfilesHolder.getInstance().getFriends().isEmpty() || 
				!ProfilesHolder.getInstance().getFriends().elementAt((int)id).isDeleted){
			setResult(RESULT_FIRST_USER + (int)id);
			finish();
		}

	}

	/**
	 * Of the holder callbacks, only the friends ones are used here; the rest do nothing.
	 */
	@Override
	public void onStartGeoProfilesHolderUpdate() {}

	@Override
	public void onGeoProfilesHolderUpdate(long totCount, Vector<Vector<MapObject>> newObjectsVector, boolean clear) {}

	@Override
	public void onProfileHolderProgres(Vector<Profile> profiles) {}

	@Override
	public void onProgressDownloadThumbGeoProfile(boolean dirty) {}

	@Override
	public void onFinishedDownloadThumbGeoProfile(boolean dirty) {}

	@Override
	public void onProfilesHolderCountUpdate(long count) {}

	@Override
	public void onGetFriendsEnd(Vector<Profile> friend) {

		// Dismisses the dialog from setUpList unless the activity is already finishing.
		if(!((Activity)mContext).isFinishing())
			mPd.dismiss();

		if(friend == null || friend.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getString(R.string.you_have_no_flirts))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// -1 is RESULT_OK, apart from the picked results, which start at
					// RESULT_FIRST_USER (1) for id 0.
					setResult(-1);
					finish();
				}
			});
			AlertDialog alert = builder.create();
			// The popup sound plays even when the alert is not shown because the activity is
			// finishing.
			SoundsPlayer.getInstance(mContext).play(R.raw.dialog_popup,
					mContext);
			if(!isFinishing())
				alert.show();
		}

	}

	@Override
	public void onGetFriendsProgress(Vector<Profile> friends) {
		// The cast through the raw Vector lets a Profile batch be passed where Vector<MapObject>
		// is expected; the elements are not converted.
		mAdapter.addAll((Vector<MapObject>)(Vector)friends);

	}

	@Override
	public void onProfilesHolderUpdate(Vector<Profile> allFriends, long totCount) {}


}

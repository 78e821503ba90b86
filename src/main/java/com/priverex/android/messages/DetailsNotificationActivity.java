/*
 * Shows a list of notification details and opens the sender's profile when a row is tapped.
 * updateInterface reads the shared vector from MessagesHolder, sets the title from the TITLE extra
 * and builds a NotificationsAdapter, whose thumbnail downloader is started there. The "reload"
 * menu item runs a RetrieveNotificationsAsyncTask for the TYPE extra, and its
 * onRetrieveNotification callback rebuilds the list. onPause stops the thumbnail downloader,
 * unbinds the chat service and detaches this activity from a running task; onResume refreshes the
 * rows and restarts the downloader only if onPause had stopped it.
 */
package com.priverex.android.messages;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priverex.android.R;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.profile.ProfileActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.util.Vector;

public class DetailsNotificationActivity extends TrackedActivity implements AdapterView.OnItemClickListener, RetrieveNotificationsAsyncTask.OnRetrieveNotificationListener {

	/**
	 * Intent extra keys: TITLE becomes the title bar text, and TYPE is handed to the retrieval
	 * task when the list is reloaded.
	 */
	public static final String TITLE = "TITLE";
	public static final String TYPE = "TYPE";

	public static final String WHY_CODE = "WHY_CODE";
	public static final String WHY_ID = "WHY_ID";

	private String mTitle;
	private String mType;

	private Toast mToast;
	private ListView mNotificationListView;
	private TextView mTitleBar;

	/**
	 * After updateInterface this is the same Vector object held by MessagesHolder, so setting read
	 * in onItemClick changes the shared data too.
	 */
	private Vector<NotificationDetails> mNotif;
	private NotificationsAdapter mAdapter;
	/** Set when onPause stopped the thumbnail downloader, so onResume starts it again. */
	private boolean mThumbsStopped;

	private ChatAlert mChatAlert;

	private RetrieveNotificationsAsyncTask mRetrNotAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notifications_details_list);

		Utils.gasetContext(this);

		mTitle =  getIntent().getStringExtra(TITLE);
		mType =  getIntent().getStringExtra(TYPE);

		mTitleBar = (TextView) findViewById(R.id.TitleBarTextView);
		mNotificationListView = (ListView) findViewById(R.id.ListViewDetailsNotification);
		// A cache color hint of 0 is transparent, so the list background stays visible while
		// scrolling.
		mNotificationListView.setCacheColorHint(0);

		mNotificationListView.setOnItemClickListener(this);

		mNotif = new Vector<NotificationDetails>();

		updateInterface();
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
	public void onResume() {
		super.onResume();
		
		// mAdapter stays null while the holder's list was empty at every updateInterface.
		// notifyDataSetChanged redraws rows whose read flag was set before leaving to a profile.
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			if (mThumbsStopped)
				mAdapter.startThumbDownloader();
		}
		mThumbsStopped = false;
		
		// A new ChatAlert is created on every resume, because onPause unbinds the previous one's
		// chat service.
		mChatAlert = new ChatAlert(this);
	}

	@Override
	public void startActivity(Intent i) {
		// Every launch from this activity, the profile screen included, goes through
		// startActivityForResult with Checks.FAKE_RESULT; onActivityResult only passes the result
		// to super.
		startActivityForResult(i, Checks.FAKE_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mToast != null)
			mToast.cancel();


		if (mAdapter != null) {
			mAdapter.stopThumbDownloader();
			mThumbsStopped = true;
		}
		
		if(mChatAlert != null)
			mChatAlert.unbindChatService();

		// Removes the listener so a task that ends while paused does not rebuild the list; the
		// task reference itself is kept.
		if(mRetrNotAsyncTask != null)
			mRetrNotAsyncTask.removeOnRetrieveNotificationListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void updateInterface(){
		// Takes the holder's vector by reference rather than copying it.
		mNotif = MessagesHolder.getInstance(getApplicationContext()).mNotificationDetails;


		mTitleBar.setVisibility(View.VISIBLE);			
		if(mTitle != null)
			mTitleBar.setText(mTitle);

		// With no notifications a toast is shown and any earlier adapter stays on the list. mToast
		// is only created here, and onPause cancels it.
		if (mNotif.isEmpty()) {
			mToast = Toast.makeText(this, R.string.no_notifications, Toast.LENGTH_SHORT);
			Utils.showCustomizedToast(DetailsNotificationActivity.this, getString(R.string.no_notifications), Toast.LENGTH_SHORT);

		} else {
			// The old adapter's downloader is stopped before it is replaced, so only one
			// downloader runs.
			if (mAdapter != null)
				mAdapter.stopThumbDownloader();
			mAdapter = new NotificationsAdapter(getLayoutInflater(), mNotif, getResources(), this);
			mNotificationListView.setAdapter(mAdapter);
			mAdapter.startThumbDownloader();
		}

	}

	/*----------------- Options menu ----------------------*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu opens, so the menu is cleared first to keep
		// items from being added twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.notification_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reloadItem:
		{
			// The reload is done with mType; on completion onRetrieveNotification calls
			// updateInterface.
			mRetrNotAsyncTask = new RetrieveNotificationsAsyncTask(mType, this, null);
			mRetrNotAsyncTask.addOnRetrieveNotificationListener(this);
			mRetrNotAsyncTask.execute((Intent[]) null);
		}
		break;
		}
		// false is returned for every item, the reload item included.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The row id is cast to int and used as the index into mNotif; the row is marked read
		// before the profile opens.
		if(mNotif != null && !mNotif.isEmpty()){
			String abpid = mNotif.elementAt((int) arg3).senderId;
			mNotif.elementAt((int) arg3).read = true;
			Intent i = new Intent(this, ProfileActivity.class);
			i.putExtra("absoluteProfileId", abpid);
			startActivity(i);
		}
	}

	@Override
	public void onRetrieveNotification() {
		updateInterface();
		
		// Detaching and dropping the reference leaves onPause nothing to remove once a reload has
		// finished.
		if(mRetrNotAsyncTask != null)
			mRetrNotAsyncTask.removeOnRetrieveNotificationListener(this);
		
		mRetrNotAsyncTask = null;
	}

}

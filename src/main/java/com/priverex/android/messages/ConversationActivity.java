/*
 * Shows one message conversation with another profile, keeps it refreshed, and offers block,
 * follow, feedback, gift, reply and report actions on that profile. onCreate reads the
 * interlocutor id, nick, thumbnail and optional list position and mode from the intent, builds the
 * list adapter and starts a profile fetch. onResume registers with the shared MessagesHolder, asks
 * it to update the conversation and starts a thread that re-requests it about every four seconds.
 * The holder answers through onGetConversationMessagesHolderUpdate, which swaps the adapter rows
 * and restores scroll position, while onPause undoes what onResume set up. When launched with MODE
 * and INDEX, the Up and Down buttons step through a copy of one holder list, loading each sender's
 * profile and then that conversation.
 */
package com.priverex.android.messages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priverex.android.GiftCategoryDialog;
import com.priverex.android.Profile;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.profile.DoFollowAsyncTask;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONObject;

public class ConversationActivity extends TrackedActivity implements View.OnClickListener,
		MessagesHolder.OnMessagesHolderListener, FeedbackDialog.OnFeedbackListener {

	public static boolean dialogOpen;
	private TextView mHeaderYouAnd, mHeaderDetails, mHeaderIsDeleted;
	/**
	 * Vote counters in the header, filled from the loaded profile and adjusted locally by
	 * onFeedbackUpdated.
	 */
	private TextView PositiveCount , NegativeCount ;
	private ImageView PositiveImageView, NegativeImageView ;
	private Button mGiftBtn, mReplyBtn, mReportAbuse ;
	private ImageButton mUpBtn, mDownBtn;
	private View mFeedbackButton ;

	/**
	 * Identity of the other participant; UpdateLayout replaces the id and nick when Up or Down
	 * moves to another entry.
	 */
	private String mInterlocutorAPid, mInterlocutorNick, mInterlocutorThumbUrl;
	/**
	 * Shared progress dialog, created in onResume; Up/Down and the block tasks show it, and a
	 * profile load or a changed-size conversation update dismisses it. The refresher thread reads
	 * whether it is showing.
	 */
	private ProgressDialog mPd;
	/**
	 * Static guard set when the gift dialog is opened so repeated taps open only one; onCreate
	 * resets it to false.
	 */
	public static boolean giftsOpen ;
	private LayoutInflater mLayoutInflater; 
	private ListView mConversationContentListView;
	private ConversationAdapter mAdapter;
	public int mDeltaCoins;

	/**
	 * CANCELLED_CONVERSATION is the result code handed back to the caller after a successful
	 * delete.
	 */
	public static final int NORMAL_EXIT = 4 ;
	public static final int CANCELLED_CONVERSATION = 73 ;
	/**
	 * First visible row and its pixel offset, captured on every scroll and reapplied after each
	 * conversation update so a background refresh does not move the list.
	 */
	private int index, top;
	/**
	 * When true, setBottom re-pins the list to its last row; user actions set it, and the
	 * refresher clears it after each wait unless the progress dialog is showing, so periodic
	 * refreshes keep the user's scroll position.
	 */
	private boolean stackFromBottom;
	private Handler mHandler;
	/**
	 * resumeFromPhoto, when set, makes onResume reuse the holder's cached conversation instead of
	 * requesting a new one; isPhoto records whether picked media is treated as an image.
	 */
	private boolean isPhoto, mForceGetConversation, resumeFromPhoto;
	/**
	 * mIndex is the position in mOutConvers; mMode picks the holder list (0 all, 1 with photo, 2
	 * only gifts, 3 only replied). -1 in either means no list navigation, so Up/Down stay hidden.
	 */
	private int mIndex, mMode;
	private RefreshConversationTimerTask mRefresher;
	private MessagesHolder mMh;
	private Profile mInterlocutor;
	/**
	 * Monitor the refresher thread waits on; stopTimerRefresher notifies it so the thread wakes at
	 * once instead of after the full delay.
	 */
	private Object sync;
	/**
	 * Rows currently held by the adapter; its size is compared with each incoming update to choose
	 * between a full rebuild and an in-place replace.
	 */
	private Vector<Message> mConversation;
	/**
	 * Snapshot of one holder list taken in onResume and walked by Up/Down, so later holder changes
	 * do not shift the navigation order.
	 */
	private Vector<Message> mOutConvers;
	private ChatAlert mChatAlert;
	private FeedbackDialog feedbackDialog;

	/**
	 * The screen is built only when a connection exists; otherwise only the connection check runs
	 * and the views, adapter and holder stay null, which the null checks in onPause, onResume and
	 * the update callback cover.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_layout);
		
		Utils.gasetContext(this);
		
		// Created before the connection check so the monitor exists for any refresher thread
		// started later.
		sync = new Object();
		
		if ( !Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
		} else {

			mDownBtn = (ImageButton) findViewById(R.id.DownConvImageButton);
			mUpBtn = (ImageButton) findViewById(R.id.UpConvImageButton);
			
			giftsOpen = false ;
			stackFromBottom = true;
			mHandler = new Handler();
			mDeltaCoins = 0 ;
			mConversation = new Vector<Message>();
			mInterlocutorThumbUrl = getIntent().getStringExtra("thumbUrl");
			mInterlocutorAPid = getIntent().getStringExtra("absoluteProfileId");
			mInterlocutorNick = getIntent().getStringExtra("interlocutorNick");
			// Both extras default to -1 when the caller did not open this screen from a message
			// list.
			mIndex = getIntent().getIntExtra("INDEX", -1);
			mMode = getIntent().getIntExtra("MODE", -1);
			mLayoutInflater = getLayoutInflater();

			//INIT ADAPTER
			mConversationContentListView = (ListView) findViewById(R.id.ConversationListView);

			mAdapter = new ConversationAdapter(mLayoutInflater, this, mConversationContentListView, mInterlocutorThumbUrl);

			// Pins the empty list to the bottom before the adapter is attached, since
			// stackFromBottom was just set true.
			setBottom();
			mForceGetConversation = false;

			mConversationContentListView.setAdapter(mAdapter);
			mConversationContentListView.setCacheColorHint(0);
			mConversationContentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) { }

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Records scroll position on every scroll event; for example, row 12 scrolled
					// 30 px off the top gives index 12 and top -30.
					if (mConversationContentListView != null) {
						index = mConversationContentListView.getFirstVisiblePosition();
						View v = mConversationContentListView.getChildAt(0);
						// With no child view yet, the offset defaults to 0.
						top = (v == null) ? 0 : v.getTop();
					}
				}
			});

			mMh = MessagesHolder.getInstance(getApplicationContext());

			mHeaderYouAnd = (TextView) findViewById(R.id.YouAndTextView);
			mHeaderDetails = (TextView) findViewById(R.id.DetailsTextView);
			mHeaderDetails.setVisibility(View.INVISIBLE);
			mHeaderIsDeleted = (TextView) findViewById(R.id.isDeletedTextView);
			mHeaderIsDeleted.setVisibility(View.GONE);
			mGiftBtn = (Button) findViewById(R.id.ButtonGift);
			mReplyBtn = (Button) findViewById(R.id.ButtonReply);
			mReportAbuse = (Button) findViewById(R.id.ButtonAbuse);
			mFeedbackButton = findViewById(R.id.FeedBackButton);
			

			// Up/Down are wired only when both list extras were supplied.
			if (mMode != -1 && mIndex != -1) {
				mDownBtn.setVisibility(View.VISIBLE);
				mUpBtn.setVisibility(View.VISIBLE);
				mDownBtn.setOnClickListener(this);
				mUpBtn.setOnClickListener(this);
			}
			PositiveCount = (TextView)findViewById(R.id.PositiveTextView );
			NegativeCount = (TextView)findViewById(R.id.NegativeTextView );
			PositiveImageView = (ImageView) findViewById(R.id.PositiveImageView);
			NegativeImageView = (ImageView) findViewById(R.id.NegativeImageView);

			// Pagination false: the conversation itself is requested by onResume, so the profile
			// load must not request it again.
			new GetProfileAsyncTask(false).execute(mInterlocutorAPid);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object o =  super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return o;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reverses onResume: unregisters from the holder, stops the media downloaders and the
		// refresher thread, and unbinds the chat service, so no updates reach a paused screen.
		if (mMh != null) mMh.removeOnMessagesHolderListener(this);
		if( mAdapter != null ){
			mAdapter.stopMMSDownloader();
			mAdapter.stopGiftDownloader();
		}
		if (mRefresher != null) {
			mRefresher.stopTimerRefresher();
			// Nulled so the update callback and onResume know no refresher is running.
			mRefresher = null;
		}
		if (mChatAlert != null) mChatAlert.unbindChatService();
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( !Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
		} else {
			if (mMode != -1 && mIndex != -1) {
				switch (mMode){
				case 0 :
					// Builds a new Vector from the chosen holder list; mOutConvers is then
					// independent of later additions to that list.
					mOutConvers = new Vector<Message>(MessagesHolder.getInstance(getApplicationContext()).mAllMessages);
					Collections.copy(mOutConvers ,
							MessagesHolder.getInstance(getApplicationContext()).mAllMessages);
					break ;
				case 1 :
					mOutConvers = new Vector<Message>(MessagesHolder.getInstance(getApplicationContext()).mWithPhotoMessages);
					Collections.copy(mOutConvers ,
							MessagesHolder.getInstance(getApplicationContext()).mWithPhotoMessages);
					break ;
				case 2 :
					mOutConvers = new Vector<Message>(MessagesHolder.getInstance(getApplicationContext()).mOnlyGiftMessage);
					Collections.copy(mOutConvers ,
							MessagesHolder.getInstance(getApplicationContext()).mOnlyGiftMessage);
					break ;
				case 3 :
					mOutConvers = new Vector<Message>(MessagesHolder.getInstance(getApplicationContext()).mOnlyRepliedMessage);
					Collections.copy(mOutConvers ,
							MessagesHolder.getInstance(getApplicationContext()).mOnlyRepliedMessage);
					break ;
				}
				// Hides Up at the first entry and Down at the last.
				checkVisibilityButtonUpDown();
			}
			
			// mMh is null here when onCreate ran without a connection.
			if(mMh == null){
				mMh = MessagesHolder.getInstance(getApplicationContext());
			}
			mMh.addOnMessagesHolderListener(this);
			// A fresh progress dialog per resume; startPBFromDialog and the tasks rely on it being
			// non-null.
			mPd = new ProgressDialog(this);
			mPd.setMessage(getString(R.string.please_wait));

			if( mAdapter != null ){
				mAdapter.startMMSDownloader();
				mAdapter.startGiftDownloader();
			}

			// Returning from a photo flow reuses the holder's cached conversation rather than
			// requesting a new one, then clears the flag.
			if(resumeFromPhoto){
				mConversation = mMh.mConversation;
				
				if (mAdapter != null) {
					mAdapter.clear();
					mAdapter.addAll(mConversation);
				}
				resumeFromPhoto = false ;
			} else {
				stackFromBottom = true;
				// Results arrive asynchronously through onGetConversationMessagesHolderUpdate.
				mMh.updateConversation(mInterlocutorAPid, getApplicationContext());	
			}
			
			if (mRefresher != null) {
				mRefresher = null;
			}
			
			// A new thread every time, since a Java Thread can be started only once; onPause
			// already stopped the previous one.
			mRefresher = new RefreshConversationTimerTask();
			mRefresher.startTimerRefresher(); 
		}
		// Created on every resume, online or not; onPause unbinds it.
		mChatAlert = new ChatAlert(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Returning false hides the menu until the profile has loaded.
		if (mInterlocutor == null) {
			return false;
		}
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversation_option_menu, menu);
		if (mInterlocutor != null) {
			// knownType 4 is the value BlockUserAsyncTask stores after a block, so it selects
			// Unblock; any other value selects Block.
			if (mInterlocutor.knownType == 4) {
				menu.findItem(R.id.block).setVisible(false);
				menu.findItem(R.id.unblock).setVisible(true);
			} else {
				menu.findItem(R.id.block).setVisible(true);
				menu.findItem(R.id.unblock).setVisible(false);
			}
			if (mInterlocutor.isFollowed) {
				menu.findItem(R.id.unradar).setVisible(true);
				menu.findItem(R.id.radar).setVisible(false);
			} else {
				menu.findItem(R.id.unradar).setVisible(false);
				menu.findItem(R.id.radar).setVisible(true);
			}
			
			// A deleted profile keeps the items visible but disables all four.
			if (mInterlocutor.isDeleted) {
				menu.findItem(R.id.block).setEnabled(false);
				menu.findItem(R.id.unblock).setEnabled(false);
				menu.findItem(R.id.radar).setEnabled(false);
				menu.findItem(R.id.unradar).setEnabled(false);
			} else {
				menu.findItem(R.id.block).setEnabled(true);
				menu.findItem(R.id.unblock).setEnabled(true);
				menu.findItem(R.id.radar).setEnabled(true);
				menu.findItem(R.id.unradar).setEnabled(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Block, unblock and delete each ask for confirmation first; dialogs are shown only while the
	 * activity is not finishing. The method returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		AlertDialog alert;
		
		switch (item.getItemId()){
		case R.id.delete_conversation:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.you_want_delete_conversation))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// The dialog is dismissed before the delete task starts; the task finishes the
					// activity on success.
					new DeleteConversationAsyncTask().execute(mInterlocutorAPid);
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});			
			alert = builder.create();
			if (!isFinishing()){
				alert.show();
			}
			break;


		case R.id.block:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(getString(R.string.block))
			.setMessage(String.format(getString(R.string.are_you_sure_block), mInterlocutorNick))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					new BlockUserAsyncTask().execute((Void) null);
				}
			});
			builder1.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alert = builder1.create();
			if (!isFinishing()){
				alert.show();
			}
			break;

		case R.id.unblock:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getString(R.string.unblock))
			.setMessage(String.format(getString(R.string.alert_unblock_user), mInterlocutorNick))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					new UnBlockUserAsyncTask().execute((Void) null);
				}
			});
			builder2.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alert = builder2.create();
			if (!isFinishing()){
				alert.show();
			}
			break;

		// Both items route to follow, which chooses follow or unfollow wording from isFollowed.
		case R.id.radar:
		case R.id.unradar:
			follow();
			break;
		}

		return false ;
	}

	public void onClick(View v) {
		switch (v.getId()){

		case R.id.DownConvImageButton :
			// Moves only when a next entry exists. The refresher is stopped so it stops polling
			// the old interlocutor; the update callback starts a new one once mRefresher is null.
			// The list is cleared and the progress dialog shown until the new conversation
			// arrives.
			if ((mIndex + 1) < mOutConvers.size()) {
				stackFromBottom = true;
				mAdapter.stopMMSDownloader();
				mAdapter.stopGiftDownloader();
				mAdapter.clear();
				if (!isFinishing()){
					mPd.show();
				}
				if (mRefresher != null) {
					mRefresher.stopTimerRefresher();
					mRefresher = null;
				}

				mIndex ++;
				// Clears the new flag on the entry being opened, then loads that sender.
				mOutConvers.elementAt(mIndex).isNew = false;
				UpdateLayout(mOutConvers.elementAt(mIndex));
			}
			checkVisibilityButtonUpDown();
			break ;
			
		case R.id.UpConvImageButton :
			// Mirror of Down: moves only when mIndex - 1 is at least 0.
			if ((mIndex - 1) >= 0) {
				if (mRefresher != null) {
					mRefresher.stopTimerRefresher();
					mRefresher = null;
				}
				stackFromBottom = true;
				mAdapter.stopMMSDownloader();
				mAdapter.stopGiftDownloader();
				mAdapter.clear();
				if (!isFinishing()){
					mPd.show();
				}
				mIndex --;
				mOutConvers.elementAt(mIndex).isNew = false;
				UpdateLayout(mOutConvers.elementAt(mIndex));
			}
			checkVisibilityButtonUpDown();
			break ;
			
		case R.id.ButtonReply :
			// Sets stackFromBottom so the conversation update after sending scrolls to the newest
			// message.
			stackFromBottom = true;
			new SendMessageDialog(getLayoutInflater().inflate(R.layout.send_message_popup_layout, null),
							mConversationContentListView, mInterlocutorAPid,
							this, mInterlocutorNick
							);
			break ;

		case R.id.ButtonGift :
			// giftsOpen prevents a second gift dialog while one is open.
			if(!giftsOpen){
				giftsOpen = true;
				stackFromBottom = true;
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				new GiftCategoryDialog(li.inflate(R.layout.gift_category_layout, null),
						R.style.gift_category_dialog, this, 
						mInterlocutorAPid, mInterlocutorNick, true, "ConversationActivity"	);
			}
			break ;
			
		case R.id.ButtonAbuse :
			// Report screen receives the interlocutor id, nick and the PROFILE reference type.
			Intent i = new Intent(this, ReportAbuseActivity.class);
			i.putExtra("APID", mInterlocutorAPid);
			i.putExtra("NICKNAME", mInterlocutorNick);
			i.putExtra("REFERENCE_TYPE", "PROFILE");
			startActivity(i);
			break ;

		case R.id.FeedBackButton:
			// This activity listens for vote changes only while this dialog exists; the dismiss
			// listener removes it again.
			feedbackDialog = new FeedbackDialog(this, mInterlocutor);
			feedbackDialog.addOnFeedbackListener(this);
			feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					feedbackDialog.removeOnFeedbackListener(ConversationActivity.this);
				}
			});
			break;
		}
	}

	/**
	 * Does nothing when no profile is loaded. The dialog cannot be cancelled by back; Yes starts
	 * DoFollowAsyncTask with the profile and plays a click sound, No plays a different sound.
	 */
	private void follow() {
		AlertDialog.Builder builde = new AlertDialog.Builder(this);
		if (mInterlocutor != null) {
			if (!mInterlocutor.isFollowed) {
				builde.setMessage(getString(R.string.alert_follow, mInterlocutor.nickname));
			} else {
				builde.setMessage(getString(R.string.alert_unfollow, mInterlocutor.nickname));
			}
			builde.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					new DoFollowAsyncTask(ConversationActivity.this, mInterlocutor).execute(mInterlocutor.absoluteProfileId);
					SoundsPlayer.getInstance(ConversationActivity.this).play(R.raw.click_ok, ConversationActivity.this);
				}
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SoundsPlayer.getInstance(ConversationActivity.this).play(R.raw.click_generic, ConversationActivity.this);
					dialog.dismiss();
				}
			});
			AlertDialog alert1 = builde.create();
			if (!isFinishing()) {
				alert1.show();
			}
		}
	}

	/**
	 * Sets arrow visibility from mIndex and the list size. With 3 entries: mIndex 0 hides Up and
	 * shows Down, mIndex 2 shows Up and hides Down; with 1 entry both are hidden.
	 */
	private void checkVisibilityButtonUpDown() {
		if (mUpBtn != null) {
			if ( mIndex == 0){
				mUpBtn.setVisibility(View.INVISIBLE);
			}
			if ( mIndex > 0){
				mUpBtn.setVisibility(View.VISIBLE);
			}
		}
		if (mDownBtn != null  &&  mOutConvers != null)  {
			if ( mIndex == (mOutConvers.size() - 1) ){
				mDownBtn.setVisibility(View.INVISIBLE);
			}
			if ( mIndex < (mOutConvers.size() - 1) ){
				mDownBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Switches the interlocutor to the selected message's sender and loads that profile with
	 * pagination true, so the conversation is requested only after the profile arrives.
	 */
	private synchronized void UpdateLayout(Message elementAt) {

		mInterlocutorAPid = elementAt.senderAbsoluteProfileId;
		mInterlocutorNick = elementAt.nickname;
		new GetProfileAsyncTask(true).execute(mInterlocutorAPid);
		mForceGetConversation = true;
	}

	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void startActivity(Intent i) {
		// Every startActivity goes through startActivityForResult with Checks.FAKE_RESULT, so
		// onActivityResult runs when any launched screen returns.
		startActivityForResult(i, Checks.FAKE_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( !Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
		} else {
			// A returning screen's result code 2 triggers a profile refresh request; failures are
			// only printed.
			switch (resultCode){
			case 2 :
				try {
					Requests.doREFRESH_PROFILERequest(this);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break ;
			}

			String path;

			switch(requestCode){
			// Camera result: looks up the file path of the returned uri through the MediaStore
			// DATA column. Any failure, such as null data or a null cursor, falls back to a fixed
			// file under the external Pictures directory.
			case SendMessageDialog.TAKE_PICTURE_ACTIVITY :
				if(resultCode == RESULT_OK){
					try {
						Uri selectedImage = data.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor =
								getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						path = cursor.getString(columnIndex);
						cursor.close();
					} catch (Exception e) {
						path = Environment.getExternalStorageDirectory() + "/Pictures/MessagePhoto/" +
								"priverex_photo.jpg";
					}
					SendMessageDialog.setUIOnPhotoAcquired(path, true);	 
				}
				break ;
				
			// Gallery result: unsupported media leaves via break without updating the dialog. A
			// uri string containing ".jpg" or "/images/" counts as a photo; any other accepted uri
			// counts as video.
			case SendMessageDialog.ACTIVITY_SELECT_IMAGE_OR_VIDEO :
				if(resultCode == RESULT_OK){
					Uri selectedImage = data.getData();
					isPhoto = true;
					if(selectedImage != null){
						String selectedImagePath = selectedImage.toString();
						if (!Checks.isImageOrVideo(selectedImagePath, this)) {
							break ;
						}
						isPhoto = (selectedImagePath.contains(".jpg") || selectedImagePath.contains("/images/"));
					}

					String[] filePathColumn =
					{MediaStore.Images.Media.DATA};
					if(selectedImage != null){
						if( filePathColumn!= null){
							// The path is handed to the dialog only when the content resolver
							// returned a cursor.
							Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
							if(cursor  != null){
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								path = cursor.getString(columnIndex);
								cursor.close();
								SendMessageDialog.setUIOnPhotoAcquired(path, isPhoto);
							}
						}	
					}	
				}
				break ;
				
			// Video result: resolves the returned uri to a file path through Utils and hands it to
			// the dialog as not a photo.
			case SendMessageDialog.TAKE_VIDEO_ACTIVITY :
				if(resultCode == RESULT_OK){
					String selectedvideoPath = "";
					File vf = new File(selectedvideoPath);
					isPhoto = false;
					if(!vf.exists()){
						Uri selectedImage = data.getData();
						selectedvideoPath = Utils.getRealPathFromURI(selectedImage, this);
					}
					SendMessageDialog.setUIOnPhotoAcquired(selectedvideoPath, false);
				}
				break ;
			}
		}
	}

	@Override
	public void onGetAllMessagesHolderUpdate(Vector<Message> vector) {	}

	/**
	 * Accepts an update when no profile is loaded yet, when the id is null, or when the trimmed id
	 * matches the current interlocutor. Updates meant for other conversations, or arriving before
	 * the screen was set up, are ignored.
	 */
	@Override
	public void onGetConversationMessagesHolderUpdate(Vector<Message> conversation, String interlocutorApid) {
		if (mConversation == null) {
			return;
		}
		if (mInterlocutor == null || 
				(interlocutorApid == null || interlocutorApid.trim().equals(mInterlocutor.absoluteProfileId))) {
			if (mAdapter != null) {
				// Invalidated first so the list drops its views before the rows are replaced.
				mAdapter.notifyDataSetInvalidated();
			}

			// A changed message count rebuilds the adapter and restarts the media downloaders. An
			// equal count replaces the rows in place, and restarts the downloaders only when Up/Down
			// stopped them (mRefresher null).
			boolean mForceFullConversationUpdate = (mConversation.size() != conversation.size());
			if (mForceFullConversationUpdate)  {
				Log.e("Refresher", "UPDATE CONV");
				mConversation = conversation;
				if (!isFinishing()) {
					mPd.dismiss();
				}
				if (mAdapter == null) {
					mAdapter = new ConversationAdapter(mLayoutInflater, this, mConversationContentListView,
										mInterlocutorThumbUrl);
				}
				mAdapter.clear();
				mAdapter.mBlocked = true;
				mAdapter.addAll(mConversation);
				mAdapter.startMMSDownloader();
				mAdapter.startGiftDownloader();
			} else {
				mAdapter.clear();
				mConversation = conversation;
				mAdapter.addAll(mConversation);
				mAdapter.notifyDataSetChanged();
				if (mRefresher == null) {
					mAdapter.startMMSDownloader();
					mAdapter.startGiftDownloader();
				}
			}
			// Restores the scroll position recorded by the scroll listener; index 0 is skipped and
			// left to the default.
			if (index > 0) {
				mConversationContentListView.setSelectionFromTop(index, top);
			}
			
			// Re-pins to the bottom only if stackFromBottom is still true, so user actions and the
			// first load end on the newest message.
			setBottom();
			
			// Restarts polling after Up/Down or onPause cleared the refresher.
			if (mRefresher == null) {
				mRefresher = new RefreshConversationTimerTask();
				mRefresher.startTimerRefresher();
			}
		} else {
			Log.e("Refresher", "PRIMO RETURN");
		}
	}

	/**
	 * AbsListView only re-lays out when the stackFromBottom value changes, so toggling false then
	 * true forces a re-pin even when it is already true.
	 */
	public void setBottom() {
		if(stackFromBottom){
			mConversationContentListView.setStackFromBottom(false);
			mConversationContentListView.setStackFromBottom(true);
		}
	}


	/**
	 * This screen reacts only to conversation updates; the other holder lists are ignored here.
	 */
	public void onGetWithPhotoMessagesHolderUpdate(Vector<Message> vector) { }
	public void onGetOnlyRepliedMessagesHolderUpdate(Vector<Message> vector) { }
	public void onGetOnlyGiftMessagesHolderUpdate(Vector<Message> vector) { }

	/**
	 * Shows a modal progress dialog and asks the holder to reload the conversation, scrolled to
	 * the bottom. It runs only if onResume created mPd and the activity is not finishing; the new
	 * dialog replaces mPd so later dismiss calls close it.
	 */
	public void startPBFromDialog(){
		if (mPd != null && !isFinishing()){
			stackFromBottom = true;
			mForceGetConversation = true;
			mPd = ProgressDialog.show(this, "", getString(R.string.please_wait));
			MessagesHolder.getInstance(getApplicationContext()).updateConversation(mInterlocutorAPid, getApplicationContext());
		}
	}

	/**
	 * Deletes the conversation on the server using its own progress dialog, separate from the
	 * activity's mPd.
	 */
	public class DeleteConversationAsyncTask extends AsyncTask<String, Void, JSONObject> {
		private ProgressDialog mPd;
		protected void onPreExecute(){
			if (!isFinishing()) {
				mPd = ProgressDialog.show(ConversationActivity.this, "", "");
			}
		}
		protected JSONObject doInBackground(String... args){
			JSONObject res = null;
			try {
				res = Requests.doDELETE_CONVERSATIONRequest(args[0], getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return res;
		}
		/**
		 * An error handled by Utils.manageError keeps the screen open; otherwise, including a null
		 * result, the caller gets CANCELLED_CONVERSATION and the activity finishes.
		 */
		protected void onPostExecute(JSONObject result) {
			if (!isFinishing()) {
				mPd.dismiss();
			}
			if (result != null){
				if (Utils.manageError(result, ConversationActivity.this)) {
					return;
				}
			}
			setResult(CANCELLED_CONVERSATION);
			finish();
		}
	}


	/**
	 * Sends a BLOCK action for the interlocutor. mFailed is written in doInBackground and read in
	 * onPostExecute; AsyncTask makes the background result visible to the UI thread.
	 */
	private class BlockUserAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private boolean mFailed;

		protected void onPreExecute(){
			if (!isFinishing()) {
				mPd.show();
			}
		}
		protected JSONObject doInBackground(Void... params){
			JSONObject res = null;
			try {
				res = Requests.doDO_PROFILERequest("BLOCK", mInterlocutorAPid, getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mFailed = true;
			} catch (IOException e) {
				e.printStackTrace();
				mFailed = true;
			}
			return res;
		}
		protected void onPostExecute(JSONObject result) {
			if (!isFinishing()) {
				mPd.dismiss();
			}
			// Network failures show a toast and skip the state change.
			if (mFailed) {
				Utils.showCustomizedToast(ConversationActivity.this, getString(R.string.failed_try_again_later), 3000);
				return;
			}
			if (result != null){
				if (Utils.manageError(result, ConversationActivity.this)) {
					return;
				}
			}
			// knownType 4 makes the options menu offer Unblock next time; then the user is offered
			// a report form for the blocked profile.
			if (mInterlocutor != null) {
				mInterlocutor.knownType = 4;	
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
			builder.setTitle(getString(R.string.block));
			builder.setMessage(String.format(getString(R.string.you_have_blocked_want_report_abuse), mInterlocutorNick));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// open Report Abuse activity
					Intent i = new Intent(ConversationActivity.this, ReportAbuseActivity.class);
					i.putExtra("APID", mInterlocutorAPid);
					i.putExtra("NICKNAME", mInterlocutorNick);
					i.putExtra("REFERENCE_TYPE", "PROFILE");
					startActivity(i);
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			if (!isFinishing()){
				alert.show();
			}
		}
	}

	/**
	 * Sends a REMOVE action; on success knownType becomes 1 so the menu offers Block again.
	 */
	private class UnBlockUserAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private boolean mFailed;

		protected void onPreExecute(){
			if (!isFinishing()) {
				mPd.show();
			}
		}
		protected JSONObject doInBackground(Void[] args){
			JSONObject res = null;
			try {
				res = Requests.doDO_PROFILERequest("REMOVE", mInterlocutorAPid, getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mFailed = true;
			} catch (IOException e) {
				e.printStackTrace();
				mFailed = true;
			}
			return res;
		}
		protected void onPostExecute(JSONObject result) {
			if (!isFinishing()) {
				mPd.dismiss();
			}
			if (mFailed) {
				Utils.showCustomizedToast(ConversationActivity.this, getString(R.string.failed_try_again_later), 3000);
				return;
			}
			if (result != null){
				if (Utils.manageError(result, ConversationActivity.this)) {
					return;
				}
			}
			if (mInterlocutor != null) {
				mInterlocutor.knownType = 1;	
			}
		}
	}

	/**
	 * Loads the interlocutor's profile. mProfilePagination is true only after Up/Down, where the
	 * conversation must be requested once the new profile is known.
	 */
	private class GetProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {
		private boolean mProfilePagination;
		public GetProfileAsyncTask (boolean profilePagination) {
			mProfilePagination =   profilePagination;
		}
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				json = Requests.doGET_PROFILERequest(params[0], getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return json;
		}
		public void onPostExecute(JSONObject result){
			// A null result or a handled error leads to the connection check instead of updating
			// the header.
			if (result != null && !Utils.manageError(result, ConversationActivity.this)) {
				if (!isFinishing()) {
					mPd.dismiss();
				}
				mInterlocutor = new Profile(result);
				String thumb = mInterlocutor.thumbImageUrl;
				mAdapter.setThumbUrl(thumb);
				
				// A deleted profile disables reply, report, gift and feedback and shows the
				// deleted banner; otherwise the three action buttons are enabled and wired.
				if (mInterlocutor.isDeleted) {
					findViewById(R.id.ButtonReply).setEnabled(false);
					findViewById(R.id.ButtonAbuse).setEnabled(false);
					findViewById(R.id.ButtonGift).setEnabled(false);
					findViewById(R.id.FeedBackButton).setEnabled(false);
					findViewById(R.id.FeedBackButton).setOnClickListener(null);
					mHeaderIsDeleted.setText(String.format(getString(R.string.profile_deleted), mInterlocutor.nickname));
					mHeaderIsDeleted.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ButtonReply).setEnabled(true);
					findViewById(R.id.ButtonReply).setOnClickListener(ConversationActivity.this);
					findViewById(R.id.ButtonAbuse).setEnabled(true);
					findViewById(R.id.ButtonAbuse).setOnClickListener(ConversationActivity.this);
					findViewById(R.id.ButtonGift).setEnabled(true);
					findViewById(R.id.ButtonGift).setOnClickListener(ConversationActivity.this);
					
					// Feedback starts disabled and is enabled only for role null, "null", "V", "*"
					// or "A"; the same condition below decides whether vote counts are shown or
					// blanked.
					findViewById(R.id.FeedBackButton).setEnabled(false);
					findViewById(R.id.FeedBackButton).setOnClickListener(null);
					if(mInterlocutor.role == null  ||
							(mInterlocutor.role.equals("null") || mInterlocutor.role.equals("V") ||
									mInterlocutor.role.equals("*") ||  mInterlocutor.role.equals("A"))){
						findViewById(R.id.FeedBackButton).setEnabled(true);
						findViewById(R.id.FeedBackButton).setOnClickListener(ConversationActivity.this);
					}	
					mHeaderIsDeleted.setVisibility(View.GONE);
				}
				
				mHeaderYouAnd.setText("");
				// The header uses mInterlocutorNick from the intent or the selected message, not
				// the profile's nickname.
				mHeaderYouAnd.append(getString(R.string.conversation_you_and) + " " + mInterlocutorNick);
				mHeaderDetails.setText(String.format(getString(R.string.xx_years_from_city),
						mInterlocutor.getAge(), mInterlocutor.city, mInterlocutor.country));
				mHeaderDetails.setVisibility(View.VISIBLE);
				if(mProfilePagination ){
					stackFromBottom=true;
					mMh.updateConversation(mInterlocutor.absoluteProfileId, getApplicationContext());
				}
				
				if(mInterlocutor.role == null || 
						(mInterlocutor.role.equals("null") || mInterlocutor.role.equals("V") ||
								mInterlocutor.role.equals("*") ||  mInterlocutor.role.equals("A"))){

					NegativeCount.setText(mInterlocutor.countNegativeVote+"");
					PositiveCount.setText(mInterlocutor.countPositiveVote+"");
				} else {
					NegativeCount.setText(" " );
					PositiveCount.setText(" " );
				}
				
				// Both icons are reset to their unselected images on each profile load.
				PositiveImageView.setImageResource(R.drawable.feedback_si) ;
				NegativeImageView.setImageResource(R.drawable.feedback_no) ;
				
			} else {
				Checks.checkConnection(ConversationActivity.this);
			}
		}
	}

	/**
	 * Applies a vote locally. Example: myVote 1, positive 5, negative 2, delta -1 gives negative
	 * 3, positive 4, myVote -1. A vote with no earlier opposite vote only increments; deltas other
	 * than -1 and 1 are ignored. mInterlocutor is non-null here because the feedback button is
	 * enabled only after a profile load.
	 */
	@Override
	public void onFeedbackUpdated(int deltaFeedbak) {
		switch (deltaFeedbak) {
		case -1:
			mInterlocutor.countNegativeVote++;
			if(mInterlocutor.myVote == 1)
				mInterlocutor.countPositiveVote--;
			NegativeCount.setText(mInterlocutor.countNegativeVote +"" );
			PositiveCount.setText(mInterlocutor.countPositiveVote +"" );
			PositiveImageView.setImageResource(R.drawable.feedback_si) ;
			NegativeImageView.setImageResource(R.drawable.feedback_sel_no) ;
			mInterlocutor.myVote = -1;
			break;
			
		case 1:
			mInterlocutor.countPositiveVote++;
			if(mInterlocutor.myVote == -1)
				mInterlocutor.countNegativeVote--;
			PositiveCount.setText(mInterlocutor.countPositiveVote +"" );
			NegativeCount.setText(mInterlocutor.countNegativeVote +"" );
			PositiveImageView.setImageResource(R.drawable.feedback_sel_si) ;
			NegativeImageView.setImageResource(R.drawable.feedback_no) ;
			mInterlocutor.myVote = 1;
			break;

		default:
			break;
		}
	}

	/**
	 * Polling thread. Each cycle waits up to DELAYREFRESH ms on sync or until notified, clears
	 * stackFromBottom unless the progress dialog is showing, stops if the flag is set, and
	 * otherwise posts an updateConversation call to the main thread.
	 */
	private class RefreshConversationTimerTask extends Thread {
		private long DELAYREFRESH = 4000 ;
		/**
		 * Private stop flag set by stopTimerRefresher; unrelated to Thread.interrupt.
		 */
		private boolean interrupted;

		public RefreshConversationTimerTask(){
			interrupted = false;	
		}

		public void run(){
			do {
				try {
					synchronized (sync){
						sync.wait(DELAYREFRESH);
					}
					if (mPd == null) {
						stackFromBottom = false ;
					} else if (!mPd.isShowing()) {
						stackFromBottom = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (interrupted) {
					break;
				}
				mHandler.post(new Runnable() {

					public void run() {
						// Rechecks the flag because a posted runnable can run after
						// stopTimerRefresher; a null or empty id skips the request.
						if (!interrupted && mInterlocutorAPid != null && !mInterlocutorAPid.equals("")) {
							MessagesHolder.getInstance(getApplicationContext()).updateConversation(mInterlocutorAPid, getApplicationContext());
						} 
					}		
				});
			} while (!interrupted);
		}

		/**
		 * Can be called once per instance, since a Thread cannot be restarted.
		 */
		public void startTimerRefresher() {
			start();
		}

		/**
		 * Sets the flag, then notifies so a thread blocked in wait exits without waiting out the
		 * delay.
		 */
		public void stopTimerRefresher() {
			interrupted = true;
			synchronized (sync){
				sync.notifyAll();
			}
		}
	}

	/**
	 * Plain holder for a recipient id, a message text and a result string.
	 */
	public static class SendMessagesParams {
		public String apid;
		public String msg;
		public String result;
	}
}

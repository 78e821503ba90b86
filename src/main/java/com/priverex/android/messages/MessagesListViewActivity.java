/*
 * Shows the user's message list in one of four filter modes (all, with photo, only gift, only
 * replied) by mirroring the vectors kept in the shared MessagesHolder. On each resume it rebuilds
 * the adapter and starts a one-shot mini refresh and a polling thread. It then either shows the
 * holder's cached lists or starts UpdateMessagesAsyncTask. That task's results come back through
 * the OnMessagesHolderListener callbacks, and each callback fills the adapter only when its list
 * matches the current mode. Header buttons and results from the notification screen move to other
 * screens, and finish() is overridden so that a plain close returns to MainActivity. Spam removal
 * runs as a count request, a confirmation dialog, then a delete request.
 */
package com.priverex.android.messages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priverex.android.CreditsActivity;
import com.priverex.android.LoginTask;
import com.priverex.android.MainActivity;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.WebSettings;
import com.priverex.android.WebSettingsLoader;
import com.priverex.android.WebSettingsLoaderListener;
import com.priverex.android.chat.ChatActivity;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.maps.MapsViewActivity;
import com.priverex.android.notifications.Notifier;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.json.JSONObject;

public class MessagesListViewActivity extends TrackedActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener, MessagesHolder.OnMessagesHolderListener, WebSettingsLoaderListener, LoginTask.OnLoginFinishedListener{
	
	private ListView mListMessages;
	private MessageAdapter mAdapter;
	/**
	 * After a holder callback or restoreMessages this refers to the holder's own vector rather
	 * than a separate copy, so marking a Message read here also changes the holder.
	 */
	private Vector<Message> mAllMessages;
	private Vector<Message> mWithPhotoMessage;
	private Vector<Message> mOnlyGiftMessage;
	private Vector<Message> mOnlyReplied;
	/**
	 * Editor for the "FlirtMapPref" preferences, where UNREAD_MESSAGES is kept; onItemClick and
	 * MiniRefreshAsyncTask recreate it lazily if it is null.
	 */
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mSp;
	private ProgressDialog mPd;
	private LinearLayout mFilterMenu;
	private LinearLayout mEditMenu;
	private Button mSelectAllMessages;
	private Button mMarkAsRead;
	private Button mDeleteMessage;
	private Button mFilterAllMessageButton;
	private Button mFilterOnlyRepliedMessageButton;
	private ChatAlert mChatAlert;
	
	/**
	 * Filter mode values stored in mMode; they select which vector fills the adapter, which list
	 * onItemClick indexes, and the filter bar background in setMode.
	 */
	public static final int WITH_PHOTO=1;
	public static final int ONLY_GIFT=2;
	public static final int ONLY_REPLIED=3;
	public static final int ALL=0;
	/**
	 * Request code whose result codes of RESULT_FIRST_USER and above carry a receiver offset for
	 * SendMessageToFlirtDialog; see onActivityResult.
	 */
	public static final int MESSAGE_TO_MYFLIRTS=7;
	/**
	 * Result codes that TotalNotificationActivity returns for FROM_NOTIFICATION_RESULT;
	 * onActivityResult maps each one to a filter switch or to another screen.
	 */
	public static final int FROM_NOTIFICATION_WITH_ALL = 655;
	public static final int FROM_NOTIFICATION_WITH_SENT = 654;
	public static final int FROM_NOTIFICATION_TO_PEOPLE = 656;
	public static final int FROM_NOTIFICATION_TO_MAPS = 657;
	public static final int FROM_NOTIFICATION_TO_MYPROF = 658;
	public static final int FROM_NOTIFICATION_TO_CHAT = 659;
	public static final int FROM_NOTIFICATION_RESULT = 37;
	public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
	private MessagesHolder mh;
	/**
	 * Button labels read once from the layout, so the unread suffix is always rebuilt from the
	 * base text instead of being appended again on every refresh.
	 */
	private String mFilterAllMessageButtonBaseText;
	private String mNotificationButtonBaseText;
	private Button mNotificationButton;
	/**
	 * Static, so the value is shared by every instance of this activity; onCreate resets it to
	 * ALL, and the polling thread reads it through getMode without locking.
	 */
	private static int mMode=0;
	private RefreshMessagesTimerTask mRefresher;
	/**
	 * Set by the polling thread before it refreshes the ALL list; onGetAllMessagesHolderUpdate
	 * reads it once to start a MiniRefreshAsyncTask and then clears it.
	 */
	private boolean fromRefresh;
	/**
	 * Read and reset by finish() to decide whether MainActivity is started with the ANIMATE_ENTRY
	 * extra.
	 */
	private boolean animateEntry;
	
	/**
	 * Monitor that the polling thread waits on between refreshes; stopTimerRefresher notifies it
	 * so the thread can leave its wait early.
	 */
	private Object sync;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The entry theme has to be set before super.onCreate inflates the window, or it would not
    	// apply.
    	if(getIntent().getBooleanExtra("ANIMATE_ENTRY", false)){
    		setTheme(R.style.Theme_EnterActivityTheme);
    	}
    	super.onCreate(savedInstanceState);
    	Utils.gasetContext(this);
        setContentView(R.layout.message_listview_layout);
        sync = new Object();
        // When there is no connection, only the connection check runs, and none of the views,
        // preferences or vectors below are set up in this call.
        if(!Checks.isInternetConnectionEnabled(this)){
        	Checks.checkConnection(this);
		}
		else{
	        setHeaderTabBarButton();
	        instantiateBottomEditBar();
	        fromRefresh=false;
	        animateEntry = false;
	        
	        mListMessages=(ListView)findViewById(R.id.MessageListView);
			mListMessages.setOnItemClickListener(this);
			mListMessages.setCacheColorHint(0);
			
			mSp=getSharedPreferences("FlirtMapPref", 0);
			mEditor=mSp.edit();
			
			mAllMessages = new Vector<Message>();
			mWithPhotoMessage= new Vector<Message>();
			mOnlyGiftMessage = new Vector<Message>();
			mOnlyReplied=new Vector<Message>();
			
			// Each new instance starts in ALL, whatever mode a previous instance left in the
			// static field.
			mMode=ALL;
		}
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}
	
	public Object	onRetainNonConfigurationInstance(){
		Object x = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return x;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}
    
    @Override
	public void onResume(){
		super.onResume();
		
		//Re-init the adapter in order to restart thumbnail downloader
		initComponents();
		// mStart marks when time in the current view began; onPause and the All/Sent buttons turn
		// the elapsed time into whole seconds for analytics.
		mStart=System.currentTimeMillis();
		// Without loaded web settings or a profile id, the list is not fetched here:
		// onWebSettingsLoaded may log in, and onLoginFinished then calls updateMessage.
		if(!WebSettings.getWebSettings().isInitialized || WebSettings.getWebSettings().absoluteProfileId==null){
			new WebSettingsLoader(this, this).execute((Void[]) null);
		}
		else{
			// 0 and 3 are the ALL and ONLY_REPLIED mode values; they choose which time-tracking
			// event is restarted.
			if(0==getMode()){
				Utils.trackMedialetsEventTimer(true, "message_inbox_time", this);
				mStart=System.currentTimeMillis();
			} else if(3==getMode()){
				Utils.trackMedialetsEventTimer(true, "message_sent_time", this);
				mStart=System.currentTimeMillis();
			}			
			// mh was set by initComponents just above. Cached holder lists are reused unless they
			// are empty or the activity was opened with FromNotificationInApp, and either of those
			// forces a network update.
			if(!mh.mAllMessages.isEmpty() && !getIntent().getBooleanExtra("FromNotificationInApp", false)){
				restoreMessages();
			}
			else{
				Checks.MyLog("force updatemessage");
				updateMessage();
			}
		}
		
		// A new ChatAlert is made on every resume; onPause unbinds its chat service.
		mChatAlert=new ChatAlert(this);	
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Elapsed time in whole seconds, so 125,400 ms since mStart gives 125, which is then cast
		// to int for the analytics event value.
		long delta=(System.currentTimeMillis()-mStart)/1000;
		if(0==getMode()){
			Utils.trackMedialetsEventTimer(false, "message_inbox_time", this);
			Utils.ganalyticsTrackEvent("message_inbox_time", "", "", (int)delta);
		} else if(3==getMode()){
			Utils.trackMedialetsEventTimer(false, "message_sent_time", this);
			Utils.ganalyticsTrackEvent("message_sent_time", "", "", (int)delta);
		}
		// Removing the listener keeps holder updates from reaching the list while the activity is
		// paused; initComponents registers it again on resume.
		if(MessagesHolder.getInstance(getApplicationContext())!=null)
			MessagesHolder.getInstance(getApplicationContext()).removeOnMessagesHolderListener(this);
		if(mAdapter!=null){
			mAdapter.stopThumbDownloader();
			mAdapter.stopGiftDownloader();
		}
		// A stopped Thread cannot be started again, so the reference is dropped and initComponents
		// builds a new refresher on the next resume.
		if(mRefresher!=null){
			mRefresher.stopTimerRefresher();
			mRefresher=null;
		}
		mChatAlert.unbindChatService();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void startActivity(Intent i){
		// Every launch from this activity, including the one inside finish(), goes through
		// startActivityForResult with Checks.FAKE_RESULT, so onActivityResult is called when the
		// launched screen returns.
		startActivityForResult(i, Checks.FAKE_RESULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// With no connection, results are not handled at all, including picked photos and
		// notification choices.
		if(!Checks.isInternetConnectionEnabled(this)){
        	Checks.checkConnection(this);
		}
		else{
			if(requestCode==FROM_NOTIFICATION_RESULT){//From TotalNotification Activity
				Intent inte;
				switch(resultCode){
					case FROM_NOTIFICATION_TO_CHAT:
							inte=new Intent(getApplicationContext(), ChatActivity.class);
							inte.putExtra("ANIMATE_ENTRY", true);
							startActivity(inte);
							// finish(true) closes the activity directly and skips the overridden
							// finish(), which would also start MainActivity on top of the screen
							// just launched.
							finish(true);
						break;
					case FROM_NOTIFICATION_TO_MYPROF:
							inte=new Intent(getApplicationContext(), MainActivity.class);
							inte.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
							inte.putExtra("TOMYPROFILE", true);
							inte.putExtra("ANIMATE_ENTRY", true);
							startActivity(inte);
							finish(true);
						break;
					case FROM_NOTIFICATION_TO_MAPS:
							inte=new Intent(getApplicationContext(), MapsViewActivity.class);
							inte.putExtra("ANIMATE_ENTRY", true);
							startActivity(inte);
							finish(true);
						break;
					case FROM_NOTIFICATION_TO_PEOPLE:
							// The overridden finish() reads animateEntry and returns to
							// MainActivity with the entry animation.
							animateEntry = true;
							finish();
						break;
					case FROM_NOTIFICATION_WITH_ALL:
							setMode(ALL);
							// A non-empty cached list is shown at once; otherwise updateMessage
							// fetches it and the matching holder callback fills the adapter.
							if(mAllMessages!=null && !mAllMessages.isEmpty() && mAdapter!=null){
								mAdapter.clear();
								mAdapter.addAll(mAllMessages);
							} else{
								updateMessage();
							}
							if(mAdapter!=null)
								mAdapter.setAllSelected(false);
						break;
					case FROM_NOTIFICATION_WITH_SENT:	
							setMode(ONLY_REPLIED);
							if(mOnlyReplied!=null && !mOnlyReplied.isEmpty() && mAdapter!=null){
								mAdapter.clear();
								mAdapter.addAll(mOnlyReplied);
							} else{
								updateMessage();
							}
							if(mAdapter!=null)
								mAdapter.setAllSelected(false);
						break;
				}
			}
			else if(requestCode==MESSAGE_TO_MYFLIRTS && resultCode>=RESULT_FIRST_USER){		
				// Any popup already on screen is dismissed before a new one replaces the field.
				if(mFlirtMessagePopup!=null && mFlirtMessagePopup.isShowing()){
					mFlirtMessagePopup.dismiss();
				}
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
				mFlirtMessagePopup= new SendMessageToFlirtDialog(inflater.inflate(R.layout.send_message_flirt_popup, null), mListMessages, this);
				mFlirtMessagePopup.setFlirtReceiver(resultCode - RESULT_FIRST_USER);
				mFlirtMessagePopup.show();
				
			} else if(requestCode==MESSAGE_TO_MYFLIRTS && resultCode<=-1){
				if(mFlirtMessagePopup!=null && !isFinishing()) mFlirtMessagePopup.dismiss();
			} else if(resultCode==ConversationActivity.CANCELLED_CONVERSATION){
				updateMessage();
			} else if(requestCode==SendMessageToFlirtDialog.TAKE_PICTURE_ACTIVITY && resultCode==RESULT_OK){
				String picturePath = null;
				Cursor cursor = null;
				//ottengo il path della galleria
				try{
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					//ottengo il cursore
					cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					//ottengo l'indice del path della galleria
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					//prendiamo il path delle foto dalla galleria
					picturePath = cursor.getString(columnIndex);
				}
				//se non c'e l'applicazione n galleria scegliamo l'immagine dalla directory di sistema
				catch (Exception e) {
					// Any failure in the lookup, such as a null intent, URI or cursor, falls back
					// to this fixed file under external storage.
					picturePath=Environment.getExternalStorageDirectory()+"/Pictures/MessagePhoto/priverex_photo.jpg";
	            }
				finally {
					// The cursor is closed on both the success and the failure path.
					if(cursor!=null)
						cursor.close();
				}
				SendMessageToFlirtDialog.setUIOnPhotoAcquired(picturePath);
			    }
				
				else if(requestCode==SendMessageToFlirtDialog.ACTIVITY_SELECT_IMAGE && resultCode==RESULT_OK) {
				    String picturePath = null;
					//quando ho l'uri controllo intanto se l'estensione e' tra quelle valide
				    if(data.getData() != null){
				    	String pathImage = data.getData().toString();//prendo il path selezionato
				    	if(!Checks.isImage(pathImage,this))
				    		return;
				    	
					}
				    
				    //ottengo il path della galleria
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					//ottengo il cursore
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					// If the content resolver gives no cursor, the photo is not passed to the
					// dialog.
					if(cursor==null)
						return;
					cursor.moveToFirst();
					//ottengo l'indice del path della galleria
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					//prendiamo il path delle foto dalla galleria
					picturePath = cursor.getString(columnIndex);
					cursor.close();
					SendMessageToFlirtDialog.setUIOnPhotoAcquired(picturePath);
				}
			
		}
	}

	/**
	 * Compose dialog for sending a message; it is rebuilt from its layout each time it is opened
	 * from the menu or from a MESSAGE_TO_MYFLIRTS result.
	 */
	private SendMessageToFlirtDialog mFlirtMessagePopup;
	
	@Override
	public void onClick(View v) {
			switch(v.getId()){
			case R.id.CustomTitleBarImageView:	
				Intent inInfo= new Intent(getApplicationContext(), CreditsActivity.class);
				inInfo.putExtra("ANIMATE_ENTRY", true);
				startActivity(inInfo);
			break;
			case R.id.ProfileBtn:
				Intent in=new Intent(getApplicationContext(), MainActivity.class);
				in.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
				in.putExtra("TOMYPROFILE", true);
				in.putExtra("ANIMATE_ENTRY", true);
				startActivity(in);
				// The plain finish() is not used, because it would start MainActivity on top of
				// the profile screen just launched.
				finish(true);
				break;
			case R.id.ChatBtn:
				Intent inte=new Intent(getApplicationContext(), ChatActivity.class);
				inte.putExtra("ANIMATE_ENTRY", true);
				startActivity(inte);	
				finish(true);
				break;
			case R.id.LocateBtn:
				Intent i=new Intent(getApplicationContext(), MapsViewActivity.class);
				i.putExtra("ANIMATE_ENTRY", true);
				startActivity(i);
				finish(true);
				break;
			case R.id.AllBtn:
				animateEntry = true;
				finish();
				break;
			case R.id.SelectAllButton:
				// The label follows the boolean that setAllSelected() returns, so true shows
				// "deselect all"; with no adapter it falls back to "select all".
				if(mAdapter!=null && (mAdapter.setAllSelected()))
					mSelectAllMessages.setText(R.string.deselect_all);
				else
					mSelectAllMessages.setText(R.string.select_all_messages);
				break;
			case R.id.MarkAsReadButton:
				if(mAdapter!=null)
					mAdapter.markAsReadSelectedMessages();
				break;				
			case R.id.DeleteButton:
				if(mAdapter!=null)
					mAdapter.deleteSelectedMessages();
				break;
			
			case R.id.AllButton:
				setMode(ALL);
				
				if(mAllMessages!=null && !mAllMessages.isEmpty() && mAdapter!=null){
					mAdapter.clear();
					mAdapter.addAll(mAllMessages);
				} else{
					updateMessage();				
				}
				if(mAdapter!=null)
					mAdapter.setAllSelected(false);
				
				// Switching to the inbox restarts the inbox timer, stops the sent timer, reports
				// the seconds since mStart under message_sent_time, and then resets mStart.
				Utils.trackMedialetsEventTimer(true, "message_inbox_time", this);
				Utils.trackMedialetsEventTimer(false, "message_sent_time", this);
				
				Utils.ganalyticsTrackEvent("message_sent_time", "", "", (int)((System.currentTimeMillis()-mStart)/1000));
				mStart=System.currentTimeMillis();	
				break;
			case R.id.SentButton:	
				setMode(ONLY_REPLIED);
				if(mOnlyReplied!=null && !mOnlyReplied.isEmpty() && mAdapter!=null){
					mAdapter.clear();
					mAdapter.addAll(mOnlyReplied);
				} else{
					updateMessage();					
				}
				
				// Mirror of the All button: the inbox timer stops, the seconds since mStart are
				// reported under message_inbox_time, and the sent timer starts.
				Utils.trackMedialetsEventTimer(false, "message_inbox_time", this);
				Utils.trackMedialetsEventTimer(true, "message_sent_time", this);	
				
				Utils.ganalyticsTrackEvent("message_inbox_time", "", "", (int)((System.currentTimeMillis()-mStart)/1000));
				mStart=System.currentTimeMillis();
				
				if(mAdapter!=null)
					mAdapter.setAllSelected(false);
				break;
			case R.id.NotificationButton:
				Intent in1 = new Intent(this, TotalNotificationActivity.class);
				// The stored unread count is passed to the notification screen, and its result
				// comes back as FROM_NOTIFICATION_RESULT.
				SharedPreferences spTmp=getSharedPreferences("FlirtMapPref", 0);
				int totUnread=spTmp.getInt("UNREAD_MESSAGES", 0);
				in1.putExtra("UNREAD", totUnread);
				startActivityForResult(in1, FROM_NOTIFICATION_RESULT);
				break;
		}
	}
	
	@Override
	public void finish(){
		// Every plain finish, including the Back key and the All header button, returns to
		// MainActivity in tab-simulation mode; animateEntry is used once and then reset.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
		if(animateEntry){
			i.putExtra("ANIMATE_ENTRY", true);
			animateEntry = false;
		}
		startActivity(i);
		super.finish();
	}
	
	/**
	 * true closes the activity without starting MainActivity, and false uses the overriding
	 * finish() above.
	 */
	public void finish(boolean o){
		if(o)
			super.finish();
		else
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message_option_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The filter items follow the same pattern as the bottom buttons: set the mode, show the
		// cached vector or fetch it, then clear the selection. Every item, known or not, reports
		// the event as handled.
		switch (item.getItemId()) {
		case R.id.all_message:
			setMode(ALL);
			if(mAllMessages!=null && !mAllMessages.isEmpty() && mAdapter!=null){
				mAdapter.clear();
				mAdapter.addAll(mAllMessages);
			} else{
				updateMessage();
			}
			if(mAdapter!=null)
				mAdapter.setAllSelected(false);
			break;
		case R.id.with_pics:
			setMode(WITH_PHOTO);
			if(mWithPhotoMessage!=null && !mWithPhotoMessage.isEmpty() && mAdapter!=null){
				mAdapter.clear();
				mAdapter.addAll(mWithPhotoMessage);
			} else{
				updateMessage();
			}
			if(mAdapter!=null)
				mAdapter.setAllSelected(false);
			break;
		case R.id.new_message:
			LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			// The dialog is anchored to the message list, and any list selection is cleared.
			mFlirtMessagePopup= new SendMessageToFlirtDialog(inflater.inflate(R.layout.send_message_flirt_popup, null), mListMessages, this);
			if(mAdapter!=null){
				mAdapter.setAllSelected(false);
			}			
			break;
			case R.id.edit_message:
				if(mAdapter!=null){
					mAdapter.switchEditMode();
				}			
				break;
		
		case R.id.only_gift:
			setMode(ONLY_GIFT);
			if(mOnlyGiftMessage!=null && !mOnlyGiftMessage.isEmpty() && mAdapter!=null){
				mAdapter.clear();
				mAdapter.addAll(mOnlyGiftMessage);
			} else{
				updateMessage();
			}
			if(mAdapter!=null)
				mAdapter.setAllSelected(false);
			break;
			
			case R.id.delete_spam:
				// Only the spam count runs here; deletion waits for the user to confirm in the
				// dialog that NumberSpamAsyncTask shows.
				delteSpam();
				
				break;
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
		// The row id is used as an index into the vector of the current mode, and an id past its
		// end leaves m null, so the tap does nothing.
		Intent i=new Intent(getApplicationContext(), ConversationActivity.class);	
		Message m = null;
		switch(getMode()){
		case WITH_PHOTO:
			if(mWithPhotoMessage.size()>(int)id)
				m=mWithPhotoMessage.elementAt((int)id);
			break;
		case ONLY_GIFT:
			if(mOnlyGiftMessage.size()>(int)id)
				m=mOnlyGiftMessage.elementAt((int)id);
			break;
		case ONLY_REPLIED:
			if(mOnlyReplied.size()>(int)id)
				m=mOnlyReplied.elementAt((int)id);
			break;
		case ALL:
			if(mAllMessages.size()>(int)id)
				m=mAllMessages.elementAt((int)id);
			break;
			default:
				if(mAllMessages.size()>(int)id)
					m=mAllMessages.elementAt((int)id);
				break;
		}
		if(m!=null){
			// On the first open of a new message, the read state is copied to the other holder
			// lists and to the cached profiles, and the stored unread count goes down by one.
			if(m.isNew){
				m.isNew=false;
				syncModeReadedMessage(m.senderAbsoluteProfileId,getMode());
				syncProfilesReadedMessage(m.senderAbsoluteProfileId);
				if(mSp==null || mEditor==null){
					mSp=getSharedPreferences("FlirtMapPref", 0);
					mEditor=mSp.edit();
				}
				// The default of 1 makes a missing key end up as 0; a stored 3 becomes 2.
				int unread=mSp.getInt("UNREAD_MESSAGES", 1)-1;
				mEditor.putInt("UNREAD_MESSAGES",unread);
				mEditor.commit();
			}
			m.messageUnread=0;
			i.putExtra("thumbUrl", m.thumbnail);
			i.putExtra("absoluteProfileId", m.senderAbsoluteProfileId);
			i.putExtra("interlocutorNick", m.nickname);		
			// MODE and INDEX tell ConversationActivity which list and position the conversation
			// came from.
			i.putExtra("MODE", getMode());
			i.putExtra("INDEX",(int) id);
			// Request code 4 has no branch of its own in onActivityResult, but a
			// CANCELLED_CONVERSATION result from it triggers updateMessage.
			startActivityForResult(i, 4);
			// The new-message badge on the tapped row is hidden at once rather than waiting for
			// the adapter to redraw.
			arg1.findViewById(R.id.NewMessageImageView).setVisibility(View.INVISIBLE);
		}			
	}
	
	//Marks the sender's messages as read in the holder lists other than the current mode's
	private void syncModeReadedMessage(String aid, int mode){
		// Only the first message from the sender in each list is changed, because each loop breaks
		// on its first match. The current mode's own list is left out, since the caller has
		// already changed that Message, and a mode value outside the four does nothing.
		MessagesHolder mh=MessagesHolder.getInstance(this);
		switch(mode){
		case WITH_PHOTO:
			for(Message m:mh.mAllMessages){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mOnlyGiftMessage){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mOnlyRepliedMessage){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			break;
		case ONLY_GIFT:
			for(Message m:mh.mAllMessages){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mOnlyRepliedMessage){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mWithPhotoMessages){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			break;
		case ONLY_REPLIED:
			for(Message m:mh.mAllMessages){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mOnlyGiftMessage){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mWithPhotoMessages){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}		
			break;
		case ALL:
			for(Message m:mh.mOnlyRepliedMessage){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mWithPhotoMessages){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			for(Message m:mh.mOnlyGiftMessage){
				if(m.senderAbsoluteProfileId.equals(aid)){
					m.isNew=false;
					m.messageUnread=0;
					break;
				}
			}
			break;
		}
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
	    super.onConfigurationChanged(newConfig);
	}
	
	//handle back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of Back goes through the overridden finish() to MainActivity and returns
		// false. Repeated Back events and other keys get the default handling.
		boolean rv=true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	finish();
	    	rv = false;
	    } else {
	    	rv = super.onKeyDown(keyCode, event);
	    }
	    return rv;
	}
	
	private void instantiateBottomFilterBar(int unread, int notifications){
		// Views and base labels are looked up once; later calls only rewrite the label and check
		// whether it fits.
		if(mFilterMenu==null || mFilterAllMessageButton==null || mFilterOnlyRepliedMessageButton==null || mFilterAllMessageButtonBaseText==null){
			mFilterMenu=(LinearLayout)findViewById(R.id.FilterMessageLinearLayout);			
			mFilterAllMessageButton=(Button)findViewById(R.id.AllButton);
			mFilterAllMessageButton.setOnClickListener(this);
			mFilterOnlyRepliedMessageButton=(Button)findViewById(R.id.SentButton);
			mFilterOnlyRepliedMessageButton.setOnClickListener(this);
			mNotificationButton=(Button)findViewById(R.id.NotificationButton);
			mNotificationButton.setOnClickListener(this);
			mFilterAllMessageButtonBaseText=(String)mFilterAllMessageButton.getText();
			mNotificationButtonBaseText=(String)mNotificationButton.getText();
		}
		// A non-zero count is shown after the base label, so 3 unread gives "<base> (3)"; zero
		// restores the plain label.
		if(unread!=0)
			mFilterAllMessageButton.setText(mFilterAllMessageButtonBaseText+" ("+unread+")");
		else{
			mFilterAllMessageButton.setText(mFilterAllMessageButtonBaseText);
		}
		// The two filter buttons share the bar, so each label is measured against half the screen
		// width.
		int w=getWindowManager().getDefaultDisplay().getWidth()/2;
		// When both labels fit, the current text size is kept.
		if(mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText())<w && mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText())<w)
			return;
		
		findLongestText(w);
	}
	
	/**
	 * Finds the wider of the two labels, then shrinks both paints together one size step per loop
	 * until that label measures under w, so both buttons end with the same size. With w=240 and a
	 * label 250 wide at size 20, the first pass sets size 19 and measures again.
	 */
	private void findLongestText(int w) {
		int longerText;
		int longer;
		if((int)mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText()) >= (int)mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText())){
			longerText=(int)mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText());
			longer=1;
		}
		else{
			longerText=(int)mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText());
			longer=2;
		}
		
		while(longerText>=w){
			if(longer==1){
				int size=fitTextSize((int)mFilterAllMessageButton.getPaint().getTextSize(), longerText, w);
				mFilterAllMessageButton.getPaint().setTextSize(size);
				mFilterOnlyRepliedMessageButton.getPaint().setTextSize(size);
				longerText=(int)mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText());
			}else{
				int size=fitTextSize((int)mFilterOnlyRepliedMessageButton.getPaint().getTextSize(), longerText, w);
				mFilterOnlyRepliedMessageButton.getPaint().setTextSize(size);
				mFilterAllMessageButton.getPaint().setTextSize(size);
				longerText=(int)mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText());
			}				
		}
	}

	/**
	 * Returns one step smaller while text is at least max, otherwise the size unchanged;
	 * findLongestText calls it only while the text is too wide.
	 */
	private int fitTextSize(int currentSize, int text, int max){	
		if(text>=max){
			return currentSize-1;
		}
		return currentSize;		
	}

	/**
	 * The edit bar starts hidden; setVisibleEditMessageMenu shows or hides it later.
	 */
	private void instantiateBottomEditBar(){
		mEditMenu=(LinearLayout)findViewById(R.id.EditMessagesMenuLinearLayout);
		mEditMenu.setVisibility(View.GONE);		
		mSelectAllMessages=(Button)findViewById(R.id.SelectAllButton);
		mSelectAllMessages.setOnClickListener(this);
		mMarkAsRead=(Button)findViewById(R.id.MarkAsReadButton);
		mMarkAsRead.setOnClickListener(this);
		mDeleteMessage=(Button)findViewById(R.id.DeleteButton);
		mDeleteMessage.setOnClickListener(this);
	}
	
	/**
	 * Keeps the select-all label in step with a selection state passed in from outside this class.
	 */
	public void updateBottomBar(boolean allSelected){
		if(allSelected)
			mSelectAllMessages.setText(R.string.deselect_all);			
		else
			mSelectAllMessages.setText(R.string.select_all_messages);
	}
	
	public void setVisibleEditMessageMenu(boolean visible){
		// Builds the edit bar first if that has not happened yet, so a call before the bar exists
		// does not fail.
		if(mEditMenu==null)
			instantiateBottomEditBar();
		if(visible)
			mEditMenu.setVisibility(View.VISIBLE);
		else{
			mEditMenu.setVisibility(View.GONE);
		}		
	}
	
	private void setHeaderTabBarButton(){
		Button AllBtn = (Button) findViewById(R.id.AllBtn);
		AllBtn.setOnClickListener(this);
		Button profBtn = (Button) findViewById(R.id.ProfileBtn);
		profBtn.setOnClickListener(this);
		Button messBtn = (Button) findViewById(R.id.MessageBtn);
		// The messages tab gets the selected background and no click listener, since it is the
		// current screen.
		messBtn.setBackgroundResource(R.drawable.message_sel);
		Button locateBtn = (Button) findViewById(R.id.LocateBtn);
		locateBtn.setOnClickListener(this);
		Button chatBtn = (Button) findViewById(R.id.ChatBtn);
		chatBtn.setOnClickListener(this);
		ImageView info=(ImageView)findViewById(R.id.CustomTitleBarImageView);	
		info.setOnClickListener(this);
	}
	
	/**
	 * Only the bar background follows the mode: bar_one for ALL, bar_two for ONLY_REPLIED, and
	 * bar_three for the photo and gift modes.
	 */
	private synchronized void setMode(int mode){
		mMode=mode;
		if(mFilterMenu==null)
			mFilterMenu=(LinearLayout)findViewById(R.id.FilterMessageLinearLayout);
		switch(mMode){
			case ONLY_REPLIED:
				mFilterMenu.setBackgroundResource(R.drawable.bar_two);
				break;
			case ALL:
				mFilterMenu.setBackgroundResource(R.drawable.bar_one);
				break;
			default:
				mFilterMenu.setBackgroundResource(R.drawable.bar_three);
				break;
		}
			
	}
	
	private int getMode(){
		return mMode;
	}
	
	private void delteSpam(){
		new NumberSpamAsyncTask().execute((Void[])null);

	}
	
	private class DeleteSpamAsyncTask extends AsyncTask<Void, Void, Object>{
		/**
		 * Passed to the spam request as its action code.
		 */
		static final int DELETE_SPAM=1;
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			// The dialog is shown only while the activity is alive, and onPostExecute dismisses it
			// under the same condition.
			if(!isFinishing())	
				pd=ProgressDialog.show(MessagesListViewActivity.this, "", getString(R.string.please_wait));
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object res = null;
			try {
				res = Requests.doON_SPAMRequest(true, false, false, DELETE_SPAM , getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Object result){
			if(!isFinishing())
				pd.dismiss();
			
			// A JSONObject that Utils.manageError handles ends the flow with nothing more shown. A
			// count other than -1 shows the deleted total, and its OK button reloads the messages.
			// A null result after a network exception shows nothing.
			if(result!= null && result instanceof JSONObject && Utils.manageError((JSONObject)result, MessagesListViewActivity.this));
			else if(result!=null && result instanceof Integer && (Integer)result!=-1){
				AlertDialog.Builder builder = new AlertDialog.Builder(MessagesListViewActivity.this);
				builder.setMessage(String.format(getString(R.string.we_have_delete_spam), (Integer)result));
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						updateMessage();
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				if(!isFinishing())
					alert.show();
			}
		}		
	}
	
	/**
	 * Asks the server how many spam messages there are and shows a dialog; confirming starts
	 * DeleteSpamAsyncTask.
	 */
	private class NumberSpamAsyncTask extends AsyncTask<Void, Void, Object>{
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			if(!isFinishing())
				pd=ProgressDialog.show(MessagesListViewActivity.this, "", getString(R.string.please_wait));
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object rsp = null;
			try {
				rsp = Requests.doCOUNT_SPAMRequest(true, false, false, getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
		}
			return rsp;
		}
		
		@Override
		protected void onPostExecute(Object result){
			if(!isFinishing())
				pd.dismiss();
			
			if(result!= null && result instanceof JSONObject && Utils.manageError((JSONObject)result, MessagesListViewActivity.this));
			else{		
				// The following else belongs to the inner test, so an Integer of 0 or less shows
				// the no-spam dialog, while null or a JSONObject that manageError rejects shows
				// nothing.
				if(result!=null && result instanceof Integer)
					if((Integer)result>0){
						AlertDialog.Builder builder = new AlertDialog.Builder(MessagesListViewActivity.this);
						builder.setMessage(String.format(getString(R.string.we_will_delete_spam), (Integer)result));
						builder.setPositiveButton(getResources().getString(R.string.yes_delete), new DialogInterface.OnClickListener() {
				
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								new DeleteSpamAsyncTask().execute((Void[])null);
							}
						});
						builder.setNegativeButton(MessagesListViewActivity.this.getString(R.string.not_now), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();	
					if(!isFinishing())
						alert.show();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(MessagesListViewActivity.this);
					builder.setMessage(String.format(getString(R.string.no_spam), (Integer)result));
					builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					if(!isFinishing())
						alert.show();
				}
			}		
		}
	}
	
	/**
	 * Every call starts its own task, so calls made close together each fetch all four lists.
	 */
	public synchronized void updateMessage(){
		new UpdateMessagesAsyncTask().execute((Void[])null);
	}
	
	public class UpdateMessagesAsyncTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			// Any progress dialog already showing is replaced. It can be cancelled, and it is
			// otherwise closed by the holder callback for the current mode, since onPostExecute
			// does nothing.
			if(!isFinishing()){
				if(mPd!=null && mPd.isShowing())
					mPd.dismiss();			
				mPd=ProgressDialog.show(MessagesListViewActivity.this, "", getString(R.string.please_wait));
				mPd.setCancelable(true);
			}		
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			//Update all the lists
			MessagesHolder.getInstance(getApplicationContext()).updateAllMessages(getApplicationContext());
			MessagesHolder.getInstance(getApplicationContext()).updateMessagesWithPhoto(getApplicationContext());
			MessagesHolder.getInstance(getApplicationContext()).updateMessagesOnlyReplied(getApplicationContext());
			MessagesHolder.getInstance(getApplicationContext()).updateMessagesWithGift(getApplicationContext());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			//No thing needed here
		}
	}
	
	/**
	 * Clears the new-gift and new-message flags on the first matching profile in both the profiles
	 * and friends lists, so other screens stop showing this sender as new.
	 */
	private void syncProfilesReadedMessage(String aid) {
		Vector<Profile> p=null;
		Vector<Profile> f=null;
		
		if(ProfilesHolder.getInstance()!=null)
			p=ProfilesHolder.getInstance().getProfiles();
		if(p!=null && !p.isEmpty()){
			for(Profile pr:p){
				if(pr.absoluteProfileId!=null && pr.absoluteProfileId.equals(aid)){
					pr.pstatus.hasNewGift=false;
					pr.pstatus.hasNewMessage=false;
					break;
				}
			}
		}
			
		if(ProfilesHolder.getInstance()!=null)
			f=ProfilesHolder.getInstance().getFriends();
		if(f!=null && !f.isEmpty()){
			for(Profile pr:f){
				if(pr.pstatus!=null && pr.absoluteProfileId!=null && pr.absoluteProfileId.equals(aid)){
					pr.pstatus.hasNewGift=false;
					pr.pstatus.hasNewMessage=false;
					break;
				}
			}
		}	
	}

	public void onGetOnlyRepliedMessagesHolderUpdate(Vector<Message> message){
		// The holder's vector is stored instead of the argument, so the activity and the holder
		// share one list.
		mOnlyReplied=MessagesHolder.getInstance(getApplicationContext()).mOnlyRepliedMessage;
		
		if(getMode()==ONLY_REPLIED){
			if(mOnlyReplied.isEmpty()){
				Utils.showCustomizedToast(this, this.getString(R.string.you_have_no_messages), 6000);
			}
			if(mAdapter==null){
				mAdapter=new MessageAdapter(getLayoutInflater(),this, getResources());
				mAdapter.startThumbDownloader();
				mAdapter.startGiftDownloader();
				if(mListMessages==null){
					mListMessages=(ListView)findViewById(R.id.MessageListView);
					mListMessages.setOnItemClickListener(this);
					mListMessages.setCacheColorHint(0);
				}
				mListMessages.setAdapter(mAdapter);
			}
			// The adapter's contents are replaced, not appended to, and the progress dialog from
			// UpdateMessagesAsyncTask is closed.
			mAdapter.clear();
			mAdapter.addAll(mOnlyReplied);
			if(!isFinishing() && mPd!=null)
				mPd.dismiss();
		}
	}

	public void onGetWithPhotoMessagesHolderUpdate(Vector<Message> message){
		// The list is always stored, but the adapter changes only while the photo filter is
		// active.
		mWithPhotoMessage = MessagesHolder.getInstance(getApplicationContext()).mWithPhotoMessages;
		if(getMode()==WITH_PHOTO){
			if(mAdapter==null){
				mAdapter=new MessageAdapter(getLayoutInflater(),this, getResources());
				mAdapter.startThumbDownloader();
				mAdapter.startGiftDownloader();
				if(mListMessages==null){
					mListMessages=(ListView)findViewById(R.id.MessageListView);
					mListMessages.setOnItemClickListener(this);
					mListMessages.setCacheColorHint(0);
				}
				mListMessages.setAdapter(mAdapter);
			}
			mAdapter.clear();
			mAdapter.addAll(mWithPhotoMessage);
			if(!isFinishing() && mPd!=null)
				mPd.dismiss();
		}
	}

	@Override
	public void onGetAllMessagesHolderUpdate(Vector<Message> message){
		mAllMessages=MessagesHolder.getInstance(getApplicationContext()).mAllMessages;
		// Unlike the other callbacks, the empty-list toast here is shown in every mode.
		if(mAllMessages.isEmpty()){
			Utils.showCustomizedToast(this, this.getString(R.string.you_have_no_messages), 6000);
		}
			
		switch(getMode()){
		case ALL:
			// After a refresh by the polling thread, a mini refresh updates the unread label on
			// the filter bar; the flag is used once and then cleared.
			if(fromRefresh){
				new MiniRefreshAsyncTask().execute((Void[])null);
				fromRefresh=false;
			}
			if(mAdapter==null){
				mAdapter=new MessageAdapter(getLayoutInflater(),this, getResources());
				mAdapter.startThumbDownloader();
				mAdapter.startGiftDownloader();
				if(mListMessages==null){
					mListMessages=(ListView)findViewById(R.id.MessageListView);
					mListMessages.setOnItemClickListener(this);
					mListMessages.setCacheColorHint(0);
				}
				mListMessages.setAdapter(mAdapter);
			}
			mAdapter.clear();
			mAdapter.addAll(mAllMessages);
			if(!isFinishing() && mPd!=null)
				mPd.dismiss();
			break;
		}
	}

	@Override
	public void onGetOnlyGiftMessagesHolderUpdate(Vector<Message> message){
		// The list is always stored, but the adapter changes only while the gift filter is active.
		mOnlyGiftMessage = MessagesHolder.getInstance(getApplicationContext()).mOnlyGiftMessage;
		
		if(getMode()==ONLY_GIFT){
			if(mAdapter==null){
				mAdapter=new MessageAdapter(getLayoutInflater(),this, getResources());
				mAdapter.startThumbDownloader();
				mAdapter.startGiftDownloader();
				if(mListMessages==null){
					mListMessages=(ListView)findViewById(R.id.MessageListView);
					mListMessages.setOnItemClickListener(this);
					mListMessages.setCacheColorHint(0);
				}
				mListMessages.setAdapter(mAdapter);
			}
			mAdapter.clear();
			mAdapter.addAll(mOnlyGiftMessage);
			if(!isFinishing() && mPd!=null)
				mPd.dismiss();
		}
	}
	
	@Override
	public void onGetConversationMessagesHolderUpdate(Vector<Message> m,
			String InterlocutorApid) {
		//This callback is not needed here
	}

	private void initComponents(){		
		//Init mAdapter, and the thumb downloader.
			if(mAdapter==null)
				mAdapter=new MessageAdapter(getLayoutInflater(),this, getResources());
			// The adapter is reused across resumes, but both downloaders are restarted each time
			// because onPause stops them.
			mAdapter.startThumbDownloader();
			mAdapter.startGiftDownloader();
			if(mListMessages==null){
				mListMessages=(ListView)findViewById(R.id.MessageListView);
				mListMessages.setOnItemClickListener(this);
				mListMessages.setCacheColorHint(0);
			}
			mListMessages.setAdapter(mAdapter);
			// Updates the unread count and filter bar label, and MiniRefreshAsyncTask may start a
			// message update if the count went up.
			new MiniRefreshAsyncTask().execute((Void[])null);
			// Called with zeros so that the filter buttons and their base labels are looked up
			// before any count arrives.
			instantiateBottomFilterBar(0,0);
			// Each resume starts outside edit mode.
			if(mAdapter.isEditMode()){
				mAdapter.switchEditMode();
			}
			mh=MessagesHolder.getInstance(getApplicationContext());
			// Registered on every resume and removed in onPause, so the activity receives holder
			// updates only while it is in the foreground.
			mh.addOnMessagesHolderListener(this);	
			if(mRefresher!=null){
				mRefresher=null;
			}
			
			// A new thread is made on every resume, because onPause stopped the previous one and a
			// Thread cannot be started twice.
			mRefresher= new RefreshMessagesTimerTask();
			mRefresher.startTimerRefresher();
	}

	private void restoreMessages(){
		if(!Checks.isInternetConnectionEnabled(this)){
        	Checks.checkConnection(this);
		}
		else{
			if(mh!=null){
				// After a message has been sent, the holder's static flag forces a full update;
				// the cached lists below are shown while it runs.
				if(MessagesHolder.mNewMessageSent){
					updateMessage();
					MessagesHolder.mNewMessageSent=false;
				}			
				// The activity takes over the holder's vector references, skipping any that are
				// null.
				if(mh.mWithPhotoMessages!=null)
					mWithPhotoMessage=mh.mWithPhotoMessages;
				if(mh.mAllMessages!=null)
					mAllMessages=mh.mAllMessages;
				if(mh.mOnlyGiftMessage!=null)
					mOnlyGiftMessage=mh.mOnlyGiftMessage;
				if(mh.mOnlyRepliedMessage!=null)
					mOnlyReplied=mh.mOnlyRepliedMessage;
				if(mAdapter==null){
					mAdapter=new MessageAdapter(getLayoutInflater(),this, getResources());
					mAdapter.startThumbDownloader();
					mAdapter.startGiftDownloader();
					if(mListMessages==null){
						mListMessages=(ListView)findViewById(R.id.MessageListView);
						mListMessages.setOnItemClickListener(this);
					}
					mListMessages.setAdapter(mAdapter);
				}
				// A mode value outside the four shows the full list.
				switch(getMode()){
				case WITH_PHOTO:
					mAdapter.clear();
					mAdapter.addAll(mWithPhotoMessage);
					break;
				case ONLY_GIFT:
					mAdapter.clear();
					mAdapter.addAll(mOnlyGiftMessage);
					break;
				case ONLY_REPLIED:
					mAdapter.clear();
					mAdapter.addAll(mOnlyReplied);
					break;
				case ALL:
					mAdapter.clear();
					mAdapter.addAll(mAllMessages);
					break;
				default:
					mAdapter.clear();
					mAdapter.addAll(mAllMessages);
					break;
				}
			}
		}
	}
	
	private long mStart;
	
	private class MiniRefreshAsyncTask extends AsyncTask<Void, Void, Void>{
	
		@Override
		protected void onPostExecute(Void r) {
			// Runs after the network mini refresh and reads the counts that MyProfile holds at
			// that point. Exceptions in doInBackground are swallowed, so this step still runs.
			MyProfile mp = MyProfile.getInstance();
			int notif = mp.getTotalNotif();
			int lastUnreadMessages=mp.getUnreadMessages();
			if(mSp==null || mEditor==null){
				mSp=getSharedPreferences("FlirtMapPref", 0);
				mEditor=mSp.edit();
			}
			// The default of -1 means that on a first run any positive unread count triggers an
			// update. If the stored count is 2 and the profile now reports 4, the messages are
			// fetched; if both are 4, they are not.
			int prevUnreadMessage=mSp.getInt("UNREAD_MESSAGES",-1);
			if((lastUnreadMessages) > 0 && lastUnreadMessages>prevUnreadMessage){		
				updateMessage();
			}
			mEditor.putInt("UNREAD_MESSAGES", lastUnreadMessages);
			mEditor.commit();
			// With no unread messages left, all of the app's status-bar notifications are
			// cancelled.
			if(lastUnreadMessages==0){
				Notifier.getInstance(getApplicationContext()).cancellAllNotification();
			}
				
			instantiateBottomFilterBar(lastUnreadMessages,notif);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Requests.doMINI_REFRESH_PROFILERequest(MessagesListViewActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}		
	}
	
	/**
	 * Polling thread: it waits up to DELAYREFRESH ms on sync, runs a mini refresh, and when the
	 * unread count has changed since the last check it asks the holder to refresh only the current
	 * mode's list; the holder then notifies the listener callbacks.
	 */
	private class RefreshMessagesTimerTask extends Thread{
		
		private boolean interrupted;
		private int previousUnread;
		private long DELAYREFRESH=60000;
		
		RefreshMessagesTimerTask(){
			interrupted=false;
			// The baseline is taken when the thread is built, so the first poll updates the list
			// only if the count changed after that point.
			previousUnread=MyProfile.getInstance().getUnreadMessages();
		}
		
		public void run(){	
				do{
					try {
						// stopTimerRefresher's notifyAll can end this wait early, and interrupted
						// is checked straight after it so that stopping does not send one more
						// request.
						synchronized(sync){sync.wait(DELAYREFRESH);}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(interrupted)
						break;					
					try {
						Requests.doMINI_REFRESH_PROFILERequest(MessagesListViewActivity.this);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}	
					if(MyProfile.getInstance().getUnreadMessages()!=previousUnread){
						Checks.GeneralLog("REFRESH", "UPDATING");
						previousUnread=MyProfile.getInstance().getUnreadMessages();
						switch(getMode()){
							case ALL:
								// The flag is set before the update, so the resulting ALL callback
								// also runs a mini refresh.
								fromRefresh=true;
								MessagesHolder.getInstance(getApplicationContext()).updateAllMessages(getApplicationContext());
								break;
							case WITH_PHOTO:
								MessagesHolder.getInstance(getApplicationContext()).updateMessagesWithPhoto(getApplicationContext());
								break;
							case ONLY_GIFT:
								MessagesHolder.getInstance(getApplicationContext()).updateMessagesWithGift(getApplicationContext());
								break;
							case ONLY_REPLIED:
								MessagesHolder.getInstance(getApplicationContext()).updateMessagesOnlyReplied(getApplicationContext());
								break;
						}
					}
				}while(!interrupted);
			}
		/**
		 * Must be called only once per instance, because a Thread cannot be started twice.
		 */
		public void startTimerRefresher(){
			start();
		}
		
		/**
		 * Sets the flag before notifying, so the thread sees it as soon as it wakes.
		 */
		public void stopTimerRefresher(){
			interrupted=true;
			synchronized(sync){sync.notifyAll();}
		}
		
	}

	
	
	/*WebSettings Call Backs*/
	@Override
	public void onWebSettingsLoaded(int errorCode) {
		// Only a positive error code starts a login; any other code leaves the list unloaded on
		// this path.
		if(errorCode>0)
			login();
	}
	
	/**
	 * Uses the stored credentials and skips the login when the username is null, empty, or the
	 * text "null".
	 */
	private void login(){
		SharedPreferences mPreferences=getSharedPreferences("FlirtMapPref", 0);
	    String username=mPreferences.getString("LOGIN", null);
	    String password=mPreferences.getString("PASSWORD", null);
	    if(username!=null && !username.equals("null") && !username.equals(""))
	    	new LoginTask(this, this).execute(username,password);
	}

	@Override
	public void onLoginFinished(int errorCode, String string) {
		// Messages are reloaded whatever error code the login reports.
		updateMessage();
	}
	
}

/*
 * Shows the user's notification categories as a list, loaded from the server each time the screen
 * resumes, along with a bottom filter bar and a header tab bar for moving between screens. On
 * resume, GetNotificationCounterAsncTask shows a progress dialog and fetches a JSON array of
 * category entries. It wraps each entry in a SingleNotification held in mNotification and sums
 * their counts into the Notifications button label. If any label is too wide, findLongestText
 * shrinks the shared text size, and then the list adapter is built. Tapping a row hands its type
 * and whyCode to RetrieveNotificationsAsyncTask, along with an intent for
 * DetailsNotificationActivity. The no-argument finish() always relaunches MainActivity first,
 * while finish(true) closes without it, so callers choose between them on purpose.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.priverex.android.CreditsActivity;
import com.priverex.android.MainActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.maps.MapsViewActivity;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the total notification to the user. 
 * From here the user can access the Details Notification Activity
 *
 */
public class TotalNotificationActivity extends TrackedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private NotificationListAdapter mAdapter;
	
	/**
	 * Category entries built from the server array; the list adapter is given this same vector,
	 * and onItemClick indexes into it.
	 */
	private Vector<SingleNotification> mNotification;
	private RetrieveNotificationsAsyncTask mRetryNotif;
	
	private Button mFilterAllMessageButton; //Button for All
	private Button mFilterOnlyRepliedMessageButton; //Button for Conversations
	private Button mNotificationButton; //Button for Notifications

	/**
	 * Label texts captured in onCreate, so a " (n)" count suffix can be reapplied to the original
	 * label instead of being appended again on every refresh.
	 */
	private String mFilterAllMessageButtonBaseText;
	private String mNotificationButtonBaseText;

	
	ProgressDialog mPd;  //Progress Dialog
	
	private ChatAlert mChatAlert;
	private String mCurrentWhyCodeItemSelected;
	
	private RefreshProfileAsyncTask mRefreshProfAsyncTask;
	
	
	/**
	 * When true, the next finish() adds ANIMATE_ENTRY to the MainActivity intent; finish() resets
	 * it, so it applies only once.
	 */
	boolean animateEntry = false;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
 
        setContentView(R.layout.total_notification);
        animateEntry = false;
       
        Utils.gasetContext(this);
        setHeaderTabBarButton();
        
        mPd = new ProgressDialog(getApplicationContext());
        // When offline, the list, the vector and the filter buttons are never looked up, so they
        // stay null; instantiateBottomFilterBar looks the buttons up again for this reason.
        if (!Checks.isInternetConnectionEnabled(this)) {
			Checks.checkConnection(this);
		} else {
			mListView = (ListView)findViewById(R.id.TotalNotificationListview);
			mListView.setCacheColorHint(0x00000000);
			mListView.setVisibility(View.GONE);

				
			mListView.setOnItemClickListener(this);

			mNotification = new Vector<SingleNotification>();
				

			mFilterAllMessageButton = (Button) findViewById(R.id.AllButton);
			mFilterAllMessageButton.setOnClickListener(this);

			mFilterOnlyRepliedMessageButton = (Button) findViewById(R.id.SentButton);
			mFilterOnlyRepliedMessageButton.setOnClickListener(this);
			
			mNotificationButton =  (Button) findViewById(R.id.NotificationButton);
			
			mFilterAllMessageButtonBaseText = (String)mFilterAllMessageButton.getText();
			mNotificationButtonBaseText = (String)mNotificationButton.getText();
		}
		// overridePendingTransition is reached through reflection on Activity; any failure, such
		// as the method not being found, is printed and ignored, so only the fade animation is
		// lost.
		try {
			Class<Activity> c = Activity.class;
			Class[] argTypes = new Class[]{ int.class, int.class };
			Object[] args = new Object[]{ android.R.anim.fade_in, android.R.anim.fade_out };
			Method method = c.getDeclaredMethod("overridePendingTransition", argTypes);
			method.invoke(this, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    @Override
    protected void onStart() {
	  super.onStart();
	  Utils.gatrackActivityStart(this);
	}

	@Override
    public Object onRetainNonConfigurationInstance() {
    	// Returns whatever the superclass retains, unchanged; the override exists only for the
    	// analytics call.
    	final Object nonConfigurationInstance = super.onRetainNonConfigurationInstance();
    	Utils.gatrackActivityRetainNonConfigurationInstance(this);
    	return nonConfigurationInstance;
    }

    @Override
    protected void onStop()
    {
       super.onStop();
       Utils.gatrackActivityStop(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();  
        // Stops the adapter's thread and unbinds the chat service; onResume builds a new adapter
        // and a new ChatAlert, so these pairs match across pause and resume.
        if(mAdapter != null)
        mAdapter.stopThread();
        if(mChatAlert !=null){
        	mChatAlert.unbindChatService();
        }
	}

    @Override
    public void onResume() {
        super.onResume();  
        Utils.trackMedialetsEventTimer(true, "message_notif_time", this);
    	EasyTracker.getTracker();
       
       if(mAdapter!=null)
      		mAdapter.clear();
        
       (new GetNotificationCounterAsncTask()).execute((Void)null);
	   mChatAlert = new ChatAlert(this);

	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	
	/*
	 * SET the buttons for the bottom tab (Chat, Profile, ecc.)
	 */
	private void setHeaderTabBarButton() {
		
		Button AllBtn = (Button)findViewById(R.id.AllBtn);
		AllBtn.setOnClickListener(this);
		
		Button ProfileButton = (Button)findViewById(R.id.ProfileBtn);
		ProfileButton.setOnClickListener(this);
		
		Button LocateBtn = (Button)findViewById(R.id.LocateBtn);
		LocateBtn.setOnClickListener(this);

		Button MessageBtn = (Button)findViewById(R.id.MessageBtn);
		MessageBtn.setBackgroundResource(R.drawable.message_sel);
		MessageBtn.setOnClickListener(this);
		
		Button ChatBtn = (Button)findViewById(R.id.ChatBtn);
		ChatBtn.setOnClickListener(this);
		
		ImageView creditsBtn = (ImageView)findViewById(R.id.CustomTitleBarImageView);
		creditsBtn.setOnClickListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#startActivity(android.content.Intent)
	 */
	@Override
	public void startActivity(Intent i) {
		super.startActivity(i);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(!Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
		}else{
			// Only result code 2 starts a background profile refresh; any other result is ignored.
			// When offline, the connection check runs instead.
			if (resultCode == 2) {
				mRefreshProfAsyncTask = new RefreshProfileAsyncTask();
				mRefreshProfAsyncTask.execute((Void)null);
			}  
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	 
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		Intent i;
		switch (view.getId()) {
			case R.id.ProfileBtn:
				
				i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
				i.putExtra("TOMYPROFILE", true);
				i.putExtra("ANIMATE_ENTRY", true);
				
				// finish(true) skips this class's finish(), so MainActivity is not started a
				// second time on top of the intent above.
				TotalNotificationActivity.this.startActivity(i);
				finish(true);
				break;
			case R.id.ChatBtn:
				// The result code tells the calling list screen to switch to chat; finish() then
				// also starts MainActivity.
				setResult(MessagesListViewActivity.FROM_NOTIFICATION_TO_CHAT);
				finish();
				break;
			case R.id.LocateBtn:
				i = new Intent(getApplicationContext(), MapsViewActivity.class);
				i.putExtra("ANIMATE_ENTRY", true);

				TotalNotificationActivity.this.startActivity(i);
				finish(true);
				break;
			case R.id.CustomTitleBarImageView:
				
				i = new Intent(getApplicationContext(), CreditsActivity.class);
				i.putExtra("ANIMATE_ENTRY", true);

				// The credits screen opens on top without finishing this one.
				TotalNotificationActivity.this.startActivity(i);
				break;
			case R.id.AllBtn:
				// Makes the following finish() add ANIMATE_ENTRY to the MainActivity intent.
				this.animateEntry = true;
				finish();
				break;
			case R.id.AllButton:
				//CALL After clicking "All"
				
				setResult(MessagesListViewActivity.FROM_NOTIFICATION_WITH_ALL);
				// The result code tells the caller which filter to show; closing directly avoids
				// starting MainActivity.
				finish(true);
				
				break;
			case R.id.SentButton:
				//CALL After clicking "Conversations"
				
				setResult(MessagesListViewActivity.FROM_NOTIFICATION_WITH_SENT);
	
				finish(true);

				
				break;
		}
	}
	
	/*
	 * Finish the activity
	 */
	public void finish() {
		// Every path through this method starts MainActivity before closing, including the back
		// key and the Chat and All tab buttons.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
		
		if(this.animateEntry){
			i.putExtra("ANIMATE_ENTRY", true);
			this.animateEntry = false;
		}

		TotalNotificationActivity.this.startActivity(i);
		super.finish(); 
	}
	
	/*
	 * Finishes directly when true, otherwise goes through finish()
	 */
	public void finish(boolean bool) {
		// true bypasses the MainActivity relaunch; false behaves exactly like finish().
		if(bool)
			super.finish();
		else
			finish(); 
	}
	
	/**
	 * Bottom filter bar filler
	 */
	private void instantiateBottomFilterBar(int messages, int notifications) {
		
		// Each button is looked up again if null, which happens when onCreate took the offline
		// branch.
		if(mFilterAllMessageButton == null){
			mFilterAllMessageButton = (Button) findViewById(R.id.AllButton);
			mFilterAllMessageButton.setOnClickListener(this);
		}
		if(mFilterOnlyRepliedMessageButton == null){
			mFilterOnlyRepliedMessageButton = (Button) findViewById(R.id.SentButton);
			mFilterOnlyRepliedMessageButton.setOnClickListener(this);
		}
		if(mNotificationButton==null){
			mNotificationButton = (Button) findViewById(R.id.NotificationButton);
			
		}
		 
		// The unread count comes from the launching intent's "UNREAD" extra and only ever adds a
		// suffix to the All label. The sole caller passes -1 for messages, so the reset below does
		// not fire.
		int totUnread = getIntent().getIntExtra("UNREAD",0);
		if(totUnread > 0)
			mFilterAllMessageButton.setText(mFilterAllMessageButtonBaseText+" (" +totUnread+")");

		if(messages == 0)
			mFilterAllMessageButton.setText(mFilterAllMessageButtonBaseText);
		
		if(notifications ==0)
			mNotificationButton.setText(mNotificationButtonBaseText);
		
		// Example: with a base text of "Notifications" and 5 unread, the label becomes
		// "Notifications (5)"; with 0, it goes back to the bare base text.
		if(notifications > 0)
			mNotificationButton.setText(mNotificationButtonBaseText+" ("+notifications+")");
		
		// Each of the three filter buttons is given a third of the display width; if any label
		// measures at least that much, all three are shrunk together.
		int w = this.getWindowManager().getDefaultDisplay().getWidth()/3;

		if(mNotificationButton.getPaint().measureText((String)mNotificationButton.getText())>=w ||
				mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText())>=w ||
				mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText())>=w){
			findLongestText( w);
		}

	}

	/**
	 * Picks the widest label. A tie between Notifications and All goes to Notifications, and
	 * Conversations wins only if strictly wider. The loop then lowers all three paints' text size
	 * by one unit per pass and re-measures only that chosen label until it fits. Example: w = 160
	 * and the label measures 170 at size 20; the size drops to 19, the label is measured again,
	 * and this repeats until it measures under 160.
	 */
	private void findLongestText(int w) {
		int winToBeChanged=0;
		int textToBeChanged=0;

		if((int)mNotificationButton.getPaint().measureText((String)mNotificationButton.getText())>=(int)mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText())){
			textToBeChanged = (int)mNotificationButton.getPaint().measureText((String)mNotificationButton.getText());
			winToBeChanged = 3;
		}
		else{
			textToBeChanged = (int)mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText());
			winToBeChanged = 1;
		}
		if(textToBeChanged < (int)mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText())){
			textToBeChanged = (int)mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText());
			winToBeChanged = 2;
		}
		while(textToBeChanged>=w){
			///1=All button is the longest
			///2=Conversations button is the longest
			///3=Notifications button is the longest
			if(winToBeChanged==1){
				// The text size is truncated to int, so any fractional size is dropped on the
				// first pass.
				int size  = (int)mFilterAllMessageButton.getPaint().getTextSize();

				size = fitTextSize(size,textToBeChanged,w);
				mFilterAllMessageButton.getPaint().setTextSize(size);
				mFilterOnlyRepliedMessageButton.getPaint().setTextSize(size);
				mNotificationButton.getPaint().setTextSize(size);
				textToBeChanged =  (int)mFilterAllMessageButton.getPaint().measureText((String)mFilterAllMessageButton.getText());
			}else if(winToBeChanged==2){
				int size  = (int)mFilterOnlyRepliedMessageButton.getPaint().getTextSize();

				size = fitTextSize(size,textToBeChanged,w);
				mFilterOnlyRepliedMessageButton.getPaint().setTextSize(size);
				mFilterAllMessageButton.getPaint().setTextSize(size);
				mNotificationButton.getPaint().setTextSize(size);
				textToBeChanged =  (int)mFilterOnlyRepliedMessageButton.getPaint().measureText((String)mFilterOnlyRepliedMessageButton.getText());

			}else if(winToBeChanged==3){
				int size  = (int)mNotificationButton.getPaint().getTextSize();
				size = fitTextSize(size,textToBeChanged,w);

				mNotificationButton.getPaint().setTextSize(size);
				mFilterAllMessageButton.getPaint().setTextSize(size);
				mFilterOnlyRepliedMessageButton.getPaint().setTextSize(size);

				textToBeChanged =  (int)mNotificationButton.getPaint().measureText((String)mNotificationButton.getText());

			}
		}

		
	}

	/**
	 * Returns size minus one while the text is at least w wide, otherwise size unchanged. Inside
	 * the loop it is always called with the text at least w wide, so each pass shrinks by exactly
	 * one.
	 */
	private int fitTextSize(int size, int textToBeChanged, int w) {
		
		int newSize = size;
		if(textToBeChanged>=w)
			newSize-=1;
		return newSize;
	}

	public class SingleNotification{
		public int count;
		public String type;
		public String icon;
		public String text;
		public int whyId;
		public String whyCode;
		
		/**
		 * Missing keys fall back to -1 for the ints and "" for the strings; a null object leaves
		 * the Java defaults of 0 and null.
		 */
		public SingleNotification(JSONObject jsonObj){
			if(jsonObj !=null){
				count = jsonObj.optInt("count", -1);
				type = jsonObj.optString("type","");
				icon = jsonObj.optString("icon","");
				text = jsonObj.optString("text","");
				whyId = jsonObj.optInt("whyId",-1);
				whyCode = jsonObj.optString("whyCode","");
			
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long index) {
		
		// The row id, not the position, is used as the index into mNotification.
		int pos = (int)index;
		SingleNotification singleNotification = mNotification.elementAt(pos);		
		String type = this.mNotification.elementAt(pos).type;	
	
		//reset the unread count of the selected item
		mNotification.elementAt(pos).count = 0;
	   
		Intent i = new Intent(this,DetailsNotificationActivity.class);
		i.putExtra("TYPE", type);
		i.putExtra("TITLE", singleNotification.text);
		
		mCurrentWhyCodeItemSelected  = singleNotification.whyCode;

		// Clears the shared cache of detail items, so the task fills it fresh for the selected
		// type.
		if(MessagesHolder.getInstance(getApplicationContext()).mNotificationDetails!=null ){
		 	MessagesHolder.getInstance(getApplicationContext()).mNotificationDetails.clear();
		 }
		
		mRetryNotif = new RetrieveNotificationsAsyncTask(type, this,mCurrentWhyCodeItemSelected);
		
		// The prepared intent, carrying TYPE and TITLE, is handed to the task as its parameter.
		mRetryNotif.execute(i);
	}
	
	/*
	 * Override the physical backward button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
			
		// Only the first press of the back key, not its repeats, goes through finish() and so
		// relaunches MainActivity. It still returns false, and every other key goes to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {	
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}	
	
	
	
	private class RefreshProfileAsyncTask extends AsyncTask<Void, Void, Void>{

		
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Requests.doREFRESH_PROFILERequest(TotalNotificationActivity.this);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	
	private class GetNotificationCounterAsncTask extends AsyncTask<Void, Void, Object>{
	
		
		
		@Override
		protected void onPreExecute() {
			// This replaces the dialog created in onCreate; the one dismissed in onPostExecute is
			// always this one.
			mPd = ProgressDialog.show(TotalNotificationActivity.this, "", getString(R.string.please_wait));
		}
		@Override
		protected Object doInBackground(Void... params) {
	
			Object obj = null;
			try { 
				// Returns either a JSONArray of entries or a JSONObject; null on a network error,
				// which onPostExecute treats as a connection problem.
				obj = Requests.doGET_NOTIFICATION_COUNTRequest(getApplicationContext());
			}catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} 
			return obj;
		}
	
		@Override
		protected void onPostExecute(Object obj) {
			// The dialog is dismissed only while the activity is not finishing.
			if (!isFinishing())
			mPd.dismiss();
				
			if(obj != null){
				JSONArray jarray = null;
				
				if(obj instanceof JSONArray )
					jarray =  (JSONArray)obj ;
				else if(obj instanceof JSONObject ){
					JSONObject jobj = (JSONObject)obj;
					// When manageError reports an error, nothing is updated. Otherwise jarray
					// stays null, so the total is 0 and the list is rebuilt from entries already
					// in the vector.
					if(Utils.manageError(jobj,TotalNotificationActivity.this)){
						return;
					}
				}
				int tot  = 0;
				if(mNotification !=null && jarray!=null){
					for(int i=0;i<jarray.length();i++){
						try {
							// The entry is added before its count is read, so an entry without a
							// valid integer "count" is listed but left out of the total.
							mNotification.add(new SingleNotification(jarray.getJSONObject(i)));
							tot+= jarray.getJSONObject(i).getInt("count");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				//instantiate the total notification counter
				instantiateBottomFilterBar(-1,tot);
				
				if(mNotification !=null){
					if(mNotification.size()>0){
						mListView.setVisibility(View.VISIBLE);
						// A new adapter and its thread are created on each successful load;
						// onPause stops that thread.
						mAdapter = new NotificationListAdapter(getLayoutInflater(), TotalNotificationActivity.this,mNotification);
						mAdapter.startThread();
						mListView.setAdapter(mAdapter);
					}else{
						mListView.setVisibility(View.GONE);
					}
				}
			}else{
				Checks.checkConnection(TotalNotificationActivity.this);
			}
		}
	}
}

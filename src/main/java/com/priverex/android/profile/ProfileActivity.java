/*
 * Shows profiles in a swipeable cover flow and offers actions on the selected one through the
 * options menu: message, gift, follow or unfollow, details, gallery and map. Each onResume picks
 * the list from the intent extras (a map cluster, all profiles, friends, or one profile fetched by
 * id in the background), wraps it in a ProfilesContentProvider adapter and starts its thread;
 * onPause stops and destroys that adapter. A TipsOverlayManager calls back wantShow,
 * mayShowOverlay and viewForOverlay to fade in a follow-suggestion overlay, whose two buttons
 * remove it and may open the follow dialog. Public static flags, reset in onCreate, are set while
 * a message or gift dialog is open; they block repeat openings and the overlay. Camera, video and
 * gallery results are turned into file paths for SendMessageDialog.
 */
package com.priverex.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priverex.android.GeoProfilesListViewActivity;
import com.priverex.android.GiftCategoryDialog;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.TipsOverlayManager;
import com.priverex.android.WebSettings;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.maps.MapObject;
import com.priverex.android.maps.MapsViewActivity;
import com.priverex.android.messages.ConversationActivity;
import com.priverex.android.messages.SendMessageDialog;
import com.priverex.android.registration.RegistrationMainActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The activity is its own listener for cover flow selection and clicks, for the overlay's two
 * buttons and for the tips overlay manager.
 */
public class ProfileActivity extends TrackedActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener, TipsOverlayManager.OverlayListener
{
	/**
	 * Set when a follow or unfollow is confirmed in follow(); while true, mayShowOverlay refuses
	 * the overlay.
	 */
	private boolean following; //stabilisce se è attiva la procedura del follow
	private ProfilesContentProvider mProfilesContentProvider;
	/**
	 * Kinds of the new message/gift alert in showDialogMessageGiftReceived. GIFT (2) is also the
	 * request code the gallery purchase screens are started with, so their return lands in the
	 * GIFT case of onActivityResult.
	 */
	static final int GIFTMSG = 1;
	static final int GIFT = 2;
	static final int MSG = 3;
	/**
	 * Request code for the registration screen; its result is passed back to the caller and this
	 * activity closes.
	 */
	static final int REGISTRATION_ACTIVITY = 8;
	/**
	 * Static so they outlive an instance; onCreate resets all three to false before use.
	 */
	public static boolean sendingMessage; //stabilisce se è attiva la procedura di invio messaggio
	public static boolean loadingGifts;
	public static boolean giftsOpen;
	private CoverFlow mCoverFlow;
	private View mProfileImageView;
	private Profile mProfile;
	private Vector<Profile> mProfiles;
	/**
	 * -1 means no index chosen yet; onResume only reads the intent extra while this is negative,
	 * so the position stored in onOptionsItemSelected is kept across a pause and resume.
	 */
	private int mProfileIndex;
	/**
	 * True (the default) lists all profiles, false lists friends only.
	 */
	private boolean mAll;
	/**
	 * A value of 0 or more makes the list come from the map objects of
	 * GeoProfilesListViewActivity.
	 */
	private int mClusterIndex;
	/**
	 * Non-null hides the Localize menu item.
	 */
	private String mFromMap; //gestisce l'accesso al profilo da mappa.
	/**
	 * When non-null the single profile is fetched by this id instead of taken from a list.
	 */
	private String mAbsoluteProfileId;
	boolean fromOnCreate;
	/**
	 * Tells SendMessageDialog whether the picked media is a photo (true) or a video.
	 */
	private boolean isPhoto;
	private boolean mIsVip;
	private Context mContext;
	Dialog dialog;
	ImageAdapter mImageAdapter;
	//variabili del tips follow
    private FrameLayout fl;
    private RelativeLayout ads;
    private RelativeLayout rl;
    private Timer mTimer;
    boolean bombOverlayWasTiped=false;
    boolean didInteract=false;
    /**
     * Cleared when the overlay appears and set again by either of its buttons; while false,
     * onKeyDown consumes Back.
     */
    boolean closeClicked=true; //vale false finché il tips follow è visibile
    private ChatAlert mChatAlert;
	/**
	 * Kept from onPrepareOptionsMenu so inflateGiftOverlay can close an open menu before showing
	 * the overlay.
	 */
	private Menu mMenu;
	/**
	 * Set in onResume; onPause reports the whole seconds in between, e.g. 95,400 ms gives 95.
	 */
	private long mStart;
	/**
	 * Passed to the first adapter built and then cleared, so later rebuilds get false.
	 */
	private boolean fromPeople;
	
	private TipsOverlayManager tom;

    /**
     * Reads the launch extras and sets up the cover flow; list choice, adapter and chat alert are
     * left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	 // The theme must be set before super.onCreate and setContentView for the layout to
    	 // inflate with it.
    	 this.setTheme(R.style.Theme_EnterActivityTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profileswipe);
        Utils.gasetContext(this);
        tom = new TipsOverlayManager();

        // The static flags may still hold values from an earlier instance, so they are cleared
        // here.
        sendingMessage = false;
        loadingGifts = false;
        giftsOpen = false;
        following = false;
    	mMenu = null;
    	fromPeople = getIntent().getBooleanExtra("FROM_PEOPLE", false);
    	mAbsoluteProfileId = getIntent().getStringExtra("absoluteProfileId");
    	mIsVip = getIntent().getBooleanExtra("isVip", false);
    	mFromMap = getIntent().getStringExtra("fromMap");
        mCoverFlow = (CoverFlow) findViewById(R.id.swiper);
        mCoverFlow.setCallbackDuringFling(false);
        mCoverFlow.setAnimationCacheEnabled(true);
        // Marks that onResume must still take the index from the intent.
        mProfileIndex = -1;
        mContext=this;
        fromOnCreate=true;
    }
    
    /**
     * Reports the activity start to the analytics helper in Utils.
     */
    protected void onStart() 
    {
    	super.onStart();
    	Utils.gatrackActivityStart(this);
    }
    
    /**
     * Keeps the framework's retained object and only adds an analytics call.
     */
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
    	Object ob = super.onRetainNonConfigurationInstance();
    	Utils.gatrackActivityRetainNonConfigurationInstance(this);
    	return ob;
    }
    
    /**
     * Called from viewForOverlay. Closes any open menu and hides the chat alert, then adds the
     * follow-tips overlay to the ads layout when the app is the free build with a non-blank ad id,
     * otherwise to the frame layout. If inflation fails the method returns before closeClicked is
     * cleared, so Back keeps working.
     */
    private void inflateGiftOverlay()
    {
    	if ((mMenu!=null) && mMenu.hasVisibleItems())
    	{
    		mMenu.close();
    	}
    	if (mChatAlert!=null)
    	{
    		mChatAlert.setVisibility(false);
    	}
    	if (this.getResources().getBoolean(R.bool.free_app)&&(WebSettings.getWebSettings() != null) 
    			&&(WebSettings.getWebSettings().adMobId != null) && !WebSettings.getWebSettings().adMobId.trim().equals(""))
     	{		
    		try
    		{
    			rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.tips_follow_overlay, null);
    		}
    		catch (InflateException ie)
    		{
    			ie.printStackTrace();
    			return;
    		}
	 		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
	 		rl.setLayoutParams(par);
	 		
	 		ads = (RelativeLayout) findViewById(R.id.AdsRelativeLayout);
	 		ads.addView(rl);
     	}
    	else
    	{
    		try
    		{
    			rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.tips_follow_overlay, null);
    		}
    		catch (InflateException ie)
    		{
    			ie.printStackTrace();
    			return;
    		}
	 		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
	 		rl.setLayoutParams(par);
	 		
	 		fl = (FrameLayout) findViewById(R.id.FrameLayout01);
	 		fl.addView(rl);
    	}
    	// Fades the overlay in over one second.
    	Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1000);
		rl.startAnimation(animation);
 		// The empty listener makes the overlay clickable, so taps on it are consumed and do not
 		// reach the cover flow underneath.
 		rl.setOnClickListener(new View.OnClickListener()
 		{
 			public void onClick(View v) 
 			{
 			}
 		});

 		TextView title = (TextView) rl.findViewById(R.id.TipsTitleTextView);
 		// Needs mProfile; mayShowOverlay checks it is non-null before this runs.
 		title.setText(String.format(getResources().getString(R.string.want_you_know), mProfile.nickname));

 		rl.findViewById(R.id.TipsLaterButton).setOnClickListener(this);
 		rl.findViewById(R.id.TipsFollowButton).setOnClickListener(this);
 		// From here Back is blocked until one of the two buttons removes the overlay.
 		closeClicked=false;
 		
 		//traccia l'evento per il report disclaim rule "follow"
		LogEventParams params1 = new LogEventParams();
		params1.event = "DISCLAIM_RULE";
		params1.why = "FOLLOW";
		new DoLogEventAsyncTask(getApplicationContext()).execute(params1);
    } 
    
    /**
     * The adapter may already have been destroyed in onPause; it is destroyed again here if still
     * referenced.
     */
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	if (mProfilesContentProvider!=null)
    		mProfilesContentProvider.destroy();
    	mProfiles = null;
    }
    
    /**
     * Every plain startActivity goes through startActivityForResult with Checks.FAKE_RESULT, so
     * returns from started screens also reach onActivityResult.
     */
    @Override
    public void startActivity(Intent i)
    {
    	startActivityForResult(i, Checks.FAKE_RESULT);
    }
    
    /**
     * Routes results: GIFT refreshes the profile, the three media codes pass a file path to
     * SendMessageDialog, and registration closes this screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
	    	// Refreshes the profile after a gift or a purchase screen started with request code 2;
	    	// network errors are only printed.
	    	case GIFT:
	    		try
	    		{
	    			Requests.doREFRESH_PROFILERequest(this);
	    		}
	    	    catch (MalformedURLException e)
	    	    {
	    			e.printStackTrace();
	    	    }
	    	    catch (IOException e)
	    	    {
	    	    	e.printStackTrace();
	    	    }
	    		break;
    		// Reads the file path of the taken picture from the media store's data column. Any
    		// failure (null intent data, null cursor, missing column) is caught and a fixed path
    		// on external storage is used instead.
    		case SendMessageDialog.TAKE_PICTURE_ACTIVITY:
			{
				if (resultCode == RESULT_OK) 
          			{
          				String path = "";
          				Cursor cursor = null;
          				try
          				{
	          				Uri selectedImage = data.getData();
	  		    	        String[] filePathColumn = {MediaStore.Images.Media.DATA};
	  		    	        cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	  		    	        // The result of moveToFirst is not checked; on an empty cursor
	  		    	        // getString throws and the fixed path is used.
	  		    	        cursor.moveToFirst();
	  		    	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	  		    	        String picturePath = cursor.getString(columnIndex);
	  		    	        path = picturePath;
          				}
          				catch (Exception e)
          				{
          					path = Environment.getExternalStorageDirectory() + "/Pictures/MessagePhoto/priverex_photo.jpg";
          				}
          				finally
          				{
          					if (cursor != null)
          						cursor.close();
          				}
          				
          				SendMessageDialog.setUIOnPhotoAcquired(path, true); 
          			} 
          			break;
			}

    		// The camera's fixed video path is tried first; if no file exists there, the video
    		// came from the gallery and its URI is resolved to a real path.
    		case SendMessageDialog.TAKE_VIDEO_ACTIVITY:
			{
          			if (resultCode == RESULT_OK)
          			{
          				String videoPath = Environment.getExternalStorageDirectory() + "/Pictures/MessageVideo/priverex_video.3gp";
          				File videoFile = new File(videoPath);
          				isPhoto = false;
          				if (! videoFile.exists())
          				{
          					//gestisce il percorso per prendere il video dalla galleria
          					Uri takenVideoUri = data.getData();
          					videoPath = Utils.getRealPathFromURI(takenVideoUri, this);
          				}
          				SendMessageDialog.setUIOnPhotoAcquired(videoPath, false); 
          			} 
          			break;
			}
          		
    		// Gallery pick of a photo or video. A URI failing Checks.isImageOrVideo leaves the
    		// switch with no UI update.
    		case SendMessageDialog.ACTIVITY_SELECT_IMAGE_OR_VIDEO: 
			{
				if (resultCode == RESULT_OK)
          			{
					
          				Uri selectedImageUri = data.getData();
          				isPhoto = true;
          				if (selectedImageUri != null)
          				{
	          				String selected = selectedImageUri.toString();
	    					if (!Checks.isImageOrVideo(selected, this))
	    					{
	    						break;
	    					}
	    					isPhoto = selected.contains(".jpg")||selected.contains("/images/");
          				}
          				//gestisce il percorso per prendere l'immagine dalla galleria
          				String[] filePathColumn = {MediaStore.MediaColumns.DATA};
          				if ((selectedImageUri!=null)&&(filePathColumn!=null))
          				{
		          			Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
		          			// A null cursor silently drops the pick.
		          			if (cursor != null)
		          			{
			          			cursor.moveToFirst();
			      		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			      		        String picturePath = cursor.getString(columnIndex);  
			      		        cursor.close();
			      		        SendMessageDialog.setUIOnPhotoAcquired(picturePath, isPhoto); 
		          			}
          				}
          			} 
          			break;
			}
    		// Forwards the registration result unchanged and closes, so the screen that opened
    		// this one sees the outcome.
    		case REGISTRATION_ACTIVITY:
    			setResult(resultCode);
    			finish();
    			break; 
    	}
    }
    
    /**
     * Reports seconds spent on the screen, then stops and destroys the adapter and its thread,
     * cancels the timer and unbinds the chat service; onResume builds a fresh adapter and chat
     * alert.
     */
    public void onPause()
    {
    	super.onPause();

    	Utils.ganalyticsTrackEvent("profile_time", "", "", (int)((System.currentTimeMillis()-mStart)/1000));
    	Utils.trackMedialetsEventTimer(false, "profile_time", this);
    	tom.removeAllListeners();
    			
    	if (mProfilesContentProvider!=null)
    	{
    		mProfilesContentProvider.stopThread();
    		mProfilesContentProvider.destroy();
    	}
    	
    	if (mTimer!=null)
    		mTimer.cancel();
    	
    	if (mChatAlert != null)
    	{
    		mChatAlert.unbindChatService();
    	}
    }
    
    /**
     * Deletes cached files whose names end in "_img" except the current profile's. With current id
     * "abc", "abc_img" stays and "xyz_img" is deleted; if mProfile or its id is null the filter
     * accepts nothing.
     */
    public void onStop()
    {
    	super.onStop();
    	if (tom!=null)
    		tom.removeAllListeners();
    	Utils.gatrackActivityStop(this);
    	
    	File cDir = getCacheDir();
        if (cDir != null && cDir.exists() && cDir.isDirectory()) 
        {
            File[] files = cDir.listFiles(new FilenameFilter() 
            {
                public boolean accept(File dir, String name) 
                {
                	return (mProfile!=null)
                			&&(mProfile.absoluteProfileId != null)
                			&&name.endsWith("_img") 
                            && !name.equals(mProfile.absoluteProfileId + "_img");
                }

            });
            if (files != null)
            {
	            for (File file : files) 
	            {
	            	if (file.exists()) 
	            		file.delete();
	            }
            }
        }

    }
    
    /**
     * Rebuilds the whole screen on every resume, since onPause destroyed the adapter.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	Utils.trackMedialetsEventTimer(true, "profile_time", this);
    	mStart = System.currentTimeMillis();
    	Checks.checkConnection(this);
    	tom.removeAllListeners();
    	
    	// Overlay listeners are registered only when the user's id is known and the per-user
    	// preference "TIPS"+id is true, which is its default.
    	if (MyProfile.getInstance().getProfile().absoluteProfileId!=null && getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE).getBoolean(String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId) , true))
    		tom.addOverlayManager(this, getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE), false, false, false);
    	
    	mAll = getIntent().getBooleanExtra("ALL", true);
    	SoundsPlayer.getInstance(this).play(R.raw.dialog_popup, this);
    	
    	if (mAbsoluteProfileId==null)
    	{
	    	// Only read the first time, so a position saved from the menu survives.
	    	if (mProfileIndex < 0)
	    		mProfileIndex = getIntent().getIntExtra("profileIndex", -1);
	    	
	    	mClusterIndex = getIntent().getIntExtra("clusterIndex", -1);
	    	if (mClusterIndex >= 0)
	    	{
	    		mProfiles = getProfilesOnly(GeoProfilesListViewActivity.profiles);
	    	}
	    	else
	    	{
		    	if (mAll)
		        {
		    		mProfiles = ProfilesHolder.getInstance().getProfiles();
		        }
		    	else
		    	{
		    		mProfiles = ProfilesHolder.getInstance().getFriends();
		    	}
	    	}
	    	
	    	// Out-of-range or missing data closes the screen, e.g. a list of size 3 with index 3.
	    	if ((mProfileIndex<0)||(mProfiles == null)||(mProfiles.size()<=mProfileIndex))
	    	{
				finish();
				return;
	    	}

	    	mProfile = mProfiles.elementAt(mProfileIndex);
	    	
	    	if (mProfile==null)
	    	{
				finish();
				return;
	    	}
	    	
	    	// The adapter gets the list, a UI handler and the cover flow; fromPeople is consumed
	    	// once.
	    	mProfilesContentProvider = new ProfilesContentProvider(mProfiles, this, new Handler(), mCoverFlow, fromPeople);
	    	fromPeople = false;
	    	mCoverFlow.setAdapter(mProfilesContentProvider);
	    	// Selection is set after setAdapter so the index refers to the new list.
	    	mCoverFlow.setSelection(mProfileIndex);
	    	mCoverFlow.setOnItemSelectedListener(this);
	    	mCoverFlow.setOnItemClickListener(this);
	    	mProfileImageView = mCoverFlow;
	    	
	    	// The loading thread starts only after the adapter and listeners are in place.
	    	mProfilesContentProvider.startThread();
    	}
    	else
    	{
    		// By-id path; the cover flow is wired in onPostExecute once the profile arrives.
    		new GetProfileAsyncTask().execute(mAbsoluteProfileId);
    	}
    	
    	// A new chat alert each resume; the previous one was unbound in onPause.
    	mChatAlert = new ChatAlert(this);
    }
    
    /**
     * Keeps elements whose runtime class is exactly Profile; equals is used, not instanceof, so
     * subclasses are dropped. A null input gives an empty vector.
     */
    private Vector<Profile> getProfilesOnly(Vector<MapObject> v)
    {
    	Vector<Profile> ret = new Vector<Profile>();
    	if (v != null){
	    	for (int i = 0; i < v.size(); i++)
	    	{
	    		if (v.elementAt(i).getClass().equals(Profile.class))
	    		{
	    			ret.add((Profile)v.elementAt(i));
	    		}
	    	}
	    	return ret;
		}else{
			return ret;
		}
    }
    
	/**
	 * Fetches one profile on a background thread and, on the UI thread, builds a one-element list
	 * and wires the cover flow exactly as onResume does for lists.
	 */
	private class GetProfileAsyncTask extends AsyncTask<String, Void, JSONObject>
	{	
		/**
		 * Only MalformedURLException is caught; then null is returned.
		 */
		protected JSONObject doInBackground(String... profileId)
		{
			JSONObject postRes = null;
			try
	        {
				postRes = Requests.doGET_PROFILERequest(profileId[0],getApplicationContext());
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			return postRes;
		}
		
		/**
		 * A null result or an error handled by Utils.manageError returns early, leaving the cover
		 * flow without an adapter.
		 */
		@Override
		public void onPostExecute(JSONObject result) 
		{
			if (result == null)
			{
				return;
			}
			
			if (Utils.manageError(result, ProfileActivity.this))
			{
				return;
			}
			
			// Replaces any earlier list; index 0 is the only item.
			mProfiles = new Vector<Profile>();
			mProfile = new Profile(result);
			mProfiles.add(mProfile);
			
	    	mProfileIndex = 0;
	    	
	    	mProfilesContentProvider = new ProfilesContentProvider(mProfiles, ProfileActivity.this, new Handler(), mCoverFlow, fromPeople);
	    	fromPeople = false;
	    	mCoverFlow.setAdapter(mProfilesContentProvider);
	    	mCoverFlow.setSelection(mProfileIndex);
	    	mCoverFlow.setOnItemSelectedListener(ProfileActivity.this);
	    	mCoverFlow.setOnItemClickListener(ProfileActivity.this);
	    	mProfileImageView = mCoverFlow;
	    	
	    	mProfilesContentProvider.startThread();
		}
	}
    
    /**
     * Rebuilds the menu each time it opens. While the overlay is shown, or with no current
     * profile, it returns false so no menu appears. A deleted profile gets its actions disabled,
     * and only one of follow or unfollow is visible depending on isFollowed.
     */
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	mMenu = menu;
    	if (!flContainsRl())
    	{
	    	menu.clear();
	    	
	    	MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.view_profile_menu_all, menu);	
	    	
	    	if (mProfile != null)
	    	{
	    		if (mFromMap != null)
	    		{
	    			menu.findItem(R.id.LocalizeItem).setVisible(false);
	    		}
			    if (mProfile.isDeleted)
			    {
			    	menu.findItem(R.id.TextItem).setEnabled(false);
			    	menu.findItem(R.id.GiftItem).setEnabled(false);
			    	menu.findItem(R.id.RadarItem).setEnabled(false);
			    	menu.findItem(R.id.unradar).setEnabled(false);
			    	menu.findItem(R.id.DetailsItem).setEnabled(false);
			    	menu.findItem(R.id.GalleryItem).setEnabled(false);
			    }
			    else
			    {
		    		menu.findItem(R.id.TextItem).setEnabled(true);
			    	menu.findItem(R.id.GiftItem).setEnabled(true);
			    	menu.findItem(R.id.RadarItem).setEnabled(true);
			    	menu.findItem(R.id.unradar).setEnabled(true);
			    	menu.findItem(R.id.DetailsItem).setEnabled(true);
			    	menu.findItem(R.id.GalleryItem).setEnabled(true);

			    }
			    if (mProfile.isFollowed)
			    {
			    	menu.findItem(R.id.unradar).setVisible(true);
			    	menu.findItem(R.id.RadarItem).setVisible(false);
			    }
			    else
			    {
		    		menu.findItem(R.id.unradar).setVisible(false);
			    	menu.findItem(R.id.RadarItem).setVisible(true);
			    }
			    Checks.GeneralLog("GALLERY", "" + mProfile.numberPhoto);
			    return super.onPrepareOptionsMenu(menu);
	    	}
    	}
    	return false;
    }
    
    /**
     * Acts only when the settings hold a user id that is neither null nor the text "null";
     * otherwise it offers registration, tracks which item was tapped and returns false. The
     * current cover flow position is saved first so a later resume reopens on it.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if ((WebSettings.getWebSettings().absoluteProfileId != null)&&(WebSettings.getWebSettings().absoluteProfileId.compareTo("null") != 0))
    	{
    		mProfileIndex = mCoverFlow.getSelectedItemPosition();
	    	Intent i;
	        switch (item.getItemId())
	        {
	        case R.id.TextItem:
	        	
	        	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
	        	SharedPreferences preferences = getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE);
	        	
	        	if (tom!=null)
	        		tom.removeAllListeners();
	        	
	        	// Prevents a second message dialog while one is open.
	        	if (!sendingMessage)
	        	{
	        		sendingMessage = true;
	        		new SendMessageDialog(inflater.inflate(R.layout.send_message_popup_layout, null), mProfileImageView, mProfile.absoluteProfileId, ProfileActivity.this, mProfile.nickname);
	        	}
	        	
	        	// Overlay listeners are dropped before the dialog opens and re-added after it only
	        	// under the same per-user TIPS preference as in onResume.
	        	if (MyProfile.getInstance().getProfile().absoluteProfileId!=null && getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE).getBoolean(String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId) , true))
	        		if (tom!=null)
	        			tom.addOverlayManager(this, preferences, false, false, true);

	        	return true;
	        case R.id.DetailsItem:
	            i = new Intent(this, ProfileDetailsActivity.class);
	            i.putExtra("absoluteProfileId", mProfile.absoluteProfileId);
	            i.putExtra("isVip", mIsVip);
	            startActivity(i);
	            return true;
	        case R.id.GiftItem:	
	        	
	        	// giftsOpen stops a second gift dialog; loadingGifts also blocks the overlay
	        	// meanwhile.
	        	if (!giftsOpen)
	        	{
	        		loadingGifts = true;
	        		giftsOpen = true;
	        		bombOverlayWasTiped=false;
	        		SharedPreferences preferences1 = getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE);
	        		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
	        		tom.removeAllListeners();
	                new GiftCategoryDialog(li.inflate(R.layout.gift_category_layout,null), R.style.gift_category_dialog, ProfileActivity.this, mProfile.absoluteProfileId, mProfile.nickname, false,"ProfileActivity");
	                
		        	if (MyProfile.getInstance().getProfile().absoluteProfileId!=null && getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE).getBoolean(String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId) , true))
		        		tom.addOverlayManager(this, preferences1, false, false, true);
	        	}
	        	return true;
	        
	        // Both follow items call follow(), which decides by isFollowed which request to
	        // confirm.
	        case R.id.RadarItem:
	        	follow();        	
	        	return true;
	        case R.id.unradar:
	        	follow();      	
	        	return true;
	        	
	        case R.id.GalleryItem:
	        // Without gallery access a purchase dialog is shown; Yes opens PurchaseActivity when
	        // Checks.checkInAppBilling is false, otherwise InAppBillingActivity, both with request
	        // code 2.
	        if (MyProfile.getInstance().isGalleryVisible())	
            {
            Intent i1 = new Intent(this, GalleryActivity.class);
            i1.putExtra("aPid", mProfile.absoluteProfileId);
            i1.putExtra("nick", mProfile.nickname);
            i1.putExtra("galleryImageIndex", 0);
    		i1.putExtra("isDeleted", mProfile.isDeleted);
    		i1.putExtra("myProfileOrNot", false);
            startActivity(i1);
        	return true;
            }
          else
          {
        	  final Context activity = this;
        	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
 			  builder.setTitle(R.string.flirtpass);
 			  
 			  builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() 
 			  {
 				@Override
 				public void onClick(DialogInterface dialog, int which) 
 				{
 					dialog.dismiss();
 				}
 			  });
 			  
 			  builder.setPositiveButton(R.string.yes_thanks, new DialogInterface.OnClickListener() 
 			  {
 				@Override
 				public void onClick(DialogInterface dialog, int which) 
 				{
 					
 					if (!Checks.checkInAppBilling(activity))
 					{ 
 						Intent i1 = new Intent(activity, PurchaseActivity.class);
 						i1.putExtra("PURCHASE_TARGET", 1);
 						((Activity)activity).startActivityForResult(i1, 2);
 					}else{
 						Intent i2 = new Intent(activity, InAppBillingActivity.class);
 						i2.putExtra("PURCHASE_TYPE", 1);
 						((Activity) activity).startActivityForResult(i2, 2);
 					}
 				}
 			  });
 			  builder.setMessage(R.string.buy_subscription_for_gallery);
 			  builder.show();
        	
        	return true;
          }
	        case R.id.LocalizeItem:
	            i = new Intent(this, MapsViewActivity.class);
	            i.putExtra("absoluteProfileId", mProfile.absoluteProfileId);
	            startActivity(i);
	            return true;
	        }
	        // Unhandled items still report the event as consumed.
	        return true;
    	}else{
    		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		    ad.setTitle(getString(R.string.app_name));
		    ad.setMessage(getString(R.string.register_main_message));
		    ad.setPositiveButton("Ok", new Dialog.OnClickListener() {

		                public void onClick(DialogInterface dialog, int which) {
		                    startActivityForResult(new Intent(getApplicationContext(), RegistrationMainActivity.class), REGISTRATION_ACTIVITY);
		                    dialog.cancel();
		                }
		            });

		            if (!isFinishing())
		                ad.show();
		    
		    trackMedialetsEvent(item.getItemId());
    	}
    	return false;
    }
    
    /**
     * Maps a tapped item to the analytics page used for the "needs login" alert; both follow items
     * share one page.
     */
    private void trackMedialetsEvent(int itemId)
    {
    	switch(itemId){
    	case R.id.unradar:
        case R.id.RadarItem:
        	Utils.trackMedialetsEvent("need_login_alert/radar", this);
        	Utils.ganalyticsTrackPage("need_login_alert/radar");
        	break;
        case R.id.DetailsItem:
        	Utils.trackMedialetsEvent("need_login_alert/profile_details", this);
        	Utils.ganalyticsTrackPage("need_login_alert/profile_details");
        	break;
        case R.id.TextItem:
        	Utils.trackMedialetsEvent("need_login_alert/send_message", this);
        	Utils.ganalyticsTrackPage("need_login_alert/send_message");
        	break;
        case R.id.GiftItem:
        	Utils.trackMedialetsEvent("need_login_alert/send_gift", this);
        	Utils.ganalyticsTrackPage("need_login_alert/send_gift");
        	break;
        case R.id.GalleryItem:
        	Utils.trackMedialetsEvent("need_login_alert/show_gallery", this);
        	Utils.ganalyticsTrackPage("need_login_alert/show_gallery");
        	break;
        case R.id.LocalizeItem:
        	Utils.trackMedialetsEvent("need_login_alert/localize", this);
        	Utils.ganalyticsTrackPage("need_login_alert/localize");
        	break;
    	}
    }
    
    /**
     * Makes the newly selected item the current profile and shows at most one alert about new
     * messages or gifts, the combined one when both flags are set. Then lets the adapter call
     * again.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
    	mProfile = (Profile) parent.getItemAtPosition(position);
    	if (mProfile != null)
    	{
    		if (mProfile.pstatus != null)
    		{
		    	if (mProfile.pstatus.hasNewMessage && mProfile.pstatus.hasNewGift)
		    	{
		    		showDialogMessageGiftReceived(GIFTMSG, ProfileActivity.this, mProfile);
		    	}
		    	else
		    	{
			    	if (mProfile.pstatus.hasNewMessage)
			    	{
			    		showDialogMessageGiftReceived(MSG, ProfileActivity.this, mProfile);
			    	}
			    	else
					{
			    		if (mProfile.pstatus.hasNewGift)
			    		{
			    			showDialogMessageGiftReceived(GIFT, ProfileActivity.this, mProfile);
			    		}	
					}
				}
    		}
    	}
    	Utils.trackMedialetsEvent("profile/swipe", this);
    	Utils.ganalyticsTrackPage("profile/swipe");
    	mProfilesContentProvider.canCall = true;
    }
    
    /**
     * Picks the text by kind; OK clears both new flags on the profile and opens the conversation,
     * Cancel leaves them set so the alert shows again on the next selection.
     */
    private void showDialogMessageGiftReceived(int giftmsg, Context c, final Profile p)
    {
    	final Context cont = c;
    	
    	String message="";
        switch (giftmsg)
        {
            case GIFTMSG:
            	message = String.format(c.getString(R.string.alert_user_send_you_message_gift), p.nickname);
                break;

            case GIFT:
            	message = String.format(c.getString(R.string.alert_user_send_you_gift), p.nickname);
                break;
            case MSG:
            	message = String.format(c.getString(R.string.alert_user_send_you_message), p.nickname);
                break;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                p.pstatus.hasNewGift = false;
                p.pstatus.hasNewMessage = false;

                Intent i = new Intent(cont, ConversationActivity.class);
                i.putExtra("absoluteProfileId", p.absoluteProfileId);
                i.putExtra("interlocutorNick", p.nickname);
                startActivity(i);
            }});
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            
           public void onClick(DialogInterface dialog, int whichButton)
           {
        	   dialog.cancel();
           }
        });
        
        if (!isFinishing())
        	alert.show();
    }
    
    /**
     * Required by the listener interface; nothing to do.
     */
    public void onNothingSelected(AdapterView<?> arg0) 
    {
    }
    
    /**
     * Sets the adapter's canCall to false during any touch and back to true on ACTION_UP; other
     * ends of a gesture leave it false until onItemSelected sets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	if (mProfilesContentProvider != null)
    	{
	    	mProfilesContentProvider.canCall = false;
	    	if (ev.getAction()==MotionEvent.ACTION_UP)
	    	{
	    		mProfilesContentProvider.canCall = true;
	    	}
    	}
    	return super.dispatchTouchEvent(ev);
    	
    }
    
    /**
     * Only defers to the framework.
     */
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    }

	/**
	 * Tapping the current profile opens the options menu.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		openOptionsMenu();
	}
	
    private void showDialog(String title, String message) 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 
		builder.setTitle(title)
		       .setMessage(message)
		       .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		       {         
		    	   public void onClick(DialogInterface dialog, int id) 
		    	   {
		                dialog.dismiss();
		            }
		       });
		
		AlertDialog alert = builder.create();
		
		if (!isFinishing())
			alert.show();
    }
    
    /**
     * Integer division truncates before floor. Fading edge 0, width 480: (0-240)/480 is 0, plus 1
     * gives 1; fading edge 960 gives 720/480 = 1, so 2.
     */
    public int getCurrentPosition()
    {
    	return (int) Math.floor(((mCoverFlow.getHorizontalFadingEdgeLength() - (getWindowManager().getDefaultDisplay().getWidth()/2)) /
    							 getWindowManager().getDefaultDisplay().getWidth()) + 1.0);
    }
    
    private boolean isFriend(String aPid)
    {
  	  Iterator<Profile> userProf = (ProfilesHolder.getInstance().getFriends() == null || ProfilesHolder.getInstance().getFriends().isEmpty())?
  			  null : ProfilesHolder.getInstance().getFriends().iterator();
  	  
  	  Profile p = null;
  	  if (userProf == null)
  	  {
  		  return false;
  	  }
  	  
  	  while(userProf.hasNext())
  	  {
  		  p = userProf.next();
  		  if (p.absoluteProfileId.equals(aPid))  
  		  {
  			  return true;
  		  }
  	  }
  	  
  	  return false;
    }
    
    /**
     * Handles the overlay's two buttons. Both show the chat alert, remove the overlay from the
     * container it was added to and null that container so flContainsRl reports it gone, store
     * RESET_SAFE_PERIOD2 (false for Later, true for Follow), re-register overlay listeners and log
     * the outcome; Follow then opens the follow dialog.
     */
    public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.TipsLaterButton:
			{
				if (mChatAlert != null)
				{
					mChatAlert.setVisibility(true);
				}
				// Same test inflateGiftOverlay used to choose the container, so the view is
				// removed from where it was added.
				if (this.getResources().getBoolean(R.bool.free_app)&&(WebSettings.getWebSettings()!=null) 
						&&(WebSettings.getWebSettings().adMobId!=null)&&(WebSettings.getWebSettings().adMobId.trim().equals("")==false))
			 	{
			 		ads.removeView(rl);
			        rl = null;
			 		ads = null;
			        System.gc();
			 	}
				else
				{
					if(fl==null)
					{
						fl = (FrameLayout) findViewById(R.id.FrameLayout01);
					}
					fl.removeView(rl);
					rl = null;
					fl = null;
				    System.gc();
				}
	        	closeClicked=true;
	        	SharedPreferences preferences = getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE);
	        	SharedPreferences.Editor editorVis = preferences.edit();
	        	editorVis.putBoolean("RESET_SAFE_PERIOD2", false);
	        	editorVis.commit();
	        	
		    	tom.removeAllListeners();

            	if (MyProfile.getInstance().getProfile().absoluteProfileId!=null && getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE).getBoolean(String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId) , true))
            		tom.addOverlayManager(this, preferences, true, false, false);

            	//traccia l'evento per il report disclaim rule "follow"
        		LogEventParams params1 = new LogEventParams();
        		params1.event = "DISCLAIM_RULE_CANCEL";
        		params1.why = "FOLLOW";
        		new DoLogEventAsyncTask(getApplicationContext()).execute(params1);
            		break;
			}
			case R.id.TipsFollowButton:
			{
				if (mChatAlert != null)
				{
					mChatAlert.setVisibility(true);
				}
				if (this.getResources().getBoolean(R.bool.free_app)&&(WebSettings.getWebSettings()!=null) 
						&&(WebSettings.getWebSettings().adMobId!=null)&&(WebSettings.getWebSettings().adMobId.trim().equals("")==false))
		     	{
		     		ads.removeView(rl);
		            rl = null;
		     		ads = null;
		            System.gc();
		     	}
				else
		        {
		     		if(fl==null)
					{
						fl = (FrameLayout) findViewById(R.id.FrameLayout01);
					}
					fl.removeView(rl);
					rl = null;
					fl = null;
					System.gc();
		        }
            	SharedPreferences preferences1 = getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE);
	        	SharedPreferences.Editor editorVis1 = preferences1.edit();
	        	editorVis1.putBoolean("RESET_SAFE_PERIOD2", true);
	        	editorVis1.commit();
	        	
	        	tom.removeAllListeners();
            	
		    	if (MyProfile.getInstance().getProfile().absoluteProfileId!=null && getSharedPreferences("FlirtMapPref", Activity.MODE_PRIVATE).getBoolean(String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId) , true))
		    		tom.addOverlayManager(this, preferences1, true, false, false);

            	closeClicked=true;
            	follow();

            	//traccia l'evento per il report disclaim rule "follow"
        		LogEventParams params = new LogEventParams();
        		params.event = "DISCLAIM_RULE_OK";
        		params.why = "FOLLOW";
        		new DoLogEventAsyncTask(getApplicationContext()).execute(params);
            		break;
			}
		}
	}
    
    /**
     * Confirmation dialog that cannot be dismissed with Back. Its text depends on isFollowed; only
     * a new follow is tracked. Yes sets following, starts DoFollowAsyncTask for the current
     * profile and plays a sound; No only plays a sound.
     */
    private void follow()
    {
    	AlertDialog alert;
		AlertDialog.Builder builde = new AlertDialog.Builder(this);
		
		if (mProfile!=null)
		{
			if (!mProfile.isFollowed)
			{
				builde.setMessage(getString(R.string.alert_follow, mProfile.nickname));
									Utils.trackMedialetsEvent("profile/radar/new", this);
									Utils.ganalyticsTrackPage("profile/radar/new");
			}
			else
			{
				builde.setMessage(getString(R.string.alert_unfollow, mProfile.nickname));
			}
			
			builde.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
			{          
				public void onClick(DialogInterface dialog, int id) 
				{
		            dialog.dismiss();
		            following = true;
		            new DoFollowAsyncTask(ProfileActivity.this, mProfile).execute(mProfile.absoluteProfileId); 
		            SoundsPlayer.getInstance(ProfileActivity.this).play(R.raw.click_ok, ProfileActivity.this);
		        }
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					SoundsPlayer.getInstance(ProfileActivity.this).play(R.raw.click_generic, ProfileActivity.this);
					dialog.dismiss();
				}
			});
			alert = builde.create();
			
			if (!isFinishing())
				alert.show();
		}
    }
    
    /**
     * While the overlay is shown, the first Back press is consumed so the user must pick one of
     * its buttons.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			if (closeClicked==false)
				return true;
		}
		return super.onKeyDown(keyCode,event);
	}
    
  //TipsOverlays
    public boolean mayShowOverlay() 
    {
    	// The overlay may appear only for a live profile not yet followed, with the window
    	// focused, no overlay already shown, the adapter thread waiting, no message, gift or
    	// follow in progress and the chat alert hidden.
    	if ((mProfile!=null)
    			&& !mProfile.isDeleted
    			&& !mProfile.isFollowed
    			&& hasWindowFocus()
    			&& !isFinishing()
    			&& !flContainsRl()
    			&& mProfilesContentProvider.threadWait
    			&& !sendingMessage
    			&& !loadingGifts
    			&& !following 
    			&& ((mChatAlert == null)||!mChatAlert.isVisible()))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
	/**
	 * Listeners are dropped first so the manager does not trigger the overlay again while it is
	 * being shown.
	 */
	public void viewForOverlay() 
	{
		tom.removeAllListeners();
		ProfileActivity.this.inflateGiftOverlay();
	}
	
	/**
	 * Called by the tips manager; shows the overlay only when mayShowOverlay allows.
	 */
	public void wantShow() 
	{
		if (mayShowOverlay())
			viewForOverlay();
	}
	
	/**
	 * Chooses the container by the same free app and ad id test as inflateGiftOverlay and reports
	 * true when that container is non-null, which holds only while the overlay is shown.
	 */
	private boolean flContainsRl()
	{
		boolean ret = false;
		if (this.getResources().getBoolean(R.bool.free_app) && (WebSettings.getWebSettings() != null) && 
			(WebSettings.getWebSettings().adMobId != null) && !WebSettings.getWebSettings().adMobId.trim().equals(""))
	 	{
	 		if (ads != null)
	 		{
	 			ret = true;
	 		}
	 	}
		else if (fl != null)
		{
			ret = true;
		}
		return ret;
	}
}

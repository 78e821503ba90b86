/*
 * Shows a paged list of nearby user profiles and serves as the hub that leads to the profile,
 * messages, chat and map screens. onCreate checks storage, shows a splash and builds two adapters
 * over one ListView. onResume loads the server web settings; their callback calls login(), and the
 * login callback asks the shared ProfilesHolder for a page. ProfilesHolder answers through this
 * class's listener methods, which fill the adapter, add paging and VIP header views and hide the
 * progress bar. Navigation requires a registered profile id in WebSettings, otherwise a
 * registration prompt appears.
 */
package com.priverex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ListView.FixedViewInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.priverex.android.ProfilesHolder.OnProfilesHolderListener;
import com.priverex.android.TipsOverlayManager.OverlayListener;
import com.priverex.android.bundle.BundleGift;
import com.priverex.android.bundle.BundleGift.Gift;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.GiftCategory;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.chat.ChatActivity;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.chat.ChatService;
import com.priverex.android.chat.ChatServiceConnection;
import com.priverex.android.maps.MapObject;
import com.priverex.android.maps.MapsViewActivity;
import com.priverex.android.messages.MessagesListViewActivity;
import com.priverex.android.notifications.Notifier;
import com.priverex.android.profile.MyProfileWithCoinsV3Activity;
import com.priverex.android.profile.ProfileActivity;
import com.priverex.android.registration.RegistrationMainActivity;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent the UI experience to display a list of user close to our location.
 */
public class MainActivity extends TrackedActivity implements OverlayListener,OnClickListener, OnProfilesHolderListener, OnItemClickListener, OnScrollListener, AnimationListener, WebSettingsLoaderListener, LoginTask.OnLoginFinishedListener {

	/**
	 * Mode flags passed to each adapter and kept in mAllProfiles. ALL (true) selects the
	 * all-profiles list and FLIRTS, being its negation, selects the flirts list, so mAllProfiles
	 * == ALL means the all-profiles adapter is showing.
	 */
	static final boolean ALL = true;
	static final boolean FLIRTS = !ALL;
	public static final String TOMYPROFILE = "TOMYPROFILE";

	/**
	 * Request code used in starting 'search' activity to retrieve profiles list.
	 */
	static final int PICK_PROFILES_FROM_SEARCH = 4;
	/**
	 * Besides being a request code, this value comes back as the resultCode of the
	 * PICK_PROFILES_FROM_SEARCH request. onActivityResult then switches to the advanced-search
	 * parameters instead of the simple ones it uses on RESULT_OK.
	 */
	static final int PICK_PROFILES_FROM_ADVANCED_SEARCH = 5;
	/**
	 * Request code used by myProfile(). onActivityResult resets to the all-profiles list and
	 * forces a reload when the result is 3, RESULT_PROFILE_DELETED or RESULT_OK.
	 */
	public static final int UPDATE_PROFILE_ACTIVITY = 15;
    /**
     * Used when a registered user opens a profile from the list. onActivityResult has no case for
     * it, so returning from that screen triggers no reload here.
     */
    static final int PROFILE_ACTIVITY_REGISTERED = 16;
    public static final int MESSAGE_LIST_ACTIVITY = 42;
    /**
     * Used when an unregistered user opens a profile. It shares its case with
     * REGISTRATION_ACTIVITY, so a registration finished from the profile screen (result 76) gets
     * the same post-registration setup.
     */
    static final int PROFILE_ACTIVITY_NOTREGISTERED = 23;
    static final int REGISTRATION_ACTIVITY = 8;
    
    /**
     * Splash screen time in millisecond.
     */
    static final long TIME_TO_SPLASH = 3000;

    /**
     * Zero-based page of the all-profiles list. The Down and Up buttons move it by one and a new
     * search resets it to 0. checkVisibilityUpDownButton compares it with the page count derived
     * from mTotalProfile.
     */
    private int mCurrentPage;
    /**
     * List view used to display profiles.
     */
    private ListView mGridView;

    /**
     * Progress container shown by getProfilesOrFriends and by the web-settings load, and hidden
     * when ProfilesHolder reports the end of an update. mayShowOverlay refuses to show tips while
     * it is visible.
     */
    private LinearLayout mProgressBar;
    private ProgressBar mPbSplash;

    private SharedPreferences mPreferences;

    /**
     * Two adapters share the one ListView and mAllProfiles decides which is attached. Each runs a
     * background thumbnail thread that onResume starts and onPause stops.
     */
    private ProfileIconsAdapter	mAdapterAll;
    private ProfileIconsAdapter mAdapterFlirts;
    /**
     * True while the all-profiles adapter is showing. It picks the options menu, the adapter whose
     * invalidation scrolling toggles, and whether an item click looks up a profile or a friend.
     */
    private boolean mAllProfiles;
    /**
     * Set in onCreate and cleared in onPause or when login finishes. While it is set, onResume
     * logs in instead of fetching profiles directly, so the login path runs once per creation.
     */
    private boolean mCreating;
    
    /**
     * Points at the WebSettings singleton. onCreate clears its isInitialized flag on a real launch
     * so that onResume reloads the settings. Throughout this class, an absoluteProfileId that is
     * null or the text "null" marks an unregistered user.
     */
    private WebSettings mWebSettings;
    
    /**
     * Created on the main thread in onCreate. IconDownloader, LoadGiftsThread and ToastTimerTask
     * post their UI work through it, and the adapters receive it too.
     */
    private Handler mHandler;
    
    /**
     * External cache directory. When it is null, onCreate builds no layout, and onResume and
     * onPause skip all list, location and listener work, which keeps them away from views that
     * were never looked up.
     */
    private File mCache;

    private Timer mTimer;
    
    public int mDeltaCoins;

    public static boolean fromSearchAndOnCreate;
	/**
	 * Static so it survives between instances; true on a launch that is not a simulated tab
	 * switch. It is passed to the tips overlay manager and cleared after the first overlay
	 * request.
	 */
	public static boolean fromOnCreate;
    
	/**
	 * rl is the flirt-bomb overlay view, and ads or fl holds the parent it was added to.
	 * flContainsRl reads a non-null parent as the overlay being visible, so the close and send
	 * handlers null both fields.
	 */
	private RelativeLayout rl;
	private RelativeLayout ads;
	private ChatAlert mChatAlert;
	/**
	 * Set after onActivityResult has already started a forced fetch, so the onResume that follows
	 * does not start another one. onPause clears it.
	 */
	private boolean mFromLoginLogoutSearch;
	/**
	 * Total number of matching profiles reported by ProfilesHolder, not the size of the current
	 * page. checkVisibilityUpDownButton uses it to size the paging.
	 */
	private long mTotalProfile;
	private TipsOverlayManager tom;
	/**
	 * Guards the Bomb menu item so the send screen is started once per visible period. onCreate
	 * and onPause clear it.
	 */
	private boolean tipedB;
	/**
	 * Non-null only while this activity holds a binding to ChatService started because of
	 * CHAT_AUTO_ENTER. onPause unbinds and clears it.
	 */
	private ChatServiceConnection chatConnection;
	/**
	 * First visible list position, saved when a profile is tapped. onResume scrolls back to it and
	 * then resets it to 0.
	 */
	private int currentListSelection;
    /**
     * False while the flirt-bomb overlay is on screen. onKeyDown ignores the back key until one of
     * the overlay buttons sets it true again.
     */
    private boolean closeClicked=true;
	/**
	 * Static flag set while a no-connection dialog is showing. It is checked before each
	 * Checks.checkConnection call and before raising another such dialog, so these dialogs do not
	 * stack; the dialog's button clears it.
	 */
	public static boolean needWiFiOpened = false;
	
	private ImageView mSplashImageView;
    private LocationHolder mLocationHolder;
    private View mUpContainer;
    private ImageButton mButtonUp;
    private View mDownContainer;
    private ImageButton mButtonDown;
    private boolean advancedSearch;
    private View vipView;
    /**
     * First profile of the current page, set by createHeader. The VIP banner, its click listeners
     * and IconDownloader all read this field, so they follow whichever page was built last.
     */
    private Profile elementAt;
    private FrameLayout fl;
    
    /**
     * Time of the last onResume in milliseconds. onPause turns the difference into seconds spent
     * on this screen.
     */
    private long mStart;
    private View becomeVipheaderView;
    
    EasyTracker tracker;
    
    public static final String ANIMATE_ENTRY = "ANIMATE_ENTRY";
    
    public static final String SIMULATE_TAB_BETWEEN_ACTIVITY = "SIMULATE_TAB_BETWEEN_ACTIVITY";

    /**
     * Paired with onStop: reports the activity start to the analytics helper.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	Utils.gatrackActivityStart(this);
    }
	
    /**
     * Returns the superclass value unchanged; the only addition is the analytics notification.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Object o = super.onRetainNonConfigurationInstance();
        Utils.gatrackActivityRetainNonConfigurationInstance(this);
        return o;
    }

    /**
     * Removes the tips overlay listeners so the overlay manager cannot ask this stopped activity
     * to show an overlay.
     */
    @Override
    protected void onStop() {
      super.onStop();
      Utils.gatrackActivityStop(this);
      tom.removeAllListeners();
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	    if (tom != null) tom.removeAllListeners();
    	    // Uses reflection to reach the private mViews array of the platform's internal window
    	    // manager class and nulls every entry. Any failure, such as the class or field being
    	    // absent, is caught and ignored.
    	    try {
    	        Field f = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mViews");
    	        f.setAccessible(true);
    	        Object[] views = (Object[]) f.get(getWindowManager());

    	        for (int i = 0; i < views.length; i++)
    	            views[i] = null;
    	    } catch (Exception e) {

    	    }
    	
    }

    /**
     * Tracks the time spent in {@code People} and refreshes the profiles list.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.trackMedialetsEventTimer(true, "people_time",this);
    	mStart = System.currentTimeMillis();

        // Restarts the thumbnail threads that onPause stopped. The null checks cover the case
        // where onCreate returned before building the adapters.
        if (mAdapterAll != null) {
            mAdapterAll.startThread();
        }
        
        if (mAdapterFlirts != null) {
            mAdapterFlirts.startThread();
        }
        
        // Everything in this block needs the layout built in onCreate, which exists only when
        // mCache is non-null.
        if (mCache != null) {
            LocationHolder.getInstance(this).requestUpdates();
            Checks.checkGPS(this);

            // A previous profile request failed and the device is still offline. One blocking
            // dialog appears and its OK closes this screen; needWiFiOpened keeps repeated resumes
            // from stacking dialogs.
            if(ProfilesHolder.getInstance().isRequestFailde() && !Checks.isInternetConnectionEnabled(this)){
            	if(!needWiFiOpened){
            		{
            		 needWiFiOpened = true;
            		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            		 alertDialogBuilder.setMessage(getString(R.string.need_WIFI_or_data_connection))
            			.setCancelable(false)
            			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            					dialog.dismiss();
            					needWiFiOpened = false;
            					finish();
                        	}});
            		 if (!isFinishing()) alertDialogBuilder.show();
            		}
            	}
    		}
            
            // Registered before any fetch below so no callback is missed; onPause removes it.
            ProfilesHolder.getInstance().addOnProfilesHolderListener(this);
            
            // If the settings are not loaded yet, show progress and load them; onWebSettingsLoaded
            // then calls login(), which leads to the first fetch. Otherwise there are three cases.
            // The first resume after a real creation logs in. An unregistered user gets a forced
            // fetch. A registered user gets a normal fetch. The last two are skipped when
            // onActivityResult has just fetched.
            if (!mWebSettings.isInitialized) {
            	mProgressBar.setVisibility(View.VISIBLE);
                Checks.GeneralLog("PROFILATION", "WS");
            	new WebSettingsLoader(this, this).execute((Void[]) null);
            } else {
            	setHeaderTabBarButton();
                if (mCreating && !getIntent().getBooleanExtra(MainActivity.SIMULATE_TAB_BETWEEN_ACTIVITY, false)) {
                	login();
                } else if (mWebSettings.absoluteProfileId == null && !mFromLoginLogoutSearch) {
                	getProfilesOrFriends(true, mCurrentPage);
                } else if (!mFromLoginLogoutSearch){
                	getProfilesOrFriends(false, mCurrentPage);
                }
            }
            
            
            // Tips are offered only once the settings are loaded and while the per-profile
            // preference keyed "TIPS" plus the profile id is true (default true). Listeners are
            // removed first so each resume registers one.
            if(mWebSettings.isInitialized)
            {
            	tom.removeAllListeners();
            	if ((MyProfile.getInstance()!=null) && (MyProfile.getInstance().getProfile().absoluteProfileId!=null) && mPreferences.getBoolean(String.format("%s%s", "TIPS",MyProfile.getInstance().getProfile().absoluteProfileId), true)) {
            		tom.addOverlayManager(this,this.getSharedPreferences("FlirtMapPref", MODE_PRIVATE),false,fromOnCreate,false);
            	}
            	this.fromOnCreate=false;
            }
            
            // Restores the position saved in onItemClick, then resets it so a later resume without
            // a new tap starts at the top.
            mGridView.setSelection(currentListSelection);
            this.currentListSelection=0;
        }
        // A new ChatAlert is created on every resume, and onPause unbinds its chat service.
        mChatAlert=new ChatAlert(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the Bomb menu item can open the send screen again after returning.
        tipedB = false;
        
        Utils.trackMedialetsEventTimer(false, "people_time",this);
        // Reports whole seconds on this screen. Resumed at 10,000 ms and paused at 75,500 ms gives
        // 65,500 / 1000 = 65 after integer division.
        Utils.ganalyticsTrackEvent("people_time", "", "", (int) ((System.currentTimeMillis() - mStart)/1000));
        
        if (tom!=null) tom.removeAllListeners();
        
        // Mirrors the guarded block of onResume. Clearing mCreating here means the next resume
        // fetches profiles instead of logging in again.
        if (mCache != null) {
            LocationHolder.getInstance(this).stopUpdates();
            this.mCreating = false;
            ProfilesHolder.getInstance().removeOnProfilesHolderListener(this);
            mAdapterAll.stopThread();
            mAdapterFlirts.stopThread();
        }
        
        if (mTimer != null) {
        	mTimer.cancel();
        }
        // Unbinds the chat connection made after login or registration. The field is nulled so
        // reallyBack does not use a stale binding.
        if (this.chatConnection!=null){
        	unbindService(this.chatConnection);
        	this.chatConnection = null;
        }
        // Cleared so that the next resume loads profiles again, unless another onActivityResult
        // fetch comes first.
        mFromLoginLogoutSearch = false;
        if(mChatAlert != null)
        	mChatAlert.unbindChatService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The entry theme must be applied before super.onCreate and setContentView for it to take
    	// effect.
    	if (getIntent().getBooleanExtra(MainActivity.ANIMATE_ENTRY, false)) {
    		setTheme(R.style.Theme_EnterActivityTheme);
    		Checks.GeneralLog("MAIN", "CHANGING THEME");
    	}
    	
    	super.onCreate(savedInstanceState);
    	Utils.gasetContext(this);

    	if (!MainActivity.needWiFiOpened) {
    		Checks.checkConnection(this);
    	}
    	// Launched from an in-app notification: clear all notifications and, when online, forward
    	// to the map screen and finish without building this layout. If that class fails to load,
    	// the error is printed and the method returns, which also leaves the layout unbuilt.
    	if (getIntent().getBooleanExtra("FromNotificationInApp", false)) {
    		Notifier.getInstance(this.getApplicationContext()).cancellAllNotification();
			if (Checks.isInternetConnectionEnabled(this)) {
				try {
					Intent i = new Intent(this.getApplicationContext(),MapsViewActivity.class);
					i.putExtra(MainActivity.ANIMATE_ENTRY, true);
					i.putExtra("FromNotificationInApp", true);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					super.startActivity(i); 
					super.finish();
					return;
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
					return;
				}
			} else {
	    		if (!MainActivity.needWiFiOpened) {
	    			Checks.checkConnection(this);
	    		}
			}
    	}
    	this.tipedB=false;
    	this.tom = new TipsOverlayManager();
    	
    	// A simulated tab switch is not a fresh launch. It keeps the loaded settings, skips the
    	// splash and the login, and leaves fromOnCreate false.
    	if (!this.getIntent().getBooleanExtra(MainActivity.SIMULATE_TAB_BETWEEN_ACTIVITY, false)) {
    		fromOnCreate=true;
    	} else {
    		fromOnCreate=false;
    	}
    	this.mCurrentPage = 0;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        // Free space in megabytes. The block size is cast to long before multiplying so that
	        // large cards do not overflow int. For example, 4096-byte blocks with 2,560 available
	        // give 10,485,760 bytes, which is 10 MB and triggers the warning whose OK closes the
	        // activity.
	        long freeInByte = (long)stat.getBlockSize()*stat.getAvailableBlocks();
	       	long freeInMB = freeInByte / 1048576L;	
	        if (freeInMB <= 10) {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(this);   
	        	alert.setTitle(getResources().getString(R.string.warning_sd_full));
	        	alert.setMessage(getResources().getString(R.string.empty_sd_card));  
	    		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	dialog.cancel();
	            	finish();
	            	return;
	            }});
	    		if (!isFinishing()) alert.show();
	        }        
        }

        

        // Without an external cache directory the list cannot cache thumbnails, so nothing else is
        // set up. The alert appears only when storage is unmounted; if storage is mounted but the
        // directory is still null, the screen stays empty without a message.
        mCache = Utils.getExternalCacheDirWithReflection(this);
        currentListSelection=0;
        if (mCache == null) {
        	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(this);   
	        	alert.setTitle(getResources().getString(R.string.warning));
	        	alert.setMessage(getResources().getString(R.string.mount_sd_card));
	    		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	dialog.cancel();
	            	finish();
	            	return;
	            }});
	    		if (!isFinishing()) alert.show();
        	}
        } else {
	        mDeltaCoins = 0;
	        
	    	// On a real launch the settings are marked stale, so onResume reloads them from the
	    	// server before logging in.
	    	if (WebSettings.getWebSettings().isInitialized && !this.getIntent().getBooleanExtra(MainActivity.SIMULATE_TAB_BETWEEN_ACTIVITY, false)) {
	    		WebSettings.getWebSettings().isInitialized = false;
	    	}
	        
	        mCreating = true;
	        mAllProfiles = ALL;
	        setContentView(R.layout.main);
	        
	        // The splash shows only on a fresh launch, and SplashThread fades the image after
	        // TIME_TO_SPLASH. The stored SESSION_TIME is later read by reallyBack to report the
	        // session length. A launch that asks for TOMYPROFILE opens the own-profile screen
	        // instead.
	        if (!getIntent().getBooleanExtra("FromNotificationInApp", false) && !this.getIntent().getBooleanExtra(MainActivity.SIMULATE_TAB_BETWEEN_ACTIVITY, false)) {
	            mSplashImageView = (ImageView)findViewById(R.id.SplashScreenImageView);
	            mPbSplash = (ProgressBar)findViewById(R.id.SplashScreenProgressBar);
	        	mSplashImageView.setVisibility(View.VISIBLE);
	            mPbSplash.setVisibility(View.VISIBLE);
	            
	            Utils.trackMedialetsEventTimer(true, "session_time",this);
	            
	            getSharedPreferences("FlirtMapPref", MODE_PRIVATE).edit().putLong("SESSION_TIME", System.currentTimeMillis()).commit();
	            new SplashThread().start();
	        } else if (getIntent().getBooleanExtra(MainActivity.TOMYPROFILE, false)) {
	        	this.myProfile();
	        }
	
	        mProgressBar = (LinearLayout) findViewById(R.id.ProfilesProgresLinearLayout);
	        mProgressBar.setVisibility(View.GONE);
	        mHandler=new Handler();
	        mGridView = (ListView) findViewById(R.id.ProfilesGridView);
	        
	        mGridView.setOnScrollListener(this);
	        mGridView.setSelection(currentListSelection);
	        // An empty BitmapDrawable used as selector and divider hides the list's selection
	        // highlight and separators. A cache colour hint of 0 keeps the background transparent
	        // while scrolling.
	        mGridView.setSelector(new BitmapDrawable());
	        
	        mLocationHolder = LocationHolder.getInstance(this.getApplicationContext());
	        mAdapterAll = new GridProfileIconsAdapter(getLayoutInflater(), R.layout.profile_icon, ALL, mHandler, this.getResources(), mCache.getAbsolutePath(),this);
	        mAdapterFlirts = new GridProfileIconsAdapter(getLayoutInflater(), R.layout.profile_icon, FLIRTS, mHandler, this.getResources(), mCache.getAbsolutePath(),this);
	
	        mGridView.setCacheColorHint(0);
	        mGridView.setDivider(new BitmapDrawable());
	        mGridView.setAdapter(mAdapterAll);
	        mGridView.setOnItemClickListener(this);
	        
	        
	        mPreferences = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
	
	        // AGE serves as the marker that the defaults were written, so initPreferences runs
	        // once unless AGE is removed.
	        if (!mPreferences.contains("AGE")) {
	        	initPreferences();
	        }
	        
	        // The tracking ping does network I/O, so it runs on its own thread. It is attempted on
	        // each creation until a request that opens its response stores
	        // FIRST_REQUEST_SOMADL_TRACKING_PERFORMED as true.
	        if (!mPreferences.getBoolean("FIRST_REQUEST_SOMADL_TRACKING_PERFORMED", false)){
	        	new Thread(new Runnable() {
	        		@Override
	        		public void run() {
	        			SOMADLTracking(MainActivity.this);
	        		}
	        	}).start();
	        }
	        
	        // Read last, so onResume sees the singleton whose isInitialized flag may just have
	        // been cleared above.
	        mWebSettings = WebSettings.getWebSettings();
        }
    }
 
    /**
     * REVIEW_COUNTER drives this rating prompt. "Add now" and "don't show again" store -1, which
     * stops it for good. "Remind me later" resets it to the server's review_counter, which
     * onLoginFinished counts down once per login until it reaches 0 and the prompt shows again.
     * Each choice, and the display itself, is logged as an event.
     */
    private void showReviewSuperUserAlert(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_review))
		.setMessage(getResources().getString(R.string.do_you_want_add_review))
		.setPositiveButton(getResources().getString(R.string.add_now), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   SharedPreferences.Editor editor = mPreferences.edit();
			   editor.putInt(PreferencesConstants.REVIEW_COUNTER, -1);
			   editor.commit();
			   LogEventParams params = new LogEventParams();
			   params.event = "SELECT_SATISFACTION_YES";
			   params.why = "PEOPLE";
			   new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			   dialog.dismiss();
			   Uri uri = Uri.parse("http://market.android.com/details?id=com.priverex.android");
			   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			   startActivity(intent);
           }
       })
		.setNegativeButton(getResources().getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			   SharedPreferences.Editor editor = mPreferences.edit();
			   editor.putInt(PreferencesConstants.REVIEW_COUNTER, WebSettings.getWebSettings().review_counter);
			   editor.commit();
			   LogEventParams params = new LogEventParams();
			   params.event = "SELECT_SATISFACTION_LATER";
			   params.why = "PEOPLE";
			   new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			   dialog.dismiss();
		   }
		})
		.setNeutralButton(getResources().getString(R.string.not_show_again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			   SharedPreferences.Editor editor = mPreferences.edit();
			   editor.putInt(PreferencesConstants.REVIEW_COUNTER, -1);
			   editor.commit();
			   LogEventParams params = new LogEventParams();
			   params.event = "SELECT_SATISFACTION_DONT_ASK";
			   params.why = "PEOPLE";
			   new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			   dialog.dismiss();
		   }
		})
		.setCancelable(false);
		final AlertDialog alert = builder.create();
		if(!isFinishing()){
			alert.show();
			LogEventParams params = new LogEventParams();
			params.event = "DISCLAIM_SATISFACTION";
			params.why = "PEOPLE";
			new DoLogEventAsyncTask(this.getApplicationContext()).execute(params);
		}
    }
    
    /**
     * login
     */
    private void login() {
    	// A stored username that is not null, empty or the text "null" starts LoginTask, which
    	// reports back to onLoginFinished. Otherwise the user browses anonymously: the buttons are
    	// wired, the current page is fetched and the creation phase ends here.
    	String username = mPreferences.getString("LOGIN", null);
        String password = mPreferences.getString("PASSWORD", null);
        
        if (username != null && ! username.equals("null") && ! username.equals("")) {
    		new LoginTask(this, this).execute(username, password);
    	} else {
            setHeaderTabBarButton();
    		getProfilesOrFriends(false, mCurrentPage);
        	mCreating = false;
        }
    }
    
    /**
     * Shows the FlirtMapBomb overlay, with buttons:
     * 
     * <ul>
     * <li> Send Bomb (<i>TipsSendButtonBomb</i>) opens FlirtMapBomb</li>
     * <li> Close Button (<i>TipsCloseButtonBomb</i>) removes the overlay</li>
     * </ul>
     */
    private void inflateBombOverlay(){
    	
    	// Hides the chat alert while the overlay is up; the close and send handlers show it again.
    	if (mChatAlert!=null) {
        	mChatAlert.setVisibility(false);
        }
    	
    	// In a free build with a non-blank ad id, the overlay goes into the ad container;
    	// otherwise it goes into the list frame. flContainsRl and the close handlers repeat this
    	// same test to find the parent again, and the assigned parent field marks the overlay as
    	// showing.
    	if(getResources().getBoolean(R.bool.free_app) && WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().adMobId!=null &&  !WebSettings.getWebSettings().adMobId.trim().equals("")){
    	rl=(RelativeLayout)getLayoutInflater().inflate(R.layout.tips_bomb_overlay, null);
		RelativeLayout.LayoutParams par=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		rl.setLayoutParams(par);
		ads=(RelativeLayout)this.findViewById(R.id.AdsRelativeLayout);
		ads.addView(rl);
    	}else{
    		rl=(RelativeLayout)getLayoutInflater().inflate(R.layout.tips_bomb_overlay, null);
    		RelativeLayout.LayoutParams par=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
    		rl.setLayoutParams(par);
    		fl = (FrameLayout)this.findViewById(R.id.FrameLayoutGridView);
    		fl.addView(rl);
    	}
    	
    	AlphaAnimation animation=new AlphaAnimation(0, 1);
		animation.setDuration(1000);
		rl.startAnimation(animation);
		// An empty click listener makes the full-screen overlay consume taps, so the list
		// underneath does not receive them.
		rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		rl.findViewById(R.id.TipsCloseButtonBomb).setOnClickListener(this);
		rl.findViewById(R.id.TipsSendButtonBomb).setOnClickListener(this);
		// Blocks the back key in onKeyDown until a close or send button is pressed.
		this.closeClicked=false;
		
		LogEventParams params = new LogEventParams();
		params.event = "DISCLAIM_RULE";
	    params.why = "BOMB_PEOPLE";
		new DoLogEventAsyncTask(this.getApplicationContext()).execute(params);
    }
    
    /**
     * Marks the All tab as selected and routes the other tab buttons and the title image to
     * onClick. AllBtn gets no listener, so tapping it here does nothing.
     */
    private void setHeaderTabBarButton() {
    	Button AllBtn = (Button) findViewById(R.id.AllBtn);
        AllBtn.setBackgroundResource(R.drawable.all_sel);

        Button ProfileButton = (Button) findViewById(R.id.ProfileBtn);
        ProfileButton.setOnClickListener(this);

        Button MessageBtn = (Button) findViewById(R.id.MessageBtn);
        MessageBtn.setOnClickListener(this);

        Button LocateBtn = (Button) findViewById(R.id.LocateBtn);
        LocateBtn.setOnClickListener(this);

        Button ChatBtn = (Button) findViewById(R.id.ChatBtn);
        ChatBtn.setOnClickListener(this);
        
        ImageView creditsBtn = (ImageView)this.findViewById(R.id.CustomTitleBarImageView);
        creditsBtn.setOnClickListener(this);
    }

    /**
     * Default filters for a first run. getProfilesOrFriends falls back to the same numbers for
     * DISTANCE, AGE and LAST_TIME_ONLINE.
     */
    private void initPreferences() {
    	SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("GLOBAL_SEARCH", true);
        editor.putInt("DISTANCE", 150);
        editor.putInt("AGE", 10);
        editor.putInt("LAST_TIME_ONLINE", 144);
        editor.putBoolean("NOTIFICATION", true);
        editor.putInt("UNREAD_MESSAGES", 0);
        editor.commit();
    }

    /**
     * In all-profiles mode, the adapter is cleared and wrapped without header or footer, so the
     * previous page's paging and VIP views vanish until createHeader rebuilds them from the first
     * result. Simple filters come from preferences plus the current LocationHolder position.
     * Advanced filters use the saved search point, falling back to the current position. In flirts
     * mode, a friends update starts only when the holder's update status is true.
     */
    private void getProfilesOrFriends(boolean force, int page) {
    	Checks.GeneralLog("PROFILATION", "START");
        GetProfilesParams params;
        if (this.mAllProfiles) {
        	mProgressBar.setVisibility(View.VISIBLE);
        	mAdapterAll.clear();
        	HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(null, null, mAdapterAll);
        	mGridView.setAdapter(headerViewListAdapter);
        	MyProfile myProfile=MyProfile.getInstance();
        	if (!advancedSearch) {
        		params = new GetProfilesParams(false);
                params.global = mPreferences.getBoolean("GLOBAL_SEARCH", false);
                params.distance = mPreferences.getInt("DISTANCE", 150);
                params.age = mPreferences.getInt("AGE", 10);
                params.lastonline = mPreferences.getInt("LAST_TIME_ONLINE", 144);
                params.targetGender=myProfile.getProfile().targetGender;
                params.pag=page;
                params.lat = mLocationHolder.location.getLatitude();
                params.lon = mLocationHolder.location.getLongitude();
        	} else {
        		params = new GetProfilesParams(true);
        		params.advancedParams = true;
        		params.gender=myProfile.getProfile().gender;
        		params.targetGender = mPreferences.getString("TARGET_GENDER", "");
        		params.lat=mPreferences.getFloat("LATITUDEADVSEARCH", (float)mLocationHolder.location.getLatitude()); 
        		params.lon=mPreferences.getFloat("LONGITUDEADVSEARCH", (float)mLocationHolder.location.getLongitude());
        		params.lastonline = mPreferences.getInt("LAST_TIME_ONLINE", 144);
        		params.distance=mPreferences.getInt("DISTANCE", 50000);
        		params.minAge = mPreferences.getInt("MIN_AGE",  0);
        		params.maxAge = mPreferences.getInt("MAX_AGE",  0);
        		params.lookingFor = mPreferences.getInt("LOOKING_FOR", 0);
        		params.feelings = mPreferences.getInt("FEELINGS", 0);
        		params.noWant = mPreferences.getInt("NO_WANT", 0);
        		params.maybe = mPreferences.getInt("MAYBE", 0);
        		params.minHeight = mPreferences.getInt("MIN_HEIGHT",  0);	
        		params.maxHeight = mPreferences.getInt("MAX_HEIGHT",  0);
        		params.eyes = mPreferences.getInt("EYES", 0);
        		params.hair = mPreferences.getInt("HAIR", 0);
        		params.books = mPreferences.getInt("BOOKS", 0);
        		params.food = mPreferences.getInt("FOOD", 0);
        		params.music = mPreferences.getInt("MUSIC", 0);
        		params.film = mPreferences.getInt("FILM", 0);
        		params.zodiak = mPreferences.getInt("ZODIAK", -1);
        		params.photoGallery = mPreferences.getBoolean("PHOTO_GALLERY", false);
            }
            ProfilesHolder.getInstance().updateProfiles(params, force, advancedSearch,getApplicationContext());
        } else if (ProfilesHolder.getInstance().getUpdateStatus()){
        	mProgressBar.setVisibility(View.VISIBLE);
        	mAdapterFlirts.clear();
            ProfilesHolder.getInstance().updateFriends(getApplicationContext());
        }
    }

    @Override
    public void onLowMemory() {
    	// Passes memory pressure on to the shared ProfilesHolder through freeMem.
    	ProfilesHolder.getInstance().freeMem();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Returning true consumes every trackball event before the default handling.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // No menu while the bomb overlay is up. Otherwise the menu is rebuilt on each opening so
        // that it matches the current list mode.
        if (flContainsRl()) return false;
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (mAllProfiles){
            inflater.inflate(R.menu.profiles_grid_option_menu_all, menu);
        } else {
            inflater.inflate(R.menu.profiles_grid_option_menu_flirts, menu);
        }
        return true;
    }
    
    /**
     * Uses the same free-build and ad-id test as inflateBombOverlay, so it checks the parent that
     * method would have used. The close and send handlers null that parent, which turns this false
     * again.
     */
    private boolean flContainsRl(){
    	if(this.getResources().getBoolean(R.bool.free_app) && WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().adMobId!=null &&  !WebSettings.getWebSettings().adMobId.trim().equals("")){
    		return (ads != null)?true:false;
    	}else{
    		return (fl != null) ? true : false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	mWebSettings = WebSettings.getWebSettings();
    	
    	// An unregistered user (id null or the text "null") gets the registration prompt for any
    	// item. The item is reported to the trackers, and false tells the framework the item was
    	// not handled.
    	if (mWebSettings.absoluteProfileId == null || (mWebSettings.absoluteProfileId!=null && mWebSettings.absoluteProfileId.compareTo("null") == 0)) {
    		AlertDialog.Builder ad=new AlertDialog.Builder(this);
    		ad.setTitle(getString(R.string.app_name));
    		ad.setMessage(getString(R.string.register_main_message));
    		ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		@Override   
	    		public void onClick(DialogInterface dialog, int which) {
	    			startActivityForResult(new Intent(getApplicationContext(), RegistrationMainActivity.class), REGISTRATION_ACTIVITY);
	    		}});
    		if (!isFinishing()) ad.show();
        	trackMedialetsEvent(item.getItemId());
    		return false;
    	}
    	
        boolean handled = true;
        
        switch (item.getItemId()) {
           case R.id.all_profile:
            // Switching back to all profiles reattaches the plain adapter and refetches the
            // current page; the paging views return when the first result arrives.
            if (!mAllProfiles && mGridView!=null && mAdapterAll!=null) {
                mAllProfiles = true;
                mGridView.setAdapter(mAdapterAll);
                getProfilesOrFriends(false, this.mCurrentPage);
            }
            break;
        case R.id.my_flirt:
            // Switching to flirts fetches friends from page 0. mCurrentPage is left as it was, so
            // switching back returns to the same all-profiles page.
            if (mAllProfiles && mGridView!=null && mAdapterAll!=null) {
                mAllProfiles = false;
                mGridView.setAdapter(mAdapterFlirts);
                getProfilesOrFriends(false, 0);
            }
            break;
        case R.id.search_profile:
        	if (mAllProfiles && Checks.isInternetConnectionEnabled(this)){
            	Intent i = new Intent(this, SearchActivity.class);
	            startActivityForResult(i, PICK_PROFILES_FROM_SEARCH);
        	} else if (mAllProfiles && !MainActivity.needWiFiOpened) {
        		Checks.checkConnection(this);
        	}
            break;
        // The Bomb item re-arms the tips overlay, logs the click and opens the send screen once
        // until the next pause, yet it still returns false.
        case R.id.Bomb:
        	if (tom!=null) {
        		tom.removeAllListeners();
        		if ((MyProfile.getInstance()!=null) && (MyProfile.getInstance().getProfile().absoluteProfileId!=null) && mPreferences.getBoolean(String.format("%s%s", "TIPS",MyProfile.getInstance().getProfile().absoluteProfileId), true)) {
                    tom.addOverlayManager(this,mPreferences,false,fromOnCreate,true);
                }
        	}
        	LogEventParams params = new LogEventParams();
        	params.event = "BOMB_CLICK";
		    params.why = "BOMB_PEOPLE";
        	new DoLogEventAsyncTask(this.getApplicationContext()).execute(params);
        	if (!tipedB) {
        		tipedB = true;
        		startActivity(new Intent(this, SendFlirtbombActivity.class));
        	}
        	handled = false;
        	break;
        default:
            handled = false;
            break;
        }
        
        return handled;
    }

    @Override
    public boolean onSearchRequested() {
    	if (mAllProfiles) {
	    	if (Checks.isInternetConnectionEnabled(this)){
		    	Intent i = new Intent(this, SearchActivity.class);
		        startActivityForResult(i, PICK_PROFILES_FROM_SEARCH);
	    	} else if (!MainActivity.needWiFiOpened) {
	    		Checks.checkConnection(this);
	    	}
	    	return true;
    	} else { //Search only available in "all"
    		return true;
    	}
    }
    @Override
    public void startActivity(Intent i){
    	startActivityForResult(i, Checks.FAKE_RESULT);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case MainActivity.REGISTRATION_ACTIVITY:
        case MainActivity.PROFILE_ACTIVITY_NOTREGISTERED:
            if (resultCode == 76) { // REGISTRAZIONE EFFETTUATA
                
                /**
                 * Carica categorie e icone regali
                 */
                String path;
                // Gift data goes in the internal cache directory when it exists, otherwise in the
                // external one. The download starts only when gifts.ser is not there yet.
                if (getCacheDir() != null) {
                	path = getCacheDir().getAbsolutePath();
                } else {
                	path = Utils.getExternalCacheDirWithReflection(this).getAbsolutePath();                    
                }
                File f = new File(path, "gifts.ser");
                if (! f.exists()) {
                	new LoadGiftsThread(path, "gifts.ser").start();
                }
                // Forced reload of page 0 after registration, flagged so the following onResume
                // does not fetch again. mCurrentPage itself is left unchanged.
                getProfilesOrFriends(true, 0);
                this.mFromLoginLogoutSearch = true;
                if (data != null) {
                    // Missing extras default to -1, so only a positive coin amount produces a
                    // message.
                    int deltaCoins = data.getIntExtra("deltaCoins", -1);
                    int deltaCoinsFromRegistration = data.getIntExtra("deltaCoinsFromRegistration", -1);
                    if (deltaCoins > 0) {
                       Utils.showCustomizedToast(this, String.format(this.getString(R.string.congratulation_login), deltaCoins), 20000);
                    }
                    if (deltaCoinsFromRegistration > 0) {
                    	// The task posts a toast every 1000 ms starting now. Once its counter
                    	// reaches 5 it cancels itself and the timer.
                    	Timer tmt = new Timer();
                    	tmt.schedule(new ToastTimerTask(deltaCoinsFromRegistration, tmt), 0, 1000);
                    }
                    String msg = data.getStringExtra("updateStatusAlert");
                    if (msg != null && ! msg.trim().equals("null"))
                    	Utils.showUpdateStatusDialog(this, msg);
                }
                SharedPreferences prefs = this.getSharedPreferences(
                "FlirtMapPref", MODE_PRIVATE);
                
                // With chat auto-entry enabled, the chat service is started and bound; onPause
                // unbinds it.
                if (prefs.getBoolean("CHAT_AUTO_ENTER", false)) {

                     chatConnection = new ChatServiceConnection();
	                 Intent service = new Intent(MainActivity.this, ChatService.class);
	                 startService(service);
	                 bindService(service, chatConnection, BIND_AUTO_CREATE);

                   }
                // Shows the tutorial once if SHOW_TUTORIAL is set.
                this.showTutorial();
            } 
            break;
        case MainActivity.PICK_PROFILES_FROM_SEARCH:
            // RESULT_OK selects the simple filters, and a resultCode equal to
            // PICK_PROFILES_FROM_ADVANCED_SEARCH selects the advanced ones. Both restart at page 0
            // and make the next onResume skip its fetch. Any other result, such as cancel, changes
            // nothing.
            if (resultCode == RESULT_OK) {
               advancedSearch = false;
               mCurrentPage = 0;
               this.getProfilesOrFriends(true, this.mCurrentPage);
               this.mFromLoginLogoutSearch = true;
            } else if (resultCode == MainActivity.PICK_PROFILES_FROM_ADVANCED_SEARCH) {
               advancedSearch = true;
               mCurrentPage = 0;
               this.getProfilesOrFriends(true, this.mCurrentPage);
               this.mFromLoginLogoutSearch = true;
            }
            break;
        case MainActivity.UPDATE_PROFILE_ACTIVITY:
            // After the own-profile screen reports a change, a deletion or OK, both lists are
            // cleared and the all-profiles list is refetched with force at the current page.
            if (resultCode == 3 || resultCode == MyProfileWithCoinsV3Activity.RESULT_PROFILE_DELETED || resultCode == RESULT_OK) {
                mAllProfiles = true;
                mAdapterAll.clear();
                mAdapterFlirts.clear();
                mGridView.setAdapter(mAdapterAll);
                mGridView.setItemsCanFocus(true);
                getProfilesOrFriends(true, this.mCurrentPage);
                this.mFromLoginLogoutSearch = true;
            }
            break;
        default:
            break;
        }
    }

	@Override
	public void onClick(View v) {
		// The first switch handles views that work without a connection or registration. Credits
		// and paging return at once. The two overlay buttons break instead, so they continue into
		// the connection and registration checks below: a registered user matches no inner case
		// there, and an unregistered one sees the registration prompt.
		switch (v.getId()) {
		case R.id.CustomTitleBarImageView:
			Intent i = new Intent(this.getApplicationContext(),CreditsActivity.class);
			i.putExtra(MainActivity.ANIMATE_ENTRY, true);
			this.startActivity(i);
			return;
		case R.id.DownImageButton:
			// Paging stops the thumbnail thread before the forced fetch, and
			// onProfileHolderProgres restarts it when the new page arrives. The Up case decrements
			// the same way; checkVisibilityUpDownButton hides Up on page 0.
			this.mCurrentPage++;
			this.mAdapterAll.stopThread();
			this.getProfilesOrFriends(true,this.mCurrentPage);
			return;
		case R.id.TipsCloseButtonBomb:
			if (mChatAlert!=null) {
				mChatAlert.setVisibility(true);
			}
			// Removes the overlay from whichever parent inflateBombOverlay chose. Nulling rl and
			// the parent makes flContainsRl false, which re-enables the menu and the tips overlay.
			if(this.getResources().getBoolean(R.bool.free_app) && WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().adMobId!=null &&  !WebSettings.getWebSettings().adMobId.trim().equals("")){
			ads.removeView(rl);
			rl=null;
			ads=null;
			System.gc();
			}else{
			if (fl == null) {
				fl = (FrameLayout)this.findViewById(R.id.FrameLayoutGridView);
			}
			fl.removeView(rl);
			rl=null;
			fl=null;
			System.gc();
			}
			closeClicked = true;
			SharedPreferences preferences=this.getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			SharedPreferences.Editor editorVis=preferences.edit();
			// RESET_SAFE_PERIOD2 records how the overlay was left: false here for close, true in
			// the send case. The overlay manager is then re-armed with its first flag true.
			editorVis.putBoolean("RESET_SAFE_PERIOD2",false);
			editorVis.commit();
			
			tom.removeAllListeners();
			
			if ((MyProfile.getInstance()!=null) && (MyProfile.getInstance().getProfile().absoluteProfileId!=null) && mPreferences.getBoolean(String.format("%s%s", "TIPS",MyProfile.getInstance().getProfile().absoluteProfileId), true)) {
				tom.addOverlayManager(this,preferences,true,false,false);
			}
			
			LogEventParams params = new LogEventParams();
			params.event = "DISCLAIM_RULE_CANCEL";
		    params.why = "BOMB_PEOPLE";
			new DoLogEventAsyncTask(this.getApplicationContext()).execute(params);
			break;
		case R.id.TipsSendButtonBomb:
			if (mChatAlert!=null) {
				mChatAlert.setVisibility(true);
			}
			if(this.getResources().getBoolean(R.bool.free_app) && WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().adMobId!=null && !WebSettings.getWebSettings().adMobId.trim().equals("")){
				ads.removeView(rl);
				rl=null;
				ads=null;
				System.gc();
				}else{
				fl.removeView(rl);
				rl=null;
				fl=null;
				System.gc();
				}
			closeClicked=true;
			SharedPreferences preferences1=this.getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			SharedPreferences.Editor editorVis1=preferences1.edit();
			editorVis1.putBoolean("RESET_SAFE_PERIOD2",true);
			editorVis1.commit();
			tom.removeAllListeners();
			if ((MyProfile.getInstance()!=null) && (MyProfile.getInstance().getProfile().absoluteProfileId!=null) && mPreferences.getBoolean(String.format("%s%s", "TIPS",MyProfile.getInstance().getProfile().absoluteProfileId), true)) {
				tom.addOverlayManager(this,preferences1,true,false,false);
			}
			
			LogEventParams params1 = new LogEventParams();
			params1.event = "DISCLAIM_RULE_OK";
		    params1.why = "BOMB_PEOPLE";
			new DoLogEventAsyncTask(this.getApplicationContext()).execute(params1);
			Intent i1 = new Intent(this,SendFlirtbombActivity.class);
			this.startActivity(i1);
			break;
		case R.id.UpImageButton:
			this.mCurrentPage--;
			this.mAdapterAll.stopThread();
			this.getProfilesOrFriends(true,this.mCurrentPage);
			return;
		}
		// Second stage, for the tab buttons. When offline, the connection dialog is shown. A
		// registered user, or a tap on AllBtn, is dispatched below. Anything else falls through to
		// the registration prompt.
		if (!Checks.isInternetConnectionEnabled(this)) {
    		if (!MainActivity.needWiFiOpened) {
    			Checks.checkConnection(this);
    		}
    	} else  if ((this.mWebSettings.absoluteProfileId != null && mWebSettings.absoluteProfileId.compareTo("null") != 0) || v.getId()==R.id.AllBtn) {
	    	switch (v.getId()) {
	        case R.id.BeAFlistarToo:
	        	Intent i1=new Intent(this, BecomeFlirtStar.class);
	        	i1.putExtra("LOG_WHY", 158);
	        	this.startActivity(i1);
	        	break;
	        case R.id.ProfileBtn:
	        	myProfile();
	            break;
	        case R.id.MessageBtn:
	        	// Messages, chat and map replace this screen: each is started and this activity
	        	// finishes, which acts as a tab switch.
	        	if (Checks.isInternetConnectionEnabled(this)) {
		            Intent i3 = new Intent(this.getApplicationContext(),MessagesListViewActivity.class);
		            i3.putExtra(MainActivity.ANIMATE_ENTRY, true);
		            this.startActivity(i3);
		            finish();
	        	} else if (!MainActivity.needWiFiOpened) {
	        		Checks.checkConnection(this);
	        	}
	            break;
	        
	        case R.id.ChatBtn:
	        	Intent i4 = new Intent(this.getApplicationContext(),ChatActivity.class);
	        	i4.putExtra(MainActivity.ANIMATE_ENTRY, true);
	        	this.startActivity(i4);
	        	finish();
	        	break;
	            
	        case R.id.LocateBtn:
	        	Intent i5 = new Intent(this.getApplicationContext(),MapsViewActivity.class);
	        	i5.putExtra(MainActivity.ANIMATE_ENTRY, true);
	        	this.startActivity(i5);
	        	finish();
	        	break;
	        }
	        return;
    	}
    	// Reached only by an unregistered user while online. OK starts registration with
    	// REGISTRATION_ACTIVITY, whose result 76 is handled in onActivityResult.
    	AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle(getString(R.string.app_name));
		ad.setMessage(getString(R.string.register_main_message));
		ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivityForResult(new Intent(getApplicationContext(), RegistrationMainActivity.class), REGISTRATION_ACTIVITY);
		}});
		if (!isFinishing()) ad.show();
		trackMedialetsEvent(v.getId());
	}
    
    /**
	 * track medialets event
	 * @param id
	 */
	private void trackMedialetsEvent(int id){
		
		// Maps a view or menu id to a need_login_alert page name and reports it to both trackers.
		// Ids without a case report nothing, and all_profile and my_flirt share one name.
		tracker = EasyTracker.getTracker();
		
		switch (id) {
		case R.id.ProfileBtn:
			Utils.trackMedialetsEvent("need_login_alert/my_profile_details",this);
			Utils.ganalyticsTrackPage("need_login_alert/my_profile_details");
			break;
		case R.id.MessageBtn:
			Utils.trackMedialetsEvent("need_login_alert/messagges",this); 
			Utils.ganalyticsTrackPage("need_login_alert/messagges");
			break;
		case R.id.ChatBtn:
			Utils.trackMedialetsEvent("need_login_alert/chat",this);
			Utils.ganalyticsTrackPage("need_login_alert/chat");
			break;
		case R.id.LocateBtn:
			  Utils.trackMedialetsEvent("need_login_alert/map",this);
			  Utils.ganalyticsTrackPage("need_login_alert/map");
			  break;
		case R.id.all_profile:
		case R.id.my_flirt:
			  Utils.trackMedialetsEvent("need_login_alert/myflirt",this);
			  Utils.ganalyticsTrackPage("need_login_alert/myflirt");
			  break;
		case R.id.search_profile:
			  Utils.trackMedialetsEvent("need_login_alert/search_param_change",this);
			  Utils.ganalyticsTrackPage("need_login_alert/search_param_change");
			  break;
		case R.id.Bomb:
			  Utils.trackMedialetsEvent("need_login_alert/send_bomb",this);
			  Utils.ganalyticsTrackPage("need_login_alert/send_bomb");
			  break;
		}
	}
    
    /**
     * Opened for a result so that a change to, or deletion of, the own profile triggers a reload
     * in onActivityResult.
     */
    private void myProfile() {
    	Intent i = new Intent(this.getApplicationContext(),MyProfileWithCoinsV3Activity.class);
		i.putExtra(MainActivity.ANIMATE_ENTRY, true);
		this.startActivityForResult(i, MainActivity.UPDATE_PROFILE_ACTIVITY);
	}

	/**
	 * Rebuilds the list wrapper for a new page from its first profile. The Up header and Down
	 * footer are always added, and checkVisibilityUpDownButton later decides whether they show.
	 * Above Up there may be one more header. A VIP profile seen by a registered user gets a VIP
	 * banner. Users with role "V" and unregistered users get nothing extra. Everyone else gets a
	 * non-selectable become-VIP promotion.
	 */
	private void createHeader(Profile profile) {

    	    ArrayList<FixedViewInfo> headerInfos = new ArrayList<FixedViewInfo>();
    	    ArrayList<FixedViewInfo> footerInfos = new ArrayList<FixedViewInfo>();

    	    elementAt = profile;

    	    /* Create header and footer for UP and DOWN page buttons */

    	    mUpContainer = this.getLayoutInflater().inflate(R.layout.up_button_header, null);
    	    mButtonUp = (ImageButton) mUpContainer.findViewById(R.id.UpImageButton);
    	    mButtonUp.setOnClickListener(this );


    	    mDownContainer = this.getLayoutInflater().inflate(R.layout.down_button_footer, null);
    	    mButtonDown = (ImageButton) mDownContainer.findViewById(R.id.DownImageButton);
    	    mButtonDown.setOnClickListener(this);

    	    FixedViewInfo headerUp = mGridView.new FixedViewInfo();
    	    headerUp.view = mUpContainer;


    	    FixedViewInfo footerDown = mGridView.new FixedViewInfo();
    	    footerDown.view = mDownContainer;

    	    // The banner shows the nickname, the age (hidden when getAge returns -1) and the city
    	    // with country. Its text area and photo open the profile through vipBannerClicked, and
    	    // IconDownloader fills in the photo in the background.
    	    if (elementAt.isVip() && WebSettings.getWebSettings().absoluteProfileId != null && WebSettings.getWebSettings().absoluteProfileId.compareTo("null") != 0) {
	    	    vipView = this.getLayoutInflater().inflate(R.layout.vip_banner, null);

	    	    vipView.setVisibility(View.VISIBLE); // lo faccio diventare visibile
	    	    
	    	    
	    	    FixedViewInfo headerInfo = mGridView.new FixedViewInfo();
	    	    headerInfo.view = vipView;

	    	    TextView tvNick= (TextView) vipView.findViewById(R.id.TextViewNick);
	    	    tvNick.setText(elementAt.nickname);

	    	    TextView tvAge= (TextView) vipView.findViewById(R.id.TextViewAge);
	    	    if (elementAt.getAge() != -1)
	    	    	tvAge.setText(String.valueOf(elementAt.getAge()) + " " + vipView.getResources().getString(R.string.years_old));
	    	    else tvAge.setVisibility(View.INVISIBLE);
	    		    	    
	    	    TextView tvFrom= (TextView) vipView.findViewById(R.id.TextViewFrom);
	    	    tvFrom.setText(String.valueOf(elementAt.city) + ", " + elementAt.country);

    	    	ImageButton info = (ImageButton) vipView.findViewById(R.id.BeAFlistarTooInfoButton);
    	    	info.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(MainActivity.this,BecomeFlirtStar.class);
						i.putExtra("LOG_WHY", 157);
		    			MainActivity.this.startActivity(i);
					}
				});
    	    	
    	    	// Users whose own role is "V" do not see the info button that advertises becoming
    	    	// VIP.
    	    	if ((MyProfile.getInstance().getProfile() != null) && (MyProfile.getInstance().getProfile().role != null) && (MyProfile.getInstance().getProfile().role.equals("V"))){
    	    		info.setVisibility(View.INVISIBLE);
    	    	} 
    	    	
            	LinearLayout ll = (LinearLayout) vipView.findViewById(R.id.BeAFlistarTextLayout);
            	ll.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vipBannerClicked(elementAt.absoluteProfileId);
					}
				});
            	
            	ImageView photo = (ImageView) vipView.findViewById(R.id.BeAFlistarTooPhoto);
            	photo.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vipBannerClicked(elementAt.absoluteProfileId);
					}
				});
            	(new IconDownloader()).start();

        	    headerInfos.add(headerInfo);
        	    headerInfos.add(headerUp);
    	    	
        	    footerInfos.add(footerDown);
    	    
        	    // This wrapper replaces the plain one set by getProfilesOrFriends. Header and
        	    // footer rows report negative ids, which onItemClick ignores.
        	    HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(headerInfos, footerInfos, mAdapterAll);
    	        mGridView.setAdapter(headerViewListAdapter);
    	        
    	        mGridView.setItemsCanFocus(true);
    	} else {
    		if ((MyProfile.getInstance().getProfile() != null) && (MyProfile.getInstance().getProfile().role != null) && (MyProfile.getInstance().getProfile().role.equals("V")) 
        			|| (WebSettings.getWebSettings().absoluteProfileId == null || (WebSettings.getWebSettings().absoluteProfileId!=null && WebSettings.getWebSettings().absoluteProfileId.compareTo("null") == 0))){
    			    headerInfos.add(headerUp);
            	    footerInfos.add(footerDown);

        	        HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(headerInfos,  footerInfos, mAdapterAll);
        	        
    			    mGridView.setAdapter(headerViewListAdapter);
        	}else{
        	 becomeVipheaderView = this.getLayoutInflater().inflate(R.layout.become_vip, null);
    		 ImageButton becomeFlirtstar=(ImageButton)becomeVipheaderView.findViewById(R.id.BeAFlistarToo);
    		 becomeFlirtstar.setOnClickListener(this);

 	    	 becomeVipheaderView.setVisibility(View.VISIBLE); // lo faccio diventare visibile
 	    	    
 	    	    
 	    	 FixedViewInfo headerInfo = mGridView.new FixedViewInfo();
 	    	 // Unlike the VIP banner, this promotion row is marked non-selectable; its button
 	    	 // handles taps through onClick's BeAFlistarToo case.
 	    	 headerInfo.isSelectable=false;
 	    	 headerInfo.view = becomeVipheaderView;
	    	 headerInfos.add(headerInfo);
	    	 headerInfos.add(headerUp);
	    	        	    
	    	 footerInfos.add(footerDown);
		    
	    	 HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(headerInfos, footerInfos, mAdapterAll);
		     mGridView.setAdapter(headerViewListAdapter);
		           }
    	    
    	}
	}
    
    /**
     * Reports the banner click first. A URL or network failure is only printed, and the profile
     * screen opens anyway with isVip and FROM_PEOPLE set.
     */
    public void vipBannerClicked(String apid) {
    	try {
			Requests.doCLICK_VIPRequests(apid, this);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	Intent i = new Intent(this, ProfileActivity.class);
		i.putExtra("absoluteProfileId", apid);
		i.putExtra("isVip", true);
        i.putExtra("FROM_PEOPLE", true);
		this.startActivity(i);
    }
    
	@Override
	public void onProfileHolderProgres(Vector<Profile> profiles) {
		// Fills the list only while the adapter is empty, which getProfilesOrFriends ensures at
		// the start of each fetch, so later progress batches for the same fetch add nothing. The
		// paging headers are built from the first profile, and the thumbnail thread that paging
		// stopped is restarted.
		if (mAdapterAll.isEmpty() && profiles.size() > 0) {

			createHeader(profiles.elementAt(0));

			// The double cast through Vector<?> lets the same Vector<Profile> be used as
			// Vector<MapObject>, which the adapter takes.
			Vector<MapObject> tmp = (Vector<MapObject>)(Vector<?>)profiles;
			mAdapterAll.addAll(tmp);
			if (mAdapterAll.isStoppedDownloaderThread()) {
				mAdapterAll.startThread();
			}
		}
		Checks.GeneralLog("PROFILATION", "PROGRESS");
	}
	
	
    @Override
	public void onStartGeoProfilesHolderUpdate() {
		// Ignored
	}

	@Override
	public void onGeoProfilesHolderUpdate(long count, Vector<Vector<MapObject>> mCluster, boolean changed) {
    }

	@Override
	public void onProfilesHolderCountUpdate(long count) {
		// No profiles found: reset the search parameters and open the search
		if(count == 0) {
			clearSearchParameters();
			Intent searchIntent = new Intent(this, SearchActivity.class);
	        // The search screen's result returns through the PICK_PROFILES_FROM_SEARCH case, which
	        // refetches from page 0.
	        startActivityForResult(searchIntent, PICK_PROFILES_FROM_SEARCH);
		}
	}

	@Override
	public void onProfilesHolderUpdate(Vector<Profile> profiles, long count) {

		// Stores the total first, because checkVisibilityUpDownButton derives the page count from
		// it.
		mTotalProfile=count;
		this.checkVisibilityUpDownButton(profiles.size());
		mProgressBar.setVisibility(View.GONE);
		Checks.GeneralLog("PROFILATION", "END");

	}
	
	/**
	 * Removes the filter keys read by getProfilesOrFriends, apart from AGE and GLOBAL_SEARCH, so
	 * the next fetch uses their fallback values.
	 */
	private void clearSearchParameters(){
		SharedPreferences mPreferences = this.getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
    	SharedPreferences.Editor mEditor = mPreferences.edit();
    	mEditor.remove("DISTANCE");
	    mEditor.remove("GENDER");
	    mEditor.remove("TARGET_GENDER");
	    mEditor.remove("MIN_AGE");
	    mEditor.remove("MAX_AGE");
	    mEditor.remove("LOOKING_FOR");
	    mEditor.remove("FEELINGS");
	    mEditor.remove("NO_WANT");
	    mEditor.remove("MAYBE");
	    mEditor.remove("MIN_HEIGHT");
	    mEditor.remove("MAX_HEIGHT");
	    mEditor.remove("LAST_TIME_ONLINE");
	    mEditor.remove("EYES");
	    mEditor.remove("HAIR");
	    mEditor.remove("BOOKS");
	    mEditor.remove("FOOD");
	    mEditor.remove("MUSIC");
	    mEditor.remove("FILM");
	    mEditor.remove("ZODIAK");
	    mEditor.remove("PHOTO_GALLERY");
	    mEditor.commit();
	}
	
	private void setVisibilityUpDownStar() {
		if (this.mUpContainer!=null) this.mUpContainer.setVisibility(View.GONE);
		if (this.mDownContainer!=null) this.mDownContainer.setVisibility(View.GONE);
		if (this.vipView!=null) this.vipView.setVisibility(View.GONE);
		if (this.becomeVipheaderView!=null) this.becomeVipheaderView.setVisibility(View.GONE);
	}
	
	
	private void checkVisibilityUpDownButton(int numprofile) {
		long numPage=0;
		// Pages hold 90 profiles. With 250 profiles, numPage is (250-1)/90 = 2, so Down stays visible
		// on pages 0 and 1 and hides on page 2. With 90 or fewer, numPage stays 0 and neither
		// button shows.
		if (mTotalProfile > 90) {
			numPage=(mTotalProfile - 1)/90;
		}
    	// The containers exist only after createHeader has run, so before the first page arrives
    	// nothing changes here.
    	if (mUpContainer!=null && mDownContainer!=null){
    		
    		if(this.mCurrentPage > 0){
        		mUpContainer.setVisibility(View.VISIBLE);
        		this.mButtonUp.setVisibility(View.VISIBLE);
        	}
        	else{
        		this.mUpContainer.setVisibility(View.GONE);
        		this.mButtonUp.setVisibility(View.GONE);
        	}
        	if(mCurrentPage < numPage){
        		mDownContainer.setVisibility(View.VISIBLE);
        		this.mButtonDown.setVisibility(View.VISIBLE);
        	}
        	else {
        		this.mDownContainer.setVisibility(View.GONE);
        		this.mButtonDown.setVisibility(View.GONE);
        	}
    	}
	}
	
	
	@Override
	public void onGetFriendsProgress(Vector<Profile> friend) {
		// Unlike the all-profiles path, every friends batch is appended as it arrives.
		Vector<MapObject> tmp = (Vector<MapObject>)(Vector<?>)friend;
		
		mAdapterFlirts.addAll(tmp);
	}

	@Override
	public void onGetFriendsEnd(Vector<Profile> friend){
		// Ignored while the all-profiles list is showing, so a friends update started at login
		// neither hides that list's progress nor shows the no-flirts message.
		if (!mAllProfiles) {
			mProgressBar.setVisibility(View.GONE);
			if (friend.isEmpty()) {
				 Utils.showCustomizedToast(this,getString(R.string.you_have_no_flirts),3000);
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (mGridView!=null) {
			// The scroll position is saved before any check, so onResume restores it even when the
			// tap opened nothing.
			currentListSelection=mGridView.getFirstVisiblePosition();
		} else {
			currentListSelection=0;
		}
		
		
		// Header and footer rows report negative ids, so taps on paging and banner rows stop here.
		if (id<0) return;
		
		Intent profileIntent = new Intent(this.getApplicationContext(), ProfileActivity.class);
		profileIntent.putExtra("FROM_PEOPLE", true);

		Profile p;
		if (mAllProfiles) {
			// The row id is the index into the holder's profile or friend list. It is passed on as
			// profileIndex, together with the mode, for the profile screen.
			p = ProfilesHolder.getInstance().getProfile(((int) id));
		} else {
			p = ProfilesHolder.getInstance().getFriend(((int) id));
		}
		
		if (p!=null) {
			// A profile without a loaded photo needs the network, so when offline the connection
			// dialog is shown instead. The request code chosen below tells onActivityResult
			// whether a registration may follow.
			if (p.photo==null && !Checks.isInternetConnectionEnabled(this)) {
				if (!MainActivity.needWiFiOpened) {
					Checks.checkConnection(this);
				}
			} else {
				profileIntent.putExtra("ALL", mAllProfiles);
				profileIntent.putExtra("profileIndex", (int) id);
				profileIntent.putExtra(MainActivity.ANIMATE_ENTRY, true);
				if ( mWebSettings!=null) {
					if (mWebSettings.absoluteProfileId != null && !mWebSettings.absoluteProfileId.equals("null")) {
						startActivityForResult(profileIntent,MainActivity.PROFILE_ACTIVITY_REGISTERED);
					} else { // non registrato
						startActivityForResult(profileIntent,MainActivity.PROFILE_ACTIVITY_NOTREGISTERED);
					}
				}
			}
		}
		
		// The tap is tracked even when no profile screen was opened.
		Utils.trackMedialetsEvent("people/profile_tap", this);
		Utils.ganalyticsTrackPage("people/profile_tap");
	}
	
	private class SplashThread extends Thread {
		/**
		 * Created when the thread object is built in onCreate on the main thread, so posted work
		 * runs there even though run() sleeps on the new thread.
		 */
		Handler mHandler = new Handler();
		
		public SplashThread() {
			
		}
		
		@Override
		public void run() {
			try {
				// Sleeps TIME_TO_SPLASH (3000 ms); an interruption only cuts the wait short.
				sleep(MainActivity.TIME_TO_SPLASH);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					removeSplash();
				}
			});
		}
		
	}
	/**
	 * Hides the spinner at once and fades the image over 1000 ms. An alpha animation without
	 * fill-after leaves the view visible when it ends, so onAnimationEnd hides the image.
	 */
	private void removeSplash() {
		AlphaAnimation a;
		a = new AlphaAnimation(1, 0);
		a.setDuration(1000);
		mPbSplash.setVisibility(View.GONE);
		mSplashImageView.startAnimation(a);
		a.setAnimationListener(this);	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only the splash fade registers this activity as a listener, so any animation end here hides
	 * the splash image.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		mSplashImageView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean proseguo = true;
		// Handles only the first back press, not auto-repeat. While the bomb overlay is up, back
		// is swallowed. In the all list, back deletes the temporary profile image and asks for
		// confirmation to exit. In flirts mode it returns to the all list. Back returns true;
		// other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (this.closeClicked){
				if (mAllProfiles) {
					Utils.deleteTmpProfileImage(this);
	        		AlertDialog.Builder ad=new AlertDialog.Builder(this);
	        		// Final copies so the dialog listener can hand the original key event to
	        		// reallyBack.
	        		final int keyCodeCopy=keyCode;
	        		final KeyEvent eventCopy=event;
	        		ad.setTitle(getString(R.string.exitconfirmation));
	        		ad.setMessage(getString(R.string.exitconfirmationMessage));
	        		ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		        		@Override   
		        		public void onClick(DialogInterface dialog, int which) {
		        			reallyBack(keyCodeCopy,eventCopy);
		        		}});
	        		ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        		@Override   
		        		public void onClick(DialogInterface dialog, int which) {
		        			return;
		        		}});
	        		if (!isFinishing()) ad.show();
	        	} else if (mGridView!=null && mAdapterAll!=null){
	                mAllProfiles = true;
	                mGridView.setAdapter(mAdapterAll);
	                getProfilesOrFriends(false, this.mCurrentPage);
				}	
			}
    	} else {
    		proseguo = super.onKeyDown(keyCode, event);
    	}
		return proseguo;
    }
	
	private void reallyBack(int keyCode,KeyEvent event){
		// Ends the session timer started in onCreate. A SESSION_TIME of -1, meaning it was never
		// stored, skips the report.
		Utils.trackMedialetsEventTimer(false, "session_time",this);
		long start=getSharedPreferences("FlirtMapPref", MODE_PRIVATE).getLong("SESSION_TIME", -1);
		if (start != -1) {
			Utils.ganalyticsTrackEvent("session_time", "", "", (int) ((System.currentTimeMillis() - start)/1000));
		}

        // Leaves chat through the alert and, when bound, by queuing a DOEXIT work item after
        // detaching this activity as the service listener.
        if (mChatAlert != null) {
    		mChatAlert.exitFromChatService();
        }
		
		if (this.chatConnection!=null && this.chatConnection.getChatService()!=null) {
			this.chatConnection.getChatService().setListener(null);
			ChatService.ChatWork cw = new ChatService.ChatWork(ChatService.DOEXIT, "", "");
			this.chatConnection.getChatService().enqueueAction(cw);
		}
        	
        // Deletes the cached gift, coin, offer and abuse-type files so the next launch downloads
        // them again. The path is chosen the same way as when the gift file was written.
        String path;
        if (getCacheDir() != null) {
        	path = getCacheDir().getAbsolutePath();
        } else {
        	path = Utils.getExternalCacheDirWithReflection(this).getAbsolutePath();                    
        }
        File f = new File(path, "gifts.ser");
        if (f.exists()) {
        	f.delete();
        }
        f = new File(path, "coins.ser");
        if (f.exists()) {
        	f.delete();
        }
        f = new File(path, "commOffer.ser");
        if (f.exists()) {
        	f.delete();
        }
        f = new File(path, "abusetype.ser");
        if (f.exists()) {
        	f.delete();
        }
        // One editor collects the per-profile tips timing and the MAP_CREATED removal, and both
        // are committed together before leaving.
        SharedPreferences.Editor edit = mPreferences.edit(); 
        tom.removeAllListeners();
        // Carries the tips overlay's safe period over to the next session for this profile;
        // skipped when tips are off for it.
        if ((MyProfile.getInstance()!=null) && (MyProfile.getInstance().getProfile().absoluteProfileId!=null) && mPreferences.getBoolean(String.format("%s%s", "TIPS",MyProfile.getInstance().getProfile().absoluteProfileId), true)) {
			// Save the remaining safe period so the tips overlay can resume it later
			long delayok=600000;
			long oldelay=3000;
			try {
				// reading fails when a stored value has another type
				long delay=this.mPreferences.getLong("OLSAFETIME2",-1)*1000;
				this.mPreferences.getLong("OLSAFETIMEOK2",-1);
				this.mPreferences.getLong("OLDELAY2",-1);
				this.mPreferences.getLong("TIME_OF_LAST_ADD2",-1);
				this.mPreferences.getLong("REMAINING_SAFE_PERIOD2",-1);
				if (MyProfile.getInstance().getProfile().absoluteProfileId!=null) {
					this.mPreferences.getLong(String.format("%s%s", "TIME_OF_LAST_ADD2",MyProfile.getInstance().getProfile().absoluteProfileId),System.currentTimeMillis());
					this.mPreferences.getLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2",MyProfile.getInstance().getProfile().absoluteProfileId),delay);
				}
			} catch (Exception e) {
				// On a type mismatch, every timing key, global and per-profile, is rewritten. The
				// safe period becomes 120,000 ms, stored as 120 seconds in OLSAFETIME2.
				// OLSAFETIMEOK2 gets 600 seconds and OLDELAY2 gets 3000, and the last add time is
				// set to now.
				long delay=120000;
				SharedPreferences.Editor reset = this.mPreferences.edit();
				reset.remove("OLSAFETIME2");
				reset.remove("OLSAFETIMEOK2");
				reset.remove("OLDELAY2");
				reset.remove("TIME_OF_LAST_ADD2");
				reset.remove("REMAINING_SAFE_PERIOD2");
				if (MyProfile.getInstance().getProfile().absoluteProfileId!=null) {
					reset.remove(String.format("%s%s", "TIME_OF_LAST_ADD2",MyProfile.getInstance().getProfile().absoluteProfileId));
					reset.remove(String.format("%s%s", "REMAINING_SAFE_PERIOD2",MyProfile.getInstance().getProfile().absoluteProfileId));
				}
				reset.putLong("OLSAFETIME2",delay/1000);
				reset.putLong("OLSAFETIMEOK2",delayok/1000);
				reset.putLong("OLDELAY2",oldelay);
				reset.putLong("TIME_OF_LAST_ADD2",System.currentTimeMillis());
				reset.putLong("REMAINING_SAFE_PERIOD2",delay);
				if (MyProfile.getInstance().getProfile().absoluteProfileId!=null) {
					reset.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2",MyProfile.getInstance().getProfile().absoluteProfileId),System.currentTimeMillis());
					reset.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2",MyProfile.getInstance().getProfile().absoluteProfileId),delay);
				}
				reset.commit();
				
			}
			// The remaining time shrinks by the time since the last add. With 120,000 ms remaining
			// and the last add 30,000 ms ago, 90,000 is stored. Had 150,000 ms passed, the result
			// of -30,000 is not positive, so the full 120,000 is stored again. Without a
			// per-profile value, remain defaults to OLSAFETIME2 converted to milliseconds.
			long current=System.currentTimeMillis();
			long last=this.mPreferences.getLong(String.format("%s%s", "TIME_OF_LAST_ADD2",MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
			long remain=this.mPreferences.getLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2",MyProfile.getInstance().getProfile().absoluteProfileId), this.mPreferences.getLong("OLSAFETIME2",-1)*1000);
			edit.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2",MyProfile.getInstance().getProfile().absoluteProfileId), current);
			
			long delta=current-last;
			
			delta=remain-delta;
			if (delta<=0) delta=remain;
			edit.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2",MyProfile.getInstance().getProfile().absoluteProfileId), delta);
		
        }
        edit.remove("MAP_CREATED");
        edit.commit();
        // Passes the original back event to the superclass and also finishes explicitly.
        super.onKeyDown(keyCode, event);
		finish();
	}
	
	/**
	 * A negative result means the load failed. When offline, a single dialog appears; its OK
	 * cancels it, and the cancel listener then finishes the activity. When online, the
	 * server-unavailable alert is shown. On success an upgrade prompt may show, install tracking
	 * starts when enabled, and login continues unless the activity is finishing.
	 */
	public void onWebSettingsLoaded(int result) {
        if (result < 0) {
        	if (!Checks.isInternetConnectionEnabled(this) && !MainActivity.needWiFiOpened) {
        		MainActivity.needWiFiOpened = true;
       		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
       		 	builder.setMessage(getString(R.string.need_WIFI_or_data_connection))
       			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
       				public void onClick(DialogInterface dialog,int which) {
       					dialog.cancel();
       					MainActivity.needWiFiOpened = false;
                   	}});
       		 	builder.setOnCancelListener(new OnCancelListener() {
       				@Override
       				public void onCancel(DialogInterface dialog) {
       					finish();
       				}});
       		 	if (!isFinishing()) builder.show();
        		
        	} else {
        		Checks.showAlertServerNotAvailable(this);
        	}
        } else {
        	if (WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().upgradeNeeded!=null) {
        		
        		// SUGGESTED offers an optional upgrade, while NEEDED shows a dialog that closes
        		// this screen when it is left. Any other value shows nothing.
        		if (WebSettings.getWebSettings().upgradeNeeded.equals("SUGGESTED")) {
        			RedirectOnMarket(false);
        		} else if (WebSettings.getWebSettings().upgradeNeeded.equals("NEEDED")) {
        			RedirectOnMarket(true);
        		}
        		
        	}
        	
            if (WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().beintooEnabled) {
        		Checks.GeneralLog("BEINTOO_FM", "doLogin");
        	}
        	if (WebSettings.getWebSettings()!=null && WebSettings.getWebSettings().isFiksuEnabled){
        		FiksuTrackingManager.initialize(this.getApplication());
        		Checks.GeneralLog("FIKSU", "is initialized");
        	}
        	
        	Checks.GeneralLog("PROFILATION", "WS onloading");
        	if (!isFinishing()) this.login();
        }
    }
	
	/**
	 * Needs the own profile with gender and targetGender; without them the server-unavailable
	 * alert replaces all follow-up work. Otherwise it sends the notification setting to
	 * PriveRexService, fetches page 0 and the friends list, and ends the creation phase. It then
	 * runs the tips, rating, chat and gift steps.
	 */
	public void onLoginFinished(int deltaCoins, String messageForUpdateStatus) {

		setHeaderTabBarButton();
		// Avvio i servizi aditional
        Profile myProfile = MyProfile.getInstance().getProfile();
		if (myProfile != null && myProfile.gender != null && myProfile.targetGender != null) {
		            int commandId;
		            // The NOTIFICATION preference, true by default, picks which command is sent to
		            // the service.
		            if (mPreferences.getBoolean("NOTIFICATION", true)) {
		                commandId = PriveRexService.ENABLE_NOTIFICATION_ID;
		            } else {
		                commandId = PriveRexService.DISABLE_NOTIFICATION_ID;
		            }
		            Intent intent = new Intent(this.getApplicationContext(), PriveRexService.class);
		            intent.putExtra(PriveRexService.SERVICE_COMMAND, commandId);
		            this.startService(intent);
		            this.getProfilesOrFriends(false, 0);
		            ProfilesHolder.getInstance().updateFriends(getApplicationContext());
		            this.mCreating = false;
		            
		            if (deltaCoins > 0) {
		                Utils.showCustomizedToast(this, String.format(this.getString(R.string.congratulation_login), deltaCoins), 20000);
		 			                          
		            }
		            
		            if (((MyProfile.getInstance()!=null) && (MyProfile.getInstance().getProfile().absoluteProfileId)!=null) && mPreferences.getBoolean(String.format("%s%s", "TIPS",MyProfile.getInstance().getProfile().absoluteProfileId), true)) {
		            	if (!isFinishing()) tom.addOverlayManager(this,this.getSharedPreferences("FlirtMapPref", MODE_PRIVATE),false,fromOnCreate,false);
		            	this.fromOnCreate=false;
		            }
		            
		            // On first access the rating countdown is seeded from the server value. Each
		            // login then decrements it while it is positive and shows the prompt when it
		            // is 0; -1 disables it. With a server value of 3, the first login seeds 3 and
		            // decrements to 2, the third login reaches 0, and the fourth shows the prompt.
		            if ((mPreferences.getBoolean(PreferencesConstants.FIRST_ACCESS, true))){
		            	SharedPreferences.Editor editor = mPreferences.edit();
		            	editor.putBoolean(PreferencesConstants.FIRST_ACCESS, false);
		            	editor.putInt(PreferencesConstants.REVIEW_COUNTER, WebSettings.getWebSettings().review_counter);   
		            	editor.commit();
		            }
		            
		            // The prompt is held back when launched from a notification or a simulated tab
		            // switch. The counter stays at 0, so a later normal login shows it.
		            if(mPreferences.getInt(PreferencesConstants.REVIEW_COUNTER, WebSettings.getWebSettings().review_counter) == 0&& 
		            		!getIntent().getBooleanExtra("FromNotificationInApp",false) && 
		            		!this.getIntent().getBooleanExtra(MainActivity.SIMULATE_TAB_BETWEEN_ACTIVITY, false)){	            	
		            	this.showReviewSuperUserAlert();
		            }else if(mPreferences.getInt(PreferencesConstants.REVIEW_COUNTER, WebSettings.getWebSettings().review_counter) > 0){
		            	SharedPreferences.Editor editor = mPreferences.edit();
		            	editor.putInt(PreferencesConstants.REVIEW_COUNTER, mPreferences.getInt(PreferencesConstants.REVIEW_COUNTER, WebSettings.getWebSettings().review_counter)-1);
		            	editor.commit();
		            }
		            if (mPreferences.getBoolean("CHAT_AUTO_ENTER", false)) {
		             	chatConnection = new ChatServiceConnection();
		                Intent service = new Intent(this, ChatService.class);
		                startService(service);
		                bindService(service, chatConnection, BIND_AUTO_CREATE);
		          	}
		             String path;
		             if (getCacheDir() != null) {
		             	path = getCacheDir().getAbsolutePath();
		             } else {
		             	path = Utils.getExternalCacheDirWithReflection(this).getAbsolutePath();                    
		             }
		             File f = new File(path, "gifts.ser");
		             // Gifts are downloaded on every login whether or not gifts.ser exists, unlike
		             // the registration path.
		             LoadGiftsThread lgt = this.new LoadGiftsThread(path, "gifts.ser");
		             lgt.start();
		             if (messageForUpdateStatus != null && ! messageForUpdateStatus.trim().equals("null"))
		             	Utils.showUpdateStatusDialog(this, messageForUpdateStatus);
        } else {
            Checks.showAlertServerNotAvailable(this);
        }
		
	}
	
	/**
	 * SHOW_TUTORIAL is a one-shot flag: the tutorial starts and the flag is written back as false.
	 */
	private void showTutorial() {
		boolean showTutorial = mPreferences.getBoolean("SHOW_TUTORIAL", false);
		if (showTutorial) {
			startActivity(new Intent(this, TutorialActivity.class));
			mPreferences.edit().putBoolean("SHOW_TUTORIAL",false).commit();;
		}
	}

	/**
	 * When forced, only OK is offered, and it opens the store listing for bundleMarket when that
	 * is set. OK calls cancel, which fires the cancel listener, so leaving the dialog by any route
	 * finishes this activity. When not forced, OK and Cancel are offered, neither closes the
	 * screen, and no dialog appears on a simulated tab switch.
	 */
	public void RedirectOnMarket(boolean forced){
		if (forced){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mWebSettings.upgradeTxt)
            	.setPositiveButton(getString(R.string.ok),
                	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
            	            String marketUrl = mWebSettings.bundleMarket;
            	    		if (marketUrl!=null && !marketUrl.equals("")) {
                        		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + marketUrl)); 
                        		startActivity(myIntent); 
                        	}

                        }
                });

            builder.setOnCancelListener(new OnCancelListener() {


				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
           });
           
            if (!isFinishing()) builder.show();
		} else {
			
			// Show this dialog if update is suggested only if we are not in the case SIMULATE_TAB_BETWEEN_ACTIVITY
			if (!this.getIntent().getBooleanExtra(MainActivity.SIMULATE_TAB_BETWEEN_ACTIVITY, false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage(mWebSettings.upgradeTxt)
	            	.setPositiveButton(getString(R.string.ok),
	                	new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.cancel();
	            	            String marketUrl = mWebSettings.bundleMarket;
	            	    		if (marketUrl!=null && !marketUrl.equals("")) {
	                        		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + marketUrl)); 
	                        		startActivity(myIntent); 
	                        	}
	
	                        }
	                })
	                .setNegativeButton(getString(R.string.cancel),
		                	new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int which) {
                                       dialog.cancel();
	      
	                           }
	                   });
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
	           if (!isFinishing()) builder.show();
	       }
		}
	}
	
	/**
	 * Sends one GET carrying the package name, device id, version name and a firststart flag, with
	 * package and version URL-encoded. Opening the response stream records the ping as performed.
	 * During a first start, HTTP 200 also clears firstping in the preference file named after the
	 * package. Any exception stores false, so the next onCreate retries. For HttpURLConnection, a
	 * connect timeout of 0 means no limit.
	 */
	public void SOMADLTracking(Context context) { 
		int timeout = 0;
	    HttpURLConnection connection = null;
	    InputStream inB = null;
	    
		SharedPreferences.Editor editor1 = mPreferences.edit();
		
	    try {
	        String p = context.getPackageName();  
	        PackageInfo pi = context.getPackageManager().getPackageInfo(p, 0);  
	        String an = pi.packageName;  
	        String av = pi.versionName;  
	        SharedPreferences settings = context.getSharedPreferences(an, 0);  
	        // true if first request for this application, otherwise false  
	        boolean firststart = settings.getBoolean("firstping", true);  
	        StringBuffer aurl = new StringBuffer("http://soma.smaato.com/oapi/dl.jsp");  
	        aurl.append("?app=").append(URLEncoder.encode(an, "UTF-8"));  
	        aurl.append("&ownid=").append(Utils.getDeviceId(this));  
	        aurl.append("&version=").append(URLEncoder.encode(av, "UTF-8"));
	        aurl.append("&firststart=").append(firststart);
	        String theping = aurl.toString();  

	        URL url = new URL(theping);
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");
		    connection.setConnectTimeout(timeout);
		    connection.connect();
		    inB = connection.getInputStream();
		    editor1.putBoolean("FIRST_REQUEST_SOMADL_TRACKING_PERFORMED", true);
		    if (firststart) {
		        int responseCode = connection.getResponseCode();
		        if (responseCode == 200) {
		            firststart = false;  
		            SharedPreferences.Editor editor2 = settings.edit();  
		            editor2.putBoolean("firstping", firststart);
		            editor2.commit();  
		        }  
		    }  

	    } catch (Exception e) {
	    		editor1.putBoolean("FIRST_REQUEST_SOMADL_TRACKING_PERFORMED", false);
	    } finally {  
	        if (inB != null)
				try {
					inB.close();
				} catch (IOException e) {
				}  
	        editor1.commit();
	        connection.disconnect();  
	    }  
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * While the list flings or follows a finger, the active adapter's invalidation is switched
	 * off. It is switched back on when scrolling stops or for any other state.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			if (this.mAllProfiles) {
				this.mAdapterAll.setInvalidate(false);
			} else {
				this.mAdapterFlirts.setInvalidate(false);
			}
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (this.mAllProfiles) {
				this.mAdapterAll.setInvalidate(true);
			} else {
				this.mAdapterFlirts.setInvalidate(true);
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (this.mAllProfiles) {
				this.mAdapterAll.setInvalidate(false);
			} else {
				this.mAdapterFlirts.setInvalidate(false);
			}
			break;
		default:
			if (this.mAllProfiles) {
				this.mAdapterAll.setInvalidate(true);
			} else {
				this.mAdapterFlirts.setInvalidate(true);
			}
			break;
		}
	}
	
	/**
	 * The tips overlay may show only when this window has focus, the activity is not finishing and
	 * no fetch is in progress. The all-profiles adapter's thread must also be waiting, and neither
	 * the bomb overlay nor the chat alert may be visible.
	 */
	@Override
	public boolean mayShowOverlay() {
		boolean canShow = true;
        canShow = canShow && this.hasWindowFocus();
        canShow = canShow && !this.isFinishing();
        canShow = canShow && (this.mProgressBar.getVisibility()!=View.VISIBLE);
        canShow = canShow && this.mAdapterAll.isThreadWaiting;
        canShow = canShow && !flContainsRl();
        canShow = canShow && ((this.mChatAlert == null) || (!this.mChatAlert.isVisible()));
        return canShow;
	}
	/**
	 * Called by the tips manager; shows the bomb overlay only when mayShowOverlay allows it.
	 */
	@Override
	public void wantShow() {
		if (this.mayShowOverlay()) {
			this.viewForOverlay();
		}
	}
	/**
	 * Listeners are removed before inflating, so the manager cannot request a second overlay while
	 * this one is up.
	 */
	@Override
	public void viewForOverlay() {
		this.tom.removeAllListeners();
		this.inflateBombOverlay();
	}
	@Override
	public void onProgressDownloadThumbGeoProfile(boolean all) {
		// ignored
		
	}
	@Override
	public void onFinishedDownloadThumbGeoProfile(boolean all) {
		// ignored
		
	}
	
	public boolean hasIcon(String cacheDir,String url){
		boolean b=false;
		File mCacheFile = new File(cacheDir);
		
		if (url != null) { 
		     url = url.replace(" ", "%20"); 
		     url = url.replace(".", "");
		     url = url.replace("/", "");
		     url = url.replace(":", "");
		     url = url.replace("?", "");
		     url = url.replace("=", "");
		     url = url.replace("*", "");
		     url = url.replace("x", "");
		     File icon = new File(mCacheFile, url);
		     if (icon.exists()) b=true;
		} 
		
		return b;
	}
	
	/**
	 * Downloads the space-encoded URL into memory, then writes it to the cache under the name
	 * hasIcon expects, replacing any older file. A failed request or read returns without touching
	 * the cache, and a failed write deletes the partial file.
	 */
	public void loadIcon(String cache,String url) {
		 InputStream iS;
		 
		 // the cache file name is the url without separators
		 String encodedUrl = url.replace(" ", "%20"); 
		 String myUrl = encodedUrl.replace(".", "");
		 myUrl = myUrl.replace("/", "");
		 myUrl = myUrl.replace(":", "");
		 myUrl = myUrl.replace("?", "");
		 myUrl = myUrl.replace("=", "");
		 myUrl = myUrl.replace("*", "");
		 myUrl = myUrl.replace("x", "");
		 
		 // build the http resource request
		 SimpleHttpRequest request;
		try {
			request = new SimpleHttpRequest(encodedUrl, this.getApplicationContext());
		} catch (MalformedURLException e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		 
		 // try to get content
		 try {
			request.execute();
		} catch (HttpException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		 // read the response into memory
		 iS = request.getContentStream();
		 ByteArrayOutputStream ba = new ByteArrayOutputStream();
	     byte[] buff = new byte[1024];
		 byte[] mIcon;
		
		 // copy the bytes
		 try {
			 // Copies in chunks of 1,024 bytes until read returns less than 1.
			 int readed = iS.read(buff);
			 while (readed > 0) {
				 ba.write(buff, 0, readed);
				 readed = iS.read(buff);
			 }
			 // releases resources
			 iS.close();
			 request.close();
			 mIcon = ba.toByteArray();
			 ba.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			try { iS.close(); } catch (IOException e2) { }
			try { request.close(); } catch (Exception e2) { }
			return;
		}

		File mCacheFile = new File(cache);
		File icon = new File(mCacheFile, myUrl);
		// replace any existing file
		if (icon.exists()) {
			icon.delete();
		}
		// if download return a file
		if (mIcon != null) {
			FileOutputStream fop = null;
			try {
				// store the icon in the cache directory
				fop = new FileOutputStream(icon);
				// write to file
				fop.write(mIcon,0,mIcon.length);
				fop.flush();
				// close output stream
				fop.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (fop != null) {
					try { fop.close(); } catch (IOException e2) { }
				}
				icon.delete();
			} 
		}
	}
	
	/**
	 * Runs off the main thread. It downloads the VIP profile's thumbnail into the external cache,
	 * decodes it, rounds its corners and posts the drawable to the banner photo through mHandler.
	 * A failed download is only printed, and getThumb is still tried. A decode error or running
	 * out of memory leaves the photo unchanged.
	 */
	private class IconDownloader extends Thread {
		@Override
		public void run() {
			if  (elementAt != null && vipView != null) {
				// The photo view is looked up before the download, so the result goes to the
				// banner that existed when this thread started.
				ImageView photo = (ImageView) vipView.findViewById(R.id.BeAFlistarTooPhoto);
				try {
					elementAt.loadThumb(Utils.getExternalCacheDirWithReflection(MainActivity.this).getAbsolutePath(), MainActivity.this.getApplicationContext());
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (HttpException e1) {
					e1.printStackTrace();
				}
				final byte[] thumb = elementAt.getThumb(Utils.getExternalCacheDirWithReflection(MainActivity.this).getAbsolutePath());
				if (thumb != null && photo != null) {
					
					BitmapDrawable bmd = null;
					Bitmap bm = null;
					
					try {
						bm = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					} catch (Exception    
							 | OutOfMemoryError e) {
		            	System.gc();
		            }
					if (bm != null) {
						Bitmap bm2 = BitmapUtils.getBigRoundedCornerBitmap(bm, getResources());               
						bmd = new BitmapDrawable(bm2);
						// The decoded original is recycled once the rounded copy exists.
						bm.recycle();
					}
					
					final BitmapDrawable drawable = bmd;
					
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (drawable != null) {
								photo.setImageDrawable( drawable);
							}
						}
						
					});
				}
			}
		}
	}
	
	/**
     * This class downloads Bundles gifts categories and gifts
     */
    public class LoadGiftsThread extends Thread {
    	
    	private JSONArray jsn = null;
    	private JSONArray jsn1 = null;
    	private GiftCategory[] mCategoriesArray;
    	private String mCacheDir;
    	private String fileName;
    	
    	public LoadGiftsThread(String cache, String fileN) {
    		mCacheDir = cache;
    		fileName = fileN;
    	}
    	
        /**
         * Fetches the categories and the gifts; both must be non-empty, otherwise a failure dialog
         * is posted and nothing is written. Each category becomes a GiftCategory that collects the
         * gifts whose category code matches it. Each matching gift's icon is downloaded on this
         * thread unless it is already cached. The array is then serialized to fileName on the main
         * thread.
         */
        public void run() {
              jsn = Requests.doGET_BGIFT_CATRequests(getApplicationContext());
              jsn1 = Requests.doGET_BGIFTRequests(null, -1, getApplicationContext());
                  
              if(jsn != null && jsn1 != null && jsn.length() != 0 && jsn1.length() != 0 && !jsn.toString().trim().equals("") && !jsn1.toString().trim().equals("")){
                  mCategoriesArray = new GiftCategory[jsn.length()];
                  
                  BundleGift mBundleGift = new BundleGift(jsn1);
                  for (int i = 0; i < jsn.length(); i++) {
                	  // A malformed category posts a failure dialog and leaves its slot null. Its
                	  // gifts are skipped, and the null slot is still serialized.
                	  try {
	                	  JSONObject j = jsn.getJSONObject(i);
	                	  GiftCategory gc = new GiftCategory(j.getString("code"), j.getString("name"), j.getString("notes"), j.getString("icon")); 
	                      mCategoriesArray[i] = gc;
                	  } catch (JSONException e) {
                		  e.printStackTrace();
                		  mHandler.post(new Runnable() {
                			  @Override
                			  public void run() {
                		  AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	 			          builder.setMessage(getResources().getString(R.string.failed_try_again_later))
	 					  .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	 					  public void onClick(DialogInterface dialog, int id) {
	 						  dialog.cancel();
	 					  }});
	 			      
	 			           AlertDialog alert = builder.create();
	 			           if (!isFinishing()) alert.show();
                			  }
                		  });
                	  }
                	  
                	  Vector<Gift> gv = mBundleGift.gifts;
                      // Sorted in place by Gift's natural order, so each category receives its
                      // gifts in that order. The same vector is sorted again for every category.
                      Collections.sort(gv);
                      for (int k = 0; k < gv.size(); k++) {
                    	  Gift g = gv.elementAt(k);
                          if (mCategoriesArray[i]!=null && mCategoriesArray[i].code!=null && g.category.code.equals(mCategoriesArray[i].code)) {
                        	  mCategoriesArray[i].gifts.add(g);
                        	  // The icon size follows screen density: 120 dpi uses 36x36, 160 uses
                        	  // 49x49, 240 and 320 use 72x72, and any other density uses 49x49.
                        	  String iconUrl = WebSettings.getWebSettings().imgBaseUrl + g.icon;
                        	  if (MainActivity.this.getResources().getDisplayMetrics().densityDpi == 120)
                        		  iconUrl = iconUrl + "/36x36.png";
                        	  else if (MainActivity.this.getResources().getDisplayMetrics().densityDpi == 160)
                        		  iconUrl = iconUrl + "/49x49.png";
                        	  else if (MainActivity.this.getResources().getDisplayMetrics().densityDpi == 240)
                        		  iconUrl = iconUrl + "/72x72.png";
                        	  else if (MainActivity.this.getResources().getDisplayMetrics().densityDpi == 320)
                        		  iconUrl = iconUrl + "/72x72.png";
                        	  else
                        		  iconUrl = iconUrl + "/49x49.png";
	                          if(!hasIcon(mCacheDir, iconUrl))
		                          loadIcon(mCacheDir, iconUrl);
	                          
                          }
                      }
                  }
                  // Serialization is posted to the main thread. A write failure closes the stream
                  // and deletes the partial file, so the existence check after registration starts
                  // a new download.
                  mHandler.post(new Runnable() {
      					@Override
      					public void run() {
		                  File f = new File(mCacheDir, fileName);
		                  FileOutputStream fos = null;
      						try{
            			  fos = new FileOutputStream(f.getAbsolutePath());
            			  ObjectOutputStream out = new ObjectOutputStream(fos);
            			  out.writeObject(mCategoriesArray);
            			  out.close();
      						}catch(IOException e){
      							e.printStackTrace();
      							if (fos != null) {
      								try {
      									fos.close();
      								} catch (IOException e2) {
      								}
      							}
      							f.delete();
      						}
      					}
                  });
              } else {
              	mHandler.post(new Runnable() {
					@Override
					public void run() {
					 AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					 builder.setMessage(getResources().getString(R.string.failed_try_again_later))
					 .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();
					 }});
			      
			           AlertDialog alert = builder.create();
			           if (!isFinishing()) alert.show();
					}
                  });
              }
        }
    }
    
    /**
     * Shows the same centered long toast with the registration coin reward several times, one
     * second apart.
     */
    class ToastTimerTask extends TimerTask {
		
		private int i = 0;
		
		Timer timer;
		Toast toast;
		
		public ToastTimerTask(int deltaCoinsFromRegistration, Timer t){
			timer = t;
			// Inflates the bordered toast layout and formats the coin amount into its text once;
			// every run reuses this Toast.
			View toastRoot = getLayoutInflater().inflate(R.layout.bordered_toast, null);
			toast = new Toast(MainActivity.this);
			// Look up the toast's text view by id
			TextView tv = (TextView)toastRoot.findViewById(R.id.ToastText);
			tv.setText(String.format(getString(R.string.congratulation_profilation_completed), deltaCoinsFromRegistration));
			
			toast.setView(toastRoot);
			toast.
			setGravity(Gravity.CENTER, 0,0);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		
		@Override
		public void run() {
			// i is incremented on the timer thread before each toast is posted.
			if(i < 5){
				// The runs at 0, 1, 2, 3 and 4 seconds each raise i by one, up to 5, and post one
				// show. The run at 5 seconds finds i at 5 and takes the else branch.
				i++;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						toast.show();
					}
				});
			}else{
				// Cancelling the Timer as well ends its background thread once this task stops.
				this.cancel();
				timer.cancel();
			}
		}
    }
}

/*
 * Shows a map of nearby profiles in one of two modes. General mode shows clustered pins for the
 * visible region, fetched through the ProfilesHolder singleton, plus a bomb panel that sends a
 * message to the point under the map center, a location search box and periodically refreshed ads.
 * Single-user mode is used when the intent carries an absoluteProfileId and shows one fetched
 * profile as a lone pin. onCreate picks the mode, and onActivityResult picks it again when the
 * cluster list returns. Within this class scheduleUpdate is where the profile request is made, and
 * the holder answers through the listener callbacks, which rebuild the overlays and the counter
 * text.
 */
package com.priverex.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.priverex.android.CreditsActivity;
import com.priverex.android.GeoProfilesListViewActivity;
import com.priverex.android.GetProfilesParams;
import com.priverex.android.LocationHolder;
import com.priverex.android.MainActivity;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SendFlirtbombActivity;
import com.priverex.android.SoundManager;
import com.priverex.android.TipsOverlayManager;
import com.priverex.android.WebSettings;
import com.priverex.android.bundle.BundleBomb;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.chat.ChatActivity;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.messages.MessagesListViewActivity;
import com.priverex.android.registration.MyLocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;
import com.talbenor.utils.MyAdapter;
import com.talbenor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsViewActivity extends MapActivity implements ProfilesHolder.OnProfilesHolderListener, View.OnClickListener, TipsOverlayManager.OverlayListener {
	/**
	 * Request code used when the back key reopens the cluster list; onActivityResult matches it to
	 * pick the mode again from the returned extras.
	 */
	public final static int FROM_CLUSTER = 65;
	
	private AdMarvelView	mAdView;
	/**
	 * Bombs parsed by LoadBundleAsyncTask; only the first two entries are used, as the 50 and 100
	 * buttons.
	 */
	Vector<BundleBomb.Bomb> mBombs = null;
	BundleBomb mBundleBombs = null;
	/**
	 * Stages of the bomb animation chain; onAnimationEnd compares the finished animation against
	 * these to decide which stage comes next.
	 */
	private AlphaAnimation glowAn, alphaExplosion, alphaExplosion2;
	private AnimationSet as;

	/**
	 * rl is the disclaimer overlay, and ads or oldParent is whichever container it was added to;
	 * flContainsRl treats a non-null container as "overlay shown".
	 */
	private RelativeLayout rl;
	private RelativeLayout ads;
	private FrameLayout oldParent;

	private MyAdapter mLocationAdapter;
	private AutoCompleteLocation mAutoCompleteLocation;
	/**
	 * Length of the search box text at the previous change; a new autocomplete request is sent
	 * only when the length differs.
	 */
	private int mLenght;
	private MyLocation mMyLocation;
	private GetAutoCompleteLocationAsyncTask getAutocompleteLocationTask;

	/**
	 * closeClicked is false while the disclaimer overlay is up, and the back key is swallowed in
	 * that state.
	 */
	boolean closeClicked = true, bombClicked = false;
	private TextView mNick;
	private TextView mDetails;
	private Profile mProfile;
	/**
	 * A non-null value selects single-user mode; it is read from the intent in onCreate and
	 * replaced from onActivityResult.
	 */
	private String singlePinApid;

	private InputMethodManager mgr;

	private SendBombAsyncTask mSendBombAsyncTask;

	private Handler mh;

	/**
	 * Tags and labels for the two bomb buttons, filled by LoadBundleAsyncTask and copied onto the
	 * buttons each time the bomb panel opens; they stay null until the bundle has loaded.
	 */
	private BundleBomb.Bomb tag100;

	private BundleBomb.Bomb tag50;

	private String text50, text100;
	
	private RelativeLayout mTab;
	
	/**
	 * True while a bomb is being sent or animated; it blocks the back key and mayShowOverlay.
	 */
	private boolean onBombAnimation;

	boolean fromOnCreate;
	/**
	 * Set when setGeneralMode has already queued an update, so onResume skips its own; onResume
	 * and onPause both clear it.
	 */
	boolean mAlreadyScheduled;
	private FrameLayout adsFrame;
	private Timer mTimer;

	private Handler	mHandler;
	/**
	 * Movement summed over the current gesture; above 5 pixels on either axis the gesture counts
	 * as a scroll rather than a tap.
	 */
	private int totMoveX = 0;

	private int totMoveY = 0;
	Map <String, String>	mTargetParams;
	private Thread			refreshAdsThread;
	/**
	 * Static flags set by touch handling; All picks between the all-profiles and my-flirt menu
	 * modes and is passed to the holder and to the overlays.
	 */
	public static boolean scrollingOrZooming;
	public static boolean touching;
	public boolean isMultiTouch;
	public static boolean All;

	private MapController	mMapController;
	private MyMapView mMapView;
	private TextView mCountGeoProfileTextView;
	private long mGeoProfilesCount;
	private Vector<Vector<MapObject>> mListListProfile;
	private Location mLocation;
	/**
	 * Loop condition of the ad refresh thread; it is written on the UI thread and read on that
	 * thread, hence volatile.
	 */
	private volatile boolean goOn;
	private SoundManager mSm;
	private ImageButton mBombButton, mLocateButton;
	private ProfilesHolder mProfileHolder;
	private LocationHolder mLocationHolder;

	private View animationView;
	private RelativeLayout mRelLCounterPeople;
	private TextView mInsertedText;
	private ProgressDialog mPd;
	private LinearLayout mBombPanel;
	private FrameLayout mapContainer;
	private EditText input;
	/**
	 * Toggled by addTargetBombOverlay; true while the bomb panel is in the view tree.
	 */
	private boolean bombVisible;
	private ProgressBar mPb;
	
	private TipsOverlayManager	tom;
	private BaloonItemizedOverlay mBaloonItemizedOverlay;
	private BaloonItemizedOverlay mBaloonItemizedOverlayVip;
	
	private Button mBomb100Button;
	private Button mBomb50Button;
	
	/**
	 * Holds a single cluster with the VIP item alone, fed to the VIP overlay; null when the first
	 * item is not VIP.
	 */
	private Vector <Vector <MapObject>> v;
	private List<Overlay> mListOfOverlays;
	private GeoPoint p;

	/**
	 * Time of the last onResume, used by onPause to report seconds spent on the map.
	 */
	private long		mStart;
	
	/**
	 * Send response kept until the animation chain ends and hands it to showDoneDialog.
	 */
	private JSONObject res;
	
	private boolean animateEntry;
	private ChatAlert	mChatAlert;
	/**
	 * False while the disclaimer overlay is shown; it controls whether the ad frame and the chat
	 * alert are visible.
	 */
	private boolean shouldBeVisible = true;
	/**
	 * Becomes true only when thumbnails finish loading in All mode; any move or new load clears
	 * it, and mayShowOverlay requires it.
	 */
	private boolean loadingFinished = false;
	
	/**
	 * Index into the cluster list this pin came from, or -1 when the screen was not opened from a
	 * cluster.
	 */
	private int mFromCluster;
	
	/**
	 * Fetches town, country and location id for the holder's current position from the
	 * GET_LOCATION endpoint in the background and copies them into mMyLocation on the UI thread;
	 * the search box later uses that text as its starting value.
	 */
	private void getMyLocation() {
		(new AsyncTask<Void, Void, Void>() {
			
			private JSONObject	mResponse;

			@Override
			protected Void doInBackground(Void... params) {
				mResponse = null;
				
				// The request is made only when both coordinates are more than 0.2 away from zero.
				// Otherwise mMyLocation keeps its previous fields.
				if (mLocationHolder != null && mLocationHolder.location != null && Math.abs(mLocationHolder.location.getLatitude()) > 0.2 && Math.abs(mLocationHolder.location.getLongitude()) > 0.2) {
					// Locale.US keeps a dot as the decimal separator; latitude 45.5 is written by
					// %f as 45.500000.
					String url = String.format(Locale.US, "%s/GET_LOCATION?lat=%f&lon=%f", WebSettings.getWebSettings().baseUrl, mLocationHolder.location.getLatitude(), mLocationHolder.location.getLongitude());

					SimpleHttpRequest client = null;
					BufferedReader br = null;
					try {
						client = new SimpleHttpRequest(url, getApplicationContext());
						client.execute();
						br = new BufferedReader(new InputStreamReader(client.getContentStream()));
						
						// Only the first line of the body is parsed, so the server reply must be a
						// single-line JSON object.
						mResponse = new JSONObject(br.readLine());
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (HttpException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// The reader and the client are closed in separate try blocks, so a
						// failure closing one still lets the other close.
						try {
							if (br != null) {
								br.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (client != null) {
								client.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				return null;
			}

			protected void onPostExecute(Void param) {
				try {
					// A null response leaves mMyLocation unchanged; a missing key throws after the
					// earlier fields are set, so without "town" the country, countryCode and
					// locationId are still updated.
					if (mResponse != null) {
						mMyLocation.country = mResponse.getString("country");
						mMyLocation.countryCode = mResponse.getString("countryCode");
						mMyLocation.locationId = mResponse.getInt("locationId");
						mMyLocation.town = mResponse.getString("town");						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}).execute((Void)null);
	}
	
	@Override
    public void finish() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
        
        if (animateEntry) {
            i.putExtra("ANIMATE_ENTRY", true);
            animateEntry = false;
        }
        // This goes through the overridden startActivity, so it is really a startActivityForResult
        // with Checks.FAKE_RESULT.
        startActivity(i);
        super.finish();
    }

    /**
     * finish(true) closes without launching MainActivity; it is used where the caller has already
     * started the next activity.
     */
    public void finish(boolean o) {
    	if (o) {
    		super.finish();
    	}
    	else {
    		finish();
    	}
    	
    }

    

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate to take effect on this window.
        if (getIntent().getBooleanExtra("ANIMATE_ENTRY", false)) {
        	setTheme(R.style.Theme_EnterActivityTheme);
        }
		
		super.onCreate(savedInstanceState);
		// At this point singlePinApid has not yet been read from the intent, so the overridden
		// setContentView sees it as null and goes through the ad-layout check.
		setContentView(R.layout.mapview_layout);
        
		
		singlePinApid = getIntent().getStringExtra("absoluteProfileId");
		
		mFromCluster = getIntent().getIntExtra("fromClusterListIndex", -1); 

		// Sound id 0 is played when the bomb animation starts and id 1 by playSoundBomb.
		mSm = new SoundManager();

		mSm.initSounds(this);
		mSm.addSound(0, R.raw.lancio);
		mSm.addSound(1, R.raw.esplo);

		
		// initUI must run before either mode setter, because both use the views and mTab that it
		// looks up.
		initUI();
		mMyLocation = new MyLocation();
		
		Utils.gasetContext(this);
		
		if (singlePinApid != null) {
			setSingleUserMode();
		}
		else {
			setGeneralMode();
		}
		
		
		// In single-user mode mLocationHolder is never set, so this task skips its request and
		// mMyLocation keeps its defaults.
		getMyLocation();
	}

	@Override
    protected void onStart() {
        super.onStart();
        Utils.gatrackActivityStart(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        final Object o = super.onRetainNonConfigurationInstance();
    	Utils.gatrackActivityRetainNonConfigurationInstance(this);
        return o;
    }

    @Override
    protected void onStop() {
        super.onStop();
    	Utils.gatrackActivityStop(this);
    }

	/**
	 * Every start from this activity becomes startActivityForResult with Checks.FAKE_RESULT, so
	 * onActivityResult fires for all of them; only FROM_CLUSTER results are acted on.
	 */
	public void startActivity(Intent i){
		startActivityForResult(i, Checks.FAKE_RESULT);		    
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled results are ignored; for other results data is expected to be non-null.
        if(resultCode!=RESULT_CANCELED){
              switch(requestCode){
              case FROM_CLUSTER:
            	  singlePinApid = data.getStringExtra("absoluteProfileId");
            	  mFromCluster = data.getIntExtra("fromClusterListIndex", -1);
            	  if (singlePinApid != null) {
                	  setSingleUserMode();
            	  }
            	  else {
                	  setGeneralMode();
            	  }
            	  break;
              }
        }
        
}
    
	
	
	private void initUI() {
		mMapView= (MyMapView)findViewById(R.id.mapview);
		mNick = (TextView)findViewById(R.id.LocProfileNickTextView);
		// Set the title bar
		setHeaderTabBarButton();

		mDetails = (TextView)findViewById(R.id.LocProfileStatusTextView);
		
		mRelLCounterPeople = (RelativeLayout)findViewById(R.id.RelativeLayoutCounterPeople);
		mBombButton = (ImageButton)findViewById(R.id.BombButton); 
		mBombButton.setBackgroundResource(R.anim.bomba_icon_map);
		mLocateButton = (ImageButton)findViewById(R.id.SearchButton);
		mLocateButton.setOnClickListener(this);

		mPb = (ProgressBar)findViewById(R.id.CountGeoProfilesProgressBar);
		
		mCountGeoProfileTextView = (TextView)findViewById(R.id.CountGeoProfilesTextView);

		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		
		// Each creation starts in all-profiles mode.
		All = true;
	}
	
	/**
	 * Hides the general-mode controls and loads the single profile; the pin and the distance text
	 * are set in GetProfileAsyncTask.onPostExecute.
	 */
	private void setSingleUserMode() {
		mNick.setVisibility(View.VISIBLE);
		mDetails.setVisibility(View.VISIBLE);
		mBombButton.setVisibility(View.GONE);
		mRelLCounterPeople.setVisibility(View.GONE);
		mLocateButton.setVisibility(View.GONE);

		
		
		mTab.setVisibility(View.GONE);
		
		if (mMapView == null) {
			mMapView= (MyMapView)findViewById(R.id.mapview);
		}
		
		new GetProfileAsyncTask().execute(singlePinApid);
	}

	/**
	 * Prepares general mode. Without a connection only Checks.checkConnection runs and none of the
	 * fields below are set.
	 */
	private void setGeneralMode() {
		
		
		mHandler = new Handler();
		if (!Checks.isInternetConnectionEnabled(this)) {
			Checks.checkConnection(this);
		} else {

			if (Utils.isMultiTouch(getPackageManager())) {
				isMultiTouch = true;
			}
			else {
				isMultiTouch = false;
			}

			mNick.setVisibility(View.GONE);
			mDetails.setVisibility(View.GONE);
			mBombButton.setVisibility(View.VISIBLE);
			mRelLCounterPeople.setVisibility(View.VISIBLE);
			mTab.setVisibility(View.VISIBLE);
			
			tom = new TipsOverlayManager();
			touching = false;
			animateEntry = false;
			mTargetParams = new HashMap<String, String>();

			goOn = true;
			mBaloonItemizedOverlay = null;
			mPd = new ProgressDialog(MapsViewActivity.this);
			
			mh = new Handler();
			
			mBombButton.setVisibility(View.VISIBLE);
			mBombButton.setOnClickListener(this);

			// Loads the bomb bundles in the background; until it finishes the bomb buttons get
			// null tags, and sendBomb ignores them.
			new LoadBundleAsyncTask().execute("GET_BBOMB");
			
			mLocationHolder = LocationHolder.getInstance(getApplicationContext());
			mLocation = mLocationHolder.location;

			
			
			mPb.setVisibility(View.VISIBLE);
			loadingFinished = false;
			
			mAlreadyScheduled = false;

			if (mapContainer == null) {
				bombVisible = false;
			}
			fromOnCreate = true;
			
			// Reads the last position saved by onPause, stored as microdegrees; latitude 45.464211
			// is stored as 45464211, and -1 marks a missing value.
			SharedPreferences preferences = this.getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			
			int z = preferences.getInt("MAP_LAST_ZOOM", -1);
			int lat = preferences.getInt("MAP_LAST_LAT", -1);
			int lon = preferences.getInt("MAP_LAST_LON", -1);

			if (mMapController == null) {
				mMapController = mMapView.getController();
			}

			if (z != -1 && lat != -1 && lon != -1) {
				mMapController.setZoom(z);
				mMapController.setCenter(new GeoPoint(lat, lon));

				// This delay adds to scheduleUpdate's own 1500 ms, so the first request leaves
				// about 3 seconds after the map is restored.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scheduleUpdate(true);
					}
				}, 1500);

				mAlreadyScheduled = true;
			}
			else {

				p = null;

				mCountGeoProfileTextView.setText(getString(R.string.waiting_for_gps));

				Location gp = null;

				// With no saved position, the map falls back to the location stored on the user's
				// profile, converted to microdegrees.
				if ((gp == null || (Math.abs(gp.getLatitude()) < 0.2 && Math.abs(gp.getLongitude()) < 0.2)) && MyProfile.getInstance() != null && MyProfile.getInstance().getProfile() != null && MyProfile.getInstance().getProfile().location != null) {
					p = new GeoPoint((int) (MyProfile.getInstance().getProfile().location.getLatitude() * 1E6), (int) (MyProfile.getInstance().getProfile().location.getLongitude() * 1E6));
				}

				mLocation = new Location("gps");

				if (mLocation != null && p!=null) {
					mLocation.setLatitude(p.getLatitudeE6()/1E6f);
					mLocation.setLongitude(p.getLongitudeE6()/1E6f);
					mCountGeoProfileTextView.setVisibility(View.INVISIBLE);
					mMapController.setZoom(14);
					// The update is queued only after animateTo completes, so the request uses the
					// new center rather than the old one.
					mMapController.animateTo(p, new Runnable() {
						@Override
						public void run() {
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									scheduleUpdate(true);
								}
							});
						}
					});

					mAlreadyScheduled = true;
				}

				// With neither a saved position nor a profile location, the request goes out for
				// whatever region the map shows, while the text says it is waiting for GPS.
				if (!mAlreadyScheduled) {
					scheduleUpdate(true);
				}
			}
			
			// Keeps the map's own overlay list, which the holder callbacks later clear and refill.
			mListOfOverlays = mMapView.getOverlays();
			mListOfOverlays.clear();
			mMapView.invalidate();
			
			scrollingOrZooming = false;
		}
	}

	
	/**
	 * Shows the disclaimer overlay and hides the ad frame and the chat alert. The overlay goes
	 * into the ads root when the ad layout is active, otherwise into MapsExternalFrameLayout. The
	 * chosen parent is remembered so the close and send clicks can remove it, and so flContainsRl
	 * reports it.
	 */
	private void inflateBombOverLay(){
		shouldBeVisible= false;
		if(mChatAlert!=null)mChatAlert.setVisibility(false);
		
			// This repeats the condition used by setContentView, so the overlay lands in the same
			// container tree that the content was placed in.
			if(getResources().getBoolean(R.bool.free_app)&& mAdView != null && WebSettings.getWebSettings() != null && WebSettings.getWebSettings().adMobId != null && !WebSettings.getWebSettings().adMobId.trim().equals("")){
			rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.tips_bomb_overlay, null);
			RelativeLayout.LayoutParams par= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			rl.setLayoutParams(par);
			ads = (RelativeLayout)findViewById(R.id.AdsRelativeLayout);
			ads.addView(rl);
		}
		else {
			rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.tips_bomb_overlay, null);
			RelativeLayout.LayoutParams par= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			rl.setLayoutParams(par);
			oldParent = (FrameLayout) findViewById(R.id.MapsExternalFrameLayout);
			oldParent.addView(rl);
		}
		
		// Fades the overlay in over 1000 ms.
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(1000);
		rl.startAnimation(animation);
		
		// swallow clicks so they don't reach the map below the overlay
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// Both buttons are handled in onClick, which removes the overlay and records the choice in
		// preferences.
		rl.findViewById(R.id.TipsCloseButtonBomb).setOnClickListener(this);
		rl.findViewById(R.id.TipsSendButtonBomb).setOnClickListener(this);
		closeClicked = false;
		
		LogEventParams params = new LogEventParams();
		params.event = "DISCLAIM_RULE";
		params.why = "BOMB_MAP";
		new DoLogEventAsyncTask(getApplicationContext()).execute(params);
		
	}
	
	
	/**
	 * Wires the header tab buttons to onClick.
	 */
	private void setHeaderTabBarButton(){
		mTab = (RelativeLayout) findViewById(R.id.CustomTitleRelLayout);
    	mTab.setVisibility(View.VISIBLE);
    	
    	Button AllBtn=(Button)findViewById(R.id.AllBtn);
		AllBtn.setOnClickListener(this);

    	Button ProfileButton=(Button)findViewById(R.id.ProfileBtn);
		ProfileButton.setOnClickListener(this);
		
    	Button MessageBtn=(Button)findViewById(R.id.MessageBtn);
    	MessageBtn.setOnClickListener(this);
		
		Button ChatBtn=(Button)findViewById(R.id.ChatBtn);
		ChatBtn.setOnClickListener(this);
		Button LocateBtn=(Button)findViewById(R.id.LocateBtn);
		// The locate tab only gets a selected background marking it as the current tab; it has no
		// listener.
		LocateBtn.setBackgroundResource(R.drawable.locate_sel);
		
    	ImageView creditsBtn = (ImageView)findViewById(R.id.CustomTitleBarImageView);
		creditsBtn.setOnClickListener(this);
	}
	
	/**
	 * Outside single-user mode, when the app is the free build and an ad id is set, the given
	 * layout is wrapped in ads_layout. The content is placed above adsFrame and the ad view is
	 * added into that frame.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (singlePinApid != null) {
			super.setContentView(layoutResID);
		}
		else {
			if(getResources().getBoolean(R.bool.free_app)&&WebSettings.getWebSettings()!=null&&WebSettings.getWebSettings().adMobId!=null&&!WebSettings.getWebSettings().adMobId.trim().equals("")){
				super.setContentView(R.layout.ads_layout);
				mAdView = null;
				// Any failure while building the ad view is swallowed; mAdView may stay null, and
				// then no refresh thread starts.
				try{
				mAdView = new AdMarvelView(this);
				adsFrame = (FrameLayout) findViewById(R.id.adsFrame);
				if(adsFrame!=null){
					adsFrame.addView(mAdView);
					if(!shouldBeVisible)adsFrame.setVisibility(View.GONE);
					else adsFrame.setVisibility(View.VISIBLE);
					adsFrame.addView(mAdView);
				}
				}catch (Exception e) {
				}
				
				LayoutInflater inflater = getLayoutInflater();
				final View inflated = inflater.inflate(layoutResID, null);
				ViewGroup root = (ViewGroup)findViewById(R.id.AdsRelativeLayout);
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.ABOVE, R.id.adsFrame);
				// -1 is RelativeLayout.TRUE, the value that turns on a rule with no anchor view.
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
				inflated.setLayoutParams(params);
				
				root.addView(inflated);	
				if(mAdView!=null){
					mAdView.setDisableAnimation(true);
					scheduleTimeThread();
				}
			}else super.setContentView(layoutResID);
		}
	}




	/**
	 * Starts a thread that requests a new ad every 10000 ms while goOn holds. Any earlier thread
	 * is interrupted first, which breaks its loop at the sleep, so only one loop keeps running.
	 */
	protected void scheduleTimeThread() {
		if (refreshAdsThread != null) {
			refreshAdsThread.interrupt();
		}
		refreshAdsThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (goOn) {
					
					mAdView.requestNewAd(mTargetParams);
					
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// An interrupt ends the loop; any other exception just starts the next
						// cycle.
						break;
					} catch (Exception e) {
						continue;
					}
				}
			}
		});
		
		refreshAdsThread.start();
	}

	
	
	/**
	 * All the work here applies to general mode only. It starts the map timer, registers with the
	 * holder and restarts the ad loop, then queues an update unless setGeneralMode already has.
	 */
	protected void onResume() {
		try {
			super.onResume();
			
			if (singlePinApid == null) {
				
				Utils.trackMedialetsEventTimer(true, "map_time", this);
				mStart = System.currentTimeMillis();
				mChatAlert = new ChatAlert(this);
				try{
				tom.removeAllListeners();
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Tips are enabled per profile under the key "TIPS" followed by the profile id (an
				// id abc gives TIPSabc), defaulting to true.
				if(getSharedPreferences("FlirtMapPref", MODE_PRIVATE).getBoolean(
						String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId),  true))
					tom.addOverlayManager(this, getSharedPreferences("FlirtMapPref", 0), false, MainActivity.fromOnCreate, false);
				
				Checks.checkGPS(this);		
				if (!Checks.isInternetConnectionEnabled(this)) {
					Checks.checkConnection(this);
				} else {

					// The listener is registered here and removed in onPause, so holder callbacks
					// only arrive while the screen is in front.
					mProfileHolder = ProfilesHolder.getInstance();
					mProfileHolder.addOnProfilesHolderListener(this);
					
					if (getResources().getBoolean(R.bool.free_app)			
							&& mAdView != null
							&&  WebSettings.getWebSettings() != null
							&&  WebSettings.getWebSettings().adMobId != null
							&& !WebSettings.getWebSettings().adMobId.trim().equals("") )  {
						if (!shouldBeVisible)
							adsFrame.setVisibility(View.GONE);
						else adsFrame.setVisibility(View.VISIBLE);
						
						
						goOn = true;
						scheduleTimeThread();
					}
	
					
					// This skips the update when setGeneralMode has already queued one, then
					// clears the flag so later resumes do queue one.
					if (mMapView != null && !mAlreadyScheduled) {
						scheduleUpdate(true);
					}
					
					mAlreadyScheduled = false;
	
					// The bomb button background was set to an animation drawable in initUI; it is
					// started 500 ms after resume and stopped in onPause.
					final AnimationDrawable d = (AnimationDrawable) mBombButton.getBackground();
					
					mh.postDelayed(new Runnable() {
						@Override
						public void run() {
							d.start();
						}
					}, 500);
	
				}
			}
		} catch (Exception e) {
			// Any exception thrown during resume ends in the server-not-available alert.
			Checks.showAlertServerNotAvailable(this);
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		if (singlePinApid == null) {
			Utils.trackMedialetsEventTimer(false, "map_time", this);
			// The elapsed time is reported in whole seconds; 95,400 ms gives 95.
			Utils.ganalyticsTrackEvent("map_time", "", "", (int) ((System.currentTimeMillis() - mStart) / 1000));
			
			mChatAlert.unbindChatService();
			if (tom != null) {
				tom.removeAllListeners();
			}
			
			// A send still running is cancelled, its progress dialog dismissed and both buttons
			// re-enabled, since onPostExecute will not run for a cancelled task.
			if (mSendBombAsyncTask != null
					&& mSendBombAsyncTask.getStatus().equals(
							AsyncTask.Status.RUNNING)) {
				mSendBombAsyncTask.cancel(true);
				mPd.dismiss();
				mBomb100Button.setEnabled(true);
				mBomb50Button.setEnabled(true);
			}
			// Saves zoom and center in microdegrees under the keys that setGeneralMode reads back.
			SharedPreferences sp = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("MAP_LAST_ZOOM", mMapView.getZoomLevel());
			ed.putInt("MAP_LAST_LAT", mMapView.getMapCenter().getLatitudeE6());
			ed.putInt("MAP_LAST_LON", mMapView.getMapCenter().getLongitudeE6());
			ed.commit();
			if (Checks.isInternetConnectionEnabled(this)) {
				if (mBaloonItemizedOverlay != null && mListOfOverlays != null) {
					try {
						mListOfOverlays.remove(mBaloonItemizedOverlay);
					} catch (Exception e) {
						
					}
				}
				if (mBombButton != null) {
					final AnimationDrawable d = (AnimationDrawable) mBombButton.getBackground();
					d.stop();
				}

				if (getResources().getBoolean(R.bool.free_app)			
						&& mAdView != null
						&&  WebSettings.getWebSettings() != null
						&&  WebSettings.getWebSettings().adMobId != null
						&& !WebSettings.getWebSettings().adMobId.trim().equals("") ) {
					// Clearing goOn makes the ad loop exit after its current sleep.
					goOn = false;
				}
			}

			
			if (mProfileHolder != null) {
				mProfileHolder.removeOnProfilesHolderListener(this);
				mProfileHolder.stopMapThread();
			}
			
			mAlreadyScheduled = false;
			
			if (mTimer != null) {
				mTimer.cancel();
			}
		}
		
	}

	/**
	 * Clears static references held by classes inside the map library and the framework, then
	 * drops this activity's map references. Each reflective step has its own try, so a missing
	 * class or field skips only that step and every failure is ignored.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		/**
		 * Set static com.google.googlenav.datarequest.DataRequestDispatcher.instance = null
		 */
		Field f;
		try {
			f = Class.forName("com.google.googlenav.datarequest.DataRequestDispatcher").getDeclaredField("instance");
			f.setAccessible(true);
			// With a null target, Field.set writes the static field.
			f.set(null, null);
		} catch (Exception e2) {
		}
		
		
		/**
		 * Set static com.google.googlenav.map.MapTile.repaintListener = null
		 */
		try {
			f = Class.forName("com.google.googlenav.map.MapTile").getDeclaredField("repaintListener");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e1) {
		}
		
		/**
		 * Set static com.google.common.Log.logSaver = null
		 */
		try {
			f = Class.forName("com.google.common.Log").getDeclaredField("logSaver");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e1) {
		}

		
		/**
		 * Set AudioManager.mContext = ApplicationContext
		 */
		try {
			f = Class.forName("android.media.AudioManager").getDeclaredField("mContext");
			f.setAccessible(true);
			// Replaces the context stored in the audio service object with the application
			// context.
			f.set(getSystemService(AUDIO_SERVICE), getApplicationContext());
		} catch (Exception e) {
		}

		
		
		/**
		 * Recycle map pins
		 */
		if (mBaloonItemizedOverlay != null) {
			// Every item in the pin overlay is cast to ProfilesClusterOverlayItem and its pin is
			// recycled.
			int s = mBaloonItemizedOverlay.size();
			for (int i=0; i<s; i++) {
				ProfilesClusterOverlayItem o = (ProfilesClusterOverlayItem) mBaloonItemizedOverlay.getItem(i);
				o.recyclePin();
			}
		}
		
		
		/**
		 * Set Config.setConfig(new AndroidConfig(getApplicationContext()))
		 */
		try {
			Class<?> configClass = Class.forName("com.google.common.Config");
			Method [] m = configClass.getDeclaredMethods();
			
			for (int j=0; j<m.length; j++) {
			}
			
			Method setC = configClass.getMethod("setConfig", Class.forName("com.google.common.Config"));

			Class <?> androidCClass = Class.forName("com.google.common.android.AndroidConfig");
			Constructor <?> constr = androidCClass.getConstructor(Class.forName("android.content.Context"));

			setC.invoke(null, constr.newInstance(getApplicationContext()));
		} catch (Exception e) {
		}
		
		
		try {
			Field fTileCache = Class.forName("com.google.googlenav.map.Tile").getDeclaredField("tileObjectCache");
			fTileCache.setAccessible(true);
			// The cache array is cleared entry by entry, in place.
			Object [] tileObjectCache = (Object[]) fTileCache.get(null);
	
			for (int i=0; i<tileObjectCache.length; i++) {
				tileObjectCache[i] = null;
			}
			
		} catch (Exception e) {
		}

		

		if (mMapView != null && mMapView.getOverlays() != null)
			mMapView.getOverlays().clear();
		
		mBaloonItemizedOverlay = null;
		mMapView = null;
		mMapController = null;
		
		System.gc();
		System.runFinalization();

	}

	/**
	 * Recenters at zoom 14. A null point goes to the original coordinates stored on the user's
	 * profile. Otherwise mLocation is also moved, so that later autocomplete requests are biased
	 * toward the new place.
	 */
	private void centerInMyLocation(GeoPoint g) {
		
		if (mMapController == null) {
			mMapController = mMapView.getController();
		}

		if (g == null) {
			GeoPoint p = new GeoPoint((int) (MyProfile.getInstance().getProfile().originalLat * 1E6), (int) (MyProfile.getInstance().getProfile().originalLon * 1E6));
			mMapController.setZoom(14);
			mMapController.animateTo(p);
			// No completion callback is needed, because scheduleUpdate itself waits 1500 ms before
			// reading the map center.
			scheduleUpdate(false);	
		}
		else {
			mLocation = new Location("gps");
			mLocation.setLatitude(g.getLatitudeE6()/1E6);
			mLocation.setLongitude(g.getLongitudeE6()/1E6);
			mMapController.setZoom(14);
			mMapController.animateTo(g);
			scheduleUpdate(false);
		}
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu appears only in general mode with no bomb panel and no disclaimer overlay;
		// returning false keeps it hidden.
		if (singlePinApid == null && !bombVisible && !flContainsRl()) {
			menu.clear();
			getMenuInflater().inflate(R.menu.map_option_menu, menu);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Reports whether the disclaimer overlay is shown. It checks ads or oldParent according to the
	 * same ad condition that inflateBombOverLay used to choose the parent.
	 */
	private boolean flContainsRl() {
		boolean z = false;
		if (getResources().getBoolean(R.bool.free_app)			
				&& mAdView != null
				&&  WebSettings.getWebSettings() != null
				&&  WebSettings.getWebSettings().adMobId != null
				&& !WebSettings.getWebSettings().adMobId.trim().equals("") ) {
			if (ads != null) {
				z =  true;
			}
			else {
				z = false;
			}
		}
		else {
			if (oldParent != null) {
				z =  true;
			}
			else {
				z = false;
			}
		}
		return z;
	}
	
	/**
	 * Both list modes only change All and queue an update; my-flirt also shows the progress bar
	 * and clears loadingFinished until the load ends.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.all_profile:
			All = true;
			scheduleUpdate(false);
				
			return true;
		case R.id.my_flirt:
			All = false;
			
			mPb.setVisibility(View.VISIBLE);
			loadingFinished = false;

			scheduleUpdate(false);
			
			return true;
			
		case R.id.center_me:
			centerInMyLocation(null);
			return true;
			
		default:
			return false;
		}
	}	


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.TextInsertBomb:
			showEditDialog();
			break;
		// Both bomb buttons send the Bomb stored in their tag, which LoadBundleAsyncTask supplied.
		case R.id.bomb_50:
			sendBomb((BundleBomb.Bomb) v.getTag());
			break;
		case R.id.bomb_100:
			sendBomb((BundleBomb.Bomb) v.getTag());
			break;
		case R.id.CustomTitleBarImageView:
    		Intent i = new Intent(this, CreditsActivity.class);
    		i.putExtra("ANIMATE_ENTRY", true);
    		startActivity(i);
			break;
		// The target activity is started first, then finish(true) closes this screen without also
		// launching MainActivity.
		case R.id.ProfileBtn:
			i = new Intent(getApplicationContext(), MainActivity.class);
			i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
			i.putExtra("TOMYPROFILE", true);
			i.putExtra("ANIMATE_ENTRY", true);
			startActivity(i);
			finish(true);
			break;
		case R.id.MessageBtn:
			i = new Intent(getApplicationContext(), MessagesListViewActivity.class);
			i.putExtra("ANIMATE_ENTRY", true);
			startActivity(i);
			finish(true);
			break;
		case R.id.ChatBtn:
			i = new Intent(getApplicationContext(), ChatActivity.class);
			i.putExtra("ANIMATE_ENTRY", true);
			startActivity(i);
			finish(true);
			break;
		// Setting animateEntry makes the overridden finish pass ANIMATE_ENTRY to MainActivity.
		case R.id.AllBtn:
			animateEntry = true;
			finish();
			break;
		case R.id.SearchButton:
			initSearchUI();
			break;
		case R.id.BombButton:
			addTargetBombOverlay();
			break;
		// Close removes the disclaimer overlay from the container it was added to, restores the ad
		// frame and chat alert, stores RESET_SAFE_PERIOD2 as false and re-registers the tips.
		case R.id.TipsCloseButtonBomb:
			shouldBeVisible=true;
			if(mChatAlert!=null)mChatAlert.setVisibility(true);
			
			if(getResources().getBoolean(R.bool.free_app)&&mAdView!=null&&WebSettings.getWebSettings()!=null&&WebSettings.getWebSettings().adMobId!=null&&!WebSettings.getWebSettings().adMobId.trim().equals("")){
				ads.removeView(rl);
				rl = null;
				ads = null;
				System.gc();
				System.runFinalization();
			}
			else {
				// oldParent is looked up again when it has already been cleared, so removeView
				// still targets the frame that holds the overlay.
				if (oldParent == null) {
					oldParent = (FrameLayout) findViewById(R.id.MapsExternalFrameLayout);
				}
				oldParent.removeView(rl);
				rl = null;
				oldParent = null;
				System.gc();
				System.runFinalization();
			}
			closeClicked = true;
			SharedPreferences preferences = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			SharedPreferences.Editor editorVis = preferences.edit();
			editorVis.putBoolean("RESET_SAFE_PERIOD2", false);
			editorVis.commit();
			
			tom.removeAllListeners();
			if(getSharedPreferences("FlirtMapPref", MODE_PRIVATE).getBoolean(
					String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId),  true)){
				tom.addOverlayManager(this, preferences, true, false, false);
			}
			LogEventParams params = new LogEventParams();
			params.event = "DISCLAIM_RULE_CANCEL";
			params.why = "BOMB_MAP";
			new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			break;
		// Send removes the overlay the same way, stores RESET_SAFE_PERIOD2 as true and then opens
		// the bomb panel.
		case R.id.TipsSendButtonBomb:
			shouldBeVisible=true;
			if(mChatAlert!=null)mChatAlert.setVisibility(true);
			
			if(getResources().getBoolean(R.bool.free_app)&&mAdView!=null&&WebSettings.getWebSettings()!=null&&WebSettings.getWebSettings().adMobId!=null&&!WebSettings.getWebSettings().adMobId.trim().equals("")){
				ads.removeView(rl);
				rl = null;
				ads = null;
				System.gc();
			}
			else {
				if (oldParent == null) {
					oldParent = (FrameLayout) findViewById(R.id.MapsExternalFrameLayout);
				}
				oldParent.removeView(rl);
				rl = null;
				oldParent = null;
				System.gc();
			}
			closeClicked = true;
			preferences = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			editorVis = preferences.edit();
			editorVis.putBoolean("RESET_SAFE_PERIOD2", true);
			editorVis.commit();
			params = new LogEventParams();
			params.event = "DISCLAIM_RULE_OK";
			params.why = "BOMB_MAP";
			new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			addTargetBombOverlay();	
			break;
		}
	}

	/**
	 * Builds a fresh search box, replacing any previous one. Choosing a suggestion geocodes its
	 * text and recenters the map there.
	 */
	private void initSearchUI() {
		if (mAutoCompleteLocation != null) {
			((FrameLayout) findViewById(R.id.autoComplete)).removeView(mAutoCompleteLocation);
		}
		mAutoCompleteLocation = new AutoCompleteLocation(this);
		mAutoCompleteLocation.setFocusableInTouchMode(true);
		
		mLocationAdapter = new MyAdapter(this);
		mAutoCompleteLocation.setAdapter(mLocationAdapter);

		// The box starts with the current location text, left empty when that text trimmed is only
		// a comma.
		mAutoCompleteLocation.setText((mMyLocation.toString().trim().equals(",")? "": mMyLocation.toString()));
		
		mAutoCompleteLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.autoComplete).setVisibility(View.GONE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				mMyLocation = (MyLocation) mLocationAdapter.getItem(position);

				// A pending autocomplete request is cancelled so that its results do not reopen
				// the dropdown after a choice has been made.
				if (getAutocompleteLocationTask != null && !getAutocompleteLocationTask.isCancelled() && (getAutocompleteLocationTask.getStatus() == AsyncTask.Status.PENDING || getAutocompleteLocationTask.getStatus() == AsyncTask.Status.RUNNING)) {
					getAutocompleteLocationTask.cancel(true);
				}
				GeoPoint p = null;
				// The Geocoder runs on the UI thread and takes the first match. With no match, or
				// on IOException, p stays null and centerInMyLocation falls back to the profile's
				// original coordinates.
				Geocoder coder = new Geocoder(MapsViewActivity.this);
				try {
						List<Address> address = coder.getFromLocationName(mMyLocation.toString(),1);
						if(address!=null&&address.size()>0){
							Address location = address.get(0);
							location.getLatitude();
							location.getLongitude();
							p = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
						}
						
				} catch (IOException e) {
					e.printStackTrace();
				}
				centerInMyLocation(p);
				
			}
		});
		mAutoCompleteLocation.setDropDownHeight(ViewGroup.LayoutParams.FILL_PARENT);
		
		FrameLayout frame = (FrameLayout) findViewById(R.id.autoComplete);
		frame.addView(mAutoCompleteLocation);
		findViewById(R.id.autoComplete).setVisibility(View.VISIBLE);
		// mgr is set here, after the listener is attached; it is used when a suggestion is
		// clicked.
		mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private class AutoCompleteLocation extends AutoCompleteTextView {
		public AutoCompleteLocation(Context context) {
			super(context);
		}
		@Override
		protected void onTextChanged(CharSequence text, int start, int before, int after) {
			super.onTextChanged(text, start, before, after);
			int oldLen = mLenght;
			mLenght = text.length();

			if (mLenght >= 3) {
				String reqText = text.toString();
				double lat = mLocation.getLatitude();
				double lon = mLocation.getLongitude();
				LocationParams p = new LocationParams();
				p.txt = reqText;
				p.lat = lat;
				p.lon = lon;
				if ((mLenght != oldLen)) {
					if (getAutocompleteLocationTask != null) {
						getAutocompleteLocationTask.cancel(true);
					}
					getAutocompleteLocationTask = new GetAutoCompleteLocationAsyncTask();
					getAutocompleteLocationTask.execute(p);
				}
			}
		}
	}

	/**
	 * Arguments for one autocomplete request: the typed text and the center that biases the
	 * results.
	 */
	private static class LocationParams {
		public double lat;
		public double lon;
		public String txt;
	}

	private class GetAutoCompleteLocationAsyncTask extends AsyncTask<LocationParams, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(LocationParams... params) {
			return Requests.doGET_LOCATIONSRequest(params[0].txt, params[0].lat, params[0].lon, getApplicationContext());
		}

		@Override
		public void onPostExecute(JSONArray locations) {
			// A null result shows the server alert and an empty array is ignored; otherwise a new
			// adapter replaces the old one and the dropdown is shown, with any failure while
			// showing it ignored.
			if (locations != null) {
				if (locations.length() > 0) {
					mLocationAdapter = new MyAdapter(MapsViewActivity.this);
					mLocationAdapter.addAll(locations);
					mLocationAdapter.notifyDataSetInvalidated();
					mAutoCompleteLocation.setAdapter(mLocationAdapter);
					try {
						mAutoCompleteLocation.showDropDown();
					} catch (Exception e) {
					}
				}
			}
			else {
				Checks.showAlertServerNotAvailable(MapsViewActivity.this);
			}
		}
	}
	
	/**
	 * Shows the send result. A positive coin delta uses the gained text and zero or less uses the
	 * consumed text, both with the absolute value, so a delta of -50 shows the consumed text
	 * followed by 50. OK also removes the animation panel.
	 */
	private void showDoneDialog(JSONObject response) throws JSONException {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		int delta = response.getJSONObject("coin").getInt("delta");
		String coin;
		if (delta > 0) {
			coin = getString(R.string.coins_gained) + Math.abs(delta);
		}
		else {
			coin = getString(R.string.coins_consumed) + Math.abs(delta);
		}
		String message = response.getString("alertMessage") + "\n" + coin;
		alert.setTitle(response.getString("alertTitle"));
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (animationView != null) {
					ViewGroup vg = (ViewGroup) findViewById(R.id.home_container);
					vg.removeView(animationView);
					animationView = null;
					System.gc();
					System.runFinalization();
				}
			}
		});
		// The dialog is skipped if the activity is finishing, but the tracking calls below still
		// run.
		if (!isFinishing()) {
			alert.show();
		}
		Utils.trackMedialetsEvent("map/bomb/send", this);
		Utils.ganalyticsTrackPage("map/bomb/send");
	}
	
	/**
	 * Sends the bomb in the background and, on success, plays the animation chain. It also listens
	 * to those animations, so each stage's end starts the next one.
	 */
	private class SendBombAsyncTask extends AsyncTask<SendFlirtbombActivity.SendBombParams, Void, JSONObject> implements Animation.AnimationListener {

		@Override
		protected JSONObject doInBackground(SendFlirtbombActivity.SendBombParams... params) {
			onBombAnimation = true;
			JSONObject response = null;
			try {
				// The message is sent with the bundle id and the map center converted to degrees;
				// only IOException is caught, leaving a null response.
				response = Requests.doSEND_BOMB(params[0].msg, params[0].bundle,
						mMapView.getMapCenter().getLatitudeE6() / 1E6, mMapView.getMapCenter().getLongitudeE6() / 1E6, getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject rsp) {
			
			JSONObject response = rsp;
			
			// The buttons are re-enabled before the response is checked, so the user can retry
			// after an error.
			mBomb100Button.setEnabled(true);
			mBomb50Button.setEnabled(true);
			if (!isFinishing()) {
			mPd.dismiss();
			}
			onBombAnimation = false;
			// With a null response, or when Utils.manageError returns false, status 401 opens the
			// coins offer (type 0) and 400 the commercial offer (type 1). Any other non-null reply
			// starts the animation, and null shows the server alert.
			if (rsp == null || !Utils.manageError(rsp, MapsViewActivity.this)) {
				if (response != null && response.optInt("status", -1) == 401) {
					Utils.showBuyDialog(MapsViewActivity.this, 0, "COINS_OFFER_DISCLAIM", "BOMB_MAP", false, 154, response);
				}
				else if (response != null && response.optInt("status", -1) == 400) {
					Utils.showBuyDialog(MapsViewActivity.this, 1, "COMMERCIAL_OFFER_DISCLAIM", "BOMB_MAP", false, 154, response);
				}
				else if (response != null) {
				    		doBombAnimation(response);
				}
				else {
					Checks.showAlertServerNotAvailable(MapsViewActivity.this);
				}
			}
		}

		/**
		 * addTargetBombOverlay is called with the panel open, so the call closes it; then the
		 * animation panel is added to home_container. The 100 ms delay gives the new views a
		 * layout pass before their sizes are read.
		 */
		private void doBombAnimation(JSONObject rsp) {
			LayoutInflater inflater =  getLayoutInflater(); 
			animationView = inflater.inflate(R.layout.bomb_animation_panel, null);
			
			onBombAnimation = true;
			
			res = rsp;
			addTargetBombOverlay();
			
			final View HomeContainer = findViewById(R.id.home_container);
			ViewGroup vg = (ViewGroup)HomeContainer;
			vg.addView(animationView);
			final FrameLayout bombA = (FrameLayout)findViewById(R.id.AnimationFrame);
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bombA.setVisibility(View.VISIBLE);
					as = new AnimationSet (true);
					as.setInterpolator(new AccelerateInterpolator());
					
					ScaleAnimation scAn = new ScaleAnimation(1, 0.2f, 1, 0.2f);
					RotateAnimation rotA = new RotateAnimation(0, 359, bombA.getWidth() / 2f, bombA.getHeight() / 2f);

					// The frame shrinks to 0.2 around its top-left corner and moves so it ends
					// centered up the screen. With a frame 200 wide and tall at top 400 in a
					// container 800 high, dx = 100 - 20 = 80 and dy = -(400 - 200) + 20 = -180.
					TranslateAnimation ta = new TranslateAnimation(0, bombA.getWidth() / 2f - ((bombA.getWidth() *  0.2f) * 0.5f), 0, -(HomeContainer.getHeight() / 2.0f - bombA.getTop() / 2f) + (bombA.getHeight()  * 0.2f) * 0.5f);
					
					as.addAnimation(rotA);
					as.addAnimation(scAn);
					as.addAnimation(ta);
					as.setDuration(2100);
					as.setFillAfter(true);
					findViewById(R.id.glow).setVisibility(View.INVISIBLE);
					bombA.startAnimation(as);
					as.setAnimationListener(SendBombAsyncTask.this);
					
					final ImageView explo = (ImageView) findViewById(R.id.explosionView);
					
					AnimationDrawable ad = (AnimationDrawable) explo.getBackground();
					ad.setOneShot(false);
					ad.start();

					mSm.playSound(0);
					
				}
			}, 100);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation.equals(as)) {
				final View glow = findViewById(R.id.glow);
				glow.setVisibility(View.VISIBLE);
				
				glowAn = new AlphaAnimation(0, 1);
				glowAn.setAnimationListener(this);
				glowAn.setDuration(400);
				
				glow.startAnimation(glowAn);
				// The explosion sound is played 200 ms into the 400 ms glow.
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						playSoundBomb();
					}
				}, 200);
			}
			else if (animation.equals(glowAn)) {
				findViewById(R.id.AnimationFrame).clearAnimation();
				
				findViewById(R.id.explosion).setVisibility(View.VISIBLE);
				alphaExplosion = new AlphaAnimation(0.1f,1);
				alphaExplosion.setAnimationListener(this);
				alphaExplosion.setDuration(500);
				findViewById(R.id.explosion).startAnimation(alphaExplosion);
				findViewById(R.id.AnimationFrame).setVisibility(View.INVISIBLE);
			}
			else if (animation.equals(alphaExplosion)) {
				final View cuoreView = findViewById(R.id.cuoreBig);
				AnimationSet cuoreGrandeAn = new AnimationSet(false);
				AlphaAnimation cuoreGAlpha = new AlphaAnimation(1,0);
				cuoreGAlpha.setDuration(1200);
				ScaleAnimation cuoreGScale = new ScaleAnimation(0.2f, 1, 0.2f, 1, cuoreView.getWidth()/2, cuoreView.getHeight()/2);
				cuoreGScale.setDuration(1000);
				cuoreGrandeAn.addAnimation(cuoreGAlpha);
				cuoreGrandeAn.addAnimation(cuoreGScale);
				
				cuoreView.startAnimation(cuoreGrandeAn);
				
				alphaExplosion2 = new AlphaAnimation(1,0);
				alphaExplosion2.setAnimationListener(this);
				alphaExplosion2.setDuration(700);
				findViewById(R.id.explosion).startAnimation(alphaExplosion2);
				
				// The eight small hearts fade on staggered delays from 100 to 1000 ms, with
				// durations between 900 and 1200 ms.
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino4 = new AlphaAnimation(1, 0);
						cuoricino4.setDuration(1000);
						findViewById(R.id.cuoricino4).startAnimation(cuoricino4);
					}
				}, 500);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino1 = new AlphaAnimation(1, 0);
						cuoricino1.setDuration(1000);
						findViewById(R.id.cuoricino1).startAnimation(cuoricino1);
					}
				}, 300);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino2 = new AlphaAnimation(1, 0);
						cuoricino2.setDuration(1000);
						findViewById(R.id.cuoricino2).startAnimation(cuoricino2);
					}
				}, 100);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino3 = new AlphaAnimation(1, 0);
						cuoricino3.setDuration(1000);
						findViewById(R.id.cuoricino3).startAnimation(cuoricino3);
					}
				}, 1000);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino5 = new AlphaAnimation(1, 0);
						cuoricino5.setDuration(1100);
						findViewById(R.id.cuoricino5).startAnimation(cuoricino5);
					}
				}, 600);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino6 = new AlphaAnimation(1, 0);
						cuoricino6.setDuration(900);
						findViewById(R.id.cuoricino6).startAnimation(cuoricino6);
					}
				}, 700);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino7 = new AlphaAnimation(1, 0);
						cuoricino7.setDuration(1200);
						findViewById(R.id.cuoricino7).startAnimation(cuoricino7);
					}
				}, 900);
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation cuoricino8 = new AlphaAnimation(1, 0);
						cuoricino8.setDuration(1200);
						findViewById(R.id.cuoricino8).startAnimation(cuoricino8);
					}
				}, 850);
				// show the result dialog once the hearts have faded
				mh.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							showDoneDialog(res);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 2100);
				
				
			
				onBombAnimation = false;
				
			}
			else if (animation.equals(alphaExplosion2)) {
				findViewById(R.id.explosion).setVisibility(View.INVISIBLE);
				onBombAnimation = false;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			// The flag is raised again at the start of each chained stage, so the back key stays
			// blocked through the whole sequence.
			if (animation.equals(alphaExplosion2) || animation.equals(alphaExplosion) || animation.equals(glowAn) || animation.equals(as)) {
				onBombAnimation = true;
			}
		}
		
	}
	
	/**
	 * Loads the single profile and works out its flirt flag. It then loads the thumbnail, centers
	 * at zoom 13, fills the nickname and distance, and shows the profile as one pin.
	 */
	private class GetProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject r = null;
			try {
				r = Requests.doGET_PROFILERequest(params[0],getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return r;
		}
		@Override
		public void onPostExecute(JSONObject result) {
			if (result != null && !Utils.manageError(result, MapsViewActivity.this)) {
				mProfile = new Profile(result);
				
				// When the friends list has entries, only being in it sets the flag. Otherwise the
				// flag is copied from the matching entry in the general profiles list.
				if (ProfilesHolder.getInstance().getFriends().size() > 0) {
					int i=0;
					while (i < ProfilesHolder.getInstance().getFriends().size() && !ProfilesHolder.getInstance().getFriends().elementAt(i).absoluteProfileId.equals(mProfile.absoluteProfileId)) {
						i++;
					}
					
					if (i < ProfilesHolder.getInstance().getFriends().size()) {
						  mProfile.setHasFlirt();
					}
				}
				else {
					int i=0;
					while (i < ProfilesHolder.getInstance().getProfiles().size() && !ProfilesHolder.getInstance().getProfiles().elementAt(i).absoluteProfileId.equals(mProfile.absoluteProfileId)) {
						i++;
					}
					
					if (i < ProfilesHolder.getInstance().getProfiles().size() && ProfilesHolder.getInstance().getProfiles().elementAt(i).hasFlirt) {
						  mProfile.setHasFlirt();
					}
				}

				try {
					// The thumbnail is loaded here in onPostExecute, before the pin is built, so
					// the overlay has its image.
					mProfile.loadThumb(Utils.getExternalCacheDirWithReflection(MapsViewActivity.this).getAbsolutePath(), getApplicationContext());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				}



				if (mProfile != null && mProfile.location != null) {

					GeoPoint gp = new GeoPoint((int) (mProfile.location.getLatitude() * 1E6), (int) (mProfile.location.getLongitude() * 1E6));

					if (mMapController == null) {
						mMapController = mMapView.getController();
					}

					if (mMapController != null) {
						mMapController.animateTo(gp);
						mMapController.setZoom(13);
					}


					if (mProfile != null && mProfile.nickname != null) {
						mNick.setText(mProfile.nickname);
					}
					else {
						mNick.setVisibility(View.GONE);
					}

					Location myLocation = MyProfile.getInstance().getProfile().location;
					Location location = mProfile.location;
					
					int distance = 0;
					if (myLocation != null && location != null) {
						// Distance is in whole kilometres, truncated, so 2,750 m shows as 2 KM.
						// Anything under 1000 m gives 0 and hides the details line.
						distance = (int) (myLocation.distanceTo(location) / 1000);
					}
					else {
						// This fallback accepts a location when either coordinate is more than 0.2 from 0.
						if (LocationHolder.getInstance(MapsViewActivity.this) != null && LocationHolder.getInstance(MapsViewActivity.this).location != null && (Math.abs(LocationHolder.getInstance(MapsViewActivity.this).location.getLatitude()) > 0.2 || Math.abs(LocationHolder.getInstance(MapsViewActivity.this).location.getLongitude()) > 0.2)) {
							distance = (int) (LocationHolder.getInstance(MapsViewActivity.this).location.distanceTo(location) / 1000);
						}
					}


					if (distance == 0) {
						mDetails.setVisibility(View.GONE);
					}
					else {
						mDetails.setText(distance + " KM");
					}


					// One cluster holding one profile, the same nested shape the holder delivers
					// in general mode.
					Vector<Vector<MapObject>> p = new Vector<Vector<MapObject>>();
					Vector<MapObject> pp = new Vector<MapObject>();
					pp.add(mProfile);
					p.add(pp);


					List<Overlay> listOfOverlays = mMapView.getOverlays();
					listOfOverlays.clear();
					listOfOverlays.add(new BaloonItemizedOverlay(1, MapsViewActivity.this, getResources().getDrawable(R.drawable.marker), p, All, false));
					mMapView.invalidate();	
				}
				else {
					Checks.showAlertServerNotAvailable(MapsViewActivity.this);
				}
				
				
			}

		}

	}
	

	/**
	 * Toggles the bomb panel. Opening inflates it into home_container, copies the loaded labels
	 * and tags onto the buttons, moves the tips to their panel state and hides the zoom controls.
	 * Closing removes it and brings the zoom controls back.
	 */
	private void addTargetBombOverlay(){
		bombVisible = !bombVisible;

		if (bombVisible) {
			Utils.ganalyticsTrackPage("map/bomb/new");

			mBombPanel = (LinearLayout) this.getLayoutInflater().inflate(R.layout.bomb_panel, null);
			LinearLayout.LayoutParams par= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mBombPanel.setLayoutParams(par);
			mapContainer = (FrameLayout) findViewById(R.id.home_container);
			mapContainer.addView(mBombPanel);

			mInsertedText = (TextView) mBombPanel.findViewById(R.id.TextInsertBomb);
			mInsertedText.setOnClickListener(this);
			mInsertedText.setBackgroundResource(R.drawable.balloon_white);
			
			mBomb100Button = (Button) mBombPanel.findViewById(R.id.bomb_100);
			mBomb100Button.setOnClickListener(this);

			mBomb50Button = (Button) mBombPanel.findViewById(R.id.bomb_50);
			mBomb50Button.setOnClickListener(this);
			
			
			mBomb100Button.setText(text100);
			mBomb100Button.setTag(tag100);

			mBomb50Button.setText(text50);
			mBomb50Button.setTag(tag50);
			
			mBomb50Button.setTextColor(Color.WHITE);
			mBomb100Button.setTextColor(Color.WHITE);
			
			tom.removeAllListeners();
			if(getSharedPreferences("FlirtMapPref", MODE_PRIVATE).getBoolean(
					String.format("%s%s", "TIPS", MyProfile.getInstance().getProfile().absoluteProfileId),  true)){
				tom.addOverlayManager(this, getSharedPreferences("FlirtMapPref", 0), false, false, true);
			}
			
			mMapView.setBuiltInZoomControls(false);
						
			
			LogEventParams params = new LogEventParams();
			params.event = "BOMB_CLICK";
			params.why = "BOMB_MAP";
			new DoLogEventAsyncTask(getApplicationContext()).execute(params);
		} else {
			mapContainer.removeView(mBombPanel);
			mBombPanel = null;
			mapContainer = null;
			System.gc();
			mMapView.setBuiltInZoomControls(true);
		}
	}

	/**
	 * In general mode without the disclaimer overlay, this tells scrolls from taps and queues a
	 * profile update each time a finger lifts. The event is then passed on to the views.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (singlePinApid == null && !flContainsRl()) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (totMoveX <= 5 && totMoveY <= 5) {
					if (ev.getHistorySize() > 0) {
						// Each move adds the gap to the last historical sample, truncated to int
						// by the compound assignment: moves of 1.7 px take totMoveX from 0 to 1
						// and then to 2. Accumulation stops once either total passes 5.
						totMoveX += Math.abs(ev.getX() - ev.getHistoricalX(ev.getHistorySize() - 1));
						totMoveY += Math.abs(ev.getY() - ev.getHistoricalY(ev.getHistorySize() - 1));

						if (totMoveX > 5 || totMoveY > 5) {
							scrollingOrZooming = true;


							if (isMultiTouch) {

								// On multitouch devices pin taps are disabled during a scroll, so
								// the drag does not open a balloon.
								BaloonItemizedOverlay.EnableTap(false);

							}
						}
					}
				}
				touching = true;
				// Any move clears loadingFinished, so the tips wait for the next completed load.
				loadingFinished = false;

			}

			if (ev.getAction() == MotionEvent.ACTION_UP) {

				totMoveX = 0;
				totMoveY = 0;

				// touching is cleared 2 s after the finger lifts, which keeps tips from appearing
				// right after a gesture.
				mHandler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						touching = false;
					}
				}, 2000);
				
				if (scrollingOrZooming) {
					if (isMultiTouch) {
						BaloonItemizedOverlay.EnableTap(false);
					}
					scrollingOrZooming = false;
				}

				if (bombVisible) {
					Utils.trackMedialetsEvent("map/bomb/move", this);
					Utils.ganalyticsTrackPage("map/bomb/move");
				}
				else {
					Utils.trackMedialetsEvent("map/move", this);
					Utils.ganalyticsTrackPage("map/move");
				}
				
				// Every lift, tap or drag, queues a non-forced update for the region now visible.
				scheduleUpdate(false);
				// Pin taps come back 400 ms after the lift.
				mHandler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						if (isMultiTouch) {

							BaloonItemizedOverlay.EnableTap(true);

						}
					}
				}, 400);
			}
		}
		boolean b  = false;
		// Exceptions from the views are caught, and the event is then reported as unhandled.
		try{
		b = super.dispatchTouchEvent(ev);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onProfilesHolderCountUpdate(long count) {

	}

	@Override
	public void onProfilesHolderUpdate(Vector<Profile> list, long count) {
	}

	/**
	 * Rebuilds the pins from the holder's clusters. The overlay objects are reused across updates,
	 * and the VIP overlay is used only when the first item of the first cluster is VIP. A
	 * not-found result just stops the progress bar and shows the counter text.
	 */
	@Override
	public void onGeoProfilesHolderUpdate(long count, Vector<Vector<MapObject>> list, boolean found) {
		if (singlePinApid == null) {
			if (!found) {
				loadingFinished = false;
				mPb.setVisibility(View.INVISIBLE);
				mCountGeoProfileTextView.setVisibility(View.VISIBLE);
			}
			else {
			mGeoProfilesCount = count;
			mListListProfile = list;

			if (mListListProfile != null) {
				
				mListOfOverlays.clear();
				
				// The VIP item stays in the main overlay and is also put alone in v for the VIP
				// overlay.
				if (mListListProfile.size() > 0 && mListListProfile.elementAt(0).size() > 0 && mListListProfile.elementAt(0).elementAt(0).isVip()) {
					MapObject vip = mListListProfile.elementAt(0).elementAt(0);
					Vector<MapObject> vips = new Vector<MapObject>();
					vips.add(vip);
					v = new Vector <Vector <MapObject>>();
					v.add(vips);
					
					if (mBaloonItemizedOverlay == null) {
						mBaloonItemizedOverlay = new BaloonItemizedOverlay(0, this, getResources().getDrawable(R.drawable.marker), mListListProfile, All , false);
						mListOfOverlays.add(mBaloonItemizedOverlay);
					} else {
						mBaloonItemizedOverlay.updateOverlay(mListListProfile, All);
						mListOfOverlays.add(mBaloonItemizedOverlay);
					}
					
					if (mBaloonItemizedOverlayVip == null) {
						mBaloonItemizedOverlayVip = new BaloonItemizedOverlay(0, this, getResources().getDrawable(R.drawable.marker), v, All, false);
						mListOfOverlays.add(mBaloonItemizedOverlayVip);
					} else {
						mBaloonItemizedOverlayVip.updateOverlay(v, All);
						mListOfOverlays.add(mBaloonItemizedOverlayVip);
					}
					
				}
				else {
					v = null;
					if (mBaloonItemizedOverlay == null) {
						mBaloonItemizedOverlay = new BaloonItemizedOverlay(0, this, getResources().getDrawable(R.drawable.marker), mListListProfile, All , false);
						mListOfOverlays.add(mBaloonItemizedOverlay);
					} else {
						mBaloonItemizedOverlay.updateOverlay(mListListProfile, All);
						mListOfOverlays.add(mBaloonItemizedOverlay);
					}
				}
			} else {

				mListOfOverlays.clear();

				mGeoProfilesCount = 0;

				mPb.setVisibility(View.INVISIBLE);
				mCountGeoProfileTextView.setVisibility(View.INVISIBLE);

				mMapView.invalidate();
			}
			
			// Above 100 the text shows 100 and the total: a count of 250 gives "showing 100 of 250
			// people".
			if (mGeoProfilesCount > 100) {
				mCountGeoProfileTextView.setText(String.format("%s 100 %s %d %s", getString(R.string.showing), getString(R.string.of),  mGeoProfilesCount,getString(R.string.people)));
			}
			else {
				mCountGeoProfileTextView.setText(String.format("%s %d %s %2$d %s", getString(R.string.showing), mGeoProfilesCount, getString(R.string.of), getString(R.string.people)));
			}
			}
		}
	}

	/**
	 * Redraws the pins as thumbnails arrive.
	 */
	@Override
	public void onProgressDownloadThumbGeoProfile(boolean updateAllMarker) {
		if (mBaloonItemizedOverlay != null) {
			mBaloonItemizedOverlay.updateItems();
		}
		
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	/**
	 * When thumbnails are done, the VIP overlay is re-added if it is missing, using v from the
	 * last update. In All mode the counter text is shown and loadingFinished becomes true, which
	 * lets tips appear; in my-flirt mode the counter stays hidden.
	 */
	@Override
	public void onFinishedDownloadThumbGeoProfile(boolean updateAllMarker) {
		if (mBaloonItemizedOverlay != null) {
			mBaloonItemizedOverlay.updateItems();
		}
		
		if (mListListProfile != null && mListListProfile.size() > 0 && mListListProfile.elementAt(0) != null && mListListProfile.elementAt(0).size() > 0 && mListListProfile.elementAt(0).elementAt(0) != null) {
			
			if (mListListProfile.elementAt(0).elementAt(0).isVip()) {
				if (mBaloonItemizedOverlayVip == null) {
					mBaloonItemizedOverlayVip = new BaloonItemizedOverlay(0, this, getResources().getDrawable(R.drawable.marker), v, All, false);
					mListOfOverlays.add(mBaloonItemizedOverlayVip);
				} else {
					mBaloonItemizedOverlayVip.updateOverlay(v, All);
					if (!mListOfOverlays.contains(mBaloonItemizedOverlayVip)) {
						mListOfOverlays.add(mBaloonItemizedOverlayVip);
					}
				}
			}
		}
		
		if (mMapView != null) {
			mMapView.invalidate();
		}
		
		if (All) {
			mPb.setVisibility(View.INVISIBLE);
			mCountGeoProfileTextView.setVisibility(View.VISIBLE);
			loadingFinished = true;
		}
		else {
			mPb.setVisibility(View.INVISIBLE);
			mCountGeoProfileTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStartGeoProfilesHolderUpdate() {
		if (singlePinApid == null) {
			mPb.setVisibility(View.VISIBLE);
			mCountGeoProfileTextView.setVisibility(View.INVISIBLE);

			loadingFinished = false;
		}
	}

	@Override
	public void onProfileHolderProgres(Vector<Profile> list) {
	}
	
	@Override
	public void onGetFriendsEnd(Vector<Profile> list) {
		if (singlePinApid != null) {
			
		}
	}
	
	@Override
	public void onGetFriendsProgress(Vector<Profile> list) {
	}

	/**
	 * Asks for the bomb text and copies it into the panel. Input that is blank after trimming
	 * leaves the previous text; the soft keyboard is forced open here and hidden by either button.
	 */
	private void showEditDialog(){	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.insert_text);
		// Set an EditText view to get user input 
		input = new EditText(this);
		alert.setView(input);
		final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				if(!value.equals(""))
				mInsertedText.setText(value);
				mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
				dialog.cancel();
			}
		});

		Utils.trackMedialetsEvent("map/bomb/text", this);		
		Utils.ganalyticsTrackPage("map/bomb/text");
		
		if (!isFinishing()) {
			alert.show();
		}
	}

	/**
	 * A null tag, as happens before the bundle has loaded, does nothing. Text that is empty or
	 * still the placeholder gives a toast. Otherwise both buttons stay disabled until the send
	 * task finishes or onPause cancels it.
	 */
	private void sendBomb(BundleBomb.Bomb bo) {
		if(bo!=null){
			
			
			mBomb100Button.setEnabled(false);
			mBomb50Button.setEnabled(false);
			
			String m = mInsertedText.getText().toString();
			if (!m.equals(getString(R.string.insert_flirtbomb_text)) && !m.equals("")) { 
				SendFlirtbombActivity.SendBombParams p = new SendFlirtbombActivity.SendBombParams();
				p.msg = m;
				p.bundle = bo.id;
				if (!isFinishing()) {
					mPd.show();
				}
				
				mSendBombAsyncTask = new SendBombAsyncTask();
				mSendBombAsyncTask.execute(p);
			}
			else {
				mBomb100Button.setEnabled(true);
				mBomb50Button.setEnabled(true);
				
				
				Utils.showCustomizedToast(this, getString(R.string.insert_text), 2000);
			}
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stop = false;
		// Only the first press is handled, so holding the key does not repeat the action.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (bombVisible) {
				addTargetBombOverlay();
			}
			else {
				if (singlePinApid != null && mFromCluster != -1) {
					Intent intent = new Intent(this, GeoProfilesListViewActivity.class);
					intent.putExtra("listIndex", mFromCluster);
					intent.putExtra("ALL", All);
					startActivityForResult(intent, FROM_CLUSTER);
				}
				else if (singlePinApid != null && mFromCluster == -1) {
					finish(true);
				}
				else if (onBombAnimation) {
					stop = true;
				}
				else if (!closeClicked) {
					stop = true;
				}
				else {
					finish();
				}
			}
		}
		else {
			stop = super.onKeyDown(keyCode, event); 
		}
		return stop;
	}
    
	/**
	 * Plays the explosion sound only when the SOUND preference (default true) is on and the ringer
	 * is neither silent nor vibrate.
	 */
	public void playSoundBomb() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (getSharedPreferences("FlirtMapPref", MODE_PRIVATE).getBoolean("SOUND", true)
				&& am.getRingerMode() != AudioManager.RINGER_MODE_SILENT
				&& am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
			mSm.playSound(1);
		}
	}

	@Override
	public boolean mayShowOverlay() {
		if(!onBombAnimation && !bombVisible && !touching && !isFinishing() &&  hasWindowFocus()&&!flContainsRl()&&loadingFinished&&(mChatAlert==null || !mChatAlert.isVisible())){
			return true;}
		else return false;
	}

	@Override
	public void viewForOverlay() {
		tom.removeAllListeners();
		if(mAutoCompleteLocation!=null){
			mAutoCompleteLocation.setVisibility(View.GONE);
			mAutoCompleteLocation.dismissDropDown();
		}
		inflateBombOverLay();
	}

	@Override
	public void wantShow() {
		if (mayShowOverlay()) {
			viewForOverlay();
		}
	}
	

	/**
	 * After 1500 ms, asks the holder for profiles in the visible region; single-user mode never
	 * requests. Nothing is sent when there is no external cache directory. force is handed to the
	 * holder unchanged.
	 */
	public void scheduleUpdate(final boolean force) {
		if (singlePinApid == null) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					
					if(mMapView!=null){
					
						boolean f = force;
						
						// Pixels per degree on each axis: a map 480 px wide spanning 0.1 degrees
						// of longitude gives hratio 4800.
						double hratio = mMapView.getWidth()/(mMapView.getLongitudeSpan()/1E6);
						double vratio = mMapView.getHeight()/(mMapView.getLatitudeSpan()/1E6);
						
		
						float scale = 1.0f;
						
						if (getResources() != null && getResources().getDisplayMetrics() != null) {
							scale = getResources().getDisplayMetrics().density;
						}
						
						File cache = Utils.getExternalCacheDirWithReflection(MapsViewActivity.this);
						if (cache != null) {
							String path = cache.getAbsolutePath();
	
							if (mMapView != null) {
								
								GetProfilesParams p = new GetProfilesParams(false);
								
								p.latSpan = mMapView.getLatitudeSpan()/1E6f;
								p.lonSpan = mMapView.getLongitudeSpan()/1E6f;
								
								p.lat = mMapView.getMapCenter().getLatitudeE6()/1E6f;
								p.lon = mMapView.getMapCenter().getLongitudeE6()/1E6f;
								
								p.allProfiles = All;
								
								p.hratio = hratio;
								p.vratio = vratio;
								p.scale = scale;
								
								if (MyProfile.getInstance() != null && MyProfile.getInstance().getProfile() != null && MyProfile.getInstance().getProfile().targetGender != null) {
									p.targetGender = MyProfile.getInstance().getProfile().targetGender;
								}
		
								ProfilesHolder.getInstance().updateGeoProfiles(p, path, f, getApplicationContext());
							}
						}
					}
				}
			}, 1500);
		}
	}
	
	
	/**
	 * Fetches the bomb bundles and prepares the two button labels and tags from the first two
	 * entries. A server error shows the alert; fewer than two entries make elementAt throw, and
	 * the bomb button is hidden.
	 */
	public class LoadBundleAsyncTask extends AsyncTask<String, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray bundleGift = null;
			try {
				bundleGift = Requests.doGET_BUNDLERequest(params[0], getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bundleGift;
		}
		
		@Override
		protected void onPostExecute(JSONArray bundle) {
			if (bundle != null) {
				mBundleBombs = new BundleBomb(bundle);
				if(mBundleBombs != null) mBombs = mBundleBombs.bombs;
				else Utils.showCustomizedToast(MapsViewActivity.this, getString(R.string.failed_try_again_later), 10000);
		    	
				try{
			    	if(mBombs != null){
		    		// Each label is the description, a line break, then the price followed by the
		    		// coins word.
		    		text50 = mBombs.elementAt(0).description +"\n"+ mBombs.elementAt(0).price+" " +getString(R.string.coins);
		    		text100 = mBombs.elementAt(1).description +"\n"+ mBombs.elementAt(1).price+" "+getString(R.string.coins);
		    		
		    		tag50 = mBombs.elementAt(0);
		    		tag100 = mBombs.elementAt(1);	    		
	
		    	} else Utils.showCustomizedToast(MapsViewActivity.this, getString(R.string.failed_try_again_later), 10000);
				} catch (ArrayIndexOutOfBoundsException e) {
					mBombButton.setVisibility(View.GONE);
				}
			} else {
				Checks.showAlertServerNotAvailable(MapsViewActivity.this);
			}
		}
	}


}

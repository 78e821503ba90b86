/*
 * Renders the signed-in user's own profile screen and drives its actions: editing profile data and
 * status, adding a photo, buying coins, opening settings and logging out. Each connected onResume
 * takes the profile from the MyProfile singleton and fills the labels through updateUI(true),
 * which starts a gallery download and a background profile refresh whose completion calls
 * updateUI(false). A new photo goes from the camera or picker result into mPath, then
 * PhotoUploadAsyncTask posts a scaled copy and PutImageAsyncTask attaches the returned id and
 * reloads thumbnail and gallery. Background threads reach the UI through mHandler, and result
 * codes 3 and RESULT_PROFILE_DELETED are handed back to the caller before finishing.
 */
package com.priverex.android.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverex.android.BecomeFlirtStar;
import com.priverex.android.PriveRexService;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.ProfileGallery;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.WebSettings;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.notifications.Notifier;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.c2dm.C2DMessaging;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button wired in updateUI, dispatching on view id in
 * onClick.
 */
public class MyProfileWithCoinsV3Activity extends TrackedActivity implements View.OnClickListener
{		
	/**
	 * Created in onCreate on the main thread, so runnables posted from GalleryDownloader,
	 * IconDownloader and ImageAdapter run on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Taken from the MyProfile singleton on each connected onResume; updateUI and IconDownloader
	 * read it, so neither should run before onResume has set it.
	 */
	private Profile mMyProfileWithCoins;
	private TextView mCoinsTextView;

	/**
	 * Replaced each time GalleryDownloader finishes; the previous adapter's loader thread is
	 * stopped first, and onPause stops the current one.
	 */
	private ImageAdapter mImageAdapter;
	private Gallery mGallery;

	private ImageView mIconView;
	
	/**
	 * Kept so a new download starts only when no earlier one is still alive; updateUI and
	 * PutImageAsyncTask both check isAlive before starting.
	 */
	private GalleryDownloader mGalleryDownloader;
	/**
	 * Started only after a photo is attached in PutImageAsyncTask, with the same alive check as
	 * the gallery thread.
	 */
	private IconDownloader mIconDownloader;
	
	// TASK ASINCRONI
	private PhotoUploadAsyncTask mPhotoUploadAsyncTask;
		
	/**
	 * Set as this activity's result when settings return, when a child reports the same code under
	 * request 5, and by deleteProfile; public so the caller can compare against it.
	 */
	public static final int RESULT_PROFILE_DELETED = 217;
	
	/**
	 * Recreated on every connected onResume and unbound in onPause.
	 */
	private ChatAlert mChatAlert;
	
	/**
	 * Wall-clock start of the visible period; onPause turns the difference into whole seconds for
	 * the analytics event.
	 */
	private long mStart;

	/**
	 * Shown by LogoutAsyncTask before the request and dismissed in its onPostExecute.
	 */
	public ProgressDialog mProgressDialog;

	/**
	 * Request codes 12, 13, 140 and 141 keep camera, picker, settings and profile-data results
	 * apart in onActivityResult from the other codes used here (0, 2, 89, 5 and
	 * Checks.FAKE_RESULT).
	 */
	private final int TAKE_PICTURE_ACTIVITY = 12;

	/**
	 * Holds the photo-source dialog so its anonymous button listeners can dismiss it; replaced on
	 * each showPhotoDialog call.
	 */
	private Dialog dialog;
	/**
	 * Holds the status editor so RefreshStatusAsyncTask can dismiss it once the post completes.
	 */
	private Dialog dialogStatus;
	
	/**
	 * File name under external /Pictures that the camera is told to write, and the fallback path
	 * read when the camera result yields no usable content URI.
	 */
	private final String PRIVEREX_PHOTO_FILE = "priverex_photo.jpg";
	/**
	 * Scaled copy written under external /tmp before upload and deleted in
	 * PhotoUploadAsyncTask.onPostExecute.
	 */
	private final String PRIVEREX_PROFILE_IMAGE_FILE = "priverex_profile";
	/**
	 * Bounds passed to BitmapUtils.getBitmapWithSize when preparing the upload copy.
	 */
	private final int PROFILE_IMAGE_MAX_WIDTH = 480;
	private final int PROFILE_IMAGE_MAX_HEIGHT = 640;

	private final static int ACTIVITY_SELECT_IMAGE = 13;
	
	private TextView mPositiveFeed;
	private TextView mNegativeFeed;
	private TextView statusTextView;

	/**
	 * Local file path of the picked or captured image; set by onActivityResult before the upload
	 * starts and read by the upload task, not taken from the argument of
	 * loadProfilePictureFromFile.
	 */
	private String mPath;

	/**
	 * Content id returned by the upload; cleared in each updateUI and forwarded to
	 * PutImageAsyncTask.
	 */
	private String mPhotoId;

	private final static int UPDATE_SETTINGS = 140;
	private final static int UPDATE_PROFILE_DATA = 141;

	private WebSettings mSettings = WebSettings.getWebSettings();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be applied before super.onCreate and setContentView for the
		// entry-animation style to take effect.
		if (getIntent().getBooleanExtra("ANIMATE_ENTRY", false))
			setTheme(R.style.Theme_EnterActivityTheme);
		
		super.onCreate(savedInstanceState);
		
		Utils.gasetContext(this);
		
		setContentView(R.layout.my_profile_with_coins_without_settings_layout);
		
		mHandler = new Handler();	
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // Paired with gatrackActivityStop in onStop.
	    Utils.gatrackActivityStart(this);
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() 
	{
        // Returns whatever the superclass retains, unchanged; only the tracking call is added.
        Object obj = super.onRetainNonConfigurationInstance();
        Utils.gatrackActivityRetainNonConfigurationInstance(this);
        return obj;
    }
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    Utils.gatrackActivityStop(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
				
		// MEDIALETS: my profile timer
		Utils.trackMedialetsEventTimer(true, "myprofile_time", this);
		
		// Reset on each resume so the time reported in onPause covers only this visible period.
		mStart = System.currentTimeMillis();
		
		// Without a connection only the connection prompt is shown; profile, chat alert and labels
		// are left as they were, which is why onPause checks mChatAlert for null.
		if (!Checks.isInternetConnectionEnabled(this))
		{
			Checks.checkConnection(this);
		}
		else
		{	
			mChatAlert = new ChatAlert(this);
			
			mMyProfileWithCoins = MyProfile.getInstance().getProfile();
			
			/**
			 * aggiorno l'UI nel metodo onResume()
			 */
			updateUI(true);
		}
	}
	
	/**
	 * Fills every label from mMyProfileWithCoins and wires the buttons to onClick. Called with
	 * true from onResume, which also launches RefreshProfileAsyncTask; that task calls back with
	 * false, so the refresh happens once per resume and does not loop. Labels whose value is
	 * missing are hidden with INVISIBLE, so they keep their space in the layout.
	 */
	private void updateUI(boolean fromResume)
	{
		/** aggiorno il profilo */
		MyProfile.getInstance().refreshVipInfo(getApplicationContext());
		
		TextView nicknameTextView = (TextView) findViewById(R.id.my_profile_with_coin_nicknameTextView);
		if (mMyProfileWithCoins.nickname != null)
		{
			nicknameTextView.setText(mMyProfileWithCoins.nickname);
		}
		else
		{
			nicknameTextView.setVisibility(View.INVISIBLE);
		}
		
		/** settings button */
		Button settingsButton = (Button) findViewById(R.id.my_profile_with_coin_settingsBtn);
		settingsButton.setOnClickListener(this);
		
		/** become a flirt star button */
		Button becomeFlirtStarButton = (Button) findViewById(R.id.my_profile_with_coin_ButtonMyProfileWithCoins02);
		// VIP profiles hide the upgrade button and show the impression and click counters instead;
		// non-VIP ones only get the click listener, leaving the counters block at its layout
		// visibility.
		if (mMyProfileWithCoins.isVip())
		{
			becomeFlirtStarButton.setVisibility(View.INVISIBLE);
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutMyProfileWithCoins10);
			ll.setVisibility(View.VISIBLE);
			
			TextView tex =	(TextView) findViewById(R.id.TextViewMyProfileWithCoins10);
			tex.setTextColor(Color.YELLOW);
			
			// Counters are filled only when VIP info is present; otherwise the texts stay as the
			// layout defines them.
			if (MyProfile.getInstance().getVipInfo() != null)
			{
				TextView bannerDisplayed = (TextView) findViewById(R.id.TextViewMyProfileWithCoins11);
				bannerDisplayed.setText(String.format(getString(R.string.banner_displayed), MyProfile.getInstance().getVipInfo().numberOfImpression));
				
				TextView bannerClicked = (TextView) findViewById(R.id.TextViewMyProfileWithCoins12);
				bannerClicked.setText(String.format(getString(R.string.banner_clicked), MyProfile.getInstance().getVipInfo().numberOfClick));
			}
		}
		else
		{
			becomeFlirtStarButton.setOnClickListener(this);
		}			
		
		/** GALLERY */
		if ((mGalleryDownloader == null) || (!mGalleryDownloader.isAlive()))
		{
			// Starts a download only when none is alive, e.g. when the refresh's updateUI(false)
			// arrives before the first gallery load has completed, no second thread is started.
			mGalleryDownloader = new GalleryDownloader();
			mGalleryDownloader.start();
		}
		ImageButton addImageOnGalleryButton = (ImageButton) findViewById(R.id.my_profile_with_coin_add_image_button);
		addImageOnGalleryButton.setOnClickListener(this);	
		
		/** coins */
		mCoinsTextView = (TextView) findViewById(R.id.my_profile_with_coin_coinsTextView);	
		// Coins are read from the MyProfile singleton, not from the profile object.
		mCoinsTextView.setText(MyProfile.getInstance().totalCoins + " " + getString(R.string.coins));
		
		/** aggiorno le info del profilo */
		if (fromResume)
			new RefreshProfileAsyncTask().execute();
		
		/** about */
		ImageButton editAboutButton = (ImageButton) findViewById(R.id.my_profile_with_coin_edit_about_button);
		editAboutButton.setOnClickListener(this);
		
		TextView birthdayTextView = (TextView) findViewById(R.id.my_profile_with_coin_birthday_text_view);
		// getAge returns -1 when no age is known, which hides the birthday line.
		if (mMyProfileWithCoins.getAge() != -1)
		{
			birthdayTextView.setText(getString(R.string.birthday) + " " + mMyProfileWithCoins.getBirthdate());
		}
		else
		{
			birthdayTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView livingInTextView = (TextView) findViewById(R.id.my_profile_with_coin_living_in_text_view);
		if ((mMyProfileWithCoins.city != null) && (mMyProfileWithCoins.country != null))
		{
			livingInTextView.setText(getString(R.string.living_in) + " " + mMyProfileWithCoins.city + ", " + mMyProfileWithCoins.country);
		}
		else
		{
			livingInTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView lookingForTextView = (TextView) findViewById(R.id.my_profile_with_coin_looking_for_text_view); 
		if (mMyProfileWithCoins.targetGender != null)
		{
			String s;
			// Any value other than "M", including an empty string, shows the woman label.
			if(mMyProfileWithCoins.targetGender.equals("M"))
			      s = getString(R.string.man);
			else s = getString(R.string.woman);
                     	
			lookingForTextView.setText(getString(R.string.looking_for) + " " + s);
		}
		else
		{
			lookingForTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView emailTextView = (TextView) findViewById(R.id.my_profile_with_coin_email_text_view);
		if (mMyProfileWithCoins.email != null)
		{
			emailTextView.setText(getString(R.string.myEmail) + " " + mMyProfileWithCoins.email);
		}
		else
		{
			emailTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView passwordTextView = (TextView) findViewById(R.id.my_profile_with_coin_password_text_view);
		// Builds one asterisk per character, e.g. a 6-character password displays ******, so only
		// its length reaches the screen.
		if (mMyProfileWithCoins.password != null)
		{
			String hidedPsw = "";
			for (int i=0; i<mMyProfileWithCoins.password.length(); i++)
			{
				hidedPsw = hidedPsw.concat("*");
			}
			passwordTextView.setText(getString(R.string.myPassword) + " " + hidedPsw);
		}
		else
		{
			passwordTextView.setVisibility(View.INVISIBLE);
		}		
		
		//STATUS
		statusTextView = (TextView) findViewById(R.id.my_profile_with_coin_status_text_view);
		// Treats both a null status and the literal text "null" as no status, clearing the label
		// rather than hiding it.
		if ((mMyProfileWithCoins.lastStatusUpdate != null) && (!mMyProfileWithCoins.lastStatusUpdate.equals("null")))
		{
			statusTextView.setText(mMyProfileWithCoins.lastStatusUpdate);
		}
		else
		{
			statusTextView.setText("");
		}
		
		ImageButton editStatus = (ImageButton) findViewById(R.id.my_profile_with_coin_edit_status_button);
		editStatus.setOnClickListener(this);
		
		ImageButton editAboutMeButton = (ImageButton) findViewById(R.id.my_profile_with_coin_edit_about_me_button);
		editAboutMeButton.setOnClickListener(this);
		
		TextView eyesColorTextView = (TextView) findViewById(R.id.my_profile_with_coin_my_eyes_text_view);
		if (mMyProfileWithCoins.getOtherInfoEyes(this) != null)
		{
			eyesColorTextView.setText(getString(R.string.my_eyes_are) + " " + mMyProfileWithCoins.getOtherInfoEyes(this));
		}
		else
		{
			eyesColorTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView hairColorTextView = (TextView) findViewById(R.id.my_profile_with_coin_my_hair_text_view);
		if (mMyProfileWithCoins.getOtherInfoHair(this) != null)
		{
			hairColorTextView.setText(getString(R.string.my_hair_are) + " " + mMyProfileWithCoins.getOtherInfoHair(this));
		}
		else
		{
			hairColorTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView heightTextView = (TextView) findViewById(R.id.my_profile_with_coin_my_height_text_view);
		// Height uses -1 as its missing value; otherwise it is shown in centimetres.
		if (mMyProfileWithCoins.getOtherInfoHeight(this) != -1)
		{
			heightTextView.setText(getString(R.string.my_height) + " " + mMyProfileWithCoins.getOtherInfoHeight(this) + " cm");
		}
		else
		{
			heightTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView relationshipTextView = (TextView) findViewById(R.id.my_profile_with_coin_my_relationship_text_view);
		if (mMyProfileWithCoins.getOtherInfoFeeling(this) != null)
		{
			relationshipTextView.setText(getString(R.string.my_relationship) + " " + mMyProfileWithCoins.getOtherInfoFeeling(this));
		}
		else
		{
			relationshipTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView zodiakSignTextView = (TextView) findViewById(R.id.my_profile_with_coin_my_zodiak_sign_text_view);
		if (mMyProfileWithCoins.getOtherInfoZodiakSign(this) != null)
		{
			zodiakSignTextView.setText(getString(R.string.my_zodiak_sign) + " " + mMyProfileWithCoins.getOtherInfoZodiakSign(this));
		}
		else
		{
			zodiakSignTextView.setVisibility(View.INVISIBLE);
		}
		
		// SI INIZIA A CERCARE...
		
		ImageButton editLookingForButton = (ImageButton) findViewById(R.id.my_profile_with_coin_edit_looking_for_button);
		editLookingForButton.setOnClickListener(this);

		TextView iWantTextView = (TextView) findViewById(R.id.my_profile_with_coin_i_want_text_view);
		if (mMyProfileWithCoins.getOtherInfoLookingFor(this) != null)
		{
			iWantTextView.setText(getString(R.string.i_want) + " " + mMyProfileWithCoins.getOtherInfoLookingFor(this));
		}
		else
		{
			iWantTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView iDontWantTextView = (TextView) findViewById(R.id.my_profile_with_coin_i_dont_want_text_view);
		if (mMyProfileWithCoins.getOtherInfoNoWant(this) != null)
		{
			iDontWantTextView.setText(getString(R.string.i_dont_want) + " " + mMyProfileWithCoins.getOtherInfoNoWant(this));
		}
		else
		{
			iDontWantTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView ruleOutTextView = (TextView) findViewById(R.id.my_profile_with_coin_i_wouldnt_rule_out_text_view);
		if (mMyProfileWithCoins.getOtherInfoMayBe(this) != null)
		{
			ruleOutTextView.setText(getString(R.string.i_wouldnt_rule_out) + " " + mMyProfileWithCoins.getOtherInfoMayBe(this));
		}
		else
		{
			ruleOutTextView.setVisibility(View.INVISIBLE);
		}
		
		// MI PIACE...
		
		ImageButton editLikeButton = (ImageButton) findViewById(R.id.my_profile_with_coin_edit_like_button);
		editLikeButton.setOnClickListener(this);

		TextView favouriteBooksTextView = (TextView) findViewById(R.id.my_profile_with_coin_favourite_books_text_view);
		if (mMyProfileWithCoins.getOtherInfoBook(this) != null)
		{
			favouriteBooksTextView.setText(getString(R.string.my_favourite_books) + " " + mMyProfileWithCoins.getOtherInfoBook(this));
		}
		else
		{
			favouriteBooksTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView favouriteFilmsTextView = (TextView) findViewById(R.id.my_profile_with_coin_favourite_films_text_view);
		if (mMyProfileWithCoins.getOtherInfoFilm(this) != null)
		{
			favouriteFilmsTextView.setText(getString(R.string.my_favourite_films) + " " + mMyProfileWithCoins.getOtherInfoFilm(this));
		}
		else
		{
			favouriteFilmsTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView favouriteFoodTextView = (TextView) findViewById(R.id.my_profile_with_coin_favourite_food_text_view);
		if (mMyProfileWithCoins.getOtherInfoFood(this) != null)
		{
			favouriteFoodTextView.setText(getString(R.string.my_favourite_food) + " " + mMyProfileWithCoins.getOtherInfoFood(this));
		}
		else
		{
			favouriteFoodTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView favouriteMusicTextView = (TextView) findViewById(R.id.my_profile_with_coin_favourite_music_text_view);
		if (mMyProfileWithCoins.getOtherInfoMusic(this) != null)
		{
			favouriteMusicTextView.setText(getString(R.string.my_favourite_music) + " " + mMyProfileWithCoins.getOtherInfoMusic(this));
		}
		else
		{
			favouriteMusicTextView.setVisibility(View.INVISIBLE);
		}
		
		// LOGOUT BUTTON
		
		Button logoutButton = (Button) findViewById(R.id.my_profile_with_coin_logout_button);
		logoutButton.setOnClickListener(this);
		
		// Cleared on every render so an upload id from an earlier photo does not survive a
		// refresh.
		mPhotoId = null;
		
		Button more = (Button)findViewById(R.id.my_profile_with_coin_ButtonMyProfileWithCoins01);
		more.setOnClickListener(this);
		
		//PositiveFEED
		mPositiveFeed = (TextView)findViewById(R.id.positivefeedText);
		// Vote counts are shown as plain numbers, e.g. 12 positive votes become "12".
		mPositiveFeed.setText(""+mMyProfileWithCoins.countPositiveVote);
		
		//NegativeFEED
		mNegativeFeed = (TextView) findViewById(R.id.negativefeedtext);		
		mNegativeFeed.setText(""+mMyProfileWithCoins.countNegativeVote);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Teardown carries on whatever happens below; any reflection failure, such as the field
		// being absent, is swallowed by the empty catch.
		super.onDestroy();
		
		try
		{
			// Point the AudioManager's context at the application context so it no longer holds this activity
			@SuppressWarnings("rawtypes")
			Class audioManager = Class.forName("android.media.AudioManager");
			Field f = audioManager.getDeclaredField("mContext");
			f.setAccessible(true);
			f.set(getSystemService(Context.AUDIO_SERVICE), getApplicationContext());
		}
		catch (Exception e)
	    {
	    }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		Utils.trackMedialetsEventTimer(false, "myprofile_time", this);
		
		// Reports elapsed whole seconds, e.g. 95,400 ms since onResume gives 95.
		Utils.ganalyticsTrackEvent("myprofile_time", "", "", (int)((System.currentTimeMillis() - mStart) / 1000));
		
		// Null when onResume ran without a connection, hence the check.
		if (mChatAlert != null)
			mChatAlert.unbindChatService();
		
		if (mImageAdapter != null)
		{
			// Stops the adapter's image loading thread while the screen is hidden;
			// GalleryDownloader builds a fresh adapter on the next resume.
			mImageAdapter.stopThread();	
		}
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts any work.
	 */
	private void logout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.are_you_sure)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Starts the server logout and tells the background service to disable
					// notifications; the activity finishes later from
					// LogoutAsyncTask.onPostExecute, not here.
					new LogoutAsyncTask().execute();

					// STOP del Service.
					Intent service = new Intent(getApplicationContext(), PriveRexService.class);
					service.putExtra(PriveRexService.SERVICE_COMMAND, PriveRexService.DISABLE_NOTIFICATION_ID);
					startService(service);

					SoundsPlayer.getInstance(MyProfileWithCoinsV3Activity.this).play(R.raw.click_ok, MyProfileWithCoinsV3Activity.this);

					dialog.dismiss();
				}
			}
		)
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// cancel, unlike dismiss, fires the OnCancelListener below, so the No button
					// and the back key both play the generic click sound.
					dialog.cancel();
				}
			}
		)
		.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					SoundsPlayer.getInstance(MyProfileWithCoinsV3Activity.this).play(R.raw.click_generic, MyProfileWithCoinsV3Activity.this);
					dialog.dismiss();
				}
			}
		);

		SoundsPlayer.getInstance(this).play(R.raw.dialog_popup, MyProfileWithCoinsV3Activity.this);
		
		if(!isFinishing())
		{
			AlertDialog askDeleteDialog = builder.create();
			askDeleteDialog.show();
		}
	}
	
	/**
	 * Unsubscribes on the server first and only then clears local state, so if the request throws
	 * none of the local reset runs. A MalformedURLException is only printed, while any other
	 * exception shows a retry-later alert and leaves the activity open.
	 */
	private void deleteProfile()
	{
		try
		{
			Requests.doUNSUBSCRIPTIONRequest(getApplicationContext());
			
			Notifier.getInstance(getApplicationContext()).cancellAllNotification();
		
			Utils.doClientLogout(this);
			MyProfile.resetProfile();
			
			// Set before finish so the caller receives RESULT_PROFILE_DELETED.
			setResult(RESULT_PROFILE_DELETED);
			
			ProfilesHolder prHolder = ProfilesHolder.getInstance();
			prHolder.reset();
			
			finish();
		} 
		catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		}
		catch(Exception e1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileWithCoinsV3Activity.this);
			builder.setTitle(getString(R.string.warning))
		       .setMessage(getString(R.string.failed_try_again_later))
		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
					   dialog.dismiss();
		           }
		       });

			if(!isFinishing())
			{
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		
			// Settings is opened for a result; onActivityResult then sets RESULT_PROFILE_DELETED
			// and finishes on any return from it while connected.
			case R.id.my_profile_with_coin_settingsBtn:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivityForResult(settingsIntent, UPDATE_SETTINGS);
				break;
				
			case R.id.my_profile_with_coin_ButtonMyProfileWithCoins01:
				LogEventParams params = new LogEventParams();
				params.event = "COINS_OFFER_DISCLAIM";
		      	params.why   = "MY_PROFILE";
				new DoLogEventAsyncTask(getApplicationContext()).execute(params);
				
	            // Billing availability picks the purchase screen: request 0 for the fallback
	            // purchase activity, request 2 for in-app billing, both with a zero purchase type.
	            if(!Checks.checkInAppBilling(this))
				{
	            	Intent i = new Intent(this, PurchaseActivity.class);
	        		i.putExtra("PURCHASE_TARGET", 0);
	        		
	            	startActivityForResult(i,0);
				}
	            else
	            {
		            Intent in = new Intent(this, InAppBillingActivity.class);
		            in.putExtra("PURCHASE_TYPE", 0);
		            in.putExtra("LOG_WHY", "MY_PROFILE");
		            startActivityForResult(in, 2);
	            }
				
				break;
			case R.id.my_profile_with_coin_ButtonMyProfileWithCoins02:
				Intent i = new Intent(this, BecomeFlirtStar.class);
				// Launched with startActivity, which the override below turns into
				// startActivityForResult.
				i.putExtra("LOG_WHY", 159);
				startActivity(i);
				break;
			case R.id.my_profile_with_coin_add_image_button:
				showPhotoDialog();
				break;
				
			// All four edit buttons open the same data editor; onActivityResult has no branch for
			// UPDATE_PROFILE_DATA, so edits appear through the onResume that follows the return.
			case R.id.my_profile_with_coin_edit_about_button:
			case R.id.my_profile_with_coin_edit_about_me_button:
			case R.id.my_profile_with_coin_edit_looking_for_button:
			case R.id.my_profile_with_coin_edit_like_button:
				Intent profileDataIntent = new Intent(this, ProfileDataActivity.class);
				startActivityForResult(profileDataIntent, UPDATE_PROFILE_DATA);
				break;
			case R.id.my_profile_with_coin_edit_status_button:
				updateStatus();
				break;
			case R.id.my_profile_with_coin_logout_button:
				logout();
				break;
			
		}
	}

	// PhotoDialog
	private void showPhotoDialog() 
	{
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.photo_dialog);
        
        Button takePhoto = (Button)dialog.findViewById(R.id.TakePhotoButton);
        takePhoto.setOnClickListener(new View.OnClickListener() 
        {
          	public void onClick(View v) 
            {
          		// The camera or picker is launched before the dialog closes; its result arrives
          		// later in onActivityResult under request 12 or 13.
          		takeAPhoto();
          		dialog.dismiss();
            }
        });
        
        Button selectPhoto = (Button)dialog.findViewById(R.id.ChoosePhotoButton);
        selectPhoto.setOnClickListener(new View.OnClickListener() 
        {
          	public void onClick(View v) 
            {
          		selectPhoto();
          		dialog.dismiss();
            }
        });
        
        Button cancel = (Button)dialog.findViewById(R.id.CancelButton);
        cancel.setOnClickListener(new View.OnClickListener() 
        {
          	public void onClick(View v) 
            {
        		dialog.dismiss();
            }
        });
        if(!isFinishing())
        {
			dialog.show();
        }
    }
    
	/**
	 * Asks the camera to write the full image to a fixed file under external /Pictures; mkdir
	 * creates only that last level. The same path is rebuilt in onActivityResult when the result
	 * carries no usable content URI.
	 */
	private void takeAPhoto()
    {
		File externalStorage = Environment.getExternalStorageDirectory();
	    File picturesDir = new File(externalStorage.getAbsolutePath() + "/Pictures");
	    
	    if (!picturesDir.exists())
		{
			picturesDir.mkdir();
		}
	    
	    File profileImage = new File(picturesDir.getAbsolutePath() + "/" + PRIVEREX_PHOTO_FILE);

	    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath())));
	    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
	    
	    Uri picture = Uri.fromFile(profileImage);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);
	    
	    startActivityForResult(intent, TAKE_PICTURE_ACTIVITY);		      	
    }
	
	private void selectPhoto()
    {
		File externalStorage = Environment.getExternalStorageDirectory();
	    File picturesDir = new File(externalStorage.getAbsolutePath() + "/Pictures");
	    
	    if (!picturesDir.exists())
		{
			picturesDir.mkdir();
		}

	    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath())));
	    
	    // The picker lists images from the external media content provider.
	    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The chosen content URI comes back under ACTIVITY_SELECT_IMAGE and is resolved to a file
        // path there.
        startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
    }

	/**
	 * Routes every plain startActivity call, including the BecomeFlirtStar launch, through
	 * startActivityForResult with Checks.FAKE_RESULT, so their returns also pass through
	 * onActivityResult.
	 */
	@Override
	public void startActivity(Intent i)
	{
		startActivityForResult(i, Checks.FAKE_RESULT);
	}
   
	/**
	 * Results are ignored entirely when there is no connection. The checks below are separate ifs,
	 * so a camera or picker result runs both its own block and the shared review-toast block
	 * further down.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!Checks.isInternetConnectionEnabled(this))
		{
			Checks.checkConnection(this);
		}
		else
		{
			// Request 5 results are passed on: 6 just finishes, while 3 and RESULT_PROFILE_DELETED
			// are first copied into this activity's own result, the same 3 that LogoutAsyncTask
			// sets.
			if (requestCode == 5 && resultCode == 6)
			{
				finish();
			}
			
			if(requestCode == 5 &&  resultCode == 3)
			{
				setResult(3);
				finish();
			}
			
			if(requestCode == 5 &&  resultCode == RESULT_PROFILE_DELETED)
			{
				setResult(RESULT_PROFILE_DELETED);
				finish();
			}
			
			if ((requestCode == TAKE_PICTURE_ACTIVITY) && (resultCode == RESULT_OK))
			{					
				// With EXTRA_OUTPUT set, the returned data or its URI may be missing; any failure
				// in the lookup, including a null data or cursor, falls back to the fixed file the
				// camera was told to write.
				mPath = null;
				
				String path;

				try
				{
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					
					Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
					cursor.moveToFirst();
					
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					
					path = cursor.getString(columnIndex);
					cursor.close();
				}
				catch(Exception e)
				{
					path = Environment.getExternalStorageDirectory() + "/Pictures" + "/" + PRIVEREX_PHOTO_FILE;
				}
				
				mPath = path;
				loadProfilePictureFromFile(path);
			}
			
			if (requestCode == ACTIVITY_SELECT_IMAGE && resultCode == RESULT_OK ) 
			{
				mPath = null;
				
				Uri selectedImage = data.getData();
				
				/** Check if the selected image is an image */ 
				if(selectedImage != null)
				{
					String uri = selectedImage.toString();
					// A URI that Checks.isImage rejects returns at once, which also skips the
					// review toast and profile refresh below.
					if(!Checks.isImage(uri, this))
					{
						return;
					}
				}			
				
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				
				// A null cursor leaves mPath null and starts no upload.
				if(cursor != null)
				{
					cursor.moveToFirst();		
				
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			
					String path = cursor.getString(columnIndex);
					cursor.close();
					mPath = path;
					loadProfilePictureFromFile(path);
				}
			}
			
			// Runs for any successful camera or picker result not rejected as a non-image, whether
			// or not an upload was started.
			if( (requestCode == ACTIVITY_SELECT_IMAGE || requestCode == TAKE_PICTURE_ACTIVITY) && resultCode == RESULT_OK )
			{
				Utils.showCustomizedToast(this, getString(R.string.your_picture_will_be_reviewed), 6000);

				// Refreshes the profile on a plain thread; its failures are only logged.
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsV3Activity.this);
						}
						catch(MalformedURLException ex)
						{
							ex.printStackTrace();
						}
						catch(IOException e1)
						{
							e1.printStackTrace();
						}
					}
				}).start();
			}
			
			// Any return from settings, whatever its result code, finishes this screen with
			// RESULT_PROFILE_DELETED.
			if (requestCode == UPDATE_SETTINGS)
			{
				setResult(RESULT_PROFILE_DELETED);
				finish();
			}
		}
	}

	/**
	 * Starts an upload unless one is RUNNING, so a request arriving during an upload starts
	 * nothing. The path argument is not read: the task takes mPath, which the caller set just
	 * before.
	 */
	private void loadProfilePictureFromFile(String path)
	{
		if ((mPhotoUploadAsyncTask == null) || (mPhotoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING))
		{
			mPhotoUploadAsyncTask = new PhotoUploadAsyncTask();
			mPhotoUploadAsyncTask.execute();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
    }
	
	private void updateStatus()
	{
		dialogStatus = new Dialog(this);
		dialogStatus.setContentView(R.layout.status_update_layout);
    
		dialogStatus.setTitle(getResources().getString(R.string.update_status));
		dialogStatus.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    
		Button btn = (Button)dialogStatus.findViewById(R.id.UpdateStatusButton);
		final EditText status = (EditText)dialogStatus.findViewById(R.id.UpdateStatusEditText);
    
		final MyProfileWithCoinsV3Activity activity = this;
		
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{	
				// Whitespace-only input such as "   " trims to empty and shows the empty-status
				// alert; otherwise the untrimmed text is posted.
				if(!status.getText().toString().trim().equals(""))
				{
					/** refresh profile */
					new RefreshStatusAsyncTask().execute(status.getText().toString());
				}
				else
				{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
					builder1.setMessage(getResources().getString(R.string.status_empty));
					builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
					AlertDialog alert = builder1.create();
					if(!isFinishing())
					{
						alert.show();
					}
				}
			}
		});

		
		SoundsPlayer.getInstance(this).play(R.raw.dialog_popup, this);
		
		if(!isFinishing())
		{
			dialogStatus.show();
		}
	}
	
	/**
	 * Fetches the gallery on its own thread, then builds a fresh ImageAdapter on the UI thread
	 * through mHandler. A fetch that throws leaves the empty JSONObject created below, so a
	 * gallery is still built from it; only a null result from the request shows the
	 * server-unavailable alert.
	 */
	private class GalleryDownloader extends Thread
	{
		@Override
		public void run()
		{
			// gallery 
			
			JSONObject jsonGallery = new JSONObject();
			try
			{
				jsonGallery = Requests.doGET_GALLERYRequest(0, 0, getApplicationContext());
			}
			catch (MalformedURLException e2)
			{
				e2.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			if (jsonGallery != null)
			{
				final ProfileGallery pg = new ProfileGallery(jsonGallery);
					
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mGallery = (Gallery) findViewById(R.id.my_profile_with_coin_GalleryMyProfileWithCoins01);
						
						// stopThread del loader precedente
						if (mImageAdapter != null)
							mImageAdapter.stopThread();
						
						// The adapter is created only while the activity is alive, since this
						// runnable can run after finish.
						if(!isFinishing())
						{
							mImageAdapter = new ImageAdapter(MyProfileWithCoinsV3Activity.this, pg.gallery, true, mHandler);
							mImageAdapter.startThread();
							mGallery.setAdapter(mImageAdapter);
							
							
							// Opens on the second image when there are two or more, e.g. 3 images
							// select index 1, a single image selects 0, and an empty gallery sets
							// no selection.
							if (mGallery.getCount() != 0)
							{
								if (mGallery.getCount() == 1)
								{
									mGallery.setSelection(0);
								}
								else
								{
									mGallery.setSelection(1);
								}
							}
							
							mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								public void onItemClick(AdapterView parent, View v, int position, long id)
								{
									// The clicked position opens the full gallery in own-profile
									// mode under request 89, for which onActivityResult has no
									// branch.
									Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
									i.putExtra("galleryImageIndex", position);
									i.putExtra("myProfileOrNot", true);
									i.putExtra("nick", "");
									startActivityForResult(i, 89);
								}
							});
							
							((ProgressBar) findViewById(R.id.my_profile_with_coin_ProgressBarGallery)).setVisibility(View.GONE);
							mGallery.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			else
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						Checks.showAlertServerNotAvailable(MyProfileWithCoinsV3Activity.this);
					}
				});
			}
		}
	}
	
	/**
	 * Makes sure the large thumbnail is cached, choosing the validated or not-yet-validated image
	 * by isProfileImageValid, then decodes it, rounds its corners and posts it to mIconView.
	 * Missing bytes post the placeholder instead.
	 */
	private class IconDownloader extends Thread
	{
		@Override
		public void run()
		{
			// icon
			mIconView = (ImageView) findViewById(R.id.ImageViewMyProfileWithCoins01);
			
			try
			{
				// Downloads only when no cached copy is found under the external cache directory;
				// any error here is logged and the read below still runs.
				if (mMyProfileWithCoins != null && mMyProfileWithCoins.getBigThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsV3Activity.this).getCanonicalPath()) == null)
				{
					if (mMyProfileWithCoins.isProfileImageValid)
					{
						mMyProfileWithCoins.loadBigThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsV3Activity.this).getCanonicalPath(), getApplicationContext());
					}
					else
					{
						mMyProfileWithCoins.loadMyNotValidatedThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsV3Activity.this).getCanonicalPath(), getApplicationContext());
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			
			byte[] data = null;
			try
			{
				if (mMyProfileWithCoins.isProfileImageValid)
				{
					data = mMyProfileWithCoins.getBigThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsV3Activity.this).getCanonicalPath());
				}
				else
				{
					data = mMyProfileWithCoins.getMyNotValidatedThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsV3Activity.this).getCanonicalPath());
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			
			if(mMyProfileWithCoins != null && data != null)
			{
				Bitmap bm = null;
				try
				{
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
					// in both cases bm stays null and the posted runnable changes nothing.
					bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				catch (Exception e)
				{
					System.gc();
				}
				catch (OutOfMemoryError eOut)
				{
					System.gc();
				}
				
				if(bm != null)
				{
					bm = BitmapUtils.getBigRoundedCornerBitmap(bm,	getResources());
				}
				
				final Bitmap bitmap = bm;
				
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (!isFinishing())
						{
							if(bitmap != null)
							{
								mIconView.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
			else
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if(!isFinishing())
						{
							mIconView.setImageResource(R.drawable.place_holder2);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Shows a progress dialog, sends the logout request off the UI thread, then clears local state
	 * and finishes with result 3.
	 */
	public class LogoutAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(MyProfileWithCoinsV3Activity.this);
			mProgressDialog.setMessage(getResources().getText(R.string.logout_please_wait));
			
			if(!isFinishing())
			{
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// DO LOGOUT
			Requests.doLOG_OUTRequest(MyProfileWithCoinsV3Activity.this);
			// The request's outcome is not read; the local cleanup in onPostExecute runs after it.
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Local state is cleared in this order: notifications, client session, profile
			// singleton, then push registration; the result is set before finish so the caller
			// sees 3.
			Notifier.getInstance(getApplicationContext()).cancellAllNotification();

			Utils.doClientLogout(MyProfileWithCoinsV3Activity.this);
			MyProfile.resetProfile();
			
			C2DMessaging.unregister(MyProfileWithCoinsV3Activity.this);
						
			if(!isFinishing())
			{
				mProgressDialog.dismiss();
			}
			
			setResult(3);
			finish();
		}
	}
	
	/**
	 * Scales the image at mPath, posts it as multipart to the upload URL and returns the content
	 * id from the response, or null when there is no file, no bitmap or the request fails.
	 */
	private class PhotoUploadAsyncTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			
			String tmp_path = Environment.getExternalStorageDirectory() + "/tmp/";
			String profile_path = tmp_path + PRIVEREX_PROFILE_IMAGE_FILE;
			
			File tmp_dir = new File(tmp_path);
			
			if (!tmp_dir.exists())
			{
				tmp_dir.mkdir();
			}
			
			String url;
			// The upload base falls back to crBaseUrl when no uploadImageUrl is set; e.g. base
			// "B/" and shareId 42 give "B/16/42/20/profile-image.jpg".
			if (WebSettings.getWebSettings().uploadImageUrl != null)
			{	
				url = String.format("%s16/%d/20/profile-image.jpg", WebSettings.getWebSettings().uploadImageUrl, WebSettings.getWebSettings().shareId);
			}
			else
			{
				url = String.format("%s16/%d/20/profile-image.jpg", WebSettings.getWebSettings().crBaseUrl, WebSettings.getWebSettings().shareId);
			}
			
			File photo = null;
			
			if (mPath != null)
			{
				photo = new File(mPath);
			}
			
			// A null mPath or a file that no longer exists skips the upload and returns null.
			if (photo != null && photo.exists())
			{
				Bitmap image = BitmapUtils.getBitmapWithSize(mPath, PROFILE_IMAGE_MAX_WIDTH, PROFILE_IMAGE_MAX_HEIGHT);
				
				if(image != null)
				{				
					// A usable bitmap is saved as the scaled temporary copy to upload; a recycled
					// one falls back to uploading the original file at mPath.
					if (!image.isRecycled()) /** TMP file */
					{
						BitmapUtils.saveBitmapAs(image, profile_path);
					}
					else
					{
						profile_path = mPath;
					}
					
					// Recycled once saved so the bitmap memory is released before the network
					// request.
					image.recycle();
										
					SimpleHttpRequest request = null;
					try
				  	{
						request = new SimpleHttpRequest("POST", url, getApplicationContext());
				  	    
				  	    MultipartEntity content = new MultipartEntity();
				  	    
				  	    FileBody filebody = new FileBody(new File(profile_path));
				  	    
				  	    content.addPart("profile-image.jpg", filebody);
				  	    request.setPostBody(content);
				  	    
				  	    String contentId = NetUtils.doRequestAndGetResponse(request);
				  	    // Drops the first and last character of the response, e.g. "abc" with its
				  	    // quotes becomes abc; a response shorter than two characters throws, is
				  	    // caught below, and leaves result null.
				  	    result = contentId.substring(1, contentId.length() - 1);
			
				  	}
				  	catch (Exception ex)
				  	{
				  		ex.printStackTrace();
				  	}
				  	finally
				  	{
				  		// The request is closed whether or not the post succeeded; a failure to
				  		// close is only logged.
				  		if (request != null)
				  		{
				  			try
				  			{
				  				request.close();
				  			}
				  			catch (Exception e)
				  			{
				  				e.printStackTrace();
				  			}
				  		}
				  	}
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{						
			mPhotoId = result;
			
			// The temporary copy is removed whatever the upload's outcome; deleting a missing file
			// does nothing.
			File img = new File(Environment.getExternalStorageDirectory() + "/tmp/" + PRIVEREX_PROFILE_IMAGE_FILE);
			img.delete();
			
			// Attaching the id and reloading the images happen in the next task, chained here on
			// the UI thread.
			PutImageAsyncTask putImageAsyncTask = new PutImageAsyncTask();
			putImageAsyncTask.execute(mPhotoId);			
		}
		
	}
	

	/**
	 * Attaches the uploaded content id to the profile and refreshes the profile in the background,
	 * then reloads icon and gallery.
	 */
	private class PutImageAsyncTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String res = null;
			
			try
			{
				res = Requests.doPUT_IMAGERequest(params[0], getApplicationContext());
				
				// The refresh runs only when the attach request did not throw, since both share
				// one try.
				Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsV3Activity.this);
			}
			catch (MalformedURLException ex)
			{
				ex.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String res)
		{
			try
			{
				JSONObject rsp = res != null ? new JSONObject(res) : null;
			
				// When Utils.manageError returns true for the response, the reloads are skipped; a
				// response that is not valid JSON is logged and the reloads still run.
				if ((rsp != null) && (Utils.manageError(rsp, MyProfileWithCoinsV3Activity.this)))
				{
					return;
				}
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		
			// Same alive checks as in updateUI, so each field holds at most one running icon or
			// gallery thread.
			if ((mIconDownloader == null) || (!mIconDownloader.isAlive()))
			{
				mIconDownloader = new IconDownloader();
				mIconDownloader.start();
			}
			
			if ((mGalleryDownloader == null) || (!mGalleryDownloader.isAlive()))
			{
				mGalleryDownloader = new GalleryDownloader();
				mGalleryDownloader.start();
			}
		}
	}
	
	/**
	 * Refreshes the profile from the server, then re-renders with updateUI(false) so no further
	 * refresh is started.
	 */
	private class RefreshProfileAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsV3Activity.this);
			}
			catch (MalformedURLException e)
			{
				return false;
			}
			catch (IOException e)
			{
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The Boolean is not read: the screen is re-rendered whether the refresh succeeded or
			// failed.
			updateUI(false);
		}
	}
	
	/**
	 * Posts the new status text, refreshes the profile, then updates the status label and closes
	 * the editor.
	 */
	private class RefreshStatusAsyncTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Keeps the submitted text for onPostExecute, which puts it in the label.
		 */
		String par = null;
		
		@Override
		protected String doInBackground(String... params)
		{
			String resp = null;
			par = params[0];
			
			try
			{
				resp = Requests.doPOST_STATUSRequest(getApplicationContext(), par);
				
				// The refresh runs only when the post did not throw, as both share one try.
				Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsV3Activity.this);
			}
			catch (MalformedURLException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			
			return resp;
		}
		
		@Override
		protected void onPostExecute(String resp)
		{
			{
				
				try
				{
					// An empty response throws JSONException when parsed, is logged, and still
					// reaches the success alert below; a JSON body goes to Utils.manageError, and
					// a true result ends here with the editor left open.
					JSONObject rsp = resp != null ? new JSONObject(resp) : null;
					
					if((rsp != null) && (Utils.manageError(rsp, MyProfileWithCoinsV3Activity.this)))
					{
						return;
					}
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				
				// Only an empty-string response counts as a confirmed update and shows the
				// status-updated alert.
				if(resp != null && resp.equals(""))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileWithCoinsV3Activity.this);
					builder.setTitle(getResources().getString(R.string.status));
					builder.setMessage(getResources().getString(R.string.status_updated));
		           
					builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							SoundsPlayer.getInstance(MyProfileWithCoinsV3Activity.this).play(R.raw.click_ok, MyProfileWithCoinsV3Activity.this);
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					
					SoundsPlayer.getInstance(MyProfileWithCoinsV3Activity.this).play(R.raw.dialog_popup, MyProfileWithCoinsV3Activity.this);
					
					if(!isFinishing())
					{
						alert.show();
					}
				}
				
				// Unless manageError stopped earlier, the label shows the submitted text and the
				// editor closes, also when the request returned null.
				statusTextView.setText(par);
				if(!isFinishing())
				{
					dialogStatus.dismiss();
				}
			}
		}
	}
}

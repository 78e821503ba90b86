/*
 * Shows one user's profile, fetched by the id in the launching intent. onResume starts
 * DownloadProfileAsynckTask; its onPostExecute builds mProfile and calls initLayout, or finishes
 * the activity if no profile was ever loaded. initLayout creates mHandler, starts
 * GalleryDownloader, fills the scrolling description and four detail sections, and starts the
 * marquee animation. Background threads hand their view updates back through mHandler, so it must
 * exist before they start. The menu and the AsyncTasks send ADD, REMOVE and BLOCK requests and
 * update mProfile.knownType and the shared ProfilesHolder lists, which onPrepareOptionsMenu reads
 * to choose which actions to show.
 */
package com.priverex.android.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.ProfileGallery;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.chat.ChatAlert;
import com.priverex.android.messages.ReportAbuseActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Vector;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetailsActivity extends TrackedActivity implements View.OnClickListener{

	/**
	 * Read from the "absoluteProfileId" extra on every onResume and used only by
	 * DownloadProfileAsynckTask.
	 */
	private String mAbsoluteProfileId;
	/**
	 * Null until the first successful download. initLayout, the init* sections and the AsyncTasks
	 * all read it without a null check, so they must run only after it is set.
	 */
	private Profile mProfile; 
	/**
	 * Created on the main thread in initLayout; GalleryDownloader and IconDownloader post their UI
	 * work to it.
	 */
	private Handler mHandler;
	private ImageButton abuseButton;
	private HorizontalScrollView mHorizontalScrollView;

	/**
	 * Built by setDescriptionTextView and started in initLayout, so setDescriptionTextView must
	 * run before startAnimation.
	 */
	private TranslateAnimation translateAnimation; 

	private LinearLayout descriptionContainer;
	private TextView descriptionTextView;
	private ChatAlert mChatAlert;
	/**
	 * Rounded avatar decoded by IconDownloader on its own thread, shown through mHandler and
	 * recycled in onDestroy.
	 */
	private Bitmap bitmap;
	/**
	 * Full-size image decoded by IconDownloader for the background view and recycled in onDestroy.
	 */
	private Bitmap backBitmap;
	private Context mContext;
	/**
	 * Set only when a gallery response arrives; onPause stops its thread and onDestroy destroys
	 * it.
	 */
	private ImageAdapter mImageAdapter; 
	private Gallery gallery;
	private TextView positiveFeed, negativeFeed;

	/**
	 * Runs on every return to the foreground, so the profile is downloaded again and initLayout
	 * runs again, which also starts another GalleryDownloader.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// A new ChatAlert is made on each resume; onPause unbinds the chat service of the current
		// one.
		mChatAlert = new ChatAlert(this);
		mAbsoluteProfileId = getIntent().getStringExtra("absoluteProfileId");
		// With no connection, Checks.checkConnection is called and nothing is downloaded, so
		// mProfile keeps whatever an earlier resume loaded.
		if(!Checks.isInternetConnectionEnabled(this))
			Checks.checkConnection(this);
		else
			new DownloadProfileAsynckTask().execute((Void)null);
	}

	/**
	 * Only the content view is set here; binding views waits for the profile, because every
	 * section depends on mProfile.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_details_dialog_v3);
		Utils.gasetContext(this);

	}

	/**
	 * onStart, onRetainNonConfigurationInstance and onStop each forward to the matching Utils call
	 * after the superclass call.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass state is returned unchanged, so nothing of this activity is carried
		// across a configuration change.
		Object superState = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return superState;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	/**
	 * Called from DownloadProfileAsynckTask.onPostExecute on the main thread, once mProfile is
	 * non-null.
	 */
	private void initLayout(){
		// Must come before the gallery thread starts, because that thread posts its results to
		// mHandler.
		mHandler = new Handler();

		//---add to gallery
		new GalleryDownloader().start();
		//---

		Location myLoc = null;
		// Every link of the MyProfile chain is null-checked, so a missing own location simply
		// leaves myLoc null.
		if(com.priverex.android.MyProfile.getInstance() != null && com.priverex.android.MyProfile.getInstance().getProfile() != null && com.priverex.android.MyProfile.getInstance().getProfile().location != null )
			myLoc = com.priverex.android.MyProfile.getInstance().getProfile().location;

		Location profileLoc = null;
		if(mProfile != null && mProfile.location != null)
			profileLoc = mProfile.location;
		abuseButton = (ImageButton) findViewById(R.id.ButtonMyProfileWithCoins03);
		abuseButton.setOnClickListener(this);

		// Stays -1 if either location is missing. distanceTo gives metres, and the int cast
		// truncates: 2750 m becomes 2 km, 900 m becomes 0, and both -1 and 0 are dropped from the
		// description.
		int dist = -1;
		if(myLoc != null && profileLoc != null)
			dist = (int) (myLoc.distanceTo(profileLoc)/1000);

		if(mProfile.lastStatusUpdateTime != null){
			Calendar time = Calendar.getInstance();
			time.setTime(mProfile.lastStatusUpdateTime);
		}

		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.AnimationHSV);
		mHorizontalScrollView.setVerticalScrollBarEnabled(false);
		mHorizontalScrollView.setHorizontalScrollBarEnabled(false);

		descriptionContainer = (LinearLayout) findViewById(R.id.DescriptionContainer);
		descriptionTextView = (TextView) findViewById(R.id.DescriptionTextView);
		positiveFeed = (TextView) findViewById(R.id.PositiveTextView);
		negativeFeed = (TextView) findViewById(R.id.NegativeTextView);

		descriptionContainer.setVisibility(View.INVISIBLE);
		// Fills the text and creates translateAnimation, which the next step starts; reversing the
		// two would start a null animation.
		setDescriptionTextView(mProfile.getAge(), dist, mProfile.lastStatusUpdate, mProfile.profileDetails);
		descriptionContainer.startAnimation(translateAnimation);
		mHorizontalScrollView.setBackgroundResource(R.drawable.details_hsv_background);
		// Paired with the profile_popout sound that onKeyDown plays on back.
		SoundsPlayer.getInstance(this).play(R.raw.profile_popup, this);

		TextView nickTV = (TextView)findViewById(R.id.profile_nicknameTextView);
		if(mProfile != null && mProfile.nickname != null)
		{
			nickTV.setText(mProfile.nickname);
		}
		else
			nickTV.setVisibility(View.GONE);
		TextView txtLastStatus = (TextView)findViewById(R.id.profile_status_text_view);
		txtLastStatus.setBackgroundColor(0x0);

		Button  closeBtn = (Button)findViewById(R.id.profile_closeBtn);
		closeBtn.setOnClickListener(this);

		TextView what_i_think = (TextView)findViewById(R.id.profile_what_i_think_text_view);
		// Only the exact value "F" swaps in the feminine title; any other gender keeps the
		// layout's default text. initAbout, initLookingFor and initLike follow the same rule.
		if(mProfile.gender.equals("F"))
		{
			what_i_think.setText(R.string.what_she_think);
		}
		// The else below pairs with the inner if. The profileDetails fallback therefore runs only
		// for a non-null status equal to "false", "null" or ""; a null status skips both branches
		// and leaves the view as laid out.
		if(mProfile.lastStatusUpdate != null)
		if(!mProfile.lastStatusUpdate.equals("false")  && !mProfile.lastStatusUpdate.equals("null") && !mProfile.lastStatusUpdate.equals(""))
		{			
			txtLastStatus.setText(mProfile.lastStatusUpdate);
		}
		else
		{
			// if status is empty use profile Details (if exists)
			if(mProfile.profileDetails != null && !mProfile.profileDetails.equals("false")  && !mProfile.profileDetails.equals("null") && !mProfile.profileDetails.equals(""))
			{
				txtLastStatus.setText(mProfile.profileDetails);
			}
			else
			{
				// hide tab
				txtLastStatus.setVisibility(View.GONE);
				what_i_think.setVisibility(View.GONE);
			}

		}
		// initialize all tab
		initDetails();
		initAbout();
		initLookingFor();
		initLike();


	}

	/**
	 * Each row is shown with its label prefix when its value exists, and otherwise emptied and set
	 * GONE; the count of shown rows decides the title.
	 */
	private void initDetails(){
		//	[DETAILS block]
		int numDetailsAvailable = 0;

		TextView txtTitle = (TextView)findViewById(R.id.profile_details_text_view);

		TextView birthdayTV = (TextView)findViewById(R.id.profile_birthdate_text_view);
		TextView lovingInTV = (TextView)findViewById(R.id.profile_location_text_view);
		TextView zodiakSignsTV = (TextView)findViewById(R.id.profile_my_zodiak_sign_text_view);

		// A value equal to the localized not_specified text counts as missing, just like null.
		String not_specified = getResources().getString(R.string.not_specified);

		if(mProfile.birthdate != null){

			birthdayTV.setText(getString(R.string.birthday) + " " + mProfile.getBirthdate());
			birthdayTV.setVisibility(View.VISIBLE);
			numDetailsAvailable++;

		} else {

			birthdayTV.setText("");
			birthdayTV.setVisibility(View.GONE);
		}

		// An empty city counts as missing, as does null.
		if(mProfile.city!= null && !mProfile.city.equals(""))
		{	
			lovingInTV.setText(getString(R.string.living_in) + " " + mProfile.city);
			lovingInTV.setVisibility(View.VISIBLE);
			numDetailsAvailable++;
		}
		else
		{
			lovingInTV.setText("");
			lovingInTV.setVisibility(View.GONE);
		}

		if(mProfile.getOtherInfoZodiakSign(this)!= null && !mProfile.getOtherInfoZodiakSign(this).equals(not_specified))
		{   zodiakSignsTV.setText(getString(R.string.my_zodiak_sign)+ " " + mProfile.getOtherInfoZodiakSign(this));

		zodiakSignsTV.setVisibility(View.VISIBLE);
		numDetailsAvailable++;
		}
		else {
			zodiakSignsTV.setText("");
			zodiakSignsTV.setVisibility(View.GONE);	
		}

		// Only hides the title; unlike the other sections it never sets it back to VISIBLE.
		if(numDetailsAvailable == 0)
			txtTitle.setVisibility(View.GONE);

		//		[END DETAILS block]
	}

	/**
	 * Fills the appearance rows (eyes, hair, height, relationship) and sets the title to match how
	 * many are shown.
	 */
	private void  initAbout(){
		//	[ABOUT block]
		int numAboutAvailable = 0;

		TextView txtTitle = (TextView)findViewById(R.id.look_like_title);
		if(mProfile.gender.equals("F"))
			txtTitle.setText(getString(R.string.what_she_look_like));

		TextView eyesTV = (TextView)findViewById(R.id.profile_my_eyes_text_view);
		TextView hairTV = (TextView)findViewById(R.id.profile_my_hair_text_view);
		TextView heightTV = (TextView)findViewById(R.id.profile_my_height_text_view);
		TextView relationShipTV = (TextView)findViewById(R.id.profile_my_relationship_text_view);

		String not_specified = getResources().getString(R.string.not_specified);

		if(mProfile.getOtherInfoEyes(this)!= null && !mProfile.getOtherInfoEyes(this).equals(not_specified))
		{
			eyesTV.setText(getString(R.string.my_color_eyes)+" "+mProfile.getOtherInfoEyes(this));
			eyesTV.setVisibility(View.VISIBLE);
			numAboutAvailable++;
		}
		else 
		{
			eyesTV.setText("");
			eyesTV.setVisibility(View.GONE);
		}
		if(mProfile.getOtherInfoHair(this)!= null  && !mProfile.getOtherInfoHair(this).equals(not_specified))
		{
			hairTV.setText(getString(R.string.my_hair_color)+" "+mProfile.getOtherInfoHair(this));
			hairTV.setVisibility(View.VISIBLE);
			numAboutAvailable++;
		}
		else
		{
			hairTV.setText("");
			hairTV.setVisibility(View.GONE);
		}
		// Height counts only when positive; the text is label, cm unit, then the number, for
		// example "… cm 180".
		if(mProfile.getOtherInfoHeight(this)>0)
		{
			heightTV.setText(getString(R.string.my_height)+" "+getString(R.string.cm)+" "+mProfile.getOtherInfoHeight(this));
			heightTV.setVisibility(View.VISIBLE);
			numAboutAvailable++;
		}
		else
		{
			heightTV.setText("");
			heightTV.setVisibility(View.GONE);
		}
		// Relationship is hidden for a feelings code of 1 or an empty text; this row checks for ""
		// rather than not_specified.
		if(mProfile.getOtherInfoFeeling(this)!= null && mProfile.otherInfo.feelings != 1 && !mProfile.getOtherInfoFeeling(this).equals(""))
		{
			relationShipTV.setText(getString(R.string.my_relationship)+" "+mProfile.getOtherInfoFeeling(this));
			relationShipTV.setVisibility(View.VISIBLE);
			numAboutAvailable++;
		}
		else
		{
			relationShipTV.setText("");
			relationShipTV.setVisibility(View.GONE);
		}

		if(numAboutAvailable == 0)
			txtTitle.setVisibility(View.GONE);
		else
			txtTitle.setVisibility(View.VISIBLE);
		//	[END ABOUT block]
	}

	/**
	 * Fills target gender, wanted, unwanted and "wouldn't rule out", each skipped when null or
	 * not_specified.
	 */
	private void initLookingFor(){
		String not_specified = getResources().getString(R.string.not_specified);
		//	[LOOKING FOR block]
		int numLoookingAvailable = 0;

		TextView txtTitle = (TextView)findViewById(R.id.profile_my_looking_for_title_text_view);
		if(mProfile.gender.equals("F"))
			txtTitle.setText(R.string.what_she_is_looking_for);

		TextView lookingforTV = (TextView)findViewById(R.id.profile_looking_for_text_view);
		// getTargetGender is called up to three times per check; each call is expected to return
		// the same text.
		if(mProfile.getTargetGender(this)!= null && !mProfile.getTargetGender(this).equals(not_specified))
		{
			lookingforTV.setText(getString(R.string.looking_for) + " " + mProfile.getTargetGender(this));
			lookingforTV.setVisibility(View.VISIBLE);
			numLoookingAvailable++;
		}
		else
		{
			lookingforTV.setVisibility(View.GONE);
			lookingforTV.setText("");
		}
		TextView iwantTV = (TextView)findViewById(R.id.profile_i_want_text_view);
		if(mProfile.getOtherInfoLookingFor(this)!= null && ! mProfile.getOtherInfoLookingFor(this).equals(not_specified))
		{
			iwantTV.setText(getString(R.string.i_want)+" "+mProfile.getOtherInfoLookingFor(this));
			iwantTV.setVisibility(View.VISIBLE);
			numLoookingAvailable++;
		}
		else{
			iwantTV.setVisibility(View.GONE);
			iwantTV.setText("");
		}
		TextView idontwantTV = (TextView)findViewById(R.id.profile_i_dont_want_text_view);
		if(mProfile.getOtherInfoNoWant(this)!= null  && ! mProfile.getOtherInfoNoWant(this).equals(not_specified))
		{
			idontwantTV.setText(getString(R.string.i_dont_want)+" "+mProfile.getOtherInfoNoWant(this));
			idontwantTV.setVisibility(View.VISIBLE);
			numLoookingAvailable++;
		}
		else{
			idontwantTV.setVisibility(View.GONE);
			idontwantTV.setText("");
		}
		TextView iwouldntruleoutTV = (TextView)findViewById(R.id.profile_i_wouldnt_rule_out_text_view);
		if(mProfile.getOtherInfoMayBe(this)!= null && ! mProfile.getOtherInfoMayBe(this).equals(not_specified))
		{
			iwouldntruleoutTV.setText(getString(R.string.i_wouldnt_rule_out)+" "+mProfile.getOtherInfoMayBe(this));
			iwouldntruleoutTV.setVisibility(View.VISIBLE);
			numLoookingAvailable++;
		}
		else
		{
			iwouldntruleoutTV.setVisibility(View.GONE);
			iwouldntruleoutTV.setText("");
		}

		if(numLoookingAvailable == 0)
			txtTitle.setVisibility(View.GONE);
		else
			txtTitle.setVisibility(View.VISIBLE);
		//	[END LOOKING FOR block]
	}

	/**
	 * Fills favourite books, films, food and music, using the same show-or-hide rule as the other
	 * sections.
	 */
	private void initLike(){

		//	[LIKE block]
		int numLikeAvailable = 0;

		TextView txtTitle = (TextView)findViewById(R.id.profile_like);
		if(mProfile.gender.equals("F"))
			txtTitle.setText(getString(R.string.what_she_likes));

		TextView  rtfavBookTV = (TextView)findViewById(R.id.profile_favourite_books_text_view);
		TextView  rtfavMovieTV = (TextView)findViewById(R.id.profile_favourite_films_text_view);
		TextView rtfavFoodTV = (TextView)findViewById(R.id.profile_favourite_food_text_view);
		TextView  rtmyfavMusicTV = (TextView)findViewById(R.id.profile_favourite_music_text_view);

		String not_specified = getResources().getString(R.string.not_specified);

		if(mProfile.getOtherInfoBook(this)!= null && !mProfile.getOtherInfoBook(this).equals(not_specified))
		{
			rtfavBookTV.setText(getString(R.string.my_favourite_books)+" "+mProfile.getOtherInfoBook(this));
			rtfavBookTV.setVisibility(View.VISIBLE);
			numLikeAvailable++;
		}
		else
		{
			rtfavBookTV.setText("");
			rtfavBookTV.setVisibility(View.GONE);
		}

		if(mProfile.getOtherInfoFilm(this)!= null && ! mProfile.getOtherInfoFilm(this).equals(not_specified))
		{							
			rtfavMovieTV.setText(getString(R.string.my_favourite_films)+" "+mProfile.getOtherInfoFilm(this));
			rtfavMovieTV.setVisibility(View.VISIBLE);
			numLikeAvailable++;
		}
		else 
		{
			rtfavMovieTV.setText("");
			rtfavMovieTV.setVisibility(View.GONE);
		}
		if(mProfile.getOtherInfoFood(this)!= null && ! mProfile.getOtherInfoFood(this).equals(not_specified))
		{
			rtfavFoodTV.setText(getString(R.string.my_favourite_food)+" "+mProfile.getOtherInfoFood(this));
			rtfavFoodTV.setVisibility(View.VISIBLE);
			numLikeAvailable++;
		}
		else {
			rtfavFoodTV.setText("");
			rtfavFoodTV.setVisibility(View.GONE);
		}
		if(mProfile.getOtherInfoMusic(this)!= null && ! mProfile.getOtherInfoMusic(this).equals(not_specified))
		{
			rtmyfavMusicTV.setText(getString(R.string.my_favourite_music)+" "+mProfile.getOtherInfoMusic(this));
			rtmyfavMusicTV.setVisibility(View.VISIBLE);
			numLikeAvailable++;
		}

		else
		{
			rtmyfavMusicTV.setText("");
			rtmyfavMusicTV.setVisibility(View.GONE);
		}

		if(numLikeAvailable == 0)
			txtTitle.setVisibility(View.GONE);
		else
			txtTitle.setVisibility(View.VISIBLE);

		//	[END LIKE block]						

	}

	/**
	 * The menu is cleared and inflated again before each display, so visibility always follows the
	 * current mProfile.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){

		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.details_profile_menu, menu);

		// knownType 4 (set after a block) swaps Block for Unblock. With mProfile still null, Block
		// and Add are shown.
		if(mProfile != null &&  mProfile.knownType == 4){
			menu.findItem(R.id.block_user).setVisible(false);
			menu.findItem(R.id.unblock_user).setVisible(true);
		} else{
			menu.findItem(R.id.block_user).setVisible(true);
			menu.findItem(R.id.unblock_user).setVisible(false);
		}

		// knownType 2 or 3 shows Remove instead of Add. For example, after a successful add (2)
		// the menu shows Block and Remove.
		if(mProfile != null &&  (mProfile.knownType == 3 || mProfile.knownType == 2)){
			menu.findItem(R.id.add_user).setVisible(false);
			menu.findItem(R.id.remove_user).setVisible(true);
		} else{
			menu.findItem(R.id.add_user).setVisible(true);
			menu.findItem(R.id.remove_user).setVisible(false);
		}

		// A deleted profile keeps the same visible items but disables all five actions.
		if(mProfile != null && mProfile.isDeleted){
			menu.findItem(R.id.block_user).setEnabled(false);
			menu.findItem(R.id.unblock_user).setEnabled(false);
			menu.findItem(R.id.add_user).setEnabled(false);
			menu.findItem(R.id.remove_user).setEnabled(false);
			menu.findItem(R.id.report_abuse).setEnabled(false);
		} else{
			menu.findItem(R.id.block_user).setEnabled(true);
			menu.findItem(R.id.unblock_user).setEnabled(true);
			menu.findItem(R.id.add_user).setEnabled(true);
			menu.findItem(R.id.remove_user).setEnabled(true);
			menu.findItem(R.id.report_abuse).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Every startActivity from this activity, including the report and gallery screens, goes
	 * through startActivityForResult with Checks.FAKE_RESULT. The empty onActivityResult below
	 * ignores whatever comes back.
	 */
	@Override
	public void startActivity(Intent intent){
		startActivityForResult(intent, Checks.FAKE_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	}

	/**
	 * Nothing happens while mProfile is null, yet true is always returned, so the selection is
	 * always consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(mProfile != null)
			switch(item.getItemId()){	

			case R.id.block_user:
				BlockUser();
				break;

			case R.id.unblock_user:
				UnBlockUser();
				break;

			case R.id.report_abuse:
				ReportAbuse();
				break;

			case R.id.add_user:
				 // The id is passed as the only element; AddProfileAsyncTask ignores it and reads
				 // mProfile, while RemoveProfileAsyncTask uses identifiers[0].
				 new AddProfileAsyncTask().execute(new String[] {mProfile.absoluteProfileId});
				break;

			case R.id.remove_user:
				new RemoveProfileAsyncTask().execute(new String[] {mProfile.absoluteProfileId});
				break;

			}
		return true;
	}


	/**
	 * The request is sent only from the Yes button; No just closes the dialog.
	 */
	private void BlockUser(){

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.alert_block_user));
		alert.setPositiveButton(getString(R.string.yes), 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				new BlockUserAsynckTask().execute((Void)null);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// No dialog is shown once the activity is finishing.
		if(!isFinishing())
			alert.show();
	}

	/**
	 * Same confirm-then-send flow as BlockUser, but it runs UnBlockUserAsynckTask.
	 */
	private void UnBlockUser(){

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.alert_unblock_user));
		alert.setPositiveButton(getString(R.string.yes), 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				new UnBlockUserAsynckTask().execute((Void)null);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if(!isFinishing())
			alert.show();
	}

	/**
	 * Sends the same three extras that BlockUserAsynckTask sends after a block, with
	 * REFERENCE_TYPE fixed to "PROFILE".
	 */
	private void ReportAbuse(){
		Intent i = new Intent(this, ReportAbuseActivity.class);
		i.putExtra("APID", mProfile.absoluteProfileId);
		i.putExtra("NICKNAME", mProfile.nickname);
		i.putExtra("REFERENCE_TYPE", "PROFILE");
		startActivity(i);
	}


	/**
	 * On the first press of back, the popout sound plays and then the superclass handles back;
	 * true is returned either way. Repeats from a held key go straight to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			SoundsPlayer.getInstance(this).play(R.raw.profile_popout, this);
			super.onKeyDown(keyCode, event);

			return true;
		}
		else
		{			
			return super.onKeyDown(keyCode, event); 
		}

	}

	/**
	 * Stops the gallery adapter's thread and unbinds the chat service. The next onResume makes a
	 * new ChatAlert and a fresh download, which builds a new adapter.
	 */
	@Override
	public void onPause(){
		super.onPause();

		if(mImageAdapter!=null)
			mImageAdapter.stopThread();

		if(mChatAlert != null)
			mChatAlert.unbindChatService();		
	}

	/**
	 * The ImageView01 drawable is cleared before the bitmaps are recycled, so the view is never
	 * left holding a recycled bitmap.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();

		{

			if(mImageAdapter!=null)
				mImageAdapter.destroy();
			
			ImageView iv = (ImageView)findViewById(R.id.ImageView01);
			if(iv!=null)
				iv.setImageDrawable(null);
			
			if(bitmap!=null)
				bitmap.recycle();
			
			if(backBitmap!=null)
				backBitmap.recycle();
		}
	}

	/**
	 * The report button and the close button are the only two click targets registered in
	 * initLayout.
	 */
	@Override
	public void onClick(View v) {

		switch(v.getId()){		

		case R.id.ButtonMyProfileWithCoins03:
			ReportAbuse();
			break;

		case R.id.profile_closeBtn:
			finish();
			break;

		}
	}

	/**
	 * Loads the avatar thumb from the external cache dir and the full image, downloads whichever
	 * is missing, decodes both, and posts the view update through mHandler.
	 */
	private class IconDownloader extends Thread {      
		public void run() {
			final ImageView iv = (ImageView)findViewById(R.id.ImageView01);

			final ImageView back = (ImageView)findViewById(R.id.SfondoImage);

			final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBarIcon);
			byte[] thumb = null;
			byte[] image = null;
			// The cached thumb is read only when a cache dir exists; later calls look the dir up
			// again without this check.
			File cache = Utils.getExternalCacheDirWithReflection(ProfileDetailsActivity.this);
			if(mProfile != null && cache != null)
				thumb = mProfile.getBigThumb(Utils.getExternalCacheDirWithReflection(ProfileDetailsActivity.this).getAbsolutePath());
			if(mProfile != null)
				image = mProfile.getImage(ProfileDetailsActivity.this);

			// Download failures are only printed; the reads that follow then return null and the
			// placeholder path is taken.
			try{
				if(thumb == null)
					mProfile.loadBigThumb(Utils.getExternalCacheDirWithReflection(ProfileDetailsActivity.this).getAbsolutePath(), getApplicationContext());

				if(image == null)
					mProfile.loadImage(ProfileDetailsActivity.this);
			}catch (final IOException e) {
				e.printStackTrace();
			}catch (final HttpException e) {
				e.printStackTrace();
			}

			// Read again after loading, so a freshly downloaded thumb or image is picked up.
			thumb = mProfile.getBigThumb(Utils.getExternalCacheDirWithReflection(ProfileDetailsActivity.this).getAbsolutePath());

			image = mProfile.getImage(ProfileDetailsActivity.this);
			if(image != null)
				try{
					// An OutOfMemoryError while decoding leaves backBitmap as it was, and the
					// background is skipped.
					Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
					backBitmap = bm;
				}catch(OutOfMemoryError e){
					System.gc();
				}

			// With no thumb, the progress bar is hidden and the placeholder avatar is shown.
			if(thumb != null){

				Bitmap bm = null;
				try{
					bm = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
				} catch (Exception e){
					System.gc();
				} catch(OutOfMemoryError err){
					System.gc();
				}

				if(bm != null){
					// bm is recycled right after this call, so getRoundedCornerBitmap's result
					// must not be bm itself.
					bitmap = BitmapUtils.getRoundedCornerBitmap(bm,null,null,null,getResources());
					bm.recycle();
				}

				mHandler.post(new Runnable() {
					public void run() {					
						pb.setVisibility(View.GONE);
						if(bitmap != null){
							iv.setImageBitmap(bitmap);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
						if(backBitmap != null)
						{							
							// Marks the bitmap as 160 dpi, the platform's baseline density, which
							// sets how it is scaled on screen.
							backBitmap.setDensity(160);
							back.setScaleType(ImageView.ScaleType.CENTER_CROP);
							back.setImageBitmap(backBitmap);
						}
						else
						{
							// With no background image, the avatar falls back to the placeholder,
							// replacing any rounded thumb set just above.
							iv.setImageResource(R.drawable.profile_pic);
						}
					}
				});
			} else{
				mHandler.post(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
						iv.setImageResource(R.drawable.profile_pic);
					}
				});
			}
		}
	}

	/**
	 * Sends "BLOCK" for the loaded profile. Only when that succeeds it sets knownType to 4 and
	 * offers to open the abuse report for the same user.
	 */
	private class BlockUserAsynckTask extends AsyncTask<Void, Void, JSONObject>{

		/**
		 * Set only when the request throws. It is read in onPostExecute, which AsyncTask runs
		 * after doInBackground finishes.
		 */
		private boolean mFailed;

		/**
		 * Indeterminate dialog with empty title and message, created only if the activity was not
		 * finishing.
		 */
		private ProgressDialog mPb;

		@Override
		protected void onPreExecute(){
			if(!isFinishing())
				mPb = ProgressDialog.show(ProfileDetailsActivity.this, "", "", true);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject res = null;

			try{
				res = Requests.doDO_PROFILERequest("BLOCK", mProfile.absoluteProfileId, getApplicationContext());
			}catch(final MalformedURLException e){
				e.printStackTrace();
				mFailed = true;
			}catch(final IOException e){
				e.printStackTrace();	
				mFailed = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(JSONObject result){
			if(!isFinishing())
				mPb.dismiss();

			// An error answer is handled by Utils.manageError and stops here, before mFailed is
			// checked; a null result with mFailed unset goes on to the success path.
			if(result !=null)
				if(Utils.manageError(result, ProfileDetailsActivity.this))
					return;

			if(mFailed){
				Utils.showCustomizedToast(ProfileDetailsActivity.this, getString(R.string.failed_try_again_later), 3000);
				return;
			}

			// knownType 4 makes the next onPrepareOptionsMenu show Unblock instead of Block.
			mProfile.knownType = 4;

			AlertDialog.Builder builder = new AlertDialog.Builder(ProfileDetailsActivity.this);
			builder.setTitle(getString(R.string.block));
			// The nickname is put into the localized text with String.format.
			builder.setMessage(String.format(ProfileDetailsActivity.this.getString(R.string.you_have_blocked_want_report_abuse), mProfile.nickname));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent i = new Intent(ProfileDetailsActivity.this, ReportAbuseActivity.class);
					i.putExtra("APID", mProfile.absoluteProfileId);
					i.putExtra("NICKNAME", mProfile.nickname);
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
			if(!isFinishing())
				alert.show();
		}
	}

	/**
	 * Unblocking sends the same "REMOVE" action that RemoveProfileAsyncTask uses and, when that
	 * succeeds, sets knownType back to 1.
	 */
	private class UnBlockUserAsynckTask extends AsyncTask<Void, Void, JSONObject>{

		/**
		 * Same role as in BlockUserAsynckTask: set only when the REMOVE request throws.
		 */
		private boolean mFailed;

		private ProgressDialog mPb;

		@Override
		protected void onPreExecute(){
			if(!isFinishing())
				mPb = ProgressDialog.show(ProfileDetailsActivity.this, "", "", true);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject res = null;

			try{
				res = Requests.doDO_PROFILERequest("REMOVE", mProfile.absoluteProfileId, getApplicationContext());
			}catch(final MalformedURLException e){
				e.printStackTrace();
				mFailed = true;
			}catch(final IOException e){
				e.printStackTrace();	
				mFailed = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(JSONObject result){
			// Same dismiss, error and failure handling order as BlockUserAsynckTask.onPostExecute.
			if(!isFinishing())
				mPb.dismiss();

			if(result !=null)
				if(Utils.manageError(result, ProfileDetailsActivity.this))
					return;

			if(mFailed){
				Utils.showCustomizedToast(ProfileDetailsActivity.this, getString(R.string.failed_try_again_later), 3000);
				return;
			}

			// knownType 1 makes the menu show Block and Add again.
			mProfile.knownType = 1;			
		}
	}
	/**
	 * Fetches the profile for mAbsoluteProfileId and either lays it out or closes the screen.
	 */
	private class DownloadProfileAsynckTask extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				// Only MalformedURLException is caught here; in that case json stays null.
				json = Requests.doGET_PROFILERequest(mAbsoluteProfileId, ProfileDetailsActivity.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject res){

			// mProfile is replaced only by a response that Utils.manageError does not treat as an
			// error. On failure the profile from an earlier resume, if any, is laid out again.
			if(res != null && !Utils.manageError(res, ProfileDetailsActivity.this))
				mProfile = new Profile(res);

			if(mProfile == null)
				finish();

			else
				initLayout();

		}

	}

	/**
	 * Builds the scrolling line as "age anni - dist km - text ". For example, age 25, distance 3
	 * and status "ciao" give "25 anni - 3 km - ciao ". An age of -1 and a distance of 0 or less
	 * are left out. When the status is null or the string "null", the profile details are used instead.
	 * When those are also null or "null", only age and distance remain.
	 */
	private void setDescriptionTextView(int age, int dist, String statusUpdate, String profileDetails){

		// Builds the text with dist placed before the status, then prefixes the age, giving age,
		// distance, text in that order.
		if(mProfile != null){

			String str = "";

			if(dist > 0)
				str = dist+" km"+" - ";

			if(statusUpdate != null && !statusUpdate.equals("null"))
			{					
				String tmp = (str+statusUpdate+" ");

				if(age != -1){
					tmp = age+" anni - "+tmp;
				}

				descriptionTextView.setText(new String(tmp));
			}
			else
			{
				// inserisco la descrizione del profilo....
				if(mProfile != null)
					if(profileDetails!=null && profileDetails.compareTo("null") != 0)
					{
						String tmp = (str+profileDetails+" ");

						if(age != -1){
							tmp = age+" anni - "+tmp;
						}
						descriptionTextView.setText(new String(tmp));
					}
					else
					{
						String tmp = (str+" ");

						if(age != -1){
							tmp = age+" anni - "+tmp;
						}
						descriptionTextView.setText(new String(tmp));
					}
			}

			// The negative count carries the "   -   " separator on its right.
			positiveFeed.setText(""+mProfile.countPositiveVote);
			negativeFeed.setText(""+mProfile.countNegativeVote+"   -   ");

			WindowManager wm = getWindowManager();
			Display d = wm.getDefaultDisplay();
			int width = d.getWidth();

			// The text width in pixels, from the view's own Paint, is compared with the display
			// width to pick the scroll style.
			float res = descriptionTextView.getPaint().measureText((String)descriptionTextView.getText());
			int flo = (int) res;

			// Long text starts at 0.2 of its own width and moves to -1 of its own width, taking 15
			// ms per pixel: a 1000 px text takes 15000 ms per pass.
			if(flo > width)
			{
				translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				translateAnimation.setRepeatCount(Animation.INFINITE);
				translateAnimation.setDuration(flo*15);
				translateAnimation.setInterpolator(new LinearInterpolator());
			}
			else
			{
				// Short text enters from the parent's right edge (1.0) and leaves past its left
				// edge (-1.0) in a fixed 8000 ms; both styles repeat forever at constant speed.
				translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
				translateAnimation.setRepeatCount(Animation.INFINITE);
				translateAnimation.setDuration(8000);
				translateAnimation.setInterpolator(new LinearInterpolator());
			}
		}
	}





	/**
	 * Fetches the public gallery for mProfile and, on the main thread, attaches an ImageAdapter
	 * and a click handler to profile_gallery.
	 */
	private class GalleryDownloader extends Thread{


		public void run(){
			JSONObject jsonGallery = null;
			try {
				// Both numeric arguments are 0; IO and URL failures leave jsonGallery null.
				jsonGallery = Requests.doGET_PUBLIC_GALLERYRequest(0, 0, mProfile.absoluteProfileId, getApplicationContext());

			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}

			// A null response shows the server-not-available alert instead of the gallery.
			if(jsonGallery != null){
				final ProfileGallery profileGallery = new com.priverex.android.ProfileGallery(jsonGallery);

				final JSONObject res = jsonGallery;


				mHandler.post(new Runnable(){

					public void run(){
						// An error answer is handled before any gallery view is touched, so the
						// gallery stays hidden.
						if(Utils.manageError(res, ProfileDetailsActivity.this))
							return;

						gallery = (Gallery)findViewById(R.id.profile_gallery);

						gallery.setBackgroundColor(0x000000);
						// The adapter and its thread are created only while the activity is not
						// finishing.
						if(!isFinishing())
						{

							mImageAdapter = new ImageAdapter(ProfileDetailsActivity.this, profileGallery.gallery, false, mHandler);
							mImageAdapter.startThread();
							gallery.setAdapter(mImageAdapter);
							// With one image, item 0 is selected; with two or more, item 1.
							if(gallery.getCount() != 0)
							{
								if(gallery.getCount() == 1)
									gallery.setSelection(0);
								else
									gallery.setSelection(1);
							}
							gallery.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
								public void onItemClick(AdapterView parent, View v, int position, long id){

									// Visible galleries open GalleryActivity at the tapped
									// position. Otherwise a COMMERCIAL_OFFER_DISCLAIM event with
									// why VIEW_GALLERY is logged and the buy dialog is shown.
									if(profileGallery.visible)
									{
										Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
										i.putExtra("galleryImageIndex", position);
										i.putExtra("myProfileOrNot", false);
										i.putExtra("aPid", mProfile.absoluteProfileId);
										i.putExtra("nick", mProfile.nickname);
										i.putExtra("isDeleted", mProfile.isDeleted);
										startActivity(i);
									}
									else
									{
										LogEventParams params = new LogEventParams();
										params.event="COMMERCIAL_OFFER_DISCLAIM";
										params.why = "VIEW_GALLERY";
										new DoLogEventAsyncTask(getApplicationContext()).execute(params);

										Utils.showBuyDialog(ProfileDetailsActivity.this, 1, "", "", true, 130, null);
									}
								}
							});

							((ProgressBar) (findViewById(R.id.ProgressBarGallery))).setVisibility(View.GONE);

							// The container and the hidden progress bar switch only after the
							// adapter is in place.
							LinearLayout ll = (LinearLayout)findViewById(R.id.profile_linear_layout_gallery_container);
							ll.setVisibility(View.VISIBLE);
						}
					}
				});
			}else{
				mHandler.post(new Runnable() {
					public void run() {
						Checks.showAlertServerNotAvailable(ProfileDetailsActivity.this);
					}
				});
			}
		}
	}

	/**
	 * Removes the user from the caller's friends. This sends "REMOVE", drops the matching entry
	 * from the shared friends list by id, reloads the profile, and clears the flirt flag on the
	 * matching entry in the profiles list. A REMOVE error answer is returned at once, leaving both
	 * lists unchanged. Any exception from either request returns null.
	 */
	private class RemoveProfileAsyncTask extends AsyncTask<String, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... identifiers) {
			JSONObject res = null;

			try{
				res = Requests.doDO_PROFILERequest("REMOVE", identifiers[0], getApplicationContext());
			}catch (Exception e){
				e.printStackTrace();
				return null; 
			}

			// Only a -1 code lets the task go on, the same value AddProfileAsyncTask treats as
			// success; a null res also goes on.
			if(res != null && Utils.checkErrorInResponse(res) != -1)
				return res;

			Vector<Profile> friends = ProfilesHolder.getInstance().getFriends();
			Profile removedProfile = null;
			// finding profile to be deleted
			for(int i = 0; i<friends.size(); i++){
				// Matches by id and takes the first hit, so at most one friends entry is removed.
				if(friends.elementAt(i).absoluteProfileId.equals(identifiers[0])){
					removedProfile = friends.elementAt(i);
					break;
				}
			}

			// removing profile from friends list
			if(removedProfile != null){
				friends.remove(removedProfile);
			}

			// reload the profile before updating the profiles list
			try{
				// A REMOVE error was already returned above, so this replaces only a successful
				// REMOVE response. The error check in onPostExecute then sees the reloaded profile's response.
				res = Requests.doGET_PROFILERequest( identifiers[0], getApplicationContext());
			}catch (Exception e){
				e.printStackTrace();
				return null;
			}

			// find profile in the profiles list
			int j = 0;
			// If no entry matches, the loop ends with j equal to size and the guard below skips
			// the flag change.
			for(j = 0; j<ProfilesHolder.getInstance().getProfiles().size(); j++)
				if(ProfilesHolder.getInstance().getProfiles().elementAt(j).absoluteProfileId.equals(identifiers[0]))
					break;



			if(j<ProfilesHolder.getInstance().getProfiles().size())

				ProfilesHolder.getInstance().getProfiles().elementAt(j).unsetHasFlirt();

			return res;

		}

		@Override
		public void onPostExecute(JSONObject result){

			// Null covers any exception in either request.
			if(result == null){
				Utils.showCustomizedToast(ProfileDetailsActivity.this, getString(R.string.failed_try_again_later), 3000);
				return;
			}
			if(Utils.manageError(result, ProfileDetailsActivity.this))
				return;

			String message = getString(R.string.alert_user_removed);
			Utils.showCustomizedToast(ProfileDetailsActivity.this, message, 3000);

			// These removals go by Profile.equals on mProfile, while the earlier removal from
			// friends went by id.
			if(ProfilesHolder.getInstance().getFriends() != null)
				ProfilesHolder.getInstance().getFriends().remove(mProfile);

			if(ProfilesHolder.getInstance().getProfiles() != null){
				// The profile is removed and added back with knownType 1, so it ends up last in
				// the profiles list; if no entry is equal, one is still appended.
				ProfilesHolder.getInstance().getProfiles().remove(mProfile);
				mProfile.knownType = 1;
				ProfilesHolder.getInstance().getProfiles().add(mProfile);
			}				
		}
	}

	/**
	 * Adds mProfile to the caller's friends; success updates the shared lists and sets knownType
	 * to 2.
	 */
	private class AddProfileAsyncTask extends AsyncTask<String, Void, JSONObject>{
		private boolean mFailed;

		@Override
		protected JSONObject doInBackground(String... identifiers) {
			JSONObject resp = null;

			try {
				// The id comes from mProfile, not from the identifiers argument.
				resp = Requests.doDO_PROFILERequest("ADD", mProfile.absoluteProfileId, getApplicationContext());

			} catch (final MalformedURLException e) {
				e.printStackTrace();
				Utils.showCustomizedToast(ProfileDetailsActivity.this, getString(R.string.failed_try_again_later), 3000);
				mFailed = true;
			} catch (final IOException e) {
				e.printStackTrace();
				Utils.showCustomizedToast(ProfileDetailsActivity.this, getString(R.string.failed_try_again_later), 3000);
				mFailed = true;
			}

			return resp;
		}

		@Override
		public void onPostExecute(JSONObject result){
			JSONObject resp = result;
			// After an exception nothing more is done here; the failure toast was already
			// requested in doInBackground.
			if(mFailed)
				return;

			// A null response (an empty answer) is handled as success: it shows the "added" toast, appends to the
			// friends list and sets the flirt flag on the matching profiles entry.
			if(resp == null){
				Utils.showCustomizedToast(ProfileDetailsActivity.this, String.format(getString(R.string.added_to_your_flirts), mProfile.nickname), 3000);

				if(ProfilesHolder.getInstance().getFriends() != null)
					ProfilesHolder.getInstance().getFriends().add(mProfile);

				if(ProfilesHolder.getInstance().getProfiles() != null)
				{
					int i =0;
					for(i = 0; i<ProfilesHolder.getInstance().getProfiles().size(); i++)
					{
						if(ProfilesHolder.getInstance().getProfiles().elementAt(i).absoluteProfileId.equals(mProfile.absoluteProfileId))
							break;
					}
					if(i<ProfilesHolder.getInstance().getProfiles().size())
					{
						ProfilesHolder.getInstance().getProfiles().elementAt(i).setHasFlirt();

					}
				}

				// knownType 2 makes the menu show Remove instead of Add.
				mProfile.knownType = 2;

			}else{
				// -1 means success and repeats the null-response path. Codes 8 and 9 show the
				// server's "message" text, and if that field is missing the JSONException is
				// printed with no toast. Any other code shows the generic failure toast.
				int res = Utils.checkErrorInResponse(resp);
				switch(res){

				case -1:
					Utils.showCustomizedToast(ProfileDetailsActivity.this, String.format(getString(R.string.added_to_your_flirts), mProfile.nickname), 3000);

					if(ProfilesHolder.getInstance().getFriends() != null)
						ProfilesHolder.getInstance().getFriends().add(mProfile);

					if(ProfilesHolder.getInstance().getProfiles() != null)
					{
						int i =0;
						for(i = 0; i<ProfilesHolder.getInstance().getProfiles().size(); i++)
						{
							if(ProfilesHolder.getInstance().getProfiles().elementAt(i).absoluteProfileId.equals(mProfile.absoluteProfileId))
								break;
						}
						if(i<ProfilesHolder.getInstance().getProfiles().size())
						{
							ProfilesHolder.getInstance().getProfiles().elementAt(i).setHasFlirt();

						}
					}
					// Same outcome as the null response: toast, friends list append, flirt flag on
					// the matching profiles entry.
					mProfile.knownType = 2;
					break;

				case 8:
					try {
						Utils.showCustomizedToast(ProfileDetailsActivity.this, resp.getString("message"), 3000);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				case 9:
					try {
						Utils.showCustomizedToast(ProfileDetailsActivity.this, resp.getString("message"), 3000);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				default:
					Utils.showCustomizedToast(ProfileDetailsActivity.this, getString(R.string.failed_try_again_later), 3000);
					break;
				}
			}
		} 
	}
}

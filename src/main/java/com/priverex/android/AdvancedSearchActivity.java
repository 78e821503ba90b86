/*
 * Lets the user pick advanced search filters, saves them in the "FlirtMapPref" preferences file
 * and reports ADVANCED_SEARCH_OK or ADVANCED_SEARCH_KO back to the calling SearchActivity.
 * onCreate takes the starting search location from the user's profile. When GPS is on, it also
 * starts GetLocationAsyncTask, which asks the server to turn the current coordinates into a
 * location. The city picker (LocalizeActivity) can replace that location as well. initLayout fills
 * each spinner with SpinnerEntry items whose first entry usually means unset. On search,
 * setParameters wipes every filter key through clearParameters, then writes only the chosen
 * filters plus geocoded coordinates, so an absent key means no filter.
 */
package com.priverex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverex.android.registration.LocalizeActivity;
import com.priverex.android.registration.MyLocation;
import com.google.android.maps.GeoPoint;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AdvancedSearchActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AdvancedSearchActivity";

	/**
	 * Request code that onActivityResult checks to recognise the reply coming back from
	 * LocalizeActivity.
	 */
	private static final int LOCALIZE_REQUEST_CODE = 42;

	/**
	 * One editor shared by clearParameters and setParameters; its changes reach the preferences
	 * file only when one of them calls commit.
	 */
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPreferences;

	private Button mSelectCityButton;
	/**
	 * Location used for the search and shown on the city button. It starts from the profile and is
	 * replaced by GetLocationAsyncTask or the city picker, whichever reports last.
	 */
	private MyLocation mLocation;

	/**
	 * Spinner item pairing a display label with the integer written to preferences. ArrayAdapter
	 * shows toString, so the user sees type while setParameters stores value.
	 */
	private static class SpinnerEntry {

		String type;
		int value;

		public SpinnerEntry(String type, int value) {
			super();
			this.type = type;
			this.value = value;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * Listener shared by every spinner except distance and online. When the first entry is
	 * selected, it blanks the shown text so the closed spinner looks empty instead of showing the
	 * unset label. The cast needs spinner_item to inflate a TextView.
	 */
	private class SpinnerListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				((TextView) view).setText("");
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	private SpinnerListener mSpinnerListener;
	private Profile mProfile;
	/**
	 * Kept so onDestroy can dismiss the task's progress dialog; it stays null when GPS was off at
	 * creation.
	 */
	private GetLocationAsyncTask mGetLocationAsyncTask;

	private Spinner mDistanceSpinner;
	private Spinner mMinAgeSpinner;
	private Spinner mMaxAgeSpinner;
	private Spinner mSexSpinner;
	private CheckBox mPhotogalleryCheckBox;
	private Spinner mZodiacSignSpinner;
	private Spinner mEyesColorSpinner;
	private Spinner mHairColorSpinner;
	private Spinner mMinHeightSpinner;
	private Spinner mMaxHeightSpinner;
	private Spinner mOnlineSpinner;
	private Spinner mRelationshipSpinner;
	private Spinner mWantSpinner;
	private Spinner mDontWantSpinner;
	private Spinner mWouldntRuleOutSpinner;
	private Spinner mFavouriteBookSpinner;
	private Spinner mFavouriteFilmSpinner;
	private Spinner mFavouriteFoodSpinner;
	private Spinner mFavouriteMusicSpinner;

	private Button mSearchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.advanced_search_layout);

		mSpinnerListener = new SpinnerListener();

		// Mode 0 is Context.MODE_PRIVATE; the editor is created once and reused for every write in
		// this screen.
		mPreferences = this.getSharedPreferences("FlirtMapPref", 0);
		mEditor = mPreferences.edit();

		// The server lookup of the current position runs only with GPS on; otherwise the profile
		// location below stays until the user picks a city.
		if (Checks.isGPSEnabled(this)) {
			// get location
			LocationHolder.getInstance(this).requestUpdates();
			// Started before initLayout, but onPostExecute runs later on the main thread; it still
			// checks the city button for null before using it.
			mGetLocationAsyncTask = new GetLocationAsyncTask();
			mGetLocationAsyncTask.execute((Void[])null);
		}

		mProfile = MyProfile.getInstance().getProfile();

		// Default search location copied field by field from the profile, so later changes to
		// mLocation never touch the profile object.
		mLocation = new MyLocation();
		mLocation.country = mProfile.country;
		mLocation.countryCode = mProfile.countryCode;
		mLocation.locationId = mProfile.locationId;
		mLocation.town = mProfile.city;

		// Must come after mLocation is set, because initLayout uses it for the city button label.
		initLayout();
	}

	private void initLayout() {
		mSelectCityButton = (Button) this.findViewById(R.id.select_city_button);
		mSelectCityButton.setOnClickListener(this);
		mSelectCityButton.setText(mLocation.toString());

		mDistanceSpinner = (Spinner) this.findViewById(R.id.search_distance_spinner);
		mMinAgeSpinner = (Spinner) this.findViewById(R.id.search_min_age_spinner);
		mMaxAgeSpinner = (Spinner) this.findViewById(R.id.search_max_age_spinner);
		mSexSpinner = (Spinner) this.findViewById(R.id.search_sex_spinner);
		mPhotogalleryCheckBox = (CheckBox) this.findViewById(R.id.search_photogallery_check_box);
		mZodiacSignSpinner = (Spinner) this.findViewById(R.id.search_zodiac_sign_spinner);
		mEyesColorSpinner = (Spinner) this.findViewById(R.id.search_eyes_color_spinner);
		mHairColorSpinner = (Spinner) this.findViewById(R.id.search_hair_color_spinner);
		mMinHeightSpinner = (Spinner) this.findViewById(R.id.search_min_height_spinner);
		mMaxHeightSpinner = (Spinner) this.findViewById(R.id.search_max_height_spinner);
		mOnlineSpinner = (Spinner) this.findViewById(R.id.search_online_spinner);
		mRelationshipSpinner = (Spinner) this.findViewById(R.id.search_your_relationship_spinner);
		mWantSpinner = (Spinner) this.findViewById(R.id.search_i_want_spinner);
		mDontWantSpinner = (Spinner) this.findViewById(R.id.search_i_dont_want_spinner);
		mWouldntRuleOutSpinner = (Spinner) this.findViewById(R.id.search_wouldnt_rule_out_spinner);
		mFavouriteBookSpinner = (Spinner) this.findViewById(R.id.search_favourite_books_spinner);
		mFavouriteFilmSpinner = (Spinner) this.findViewById(R.id.search_favourite_films_spinner);
		mFavouriteFoodSpinner = (Spinner) this.findViewById(R.id.search_favourite_food_spinner);
		mFavouriteMusicSpinner = (Spinner) this.findViewById(R.id.search_favourite_music_spinner);

		mSearchButton = (Button) this.findViewById(R.id.advanced_search_go_button);
		mSearchButton.setOnClickListener(this);

		// Runs only after every view above is looked up; each call sets an adapter and an initial
		// selection, and most attach mSpinnerListener.
		setDistanceAdapter();
		setAgeAdapters();
		setSexAdapter();
		setZodiakSignAdapter();
		setEyesColorAdapter();
		setHairColorAdapter();
		setHeightAdapters();
		setOnlineAdapter();
		setRelationshipAdapter();
		setWantAdapter();
		setDontWantAdapter();
		setWouldntRuleOutAdapter();
		setFavouriteBookAdapter();
		setFavouriteFilmAdapter();
		setFavouriteFoodAdapter();
		setFavouriteMusicAdapter();
	}

	private void setDistanceAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The km labels are display text only; setParameters maps positions 0 to 5 onto the stored
		// DISTANCE values 0, 20, 50, 100, 149 and 150.
		adapter.add(new SpinnerEntry(getString(R.string.less_then) + " 50 Km", 0));
		adapter.add(new SpinnerEntry(getString(R.string.less_then) + " 70 Km", 1));
		adapter.add(new SpinnerEntry(getString(R.string.less_then) + " 100 Km", 2));
		adapter.add(new SpinnerEntry(getString(R.string.less_then) + " 150 Km", 3));
		adapter.add(new SpinnerEntry(getString(R.string.less_then) + " 200 Km", 4));
		adapter.add(new SpinnerEntry(getString(R.string.more_then) + " 200 Km", 5));

		mDistanceSpinner.setAdapter(adapter);

		// Turns the saved DISTANCE back into a position by ranges. With the default 150, the last
		// entry is chosen; a saved 30 falls in the "<= 50" branch and selects position 2. A value
		// above 150 matches no branch and leaves the spinner on its first entry.
		int selection = mPreferences.getInt("DISTANCE", 150);
		if (selection == 0)
			mDistanceSpinner.setSelection(0);
		else if (selection <= 20)
			mDistanceSpinner.setSelection(1);
		else if (selection <= 50)
			mDistanceSpinner.setSelection(2);
		else if (selection <= 100)
			mDistanceSpinner.setSelection(3);
		else if (selection <= 149)
			mDistanceSpinner.setSelection(4);
		else if (selection <= 150)
			mDistanceSpinner.setSelection(5);
	}

	/**
	 * Both spinners list an unset entry with value 0, then every age from AGE_MIN_VALUE up to but
	 * not including AGE_MAX_VALUE. They always open on the unset entry rather than on a saved
	 * MIN_AGE or MAX_AGE.
	 */
	private void setAgeAdapters() {
		ArrayAdapter<SpinnerEntry> minAdapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		minAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minAdapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		for (int i = PreferencesConstants.AGE_MIN_VALUE; i < PreferencesConstants.AGE_MAX_VALUE; ++i) 
			minAdapter.add(new SpinnerEntry("" + i, i));

		mMinAgeSpinner.setAdapter(minAdapter);
		mMinAgeSpinner.setSelection(0);
		mMinAgeSpinner.setOnItemSelectedListener(mSpinnerListener);

		ArrayAdapter<SpinnerEntry> maxAdapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		maxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxAdapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		for (int i = PreferencesConstants.AGE_MIN_VALUE; i < PreferencesConstants.AGE_MAX_VALUE; ++i) 
			maxAdapter.add(new SpinnerEntry("" + i, i));

		mMaxAgeSpinner.setAdapter(maxAdapter);
		mMaxAgeSpinner.setSelection(0);
		mMaxAgeSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Entry values 0, 1 and 2 become the TARGET_GENDER strings "", "M" and "F" in setParameters.
	 */
	private void setSexAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.man), 1));
		adapter.add(new SpinnerEntry(getString(R.string.woman), 2));
		
		String gender = MyProfile.getInstance().getProfile().gender;
		String targetGender = MyProfile.getInstance().getProfile().targetGender;
		
		Log.e("GENDERS", gender + " " + targetGender);
		
		mSexSpinner.setAdapter(adapter);
		mSexSpinner.setSelection(0);
		mSexSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * This spinner's unset entry uses -1 because 0 is a real sign value here. setParameters tests
	 * this spinner alone against -1; the value is not the list position, so code reading ZODIAK
	 * must use these values.
	 */
	private void setZodiakSignAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), -1));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_aries), 0));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_taurus), 2));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_gemini), 1));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_cancer), 3));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_leo), 4));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_virgo), 5));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_libra), 6));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_scorpio), 7));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_sagittarius), 8));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_capricorn), 9));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_aquarius), 10));
		adapter.add(new SpinnerEntry(getString(R.string.zodiak_pishes), 11));

		mZodiacSignSpinner.setAdapter(adapter);
		mZodiacSignSpinner.setSelection(0);
		mZodiacSignSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry and is never written; 1 to 5 are saved under EYES.
	 */
	private void setEyesColorAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.eyes_brown), 1));
		adapter.add(new SpinnerEntry(getString(R.string.eyes_black), 2));
		adapter.add(new SpinnerEntry(getString(R.string.eyes_blue), 3));
		adapter.add(new SpinnerEntry(getString(R.string.eyes_green), 4));
		adapter.add(new SpinnerEntry(getString(R.string.eyes_grey), 5));

		mEyesColorSpinner.setAdapter(adapter);
		mEyesColorSpinner.setSelection(0);
		mEyesColorSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry and is never written; 1 to 5 are saved under HAIR.
	 */
	private void setHairColorAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.hair_black), 1));
		adapter.add(new SpinnerEntry(getString(R.string.hair_brown), 2));
		adapter.add(new SpinnerEntry(getString(R.string.hair_blonde), 3));
		adapter.add(new SpinnerEntry(getString(R.string.hair_red), 4));
		adapter.add(new SpinnerEntry(getString(R.string.hair_white), 5));

		mHairColorSpinner.setAdapter(adapter);
		mHairColorSpinner.setSelection(0);
		mHairColorSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Same shape as the age spinners, with heights from Profile.MIN_HEIGHT inclusive to
	 * Profile.MAX_HEIGHT exclusive, each stored as its own number.
	 */
	private void setHeightAdapters() {
		ArrayAdapter<SpinnerEntry> minAdapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		minAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minAdapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		for (int i = Profile.MIN_HEIGHT; i < Profile.MAX_HEIGHT; ++i) 
			minAdapter.add(new SpinnerEntry("" + i, i));

		mMinHeightSpinner.setAdapter(minAdapter);
		mMinHeightSpinner.setSelection(0);
		mMinHeightSpinner.setOnItemSelectedListener(mSpinnerListener);

		ArrayAdapter<SpinnerEntry> maxAdapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		maxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxAdapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		for (int i = Profile.MIN_HEIGHT; i < Profile.MAX_HEIGHT; ++i) 
			maxAdapter.add(new SpinnerEntry("" + i, i));

		mMaxHeightSpinner.setAdapter(maxAdapter);
		mMaxHeightSpinner.setSelection(0);
		mMaxHeightSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * This spinner has no unset entry and no listener; setParameters saves its position as hours:
	 * 0, 1, 2 give 0, 24, 48, while 3 gives 120 and 4 gives 144.
	 */
	private void setOnlineAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.last_24_hours), 0));
		adapter.add(new SpinnerEntry(getString(R.string.in_last_two_days), 1));
		adapter.add(new SpinnerEntry(getString(R.string.in_last_tree_days), 2));
		adapter.add(new SpinnerEntry(getString(R.string.this_week), 3));
		adapter.add(new SpinnerEntry(getString(R.string.always), 4));

		mOnlineSpinner.setAdapter(adapter);

		// stored value is in hours
		int lasttimeonline = mPreferences.getInt("LAST_TIME_ONLINE", 144);
		// Integer division turns hours back into a position. The default 144 gives 6 and selects
		// 4, 120 gives 5 and selects 3, and 48 gives 2. Every value setParameters writes comes
		// back to the position it came from.
		int selection = lasttimeonline / 24; 
		if (selection > 3 && selection < 6)
			mOnlineSpinner.setSelection(3);
		else if (selection == 6)
			mOnlineSpinner.setSelection(4);
		else mOnlineSpinner.setSelection(selection);
	}

	/**
	 * Value 0 is the unset entry; 1 to 6 are saved under FEELINGS.
	 */
	private void setRelationshipAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.feeling_boh), 1));
		adapter.add(new SpinnerEntry(getString(R.string.feeling_single), 2));
		adapter.add(new SpinnerEntry(getString(R.string.feeling_engaged), 3));
		adapter.add(new SpinnerEntry(getString(R.string.feeling_married), 4));
		adapter.add(new SpinnerEntry(getString(R.string.feeling_divorced), 5));
		adapter.add(new SpinnerEntry(getString(R.string.feeling_separated), 6));

		mRelationshipSpinner.setAdapter(adapter);
		mRelationshipSpinner.setSelection(0);
		mRelationshipSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 5 are saved under LOOKING_FOR.
	 */
	private void setWantAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.lookingfor_undefined), 1));
		adapter.add(new SpinnerEntry(getString(R.string.lookingfor_friendship), 2));
		adapter.add(new SpinnerEntry(getString(R.string.lookingfor_adventure), 3));
		adapter.add(new SpinnerEntry(getString(R.string.lookingfor_relationship), 4));
		adapter.add(new SpinnerEntry(getString(R.string.lookingfor_love), 5));

		mWantSpinner.setAdapter(adapter);
		mWantSpinner.setSelection(0);
		mWantSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 3 are saved under NO_WANT.
	 */
	private void setDontWantAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.nowant_limits), 1));
		adapter.add(new SpinnerEntry(getString(R.string.nowant_fall_inlove), 2));
		adapter.add(new SpinnerEntry(getString(R.string.nowant_adventure), 3));

		mDontWantSpinner.setAdapter(adapter);
		mDontWantSpinner.setSelection(0);
		mDontWantSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 4 are saved under MAYBE.
	 */
	private void setWouldntRuleOutAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.maybe_nothing), 1));
		adapter.add(new SpinnerEntry(getString(R.string.maybe_friendship), 2));
		adapter.add(new SpinnerEntry(getString(R.string.maybe_date), 3));
		adapter.add(new SpinnerEntry(getString(R.string.maybe_escapade), 4));

		mWouldntRuleOutSpinner.setAdapter(adapter);
		mWouldntRuleOutSpinner.setSelection(0);
		mWouldntRuleOutSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 7 are saved under BOOKS.
	 */
	private void setFavouriteBookAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.book_adventure), 1));
		adapter.add(new SpinnerEntry(getString(R.string.book_science_fiction), 2));
		adapter.add(new SpinnerEntry(getString(R.string.book_horror), 3));
		adapter.add(new SpinnerEntry(getString(R.string.book_romance), 4));
		adapter.add(new SpinnerEntry(getString(R.string.book_fantasy), 5));
		adapter.add(new SpinnerEntry(getString(R.string.book_erotic_literature), 6));
		adapter.add(new SpinnerEntry(getString(R.string.book_yellow_thriller), 7));

		mFavouriteBookSpinner.setAdapter(adapter);
		mFavouriteBookSpinner.setSelection(0);
		mFavouriteBookSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 7 are saved under FILM.
	 */
	private void setFavouriteFilmAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.film_comedy), 1));
		adapter.add(new SpinnerEntry(getString(R.string.film_action_detective), 2));
		adapter.add(new SpinnerEntry(getString(R.string.film_adventure), 3));
		adapter.add(new SpinnerEntry(getString(R.string.film_sentimental_drama), 4));
		adapter.add(new SpinnerEntry(getString(R.string.film_noir_thriller), 5));
		adapter.add(new SpinnerEntry(getString(R.string.film_erotic), 6));
		adapter.add(new SpinnerEntry(getString(R.string.film_horror), 7));

		mFavouriteFilmSpinner.setAdapter(adapter);
		mFavouriteFilmSpinner.setSelection(0);
		mFavouriteFilmSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 6 are saved under FOOD.
	 */
	private void setFavouriteFoodAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.food_italian), 1));
		adapter.add(new SpinnerEntry(getString(R.string.food_franch), 2));
		adapter.add(new SpinnerEntry(getString(R.string.food_chinese), 3));
		adapter.add(new SpinnerEntry(getString(R.string.food_japanese), 4));
		adapter.add(new SpinnerEntry(getString(R.string.food_mexican), 5));
		adapter.add(new SpinnerEntry(getString(R.string.food_thai), 6));

		mFavouriteFoodSpinner.setAdapter(adapter);
		mFavouriteFoodSpinner.setSelection(0);
		mFavouriteFoodSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Value 0 is the unset entry; 1 to 7 are saved under MUSIC.
	 */
	private void setFavouriteMusicAdapter() {
		ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<SpinnerEntry>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(new SpinnerEntry(getString(R.string.not_specified), 0));
		adapter.add(new SpinnerEntry(getString(R.string.music_pop), 1));
		adapter.add(new SpinnerEntry(getString(R.string.music_rock), 2));
		adapter.add(new SpinnerEntry(getString(R.string.music_classic), 3));
		adapter.add(new SpinnerEntry(getString(R.string.music_jazz), 4));
		adapter.add(new SpinnerEntry(getString(R.string.music_heavy_metal), 5));
		adapter.add(new SpinnerEntry(getString(R.string.music_electro_dance), 6));
		adapter.add(new SpinnerEntry(getString(R.string.music_black), 7));

		mFavouriteMusicSpinner.setAdapter(adapter);
		mFavouriteMusicSpinner.setSelection(0);
		mFavouriteMusicSpinner.setOnItemSelectedListener(mSpinnerListener);
	}

	/**
	 * Handles the two buttons registered in initLayout; other views are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_city_button:
			Intent intent = new Intent(this.getApplicationContext(), LocalizeActivity.class);
			// The current location goes into the intent so the picker can start from it; its
			// answer arrives in onActivityResult.
			mLocation.putInIntent(intent);
			startActivityForResult(intent, LOCALIZE_REQUEST_CODE);
			break;
		case R.id.advanced_search_go_button:
			// The preferences are committed before finish, so the caller can read the filters as
			// soon as it receives ADVANCED_SEARCH_OK.
			setParameters();
			setResult(SearchActivity.ADVANCED_SEARCH_OK);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Only an OK reply that carries data replaces the location; a cancelled picker keeps the
	 * current one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOCALIZE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					mLocation = new MyLocation(data);
					mSelectCityButton.setText(mLocation.toString());
				}
			}
		}
	}

	/**
	 * Collects every spinner and the checkbox into preferences, adds coordinates for the chosen
	 * location and commits. It runs on the main thread, including the Geocoder lookup.
	 */
	private void setParameters() {
		// Removing every key first means a filter left unset now cannot keep a value from an
		// earlier search.
		clearParameters();

		// Uses the position rather than SpinnerEntry.value; for this spinner the two are the same
		// numbers 0 to 5.
		int positionDistance = mDistanceSpinner.getSelectedItemPosition();
		switch (positionDistance) {
		case 0:
			mEditor.putInt("DISTANCE", 0);
			break;
		case 1:
			mEditor.putInt("DISTANCE", 20);
			break;
		case 2:
			mEditor.putInt("DISTANCE", 50);
			break;
		case 3:
			mEditor.putInt("DISTANCE", 100);
			break;
		case 4:
			mEditor.putInt("DISTANCE", 149);
			break;
		case 5:
			mEditor.putInt("DISTANCE", 150);
			break;

		default:
			break;
		}

		String targetGender;

		// Reads the entry value rather than the position; an unexpected value falls to the default
		// branch and means any gender.
		int targetValue = ((SpinnerEntry) mSexSpinner.getSelectedItem()).value;
		switch (targetValue) {
		case 0: targetGender = "";
			break;
		case 1:// male
			targetGender = "M";
			break;
		case 2:// female
			targetGender = "F";
			break;
		default:
			targetGender = "";
			break;
		}

		// The user's own gender is saved next to the wanted one, and is always written.
		mEditor.putString("GENDER", mProfile.gender);
		mEditor.putString("TARGET_GENDER", targetGender);

		// For these spinners value 0 is the unset entry, so the key stays removed and the search
		// applies no such filter.
		if (((SpinnerEntry) mMinAgeSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("MIN_AGE", ((SpinnerEntry) mMinAgeSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mMaxAgeSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("MAX_AGE", ((SpinnerEntry) mMaxAgeSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mWantSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("LOOKING_FOR", ((SpinnerEntry) mWantSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mRelationshipSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("FEELINGS", ((SpinnerEntry) mRelationshipSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mDontWantSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("NO_WANT", ((SpinnerEntry) mDontWantSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mWouldntRuleOutSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("MAYBE", ((SpinnerEntry) mWouldntRuleOutSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mMinHeightSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("MIN_HEIGHT", ((SpinnerEntry) mMinHeightSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mMaxHeightSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("MAX_HEIGHT", ((SpinnerEntry) mMaxHeightSpinner.getSelectedItem()).value);
		}
		
		// Example: position 3 saves (3 + 2) * 24 = 120 hours, position 4 saves 144, and position 2
		// saves 2 * 24 = 48.
		int selectedOnline = mOnlineSpinner.getSelectedItemPosition();
		if (selectedOnline == 3 || selectedOnline == 4) {
			// week
			mEditor.putInt("LAST_TIME_ONLINE", (selectedOnline + 2) * 24);
		}
		else {
			mEditor.putInt("LAST_TIME_ONLINE", selectedOnline * 24);
		}
		
		// Hair and eyes
		if (((SpinnerEntry) mEyesColorSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("EYES", ((SpinnerEntry) mEyesColorSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mHairColorSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("HAIR", ((SpinnerEntry) mHairColorSpinner.getSelectedItem()).value);
		}

		// Likes and dislikes
		if (((SpinnerEntry) mFavouriteBookSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("BOOKS", ((SpinnerEntry) mFavouriteBookSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mFavouriteFoodSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("FOOD", ((SpinnerEntry) mFavouriteFoodSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mFavouriteMusicSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("MUSIC", ((SpinnerEntry) mFavouriteMusicSpinner.getSelectedItem()).value);
		}
		if (((SpinnerEntry) mFavouriteFilmSpinner.getSelectedItem()).value != 0) {
			mEditor.putInt("FILM", ((SpinnerEntry) mFavouriteFilmSpinner.getSelectedItem()).value);
		}

		// Zodiak and Gallery
		if (((SpinnerEntry) mZodiacSignSpinner.getSelectedItem()).value != -1) {
			mEditor.putInt("ZODIAK", ((SpinnerEntry) mZodiacSignSpinner.getSelectedItem()).value);
		}

		// Always written, as true or false, unlike the spinner filters.
		mEditor.putBoolean("PHOTO_GALLERY", mPhotogalleryCheckBox.isChecked());

		GeoPoint p = null;
		Geocoder coder = new Geocoder(this);
		List<Address> address;
		try 
		{
			// Looks up the location by its display string and asks for at most one match.
			address = coder.getFromLocationName(mLocation.toString(), 1);
			if(address!=null && address.size()>0)
			{
				Address location = address.get(0);
				location.getLatitude();
				location.getLongitude();
				// GeoPoint holds microdegrees, so the cast truncates toward zero; a latitude of
				// 45.5 becomes 45500000.
				p = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
			}
		} 
		catch (IOException e) 
		{
			// On an IOException p stays null, so no coordinates are saved.
			e.printStackTrace();
		}

		// Converts back to float degrees. With no match, both coordinate keys stay removed by
		// clearParameters.
		if (p != null) {
			mEditor.putFloat("LATITUDEADVSEARCH", (float)(p.getLatitudeE6()/1E6));
			mEditor.putFloat("LONGITUDEADVSEARCH", (float)(p.getLongitudeE6()/1E6));
		}

		// Second commit of the search; the first one is inside clearParameters.
		mEditor.commit();
	}

	/**
	 * Removes every key setParameters can write and commits at once. The back key uses it too, so
	 * a cancelled screen leaves no filters behind.
	 */
	private void clearParameters() {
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
		mEditor.remove("LATITUDEADVSEARCH");
		mEditor.remove("LONGITUDEADVSEARCH");
		mEditor.commit();
	}

	/**
	 * Runs off the main thread to turn the holder's current coordinates into a MyLocation through
	 * the server's GET_LOCATION call. It shows a wait dialog meanwhile, and replaces mLocation
	 * only when the lookup succeeds.
	 */
	private class GetLocationAsyncTask extends AsyncTask<Void, Void, MyLocation> {

		/**
		 * Also read by onDestroy, which dismisses it if it is still showing.
		 */
		ProgressDialog mProgressDialog;

		@Override
		public void onPreExecute() {
			mProgressDialog = new ProgressDialog(AdvancedSearchActivity.this);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			// Skips showing the dialog when the activity is already finishing.
			if (!AdvancedSearchActivity.this.isFinishing())
				mProgressDialog.show();
		}

		@Override
		protected MyLocation doInBackground(Void... params) {
			// Reads the shared holder whose updates onCreate requested; it may not have a fix yet.
			LocationHolder mLocationHolder = LocationHolder.getInstance(AdvancedSearchActivity.this);

			MyLocation location;

			// Both coordinates within 0.5 degrees of zero count as no position yet. No request is
			// sent, and null is returned.
			if (Math.abs(mLocationHolder.location.getLatitude())<0.5 && Math.abs(mLocationHolder.location.getLongitude())<0.5) {
				// no usable fix yet
				location = null;
			}
			else {
				// Locale.US keeps a dot as the decimal separator; %f prints six decimals, for
				// example lat=45.500000.
				String url = String.format(Locale.US, "%s/GET_LOCATION?lat=%f&lon=%f", WebSettings.getWebSettings().baseUrl,mLocationHolder.location.getLatitude(), mLocationHolder.location.getLongitude());
				try {

					SimpleHttpRequest request = new SimpleHttpRequest(url,getApplicationContext());
					String result;
					// The inner finally closes the request even when reading the response throws.
					try {
						result = NetUtils.doRequestAndGetResponse(request);
					} finally {
						request.close();
					}

					// Expects an object with countryCode, locationId, town and country; a missing
					// key or bad JSON throws and is caught below.
					JSONObject jsonloc = new JSONObject(result);

					location = new MyLocation();

					location.countryCode = jsonloc.getString("countryCode");
					location.locationId = jsonloc.getInt("locationId");
					location.town = jsonloc.getString("town");
					location.country = jsonloc.getString("country");

				} catch (Exception ex) {
					// Any failure, network or parsing, yields null, which onPostExecute reads as
					// keep the current location.
					location = null;
				}

			}

			return location;
		}

		@Override
		public void onPostExecute(MyLocation location) {
			// The dialog is dismissed only while the activity is not finishing; otherwise
			// onDestroy handles it.
			if (!AdvancedSearchActivity.this.isFinishing()) {
				mProgressDialog.dismiss();
			}

			// A successful lookup overwrites the current location, including one the user picked
			// in the city screen before the task finished.
			if (null != location) {
				mLocation = location;
				if (mSelectCityButton != null)
					mSelectCityButton.setText(mLocation.toString());
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-showing dialog so it does not outlive the activity's window when the
		// screen is destroyed while the task runs.
		if (mGetLocationAsyncTask != null && mGetLocationAsyncTask.mProgressDialog != null
				&& mGetLocationAsyncTask.mProgressDialog.isShowing()) {
			mGetLocationAsyncTask.mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks the search as cancelled with ADVANCED_SEARCH_KO and clears every filter key;
		// the default handling then closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(SearchActivity.ADVANCED_SEARCH_KO);
			clearParameters();
		}

		return super.onKeyDown(keyCode, event);
	}
}

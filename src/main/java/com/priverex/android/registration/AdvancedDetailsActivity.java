/*
 * Collects optional profile details through spinners, merges them with registration fields
 * received in the launching Intent, and posts the combined JSON to the server's UPDATE_PROFILE
 * endpoint. onCreate reads the extras and then builds each spinner from an adapter of
 * MySpinnerEntry items, where code 0 means "not specified". Save posts only when ten of the
 * spinners (all except height) hold a non-zero code. Otherwise, and on Not now or Back, a dialog
 * lets the user stay or leave with result code 76. The async task shows a progress dialog, posts
 * off the UI thread, and finishes with code 76, first showing any server text.
 */
package com.priverex.android.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverex.android.Profile;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.WebSettings;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.net.SimpleHttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on both buttons itself, so onClick dispatches by view id.
 */
public class AdvancedDetailsActivity extends TrackedActivity implements View.OnClickListener {
	
	/**
	 * Supplies absoluteProfileId for the request body and baseUrl for the endpoint in
	 * sendAdvancedData.
	 */
	private WebSettings mSettings;
	/**
	 * Replaced by a new task on each accepted Save, because an AsyncTask instance can execute only
	 * once.
	 */
	private SetAdvancedDataAsyncTask mSetAdvancedDataAsyncTask;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the task, so it is shared state
	 * across the request's lifetime.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Copied verbatim from Intent extras and echoed back in the request. An absent extra stays
	 * null, and org.json's put with a null value removes the key, so that field is simply omitted
	 * from the JSON.
	 */
	private String 
	    city,
	    password,
	    targetGender,
	    email,
	    lat,
	    alt,
	    lon,
	    radius,
	    birthdate,
	    countryCode,
	    gender,
	    nickname,
	    country,
	    affinityChat,
	    isProfileImageValid,
	    locationId;
	
	/**
	 * Pairs a display label with the numeric code sent to the server. Every adapter puts a "not
	 * specified" entry with code 0 first, and isProfileComplete relies on that.
	 */
	private static class MySpinnerEntry {
    	String type;
    	int value;
    	
		public MySpinnerEntry(String t, int v) {
			type = t; value = v;
		}

		/**
		 * ArrayAdapter renders items through toString, so returning the label is what makes
		 * spinners show text instead of object names.
		 */
		@Override
		public String toString() {
			return type;
		}
    }
	
    /**
     * Each spinner's selected item is cast back to MySpinnerEntry, so its adapter must hold only
     * that type.
     */
    private Spinner mEyesColorSpinner;
	private Spinner mHairColorSpinner;
	private Spinner mHeightSpinner;
	private Spinner mRelationshipSpinner;
	private Spinner mDontWantSpinner;
	private Spinner mWouldntRuleOutSpinner;
	private Spinner mWantSpinner;
	private Spinner mFavouriteFood;
	private Spinner mFavouriteMusic;
	private Spinner mFavouriteFilms;
	private Spinner mFavouriteBooks;
	private Button mSaveButton;
	private Button mNotNowButton;
	
	/**
	 * Settings are fetched before readExtras and initComponents, so mSettings is ready before any
	 * button can trigger a request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSettings = WebSettings.getWebSettings();
		
    	readExtras();
    	initComponents();
	}

	/**
	 * getStringExtra returns null for any key the caller did not set. Nothing here checks for
	 * that.
	 */
	private void readExtras() {
		Intent intent = getIntent();
	    city  		  = intent.getStringExtra("city");
	    password      = intent.getStringExtra("password");
	    targetGender  = intent.getStringExtra("targetGender");
	    email         = intent.getStringExtra("email"); 
	    lat           = intent.getStringExtra("lat");
	    alt           = intent.getStringExtra("alt");
	    lon           = intent.getStringExtra("lon");
	    radius        = intent.getStringExtra("radius");
	    birthdate     = intent.getStringExtra("birthdate");
	    countryCode   = intent.getStringExtra("countryCode");
	    gender        = intent.getStringExtra("gender");
	    nickname      = intent.getStringExtra("nickname");
	    country       = intent.getStringExtra("country");
	    affinityChat  = intent.getStringExtra("affinityChat");
	    isProfileImageValid = intent.getStringExtra("isProfileImageValid");
	    locationId   = intent.getStringExtra("locationId");
	}
	
	/**
	 * setContentView must run first; before it, findViewById finds nothing and the listener and
	 * adapter calls below would fail.
	 */
	private void initComponents()
    {
    	setContentView(R.layout.user_advanced_data_form);
    	
    	mNotNowButton  = (Button)findViewById(R.id.NotNowBtn);
    	mNotNowButton.setOnClickListener(this);
    	
    	mSaveButton = (Button)findViewById(R.id.SaveBtn);
    	mSaveButton.setOnClickListener(this);
    	
    	mEyesColorSpinner = (Spinner) findViewById(R.id.eyes_color_spinner);
    	// The true flag selects the eye list; hair below passes false to the same builder.
    	ArrayAdapter<MySpinnerEntry> mEyesColorAdapter = getColorAdapter(true);
    	mEyesColorSpinner.setAdapter(mEyesColorAdapter);
    	
    	mHairColorSpinner = (Spinner) findViewById(R.id.hair_color_spinner);
    	ArrayAdapter<MySpinnerEntry> mHairColorAdapter = getColorAdapter(false);
    	mHairColorSpinner.setAdapter(mHairColorAdapter);
    	
    	TextView myHeightTextView = (TextView) findViewById(R.id.heigth_text_view);
    	// Appends the centimetre unit string to the label, since height entries are bare numbers.
    	myHeightTextView.setText(getString(R.string.my_height) + " " + getString(R.string.cm));
    	
    	mHeightSpinner = (Spinner) findViewById(R.id.height_spinner);
    	ArrayAdapter<MySpinnerEntry> mHeightAdapter = getHeightAdapter();
    	mHeightSpinner.setAdapter(mHeightAdapter);
    	
    	mRelationshipSpinner = (Spinner) findViewById(R.id.your_relationship_edit_view);
        ArrayAdapter<MySpinnerEntry> mRelationshipAdapter = getRelationshipAdapter();
        mRelationshipSpinner.setAdapter(mRelationshipAdapter);
        mRelationshipSpinner.setSelection(0);
        
    	mWantSpinner = (Spinner) findViewById(R.id.i_want_edit_view);
        ArrayAdapter<MySpinnerEntry> mWantAdapter = getWantAdapter();
        mWantSpinner.setAdapter(mWantAdapter);
        mWantSpinner.setSelection(0);
        
        mDontWantSpinner = (Spinner) findViewById(R.id.i_dont_want_edit_view);
        ArrayAdapter<MySpinnerEntry> mDontWantAdapter = getDontWantAdapter();
        mDontWantSpinner.setAdapter(mDontWantAdapter);
        mDontWantSpinner.setSelection(0);
        
        mWouldntRuleOutSpinner = (Spinner) findViewById(R.id.wouldnt_rule_out_edit_view);
        ArrayAdapter<MySpinnerEntry> mWouldntRuleOutAdapter = getWouldntRuleOutAdapter();
        mWouldntRuleOutSpinner.setAdapter(mWouldntRuleOutAdapter);
        mWouldntRuleOutSpinner.setSelection(0);
        
        mFavouriteBooks = (Spinner) findViewById(R.id.favourite_books_edit_view);
        ArrayAdapter<MySpinnerEntry> mBooksAdapter = getBooksAdapter();
        mFavouriteBooks.setAdapter(mBooksAdapter);
        
        mFavouriteFilms = (Spinner) findViewById(R.id.favourite_films_edit_view);
        ArrayAdapter<MySpinnerEntry> mFilmsAdapter = getFilmsAdapter();
        mFavouriteFilms.setAdapter(mFilmsAdapter);
        
        mFavouriteMusic = (Spinner) findViewById(R.id.favourite_music_edit_view);
        ArrayAdapter<MySpinnerEntry> mMusicAdapter = getMusicAdapter();
        mFavouriteMusic.setAdapter(mMusicAdapter);
        
        mFavouriteFood = (Spinner) findViewById(R.id.favourite_food_edit_view);
        ArrayAdapter<MySpinnerEntry> mFoodAdapter = getFoodAdapter();
        mFavouriteFood.setAdapter(mFoodAdapter);
        
        // Puts every spinner on its code-0 entry, so a fresh form always fails isProfileComplete
        // until the user chooses values.
        setAdvancedDataToDefault();
    }
    
	/**
	 * Index 0 of every adapter is the "not specified" entry, so selecting 0 resets each field to
	 * code 0, height included.
	 */
	private void setAdvancedDataToDefault() {
    	mEyesColorSpinner.setSelection(0);
    	mHairColorSpinner.setSelection(0);
    	mHeightSpinner.setSelection(0);
    	
    	mRelationshipSpinner.setSelection(0);
        mWantSpinner.setSelection(0);
        mDontWantSpinner.setSelection(0);
        mWouldntRuleOutSpinner.setSelection(0);
        
        mFavouriteFood.setSelection(0);
        mFavouriteBooks.setSelection(0);
        mFavouriteFilms.setSelection(0);
        mFavouriteMusic.setSelection(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    	case R.id.SaveBtn:
	    		// An incomplete form is not sent. The same leave-or-stay dialog as Not now appears
	    		// instead.
	    		if (isProfileComplete())
	    			sendAdvancedData();
	    		else 
	    			showCompleteProfilationAlert();
	    		break;
	    	case R.id.NotNowBtn:
	    		showCompleteProfilationAlert();
	    		break;
		}
	}
	
	/**
	 * The positive button only closes the dialog and keeps the form open. The negative one resets
	 * the spinners, sets result 76 and finishes. The isFinishing check stops the dialog from being
	 * shown on a window that is already closing.
	 */
	private void showCompleteProfilationAlert() {
		String message = getString(R.string.complete_profilation_message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    // Same code that onPostExecute returns after a send, so by result code
		        	    // alone the caller cannot tell leaving from saving.
		        	    setResult(76);
						setAdvancedDataToDefault();
		           		finish();
		           }
		       });
		AlertDialog alert = builder.create();
		if (!isFinishing())
			alert.show();
	}
	
	/**
	 * Returns true only when each of the ten checked spinners has a non-zero code. Height is not
	 * checked, so it may stay "not specified" (code 0). Example: everything chosen except music,
	 * which is still index 0, gives false.
	 */
	private boolean isProfileComplete() {
		boolean res = ((MySpinnerEntry)mEyesColorSpinner.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mHairColorSpinner.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mRelationshipSpinner.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mWantSpinner.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mDontWantSpinner.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mWouldntRuleOutSpinner.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mFavouriteBooks.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mFavouriteFilms.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mFavouriteFood.getSelectedItem()).value != 0 
				&& ((MySpinnerEntry)mFavouriteMusic.getSelectedItem()).value != 0;
		return res;
	}
	
	/**
	 * Builds three JSON objects: top-level registration fields, a nested lastLocation with the
	 * four location strings, and a nested otherInfo holding the spinner codes. A JSONException is
	 * only printed, and then no task is started and no dialog shown.
	 */
	private void sendAdvancedData() {
		JSONObject register_post;
		JSONObject last_location;
		JSONObject other_info;
		try {
			register_post = new JSONObject().put("city", city)
											.put("password", password)
											.put("targetGender", targetGender)
											.put("email", email)
											.put("absoluteProfileId", mSettings.absoluteProfileId);			
			
			// Coordinates and radius stay the strings received in the Intent; nothing parses them
			// as numbers.
			last_location = new JSONObject().put("lat", lat)
										    .put("alt", alt)
										    .put("lon", lon)
										    .put("radius", radius);
			
			register_post.put("lastLocation", last_location)
						 .put("birthdate", birthdate)
						 .put("countryCode", countryCode)
						 .put("locationId", locationId)
						 .put("gender", gender)
						 .put("nickname", nickname)
						 .put("country", country)
						 .put("affinityChat", affinityChat)
						 .put("isProfileImageValid", isProfileImageValid);
			
			// Sends codes, not labels. Example: choosing the third eye entry after "not specified"
			// gives "eyes": 3. Key names differ from the spinner names, such as the relationship
			// spinner going to "feelings".
			other_info = new JSONObject().put("lookingFor", ((MySpinnerEntry)mWantSpinner.getSelectedItem()).value)
										 .put("feelings", ((MySpinnerEntry)mRelationshipSpinner.getSelectedItem()).value)
										 .put("noWant", ((MySpinnerEntry)mDontWantSpinner.getSelectedItem()).value)
										 .put("maybe", ((MySpinnerEntry)mWouldntRuleOutSpinner.getSelectedItem()).value)
										 .put("eyes", ((MySpinnerEntry)mEyesColorSpinner.getSelectedItem()).value)
										 .put("hair", ((MySpinnerEntry)mHairColorSpinner.getSelectedItem()).value)
										 .put("height", ((MySpinnerEntry)mHeightSpinner.getSelectedItem()).value)
										 .put("book", ((MySpinnerEntry)mFavouriteBooks.getSelectedItem()).value)
										 .put("film", ((MySpinnerEntry)mFavouriteFilms.getSelectedItem()).value)
										 .put("food", ((MySpinnerEntry)mFavouriteFood.getSelectedItem()).value)
										 .put("music", ((MySpinnerEntry)mFavouriteMusic.getSelectedItem()).value);
			register_post.put("otherInfo", other_info);
			
			// Example: a baseUrl of B yields B/UPDATE_PROFILE/. A baseUrl ending in a slash would
			// give a double slash.
			String hostToConnectTo = String.format("%s/UPDATE_PROFILE/", mSettings.baseUrl);
			mSetAdvancedDataAsyncTask = new SetAdvancedDataAsyncTask();
		    // Parameter order matters: doInBackground reads index 0 as the URL and index 1 as the
		    // body.
		    mSetAdvancedDataAsyncTask.execute(hostToConnectTo, register_post.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Runs the POST off the UI thread and delivers the parsed JSON response, or null, back on the
     * UI thread.
     */
    private class SetAdvancedDataAsyncTask extends AsyncTask<String, Void, JSONObject> {
		
	    @Override
	    protected void onPreExecute() {
	    	 // The final true makes the progress indeterminate, since the request reports no
	    	 // progress.
	    	 mProgressDialog = ProgressDialog.show(AdvancedDetailsActivity.this, 
	    			 			                "Registering", 
	    			 			                "Registering advanced information. Please wait...", true);   
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... params)
	    {
	    	// Stays null if building, sending or parsing throws, because the outer catch only
	    	// prints the exception.
	    	JSONObject result = null;
	    	try {
	            SimpleHttpRequest request = new SimpleHttpRequest("POST", params[0], getApplicationContext());
	            try {
	            	// Wraps the serialized JSON string as the raw POST body.
	            	request.setPostBody(new StringEntity(params[1]));

	            	result = Requests.doRequestCatchingErrors(request, getApplicationContext());
	            } finally {
	            	request.close();
	            }
		    } 
	    	catch (Exception e) { e.printStackTrace(); }
	    	
		    return result;
	    }
	
	    @Override
	    protected void onPostExecute(JSONObject result) {
	    	// Dismissal is skipped once the activity is finishing, to avoid touching a dialog
	    	// whose window is closing.
	    	if (!isFinishing())
	    		mProgressDialog.dismiss();
	    	// optString yields an empty string for a missing key and the text "null" for a JSON
	    	// null. Those cases and a null result all count as "no message", and the activity then
	    	// finishes with code 76 right away.
	    	String message = result == null ? null : result.optString("text");
	    	if (message == null || message.equals("") || message.equals("null")) {
	    		setResult(76);
				finish();
	    	} else {
	    		// With a non-empty server text, the message is shown first. Only its OK button
	    		// sets code 76 and finishes.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedDetailsActivity.this);
				builder.setMessage(message)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				        	    setResult(76);
		    					finish();
				           }
				       });
				AlertDialog alert = builder.create();
				if (!isFinishing())
					alert.show();		
			}
	    }
    }
    
    
    /**
     * Both branches share code 0 for "not specified" and use codes 1 to 5, so the same code means
     * different colours for eyes and hair.
     */
    private ArrayAdapter<MySpinnerEntry> getColorAdapter(boolean eyes) {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
      	if (eyes) {
	        adapter.add(new MySpinnerEntry(res.getString(R.string.eyes_brown), 1));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.eyes_black), 2));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.eyes_blue), 3));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.eyes_green), 4));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.eyes_grey), 5));
      	} else {
      		adapter.add(new MySpinnerEntry(res.getString(R.string.hair_black), 1));
	        adapter.add(new MySpinnerEntry(res.getString(R.string.hair_brown), 2));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.hair_blonde), 3));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.hair_red), 4));
		    adapter.add(new MySpinnerEntry(res.getString(R.string.hair_white), 5));
      	}
    	return adapter;
    }
    
    /**
     * Adds code 0 first, then one entry per whole number from MIN_HEIGHT up to MAX_HEIGHT minus
     * one, with label and code equal. So index k (k ≥ 1) holds MIN_HEIGHT + k − 1, and MAX_HEIGHT
     * itself is not offered.
     */
    private ArrayAdapter<MySpinnerEntry> getHeightAdapter() {
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	adapter.add(new MySpinnerEntry(getString(R.string.not_specified), 0));
    	for (int i = Profile.MIN_HEIGHT; i < Profile.MAX_HEIGHT; i++) {
    		adapter.add(new MySpinnerEntry(i + "", i));
    	}
    	return adapter;
    }
    
    /**
     * Codes 0 to 6. The selected code is sent under "feelings".
     */
    private ArrayAdapter<MySpinnerEntry> getRelationshipAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.feeling_boh), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.feeling_single), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.feeling_engaged), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.feeling_married), 4));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.feeling_divorced), 5));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.feeling_separated), 6));
    	return adapter;
    }
    
    /**
     * Codes 0 to 3. The selected code is sent under "noWant".
     */
    private ArrayAdapter<MySpinnerEntry> getDontWantAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.nowant_limits), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.nowant_fall_inlove), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.nowant_adventure), 3));
    	return adapter;
    }
    
    /**
     * Codes 0 to 4. The selected code is sent under "maybe".
     */
    private ArrayAdapter<MySpinnerEntry> getWouldntRuleOutAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.maybe_nothing), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.maybe_friendship), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.maybe_date), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.maybe_escapade), 4));
    	return adapter;
    }
    
    /**
     * Codes 0 to 5. The selected code is sent under "lookingFor".
     */
    private ArrayAdapter<MySpinnerEntry> getWantAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.lookingfor_undefined), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.lookingfor_friendship), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.lookingfor_adventure), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.lookingfor_relationship), 4));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.lookingfor_love), 5));
    	return adapter;
    }
    
    /**
     * Codes 0 to 6. The selected code is sent under "food".
     */
    private ArrayAdapter<MySpinnerEntry> getFoodAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.food_italian), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.food_franch), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.food_chinese), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.food_japanese), 4));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.food_mexican), 5));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.food_thai), 6));
    	return adapter;
    }
     
    /**
     * Codes 0 to 7. The selected code is sent under "music".
     */
    private ArrayAdapter<MySpinnerEntry> getMusicAdapter() {
    	Resources res = getResources();
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.music_pop), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.music_rock), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.music_classic), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.music_jazz), 4));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.music_heavy_metal), 5));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.music_electro_dance), 6));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.music_black), 7));
    	return adapter;
    }
    
    /**
     * Codes 0 to 7. The selected code is sent under "film".
     */
    private ArrayAdapter<MySpinnerEntry> getFilmsAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.film_comedy), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.film_action_detective), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.film_adventure), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.film_sentimental_drama), 4));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.film_noir_thriller), 5));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.film_erotic), 6));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.film_horror), 7));
    	return adapter;
    }
    
    /**
     * Codes 0 to 7. The selected code is sent under "book".
     */
    private ArrayAdapter<MySpinnerEntry> getBooksAdapter() {
    	Resources res = getResources(); 
    	ArrayAdapter<MySpinnerEntry> adapter = new ArrayAdapter<MySpinnerEntry>(this, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new MySpinnerEntry(res.getString(R.string.not_specified), 0));
        adapter.add(new MySpinnerEntry(res.getString(R.string.book_adventure), 1));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.book_science_fiction), 2));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.book_horror), 3));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.book_romance), 4));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.book_fantasy), 5));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.book_erotic_literature), 6));
	    adapter.add(new MySpinnerEntry(res.getString(R.string.book_yellow_thriller), 7));
    	return adapter;
    }
    
    /**
     * Catches the first Back press and returns true so the activity does not close, routing the
     * user through the leave-or-stay dialog. Repeat events and other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
		  showCompleteProfilationAlert();
		  return true;
	  }
      return super.onKeyDown(keyCode, event);
    }
}

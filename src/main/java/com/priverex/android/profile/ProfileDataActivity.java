/*
 * Builds one spinner per profile field from the current profile's otherInfo, using an empty
 * OtherInfo when it has none. Each list starts with "not specified", so that spinner position and
 * stored code line up. The save button reads every position back into a JSON body and posts it in
 * UpdateProfileDataAsyncTask. That task shows a progress dialog, then either shows the server's or
 * a generic error in a dialog, or sets RESULT_OK and finishes.
 */
package com.priverex.android.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.priverex.android.MyProfile;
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
 * Edits the "about", "about me", "looking for" and "likes" data of my profile and posts them
 * to UPDATE_PROFILE. The spinner position is the code sent in otherInfo (0 = not specified),
 * with the labels in the order AdvancedDetailsActivity gives them; height positions are
 * 140-214 cm.
 */
public class ProfileDataActivity extends TrackedActivity implements View.OnClickListener {

	/**
	 * Indexed by the target gender spinner position: 0 is man and 1 is woman, matching the adapter
	 * built in onCreate.
	 */
	private static final String[] GENDERS = { "M", "F" };
	/**
	 * Each label array lists the options that follow "not specified", so label i is shown at
	 * position i + 1 and sent as code i + 1; reordering an array changes the codes sent.
	 */
	private static final int[] EYES = { R.string.eyes_brown, R.string.eyes_black, R.string.eyes_blue,
			R.string.eyes_green, R.string.eyes_grey };
	private static final int[] HAIR = { R.string.hair_black, R.string.hair_brown, R.string.hair_blonde,
			R.string.hair_red, R.string.hair_white };
	private static final int[] FEELINGS = { R.string.feeling_boh, R.string.feeling_single, R.string.feeling_engaged,
			R.string.feeling_married, R.string.feeling_divorced, R.string.feeling_separated };
	private static final int[] LOOKING_FOR = { R.string.lookingfor_undefined, R.string.lookingfor_friendship,
			R.string.lookingfor_adventure, R.string.lookingfor_relationship, R.string.lookingfor_love };
	private static final int[] NO_WANT = { R.string.nowant_limits, R.string.nowant_fall_inlove,
			R.string.nowant_adventure };
	private static final int[] MAYBE = { R.string.maybe_nothing, R.string.maybe_friendship, R.string.maybe_date,
			R.string.maybe_escapade };
	private static final int[] BOOKS = { R.string.book_adventure, R.string.book_science_fiction,
			R.string.book_horror, R.string.book_romance, R.string.book_fantasy, R.string.book_erotic_literature,
			R.string.book_yellow_thriller };
	private static final int[] FILMS = { R.string.film_comedy, R.string.film_action_detective,
			R.string.film_adventure, R.string.film_sentimental_drama, R.string.film_noir_thriller,
			R.string.film_erotic, R.string.film_horror };
	private static final int[] FOOD = { R.string.food_italian, R.string.food_franch, R.string.food_chinese,
			R.string.food_japanese, R.string.food_mexican, R.string.food_thai };
	private static final int[] MUSIC = { R.string.music_pop, R.string.music_rock, R.string.music_classic,
			R.string.music_jazz, R.string.music_heavy_metal, R.string.music_electro_dance, R.string.music_black };

	private Spinner mTargetGenderSpinner;
	private Spinner mEyesColorSpinner;
	private Spinner mHairColorSpinner;
	private Spinner mHeightSpinner;
	private Spinner mMyStatusSpinner;
	private Spinner mLookingForSpinner;
	private Spinner mDontWantSpinner;
	private Spinner mWouldntRuleOutSpinner;
	private Spinner mBooksSpinner;
	private Spinner mFilmsSpinner;
	private Spinner mFoodSpinner;
	private Spinner mMusicSpinner;
	/**
	 * Set in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_form);
		Profile profile = MyProfile.getInstance().getProfile();
		Profile.OtherInfo info = profile.otherInfo != null ? profile.otherInfo : new Profile.OtherInfo();

		ArrayAdapter<String> genders = new ArrayAdapter<String>(this, R.layout.spinner_item);
		genders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genders.add(getString(R.string.man));
		genders.add(getString(R.string.woman));
		mTargetGenderSpinner = (Spinner) findViewById(R.id.targetGenderSpinner);
		mTargetGenderSpinner.setAdapter(genders);
		// "M" selects man; any other value, null included, selects woman.
		mTargetGenderSpinner.setSelection("M".equals(profile.targetGender) ? 0 : 1);

		// An empty label list yields an adapter holding only "not specified" at position 0; the
		// heights are appended after it.
		ArrayAdapter<String> heights = getAdapter(new int[0]);
		for (int i = Profile.MIN_HEIGHT; i < Profile.MAX_HEIGHT; i++) {
			heights.add(i + "");
		}
		mHeightSpinner = (Spinner) findViewById(R.id.height_spinner);
		mHeightSpinner.setAdapter(heights);
		// Selection and saving both use the offset 139, so position 1 stands for 140 cm. For
		// example, a stored 175 selects position 36 and saves back as 175, while 0 or 215 selects
		// "not specified".
		mHeightSpinner.setSelection(info.height >= 140 && info.height < 215 ? info.height - 139 : 0);

		mEyesColorSpinner = initSpinner(R.id.eyes_color_spinner, EYES, info.eyes);
		mHairColorSpinner = initSpinner(R.id.hair_color_spinner, HAIR, info.hair);
		mMyStatusSpinner = initSpinner(R.id.MyStatusSpinner, FEELINGS, info.feelings);
		mLookingForSpinner = initSpinner(R.id.LookingForSpinner, LOOKING_FOR, info.lookingfor);
		mDontWantSpinner = initSpinner(R.id.DontWantSpinner, NO_WANT, info.noWant);
		mWouldntRuleOutSpinner = initSpinner(R.id.WouldntRuleOutSpinner, MAYBE, info.maybe);
		mBooksSpinner = initSpinner(R.id.favourite_books_spinner, BOOKS, info.book);
		mFilmsSpinner = initSpinner(R.id.favourite_films_spinner, FILMS, info.film);
		mFoodSpinner = initSpinner(R.id.favourite_food_spinner, FOOD, info.food);
		mMusicSpinner = initSpinner(R.id.favourite_music_spinner, MUSIC, info.music);

		((Button) findViewById(R.id.updateProfileSaveBtn)).setOnClickListener(this);
	}

	private ArrayAdapter<String> getAdapter(int[] labels) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.not_specified));
		for (int label : labels) {
			adapter.add(getString(label));
		}
		return adapter;
	}

	private Spinner initSpinner(int id, int[] labels, int value) {
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setAdapter(getAdapter(labels));
		// Valid codes run from 0 to labels.length because of the leading "not specified". For
		// example, with the five EYES labels, 0 to 5 are kept, and 6 or -1 selects position 0.
		spinner.setSelection(value >= 0 && value <= labels.length ? value : 0);
		return spinner;
	}

	@Override
	public void onClick(View v) {
		// Position 0 is sent as height 0; any other position p is sent as p + 139.
		int height = mHeightSpinner.getSelectedItemPosition();
		try {
			JSONObject updatePost = new JSONObject()
					.put("absoluteProfileId", WebSettings.getWebSettings().absoluteProfileId)
					.put("targetGender", GENDERS[mTargetGenderSpinner.getSelectedItemPosition()])
					.put("otherInfo", new JSONObject()
							.put("lookingFor", mLookingForSpinner.getSelectedItemPosition())
							.put("feelings", mMyStatusSpinner.getSelectedItemPosition())
							.put("noWant", mDontWantSpinner.getSelectedItemPosition())
							.put("maybe", mWouldntRuleOutSpinner.getSelectedItemPosition())
							.put("eyes", mEyesColorSpinner.getSelectedItemPosition())
							.put("hair", mHairColorSpinner.getSelectedItemPosition())
							.put("height", height == 0 ? 0 : height + 139)
							.put("book", mBooksSpinner.getSelectedItemPosition())
							.put("film", mFilmsSpinner.getSelectedItemPosition())
							.put("food", mFoodSpinner.getSelectedItemPosition())
							.put("music", mMusicSpinner.getSelectedItemPosition()));
			// params[0] is the endpoint URL and params[1] is the JSON body.
			new UpdateProfileDataAsyncTask().execute(String.format("%s/UPDATE_PROFILE/",
					WebSettings.getWebSettings().baseUrl), updatePost.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class UpdateProfileDataAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			// An indeterminate dialog is shown on the UI thread before the post starts.
			mProgressDialog = ProgressDialog.show(ProfileDataActivity.this, getString(R.string.updating_profile),
					getString(R.string.please_wait), true);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Stays null on any exception, from building the request to reading the reply, and
			// onPostExecute treats null as failure.
			JSONObject result = null;
			try {
				SimpleHttpRequest request = new SimpleHttpRequest("POST", params[0], getApplicationContext());
				try {
					request.setPostBody(new StringEntity(params[1]));
					result = Requests.doRequestCatchingErrors(request, getApplicationContext());
				} finally {
					// Closed even when the request throws.
					request.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Skipped when the activity is already finishing.
			if (!isFinishing())
				mProgressDialog.dismiss();
			// Failure covers both no reply and a reply that Requests.checkForError does not rate
			// as NO_ERROR. The dialog shows the reply's "message" field when present, and a
			// generic text otherwise.
			if (result == null || Requests.checkForError(result) != Requests.NO_ERROR) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileDataActivity.this);
				builder.setMessage(result == null ? getString(R.string.failed_try_again_later)
						: result.optString("message", getString(R.string.failed_try_again_later)))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				// The dialog is only shown when the activity is not finishing, and the screen
				// stays open for another try.
				if (!isFinishing())
					builder.create().show();
				return;
			}
			// Only success returns RESULT_OK and closes the screen.
			setResult(RESULT_OK);
			finish();
		}
	}
}

/*
 * Collects and validates the sign-up fields, posts them as JSON on a background task, then logs in
 * with the same nickname and password. Control runs onClick, checkFields, RegistrationAsyncTask,
 * LoginTask, onLoginFinished, AdvancedDetailsActivity and finally onActivityResult. mPost carries
 * the sent fields to the login step, while mDeltaCoins and mMessageForUpdateStatus carry the bonus
 * and the message to the final result. Location picking goes to LocalizeActivity and returns
 * through onActivityResult into mMyLocation. A failed registration or login shows an alert and
 * leaves the form open for another try.
 */
package com.priverex.android.registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.priverex.android.LocationHolder;
import com.priverex.android.LoginTask;
import com.priverex.android.MainActivity;
import com.priverex.android.MyProfile;
import com.priverex.android.PreferencesConstants;
import com.priverex.android.PriveRexService;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.WebSettings;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new user's form. It registers the account (REGISTRATION), logs in with it, opens
 * AdvancedDetailsActivity and, however that returns, hands back 76 with the registration bonus.
 */
public class RegistrationFormActivity extends TrackedActivity implements View.OnClickListener,
		LoginTask.OnLoginFinishedListener {

	/**
	 * Request codes for startActivityForResult; they must stay distinct because onActivityResult
	 * tells the two child activities apart only by them.
	 */
	private final int LOCALIZE = 1;
	private final int ADVANCED_DETAILS = 2;
	/**
	 * Server codes indexed by spinner position: both spinners use getGenderAdapter, whose first
	 * item is man and second woman, so position 0 sends M and position 1 sends F. The adapter
	 * order and this array must change together.
	 */
	private static final String[] GENDERS = { "M", "F" };

	private EditText mNicknameEditText;
	private EditText mEmailEditText;
	private EditText mConfirmEmailEditText;
	private EditText mPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private Button mBirthdayButton;
	private Button mFromButton;
	private Spinner mGenderSpinner;
	private Spinner mTargetGenderSpinner;
	private CheckBox mAdultCheckBox;
	private ProgressDialog mProgressDialog;
	/**
	 * Stays null until a date is picked, and checkFields rejects null. Once set it holds local
	 * midnight of that day, because onDateSet clears the calendar first.
	 */
	private Calendar mBirthdate;
	/**
	 * Replaced by the instance built from LocalizeActivity's reply; checkFields requires its town
	 * to be non-empty.
	 */
	private MyLocation mMyLocation;
	/**
	 * Read from the launching intent and null when the extra is absent; JSONObject.put with a null
	 * value leaves that key out of the registration post.
	 */
	private String mFacebookToken;
	private String mFacebookUserId;
	/**
	 * Coin delta from the registration reply; it is handed back in onActivityResult once
	 * AdvancedDetailsActivity returns.
	 */
	private int mDeltaCoins;
	private String mMessageForUpdateStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_form);
		mFacebookToken = getIntent().getStringExtra("with_facebook_token");
		mFacebookUserId = getIntent().getStringExtra("with_facebook_user_id");
		mMyLocation = new MyLocation();

		mNicknameEditText = (EditText) findViewById(R.id.NicknameTextView);
		mEmailEditText = (EditText) findViewById(R.id.myemailTextView);
		mConfirmEmailEditText = (EditText) findViewById(R.id.myemailConfirmTextView);
		mPasswordEditText = (EditText) findViewById(R.id.myPasswordEditText);
		mConfirmPasswordEditText = (EditText) findViewById(R.id.ConfirmPasswordEditText);
		mAdultCheckBox = (CheckBox) findViewById(R.id.CheckBox01);
		mBirthdayButton = (Button) findViewById(R.id.BirthdayButton);
		mBirthdayButton.setOnClickListener(this);
		mFromButton = (Button) findViewById(R.id.fromBtn);
		mFromButton.setOnClickListener(this);
		((Button) findViewById(R.id.RegisterBtn)).setOnClickListener(this);

		mGenderSpinner = (Spinner) findViewById(R.id.IamSpinner);
		mGenderSpinner.setAdapter(getGenderAdapter());
		mTargetGenderSpinner = (Spinner) findViewById(R.id.targetGenderSpinner);
		mTargetGenderSpinner.setAdapter(getGenderAdapter());
		// Position 1 is the second adapter item, woman, so the target gender defaults to F while
		// the user's own gender keeps position 0, M.
		mTargetGenderSpinner.setSelection(1);
	}

	private ArrayAdapter<String> getGenderAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.man));
		adapter.add(getString(R.string.woman));
		return adapter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BirthdayButton:
			// The picker opens on the date already chosen, or on today when none has been picked.
			Calendar c = mBirthdate != null ? mBirthdate : Calendar.getInstance();
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mBirthdate = Calendar.getInstance();
					// clear zeroes the time fields, so the birthdate is midnight and the later
					// format strings give a 00:00:00 time.
					mBirthdate.clear();
					mBirthdate.set(year, monthOfYear, dayOfMonth);
					mBirthdayButton.setText(DateFormat.getDateFormat(RegistrationFormActivity.this).format(mBirthdate.getTime()));
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.fromBtn:
			Intent intent = new Intent(this, LocalizeActivity.class);
			// The current choice goes along so LocalizeActivity can start from it; the reply is
			// read in onActivityResult under LOCALIZE.
			mMyLocation.putInIntent(intent);
			startActivityForResult(intent, LOCALIZE);
			break;
		case R.id.RegisterBtn:
			// checkFields returns a string resource id or 0, so the post is built and sent only
			// when every check passed.
			int alert = checkFields();
			if (alert != 0)
				showAlert(getString(alert));
			else
				new RegistrationAsyncTask().execute(getRegistrationPost());
			break;
		default:
			break;
		}
	}

	/**
	 * @return the id of the alert for the first wrong field, 0 when all are right
	 */
	private int checkFields() {
		// The cutoff is now minus 18 years, time of day included. On the 18th birthday the chosen
		// date is midnight, earlier than the cutoff, so after is false and the user passes; a
		// birthday one day later falls after the cutoff and is refused.
		Calendar adult = Calendar.getInstance();
		adult.add(Calendar.YEAR, -18);
		String email = mEmailEditText.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();
		// The checks run in this order and the first failure wins, so a form with both an empty
		// nickname and a bad email reports only the nickname.
		if (mNicknameEditText.getText().toString().trim().equals(""))
			return R.string.alert_insert_valid_nickname;
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			return R.string.alert_inser_valid_mail;
		// Emails are compared after trimming both sides; the passwords below are compared exactly
		// as typed, spaces included.
		if (!email.equals(mConfirmEmailEditText.getText().toString().trim()))
			return R.string.alert_mail_not_equal;
		if (password.equals(""))
			return R.string.alert_registration_pwd_empty;
		if (!password.equals(mConfirmPasswordEditText.getText().toString()))
			return R.string.alert_password_not_equal;
		// A missing date, an age under 18 or an unticked adult box all give the same under-age
		// alert.
		if (mBirthdate == null || mBirthdate.after(adult) || !mAdultCheckBox.isChecked())
			return R.string.alert_registration_not_allowed_user_under_age;
		if (mMyLocation.town == null || mMyLocation.town.equals(""))
			return R.string.alert_town;
		return 0;
	}

	private JSONObject getRegistrationPost() {
		// Takes the last known location from LocationHolder for the lastLocation block.
		Location location = LocationHolder.getInstance(this).location;
		JSONObject registerPost = new JSONObject();
		try {
			// Nickname and email are trimmed as in checkFields, while the password is sent as
			// typed. The birthdate uses %tF and %tT around the literal letters T and Z, which
			// gives yyyy-MM-ddTHH:mm:ssZ with a 00:00:00 time. Locale.US fixes a dot as the
			// decimal separator, and the coordinates are rounded to six decimals.
			registerPost.put("nickname", mNicknameEditText.getText().toString().trim())
					.put("password", mPasswordEditText.getText().toString())
					.put("email", mEmailEditText.getText().toString().trim())
					.put("gender", GENDERS[mGenderSpinner.getSelectedItemPosition()])
					.put("targetGender", GENDERS[mTargetGenderSpinner.getSelectedItemPosition()])
					.put("birthdate", String.format(Locale.US, "%1$tFT%1$tTZ", mBirthdate))
					.put("city", mMyLocation.town)
					.put("country", mMyLocation.country)
					.put("countryCode", mMyLocation.countryCode)
					.put("locationId", mMyLocation.locationId)
					.put("lastLocation", new JSONObject()
							.put("lat", String.format(Locale.US, "%.6f", location.getLatitude()))
							.put("alt", "0.000000")
							.put("lon", String.format(Locale.US, "%.6f", location.getLongitude()))
							.put("radius", "80.000000"))
					.put("facebookToken", mFacebookToken)
					.put("facebookUserId", mFacebookUserId);
		} catch (JSONException e) {
			// On a JSONException the object built so far is still returned and sent.
			e.printStackTrace();
		}
		return registerPost;
	}

	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// No dialog is created once the activity is finishing, since it would have no window to
		// attach to.
		if (!isFinishing())
			builder.create().show();
	}

	/**
	 * Runs the REGISTRATION request off the main thread; onPreExecute and onPostExecute run on the
	 * main thread and drive the progress dialog and the login step.
	 */
	private class RegistrationAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {

		/**
		 * Kept from doInBackground so onPostExecute logs in with exactly the nickname and password
		 * that were registered.
		 */
		private JSONObject mPost;

		@Override
		protected void onPreExecute() {
			// The dialog stays null when the activity is already finishing, which is why both
			// dismiss sites check it.
			if (!isFinishing())
				mProgressDialog = ProgressDialog.show(RegistrationFormActivity.this, getString(R.string.register),
						getString(R.string.please_wait), true);
		}

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			mPost = params[0];
			return Requests.doREGISTRATIONRequest(mPost, getApplicationContext());
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null && !isFinishing())
				mProgressDialog.dismiss();
			// Null means the request failed. Any positive status is an error shown with its
			// message, while a missing status (-1), 0 or a negative value counts as success.
			if (result == null) {
				showAlert(getString(R.string.failed_try_again_later));
			} else if (result.optInt("status", -1) > 0) {
				showAlert(result.optString("message", getString(R.string.failed_try_again_later)));
			} else {
				JSONObject linkLayer = result.optJSONObject("linkLayer");
				// The bonus is read only when linkLayer.coin exists; otherwise mDeltaCoins keeps
				// its previous value, 0 on a fresh activity.
				if (linkLayer != null && linkLayer.optJSONObject("coin") != null)
					mDeltaCoins = linkLayer.optJSONObject("coin").optInt("delta", 0);
				Utils.showCustomizedToast(RegistrationFormActivity.this, getString(R.string.registered_with_success),
						Toast.LENGTH_SHORT);
				// A second progress dialog covers the login, and onLoginFinished dismisses it.
				if (!isFinishing())
					mProgressDialog = ProgressDialog.show(RegistrationFormActivity.this, getString(R.string.login),
							getString(R.string.please_wait), true);
				// This activity is both the context and the listener, so LoginTask reports back
				// through onLoginFinished.
				new LoginTask(RegistrationFormActivity.this, RegistrationFormActivity.this).execute(
						mPost.optString("nickname"), mPost.optString("password"));
			}
		}
	}

	@Override
	public void onLoginFinished(int deltaCoins, String messageForUpdateStatus) {
		if (mProgressDialog != null && !isFinishing())
			mProgressDialog.dismiss();
		// A null profile id after the login is treated as a failed login: the alert shows and
		// nothing is stored.
		if (WebSettings.getWebSettings().absoluteProfileId == null) {
			showAlert(getString(R.string.failed_try_again_later));
			return;
		}
		mMessageForUpdateStatus = messageForUpdateStatus;
		String nickname = mNicknameEditText.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();
		MyProfile profile = MyProfile.getInstance();
		// Saves the credentials under LOGIN and PASSWORD, copies the profile's sound setting and
		// asks for the tutorial. commit writes synchronously, before the next screen starts.
		SharedPreferences.Editor editor = getSharedPreferences("FlirtMapPref", 0).edit();
		editor.putString("LOGIN", nickname);
		editor.putString("PASSWORD", password);
		editor.putBoolean("SOUND", profile.mSounds);
		editor.putBoolean(PreferencesConstants.SHOW_TUTORIAL, true);
		editor.commit();
		// When the profile has push enabled, the background service gets the command to enable
		// notifications.
		if (profile.mPush) {
			Intent service = new Intent(getApplicationContext(), PriveRexService.class);
			service.putExtra(PriveRexService.SERVICE_COMMAND, PriveRexService.ENABLE_NOTIFICATION_ID);
			startService(service);
		}

		Location location = LocationHolder.getInstance(this).location;
		// Passes the same values as the registration post, all as strings with locationId
		// converted, plus two fixed false flags. The activity is started for a result so that its
		// return closes this form.
		Intent i = new Intent(this, AdvancedDetailsActivity.class);
		i.putExtra("city", mMyLocation.town);
		i.putExtra("password", password);
		i.putExtra("targetGender", GENDERS[mTargetGenderSpinner.getSelectedItemPosition()]);
		i.putExtra("email", mEmailEditText.getText().toString().trim());
		i.putExtra("lat", String.format(Locale.US, "%.6f", location.getLatitude()));
		i.putExtra("alt", "0.000000");
		i.putExtra("lon", String.format(Locale.US, "%.6f", location.getLongitude()));
		i.putExtra("radius", "80.000000");
		i.putExtra("birthdate", String.format(Locale.US, "%1$tFT%1$tTZ", mBirthdate));
		i.putExtra("countryCode", mMyLocation.countryCode);
		i.putExtra("gender", GENDERS[mGenderSpinner.getSelectedItemPosition()]);
		i.putExtra("nickname", nickname);
		i.putExtra("country", mMyLocation.country);
		i.putExtra("affinityChat", "false");
		i.putExtra("isProfileImageValid", "false");
		i.putExtra("locationId", String.valueOf(mMyLocation.locationId));
		startActivityForResult(i, ADVANCED_DETAILS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LOCALIZE:
			// A cancelled or empty reply keeps the previous location and button text.
			if (resultCode == RESULT_OK && data != null) {
				mMyLocation = new MyLocation(data);
				mFromButton.setText(mMyLocation.toString());
			}
			break;
		case ADVANCED_DETAILS:
			// the account exists and is logged in, whether the details were saved, skipped or left with back
			Intent i = new Intent();
			i.putExtra("deltaCoinsFromRegistration", mDeltaCoins);
			i.putExtra("updateStatusAlert", mMessageForUpdateStatus);
			// Returned for every result code of AdvancedDetailsActivity, and finish follows so the
			// form is not shown again.
			setResult(76, i);
			MainActivity.fromOnCreate = true;
			finish();
			break;
		default:
			break;
		}
	}
}

/*
 * Lets the user change the account email and password. The fields start from the in-memory
 * profile, onClick validates them and builds a JSON body with the profile id, and
 * UpdateProfileAsyncTask posts it off the main thread. On success the task writes the sent values
 * back into the profile and the stored PASSWORD, then sets the result and finishes. Any failure
 * shows an alert and leaves the form open.
 */
package com.priverex.android.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
 * Edits the account data (email, password) through UPDATE_PROFILE. Returns 6 once saved.
 */
public class UpdateProfileFormActivity extends TrackedActivity implements View.OnClickListener {

	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private EditText mRepeatPasswordEditText;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_data_form);
		Profile profile = MyProfile.getInstance().getProfile();

		mEmailEditText = (EditText) findViewById(R.id.myemailTextView);
		mEmailEditText.setText(profile.email);
		mPasswordEditText = (EditText) findViewById(R.id.myPasswordEditText);
		// Both password fields start with the current password, so saving a new email alone passes
		// the equality check.
		mPasswordEditText.setText(profile.password);
		mRepeatPasswordEditText = (EditText) findViewById(R.id.myRepeatPasswordEditText);
		mRepeatPasswordEditText.setText(profile.password);
		((Button) findViewById(R.id.updateProfileSaveBtn)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String email = mEmailEditText.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();
		// The checks run in this order: email, empty password, then mismatch, and only the first
		// failure is shown. The email is trimmed, but the password is not.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showAlert(getString(R.string.alert_inser_valid_mail));
		} else if (password.equals("")) {
			showAlert(getString(R.string.alert_password_empty));
		} else if (!password.equals(mRepeatPasswordEditText.getText().toString())) {
			showAlert(getString(R.string.alert_password_not_equal));
		} else {
			try {
				JSONObject updatePost = new JSONObject()
						.put("absoluteProfileId", WebSettings.getWebSettings().absoluteProfileId)
						.put("email", email)
						.put("password", password);
				// Posts to baseUrl followed by /UPDATE_PROFILE/. The email and password ride along
				// as the third and fourth params, so the task applies exactly what was sent even
				// if the fields change meanwhile.
				new UpdateProfileAsyncTask().execute(String.format("%s/UPDATE_PROFILE/",
						WebSettings.getWebSettings().baseUrl), updatePost.toString(), email, password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		if (!isFinishing())
			builder.create().show();
	}

	/**
	 * params: URL, body, the new email and the new password.
	 */
	private class UpdateProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {

		private String mEmail;
		private String mPassword;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(UpdateProfileFormActivity.this, getString(R.string.updating_profile),
					getString(R.string.please_wait), true);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			// Saved into the task fields before the request runs, for onPostExecute to use.
			mEmail = params[2];
			mPassword = params[3];
			try {
				SimpleHttpRequest request = new SimpleHttpRequest("POST", params[0], getApplicationContext());
				// The inner finally closes the request whether setting the body or the call fails.
				// The outer catch turns any exception into a null result, which onPostExecute
				// reports with the generic failure text.
				try {
					request.setPostBody(new StringEntity(params[1]));
					result = Requests.doRequestCatchingErrors(request, getApplicationContext());
				} finally {
					request.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (!isFinishing())
				mProgressDialog.dismiss();
			// A reply whose error check fails shows its own message, falling back to the generic
			// text when it has none.
			if (result == null || Requests.checkForError(result) != Requests.NO_ERROR) {
				showAlert(result == null ? getString(R.string.failed_try_again_later)
						: result.optString("message", getString(R.string.failed_try_again_later)));
				return;
			}
			Profile profile = MyProfile.getInstance().getProfile();
			// Only the password is written to the preferences; the new email is kept in the
			// in-memory profile.
			profile.email = mEmail;
			profile.password = mPassword;
			getSharedPreferences("FlirtMapPref", 0).edit().putString("PASSWORD", mPassword).commit();
			setResult(6);
			finish();
		}
	}
}

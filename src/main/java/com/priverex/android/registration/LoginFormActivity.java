/*
 * Runs the login screen. Login runs the login request and caches coin, offer and abuse-type data
 * as serialized files. checkLoginResults then shows an error dialog, or stores the session in
 * WebSettings and the credentials in preferences, caches the data again and starts a profile
 * refresh. The refresh saves the sound setting, may start the notification service, and then
 * afterAll finishes with result code 76. These steps run in that fixed order, with mProgressDialog
 * reused by both tasks.
 */
package com.priverex.android.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priverex.android.AbuseTypes;
import com.priverex.android.PriveRexService;
import com.priverex.android.MainActivity;
import com.priverex.android.MyProfile;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.WebActivity;
import com.priverex.android.WebSettings;
import com.priverex.android.bundle.BundleCoins;
import com.priverex.android.bundle.BundleCommOffer;
import com.google.android.c2dm.C2DMessaging;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginFormActivity extends Activity implements View.OnClickListener, TextWatcher {

	private EditText mLoginEditText;
	private EditText mPasswordEditText;
	private Button mLoginButton;
	private TextView mForgotPwd;
	private ProgressDialog mProgressDialog;
	private SharedPreferences mPreferences;
	/**
	 * Only ever set to 0, so the "deltaCoins" extra returned by afterAll is 0.
	 */
	private int mDeltaCoins;
	/**
	 * Filled from linkLayer.updateStatusRequestText on success, and stays null when that key is
	 * absent. Returned as "updateStatusAlert".
	 */
	private String mMessageForUpdateStatus;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_form);
		mDeltaCoins = 0;
		mLoginButton = (Button) findViewById(R.id.LoginButton);
		mLoginButton.setOnClickListener(this);
		// Stays unclickable until onTextChanged sees both fields non-empty.
		mLoginButton.setClickable(false);
		mLoginEditText = (EditText) findViewById(R.id.LoginEditView01);
		mLoginEditText.setText("");
		mLoginEditText.addTextChangedListener(this);
		mPasswordEditText = (EditText) findViewById(R.id.LoginEditView02);
		mPasswordEditText.setText("");
		mPasswordEditText.addTextChangedListener(this);
		mForgotPwd = (TextView) findViewById(R.id.ForgotPwdTextView);
		mForgotPwd.setOnClickListener(this);
		mForgotPwd.requestFocus();
		mForgotPwd.setInputType(0);
		// Mode 0 is MODE_PRIVATE. This file holds the LOGIN, PASSWORD and SOUND keys written
		// below.
		mPreferences = getSharedPreferences("FlirtMapPref", 0);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.LoginButton:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mLoginEditText.getWindowToken(), 0);
			// The login name and password become params[0] and params[1] of doInBackground.
			new LoginAsyncTask()
					.execute(new String[] { mLoginEditText.getText().toString(), mPasswordEditText.getText().toString() });
			break;
		case R.id.ForgotPwdTextView:
			WebSettings s = WebSettings.getWebSettings();
			// Opens password recovery in WebActivity, passing the device id and language from
			// WebSettings.
			String url = String.format("http://www.dating-service.example/recover_pwd?deviceId=%s&lang=%s", s.deviceID,
					s.language);
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("URL_PARAMETER", url);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * A null result shows a generic failure message. A positive "status" shows the server's
	 * "message", and if that is missing the "!!!ERROR!!!" default. A missing status reads as -1,
	 * so it counts as success. For example {"status":2,"message":"x"} shows "x", while
	 * {"status":0} goes on to store the session.
	 */
	private void checkLoginResults(JSONObject result) {
		String message = "!!!ERROR!!!";
		boolean error = false;
		if (result == null) {
			message = getString(R.string.failed_try_again_later);
			error = true;
		} else if (result.optInt("status", -1) > 0) {
			message = result.optString("message", message);
			error = true;
		}

		if (error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SoundsPlayer.getInstance(LoginFormActivity.this).play(R.raw.click_ok, LoginFormActivity.this);
					dialog.dismiss();
				}
			});
			SoundsPlayer.getInstance(this).play(R.raw.dialog_popup, LoginFormActivity.this);
			if (!isFinishing()) {
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			try {
				WebSettings settings = WebSettings.getWebSettings();
				// Failures here are only printed, so a response without linkLayer still goes on to
				// caching and the profile refresh.
				JSONObject j = result.getJSONObject("linkLayer");
				settings.absoluteProfileId = j.getString("absoluteProfileId");
				settings.token = j.getString("token");
				settings.targetGender = j.getString("targetGender");
				mMessageForUpdateStatus = j.optString("updateStatusRequestText", null);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("LOGIN", mLoginEditText.getText().toString());
				editor.putString("PASSWORD", mPasswordEditText.getText().toString());
				editor.commit();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				BundleCoins bc;

				bc = new BundleCoins(result.getJSONArray("coins"));
				String path;
				// Falls back to the external cache dir when getCacheDir() returns null.
				if (getCacheDir() != null) {
					path = getCacheDir().getAbsolutePath();
				} else {
					path = Utils.getExternalCacheDirWithReflection(this).getAbsolutePath();
				}
				File f = new File(path, "coins.ser");
				// coins.ser is written only when absent. commOffer.ser below is deleted and
				// rewritten every time, so it replaces the copy the login task may have just
				// written.
				if (!f.exists()) {
					FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
					try {
						ObjectOutputStream out = new ObjectOutputStream(fos);
						out.writeObject(bc);
						Checks.GeneralLog("WRITE", "coins.ser");
						out.close();
					} finally {
						fos.close();
					}
				}

				BundleCommOffer bco = new BundleCommOffer(result.getJSONArray("commOffer"));
				File f1 = new File(path, "commOffer.ser");
				if (f1.exists()) {
					f1.delete();
				}
				FileOutputStream fos1 = new FileOutputStream(f1.getAbsolutePath());
				try {
					ObjectOutputStream out1 = new ObjectOutputStream(fos1);
					out1.writeObject(bco);
					Checks.GeneralLog("WRITE task", "commOffer.ser");
					out1.close();
				} finally {
					fos1.close();
				}

				AbuseTypes at = new AbuseTypes(result.getJSONArray("abuseTypes"));
				// This path uses getCacheDir() directly. If that is null, the NullPointerException
				// is caught below and login still continues.
				File f2 = new File(getCacheDir().getAbsolutePath(), "abusetype.ser");
				if (!f2.exists()) {
					FileOutputStream fos2 = new FileOutputStream(f2.getAbsolutePath());
					try {
						ObjectOutputStream out2 = new ObjectOutputStream(fos2);
						out2.writeObject(at);
						Checks.GeneralLog("WRITE task", "abusetype.ser");
						out2.close();
					} finally {
						fos2.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			new RefrehProfileAsyncTask().execute((Void[]) null);
		}
	}

	private class LoginAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			Context context = LoginFormActivity.this;
			Resources res = context.getResources();
			if (!isFinishing()) {
				// An indeterminate dialog. The same field is later replaced by the refresh task's
				// dialog.
				mProgressDialog = ProgressDialog.show(context, res.getString(R.string.login),
						res.getString(R.string.please_wait), true);
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			try {
				// If the request returns null, the first getJSONArray throws. The catch then
				// returns null, and checkLoginResults shows the failure dialog. A caching failure
				// after a good response still returns that response.
				result = Requests.doLOGIN_EXTRequest(params[0], params[1], LoginFormActivity.this);
				String path;
				if (getCacheDir() != null) {
					path = getCacheDir().getAbsolutePath();
				} else {
					path = Utils.getExternalCacheDirWithReflection(LoginFormActivity.this).getAbsolutePath();
				}
				BundleCoins bc = new BundleCoins(result.getJSONArray("coins"));
				File f = new File(path, "coins.ser");
				if (!f.exists()) {
					FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
					try {
						ObjectOutputStream out = new ObjectOutputStream(fos);
						out.writeObject(bc);
						Checks.GeneralLog("WRITE task", "coins.ser");
						out.close();
					} finally {
						fos.close();
					}
				}
				BundleCommOffer bco = new BundleCommOffer(result.getJSONArray("commOffer"));
				File f1 = new File(path, "commOffer.ser");
				if (!f1.exists()) {
					FileOutputStream fos1 = new FileOutputStream(f1.getAbsolutePath());
					try {
						ObjectOutputStream out1 = new ObjectOutputStream(fos1);
						out1.writeObject(bco);
						Checks.GeneralLog("WRITE task", "commOffer.ser");
						out1.close();
					} finally {
						fos1.close();
					}
				}
				AbuseTypes at = new AbuseTypes(result.getJSONArray("abuseTypes"));
				File f2 = new File(getCacheDir().getAbsolutePath(), "abusetype.ser");
				if (!f2.exists()) {
					FileOutputStream fos2 = new FileOutputStream(f2.getAbsolutePath());
					try {
						ObjectOutputStream out2 = new ObjectOutputStream(fos2);
						out2.writeObject(at);
						Checks.GeneralLog("WRITE task", "abusetype.ser");
						out2.close();
					} finally {
						fos2.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			checkLoginResults(result);
			// Registration runs after every login attempt, failed or not, and only on API level 8
			// and above.
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				C2DMessaging.register(LoginFormActivity.this, "push-sender@mail.example");
			}
		}
	}

	private class RefrehProfileAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Context context = LoginFormActivity.this;
			Resources res = context.getResources();
			if (!isFinishing()) {
				mProgressDialog = ProgressDialog.show(context, res.getString(R.string.refreshing_profile),
						res.getString(R.string.please_wait), true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are only printed, and onPostExecute still reads the MyProfile singleton
				// and finishes.
				Requests.doREFRESH_PROFILERequest(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			MyProfile profile = MyProfile.getInstance();
			// Saves the profile's sound flag. When push is on, starts the service with its
			// enable-notification command.
			editor.putBoolean("SOUND", profile.mSounds);
			editor.commit();
			if (profile.mPush) {
				Intent service = new Intent(getApplicationContext(), PriveRexService.class);
				service.putExtra(PriveRexService.SERVICE_COMMAND, PriveRexService.ENABLE_NOTIFICATION_ID);
				startService(service);
			}
			afterAll();
		}
	}

	private void afterAll() {
		Intent i = new Intent();
		i.putExtra("deltaCoins", mDeltaCoins);
		i.putExtra("updateStatusAlert", mMessageForUpdateStatus);
		// Result code 76 carries the two extras to the caller. MainActivity.fromOnCreate is set
		// before finishing.
		setResult(76, i);
		MainActivity.fromOnCreate = true;
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both fields share this watcher, so both texts are re-checked whichever one changed.
		if (!mLoginEditText.getText().toString().equals("") && !mPasswordEditText.getText().toString().equals("")) {
			mLoginButton.setClickable(true);
		} else {
			mLoginButton.setClickable(false);
		}
	}
}

/*
 * Provides a settings screen where the user changes the affinityChat, sound, notification and tips
 * options, opens a web page for managing notifications, saves the profile or deletes the account.
 * Ticking a checkbox writes most choices straight into the "FlirtMapPref" SharedPreferences file,
 * while Save posts the whole profile to the server. On creation, a background lookup turns the
 * current coordinates into a town and location id in mMyLocation, which update() later copies into
 * that post. A save chains three AsyncTasks: the profile POST, a preference refresh and a profile
 * refresh. The chain ends in a confirmation dialog that finishes the activity.
 */
package com.priverex.android.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.priverex.android.PriveRexService;
import com.priverex.android.LocationHolder;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.WebActivity;
import com.priverex.android.WebSettings;
import com.priverex.android.notifications.Notifier;
import com.priverex.android.registration.MyLocation;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends TrackedActivity implements
		View.OnClickListener {
	private Button mManageNotificationButton;

	private Button mDeleteAccountButton;

	private Button mSaveButton;

	/**
	 * Holds the latest profile save task; each press of Save replaces it with a new task.
	 */
	private UpdateProfileAsyncTask mUpdateProfileAsyncTask;

	/**
	 * Its checked state is sent as the affinityChat field when the profile is saved.
	 */
	private CheckBox mCheckNoTarget;

	private CheckBox mCheckNotif;

	private MyProfile mMyProfile;

	/**
	 * Filled in by getMyLocation's background task when the server answers; update() reads town
	 * and locationId from it, so a save made before that answer carries the values the MyLocation
	 * constructor left.
	 */
	private MyLocation mMyLocation;

	private WebSettings mSettings;

	/**
	 * Shown while the location lookup runs and dismissed in that task's onPostExecute.
	 */
	private ProgressDialog mProgressDialog;

	private CheckBox mCheckSound;

	/**
	 * Set to true by clicks on the affinityChat, notification and sound checkboxes, and cleared in
	 * onCreate.
	 */
	private boolean profilePreferencesChanged;

	private boolean mAffinityChat;
	
	private CheckBox mEnableTips;
	
	/**
	 * Set to true only by the tips checkbox.
	 */
	private boolean tipsPreferencesChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMyProfile = MyProfile.getInstance();
		mMyLocation = new MyLocation();
		mSettings = WebSettings.getWebSettings();
		// The lookup starts before setContentView, because AsyncTask.execute runs onPreExecute on
		// this thread. The progress dialog therefore appears at once, and the result arrives later
		// on the UI thread.
		getMyLocation();
		initComponents();

		profilePreferencesChanged = false;
		tipsPreferencesChanged = false;
	}

	private void initComponents() {
		setContentView(R.layout.update_settings_form);

		mManageNotificationButton = (Button) findViewById(R.id.manageNotificationBtn);
		mManageNotificationButton.setOnClickListener(this);

		mDeleteAccountButton = (Button) findViewById(R.id.deleteAccountBtn);
		mDeleteAccountButton.setOnClickListener(this);

		mSaveButton = (Button) findViewById(R.id.SaveBtn);
		mSaveButton.setOnClickListener(this);

		mCheckNoTarget = (CheckBox) this
				.findViewById(R.id.blockMessageCheckBox);
		mAffinityChat = MyProfile.getInstance().getProfile().affinityChat;
		// The checkbox starts from the stored profile's affinityChat value, and mAffinityChat
		// keeps that starting value.
		mCheckNoTarget.setChecked(mMyProfile.getProfile().affinityChat);
		mCheckNoTarget.setOnClickListener(this);

		mCheckSound = (CheckBox) this.findViewById(R.id.SoundEffectCheckBox);
		// The sound and notification boxes are seeded from MyProfile's mSounds and mPush flags,
		// not from SharedPreferences.
		mCheckSound.setChecked(mMyProfile.mSounds);
		mCheckSound.setOnClickListener(this);

		mCheckNotif = (CheckBox) this
				.findViewById(R.id.sendMeNotificationCheckBox);
		mCheckNotif.setChecked(mMyProfile.mPush);
		mCheckNotif.setOnClickListener(this);
		
		mEnableTips = (CheckBox) this.findViewById(R.id.ShowTipsCheckBox);
		SharedPreferences prefs = this.getSharedPreferences("FlirtMapPref",	Context.MODE_PRIVATE);
		// The key is "TIPS" followed by the profile's absoluteProfileId, so each profile on the
		// device keeps its own tips setting; for id 42 the key is "TIPS42". If nothing has been
		// stored, the default is true, so tips are shown.
		boolean enableTips  = prefs.getBoolean(String.format("%s%s", "TIPS",mMyProfile.getProfile().absoluteProfileId), true);
		 
		mEnableTips.setChecked(enableTips );
		mEnableTips.setOnClickListener(this);
	}

	/**
	 * A CompoundButton toggles before it calls this listener, so every checkbox case below reads
	 * the new checked state.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.blockMessageCheckBox:
			profilePreferencesChanged = true;
			break;
		case R.id.sendMeNotificationCheckBox:
			profilePreferencesChanged = true;
			// The notification choice is stored under "NOTIFICATION", and PriveRexService receives
			// an enable or disable command through its SERVICE_COMMAND extra. startService
			// delivers the command and starts the service first if it is not already running.
			SharedPreferences prefs = getSharedPreferences("FlirtMapPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			CheckBox cb = (CheckBox) findViewById(R.id.sendMeNotificationCheckBox);
			editor.putBoolean("NOTIFICATION", cb.isChecked());
			editor.commit();
			if (cb.isChecked()) {

				Intent intent = new Intent(getApplicationContext(),
						PriveRexService.class);
				intent.putExtra(PriveRexService.SERVICE_COMMAND, PriveRexService.ENABLE_NOTIFICATION_ID);
				startService(intent);
						    
			} else {

				Intent intent = new Intent(getApplicationContext(),
						PriveRexService.class);
				intent.putExtra(PriveRexService.SERVICE_COMMAND, PriveRexService.DISABLE_NOTIFICATION_ID);
				startService(intent);
			}

			break;
		case R.id.SoundEffectCheckBox:

			// Sound is stored locally under "SOUND"; the server gets the same value only on save,
			// through RefreshPreferenceAsyncTask.
			prefs = getSharedPreferences("FlirtMapPref",
					Context.MODE_PRIVATE);
			editor = prefs.edit();

			editor.putBoolean("SOUND", mCheckSound.isChecked());
			editor.commit();
			profilePreferencesChanged = true;
			break;
			
		case R.id.ShowTipsCheckBox:
			tipsPreferencesChanged = true;
			prefs = getSharedPreferences("FlirtMapPref",	Context.MODE_PRIVATE);
			editor = prefs.edit();
			// The same per-profile key is built here as in initComponents, so the two stay in
			// step.
			editor.putBoolean(String.format("%s%s", "TIPS",mMyProfile.getProfile().absoluteProfileId)
					, mEnableTips.isChecked());
			editor.commit();
			break;
		case R.id.manageNotificationBtn:

			WebSettings settings = WebSettings.getWebSettings();
			// The session token and language come from WebSettings as query parameters, and the
			// page opens in WebActivity through the "URL_PARAMETER" extra.
			final String url = String
					.format(
							"https://www.portal.example/home/index_ext?token=%s&language=%s",
							settings.token, settings.language);

			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("URL_PARAMETER", url);
			startActivity(intent);
			break;
		case R.id.SaveBtn:
			update();

			break;
		case R.id.deleteAccountBtn:
			// Only the Yes button calls deleteProfile; each button plays its own click sound
			// before the dialog closes.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage(
							getResources().getString(
									R.string.alert_delete_profile))
					.setPositiveButton(
							getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {

									SoundsPlayer
											.getInstance(SettingsActivity.this)
											.play(R.raw.click_ok,
													SettingsActivity.this);

									deleteProfile();
									dialog.cancel();
								}
							})
					.setNegativeButton(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {

									SoundsPlayer
											.getInstance(SettingsActivity.this)
											.play(R.raw.click_generic,
													SettingsActivity.this);

									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();

			SoundsPlayer.getInstance(this).play(R.raw.dialog_popup, this);

			// Showing a dialog for an activity that is already finishing can fail because its
			// window is going away, so the dialog is shown only while the activity is alive.
			if (!isFinishing()) {
				alert.show();
			}
			break;

		}
	}

	private void updateSettings() {

		// Called only from UpdateProfileAsyncTask.onPostExecute, after the server has accepted the
		// profile.
		new RefreshPreferenceAsyncTask().execute(new Void[] { null });

	}

	private void deleteProfile() {

		try {

			// The unsubscription request is made directly from the dialog's click handler, not
			// from a background task. Local cleanup and finish() run only if it returns without
			// throwing.
			Requests.doUNSUBSCRIPTIONRequest(getApplicationContext());

			// cancellazione di tutte le notifiche
			Notifier.getInstance(getApplicationContext())
					.cancellAllNotification();
			Utils.doClientLogout(this);
			
			MyProfile.resetProfile();
			ProfilesHolder.getInstance().reset();
			
			finish();
			
		} catch (MalformedURLException e) {
			// A MalformedURLException is only printed; unlike other failures it shows no warning
			// dialog, and the activity stays open.
			e.printStackTrace();
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.failed_try_again_later));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			if (!isFinishing()) {
				builder.show();
			}
		}

	}

	private void update() {

		// Every field except affinityChat comes from the stored profile, and the location fields
		// come from LocationHolder and mMyLocation; the other checkboxes are not part of this
		// body.
		Profile myProfile = MyProfile.getInstance().getProfile();
		Location mLocation = LocationHolder.getInstance(this).location;

		// target the opposite gender, "M" unless the profile is male
		String target = "M";
		if (myProfile.gender != null && myProfile.gender.equals("M")) {
			target = "F";
		}

		try {
			// The birthdate is written as yyyy-MM-dd, then "T", then HH:mm:ss, with a literal "Z"
			// appended. Latitude and longitude use six decimals with Locale.US, so a latitude of
			// 45.4642 becomes "45.464200" with a dot as the separator on any device locale. alt
			// and radius are fixed strings.
			JSONObject registerPost = new JSONObject()
					.put("city", mMyLocation.town).put("password",
							myProfile.password).put("targetGender", target)
					.put("birthdate",
							String.format("%1$tFT%1$tTZ", myProfile.birthdate))
					.put("countryCode", myProfile.countryCode).put("gender",
							myProfile.gender).put("nickname", myProfile.nickname).put(
							"country", myProfile.country).put("email",
							myProfile.email).put("locationId",
							mMyLocation.locationId).put("absoluteProfileId",
							myProfile.absoluteProfileId).put(
							"lastLocation",
							new JSONObject().put("lat",
									String.format(Locale.US, "%.6f",
											mLocation.getLatitude())).put(
									"alt", "0.000000").put("lon",
									String.format(Locale.US, "%.6f",
											mLocation.getLongitude())).put(
									"radius", "80.000000")).put("affinityChat",
							mCheckNoTarget.isChecked()).put(
							"isProfileImageValid",
							mMyProfile.getProfile().isProfileImageValid).put(
							"otherInfo",
							new JSONObject().put("lookingFor",
									myProfile.otherInfo.lookingfor).put(
									"feelings", myProfile.otherInfo.feelings)
									.put("noWant", myProfile.otherInfo.noWant)
									.put("maybe", myProfile.otherInfo.maybe).put(
											"eyes", myProfile.otherInfo.eyes)
									.put("hair", myProfile.otherInfo.hair).put(
											"height", myProfile.otherInfo.height)
									.put("food", myProfile.otherInfo.food).put(
											"music", myProfile.otherInfo.music)
									.put("book", myProfile.otherInfo.book).put(
											"film", myProfile.otherInfo.film));

			String post = registerPost.toString();
			// The endpoint is the WebSettings base URL followed by "/UPDATE_PROFILE/", and the URL
			// and JSON body go to the task as params[0] and params[1].
			final String url = String.format("%s/UPDATE_PROFILE/",
					mSettings.baseUrl);

			mUpdateProfileAsyncTask = new UpdateProfileAsyncTask();
			mUpdateProfileAsyncTask.execute(new String[] { url, post });

		} catch (JSONException e) {

		}
	}

	private void getMyLocation() {

		new AsyncTask<Void, Void, Void>() {

			private JSONObject mResponse;

			@Override
			protected void onPreExecute() {
				mProgressDialog = ProgressDialog.show(SettingsActivity.this,
						"", "");
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The location is read on the background thread, at the moment the task runs.
				final Location location = LocationHolder.getInstance(
						SettingsActivity.this).location;
				mResponse = null;
				// The server is queried only when both coordinates exceed 0.2 in magnitude. Otherwise
				// mResponse stays null and mMyLocation is left untouched.
				if (Math.abs(location.getLatitude()) > 0.2
						&& Math.abs(location.getLongitude()) > 0.2) {

					final String url = String.format(Locale.US,
							"%s/GET_LOCATION?lat=%f&lon=%f", mSettings.baseUrl,
							location.getLatitude(), location.getLongitude());

					SimpleHttpRequest request = null;
					BufferedReader br = null;
					try {
						request = new SimpleHttpRequest(url,
								getApplicationContext());
						request.execute();
						br = new BufferedReader(
								new InputStreamReader(request.getContentStream()));
						// Only the first line of the response body is parsed as JSON; any failure
						// leaves mResponse null.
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
						try {
							if (br != null)
								br.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (request != null)
								request.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {

				// The dismiss is skipped while the activity is finishing.
				if (!SettingsActivity.this.isFinishing())
					mProgressDialog.dismiss();

				try {
					// The fields are copied on the UI thread in order. If a key is missing, a
					// JSONException stops the copy partway; for example, when locationId is
					// absent, country and countryCode are already set but town is not.
					if (mResponse != null) {
						mMyLocation.country = mResponse.getString("country");
						mMyLocation.countryCode = mResponse
								.getString("countryCode");
						mMyLocation.locationId = mResponse.getInt("locationId");
						mMyLocation.town = mResponse.getString("town");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute((Void[]) null);
	}

	private class UpdateProfileAsyncTask extends
			AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject jsonObject = null;
			SimpleHttpRequest request = null;

			try {

				// Any exception, including a failed request or a body that cannot be encoded,
				// leaves jsonObject null, which onPostExecute reports as a failure toast.
				request = new SimpleHttpRequest("POST",
						params[0], getApplicationContext());

				request.setPostBody(new StringEntity(params[1]));
				jsonObject = Requests.doRequestCatchingErrors(request,
						getApplicationContext());

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// The request is closed on every path, whether or not the POST succeeded.
					if (request != null)
						request.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A saved profile runs the rest of the chain: refresh preferences, refresh profile,
			// then the confirmation dialog. A failed POST or an error answer stops it here.
			if (result == null)
				Utils.showCustomizedToast(SettingsActivity.this, getString(R.string.failed_try_again_later), 3000);
			else if (!Utils.manageError(result, SettingsActivity.this))
				updateSettings();
		}
	}

	private class RefreshPreferenceAsyncTask extends
			AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			JSONObject result = null;
			try {

				// The server receives the current notification and sound checkbox states, while
				// the first two flags are always false.
				result = Requests.doREFRESH_PREFERENCESRequest(false,
												false,
												mCheckNotif.isChecked(),
												mCheckSound.isChecked(),
												getApplicationContext());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				// manageError handles an error answer, but the profile refresh below starts in
				// every case, including when the result is null.
				Utils.manageError(result, SettingsActivity.this);
			}

			new RefreshProfileAsyncTask()
					.execute(getApplicationContext());

		}
	}

	private class RefreshProfileAsyncTask extends
			AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... context) {

			try {

				// Exceptions are swallowed, so onPostExecute runs the same way whether or not the
				// refresh succeeded.
				Requests.doREFRESH_PROFILERequest(context[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// RESULT_OK is set before the dialog appears; the activity finishes only when the user
			// taps OK.
			setResult(RESULT_OK);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			builder.setMessage(R.string.updated_with_success).setPositiveButton(
					"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			AlertDialog alert = builder.create();

			if (!isFinishing()) {
				alert.show();
			}

		}
	}

}

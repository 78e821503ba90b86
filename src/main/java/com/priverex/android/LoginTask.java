/*
 * An AsyncTask that logs in with params[0] and params[1] and stores the returned session fields in
 * the WebSettings singleton, then refreshes the profile. Back on the UI thread, onPostExecute
 * registers for push messages and reports the coin delta and status text to the listener. It then
 * serializes the "coins", "commOffer" and "abuseTypes" arrays of the response into cache files.
 * doInBackground's return value is the result that onPostExecute reads.
 */
package com.priverex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.priverex.android.bundle.BundleCoins;
import com.priverex.android.bundle.BundleCommOffer;
import com.google.android.c2dm.C2DMessaging;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, JSONObject, JSONObject> {
	private OnLoginFinishedListener mListener;
	private Context mContext;
	private int mDeltaCoins;
	private String messageForUpdateStatus;
	private SharedPreferences mPreferences;

	public interface OnLoginFinishedListener {
		/**
		 * Called when login request is executed and the server returned the response.
		 * @param deltaCoins number of coins earned.
		 * 0 if nothing is earned.
		 * @param messageForUpdateStatus message to display when requesting the status line.
		 * Null if no message is available.
		 */
		public void onLoginFinished(int deltaCoins, String messageForUpdateStatus);
	}

	public LoginTask(OnLoginFinishedListener listener, Context context) {
		mListener = listener;
		mContext = context;
		mDeltaCoins = 0;
		messageForUpdateStatus = null;
		mPreferences	= mContext.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject responseLOGIN = null;

		WebSettings mSettings = WebSettings.getWebSettings();

		Checks.GeneralLog("PROFILATION", "LOGIN BCKGRND");
		
		try {
			responseLOGIN = Requests.doLOGIN_EXTRequest(params[0], params[1], mContext);
			
			// A status of 304 or 500 blanks the stored LOGIN and PASSWORD; a missing status reads
			// as -1 and clears nothing.
			if(responseLOGIN.optInt("status",-1)==304 || responseLOGIN.optInt("status",-1)==500){
				SharedPreferences.Editor edit = mPreferences.edit();
				edit.putString("LOGIN", "");
				edit.putString("PASSWORD", "");
				edit.commit();
			}

			// If "linkLayer" or any key below it is missing, or the response is null, the catch
			// nulls all three session fields. mDeltaCoins then stays 0 unless it was already read.
			JSONObject j = responseLOGIN.getJSONObject("linkLayer");

			mSettings.absoluteProfileId		= j.getString("absoluteProfileId");
			mSettings.token					= j.getString("token");
			mSettings.targetGender			= j.getString("targetGender");
			
			// get coins obtained for login
			mDeltaCoins = j.getJSONObject("coin").getInt("delta");

			// get the status if present
			messageForUpdateStatus = j.optString("updateStatusRequestText", null);
		} catch (Exception e) {
			e.printStackTrace();
			mSettings.absoluteProfileId = null;
			mSettings.token = null;
			mSettings.targetGender = null;
		}

		// The profile refresh runs even after a failed login, and its errors are ignored.
		try {
			Requests.doREFRESH_PROFILERequest(mContext.getApplicationContext());
		} catch (Exception e) {
		}

		// May be null, in which case onPostExecute's first getJSONArray throws inside its try and
		// no cache file is written.
		return responseLOGIN;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		Checks.GeneralLog("PROFILATION", "LOGIN POST");
		
		// Push registration is attempted only on API level 8 and above.
		if (android.os.Build.VERSION.SDK_INT>=8) {
			C2DMessaging.register(mContext, "android@sender.example");
		}
		// The listener runs before the cache writes, receiving 0 and null when login failed.
		if (mListener != null)
			mListener.onLoginFinished(mDeltaCoins, messageForUpdateStatus);
		
		try {
			// The three files share one try, so a failure in an earlier one skips the later ones.
			// Each file is written only if it does not already exist, so an existing cache is
			// never replaced here.
			BundleCoins bc = new BundleCoins(result.getJSONArray("coins"));
			String path;
			// Falls back to the external cache directory when the internal one is null.
			if(mContext.getCacheDir() != null)
				path = mContext.getCacheDir().getAbsolutePath();
			else
				path = Utils.getExternalCacheDirWithReflection(mContext).getAbsolutePath();
			File f = new File(path, "coins.ser");
			if(!f.exists()) {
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
			String path1;
			if(mContext.getCacheDir() != null)
				path1 = mContext.getCacheDir().getAbsolutePath();
			else
				path1 = Utils.getExternalCacheDirWithReflection(mContext).getAbsolutePath();
			File f1 = new File(path1, "commOffer.ser");
			if(!f1.exists()) {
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
			File f2 = new File(mContext.getCacheDir().getAbsolutePath(), "abusetype.ser");
			if(!f2.exists()) {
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
		} catch(Exception e) { e.printStackTrace(); }

	}
}

/*
 * Fetches the app's remote configuration on a background thread. It picks a last known location
 * and builds a query from device, locale and location data, then requests it up to three times. It
 * copies the JSON reply into the object from WebSettings.getWebSettings() and into a private
 * preferences file. It then calls Requests.forceRedoLogin until one call completes, and marks the
 * settings initialized only when both the configuration and the login succeeded. onPostExecute
 * hands the resulting code to the listener.
 */
package com.priverex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;

import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSettingsLoader extends AsyncTask<Void, Void, Integer> {

	/**
	 * Written field by field from the background thread, so a parse that fails partway leaves
	 * earlier fields updated and later ones unchanged.
	 */
	private WebSettings mWebSettings;
	private Context mContext;
	private WebSettingsLoaderListener mListener;

	public WebSettingsLoader(Context context, WebSettingsLoaderListener listener) {
		// Only the application context is kept, so the running task holds no reference to the
		// caller's activity.
		mContext = context.getApplicationContext();
		mWebSettings = WebSettings.getWebSettings();
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		
		Checks.GeneralLog("PROFILATION", "WS BCKGRND");
		
		LocationManager locman = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		String version = "3.0.2";
		
		String apsEnv = "";
		try {
			// If the resource lookup fails, apsEnv stays empty and the apsEnvironment parameter is
			// left out of the query.
			apsEnv = mContext.getString(R.string.market_target);
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean ret = true;
		// Either provider returns null when it has no fix, which is why all four null combinations
		// are handled below.
		Location location = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location loc2 = locman.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// use the most recent known location, or a placeholder if none is known
		if (location == null && loc2 == null) {
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLongitude(0.1);
			location.setLatitude(0.1);
		} else if (location == null || loc2 == null) {
			if (location == null) {
				location = loc2;
			}
		} else {
			// Example: a GPS fix at time 1000 and a network fix at 2000 keeps the network fix;
			// equal times also keep the network fix, since only a strictly newer GPS fix wins.
			if (location.getTime() > loc2.getTime()) {
			} else {
				location = loc2;
			}
		}
		
		mWebSettings.deviceID = Utils.getDeviceId(mContext);
		mWebSettings.language = Locale.getDefault().getLanguage();
		String url = "";
		String domain = "http://appconfig.example";
		url = domain + "/MM3/mde";
		// The device model is URL-encoded because it can contain spaces; the other values are
		// appended as they are.
		url=url+"?DeviceId=" + mWebSettings.deviceID+ "&Latitude=" + location.getLatitude()+ "&Longitude=" + location.getLongitude()
				+"&bundle=com.neonetworkmobile.priverex"+"&devType="+URLEncoder.encode(Build.MODEL)+"&language="+mWebSettings.language+"&osName=Android"+"&osVersion="+Build.VERSION.RELEASE
				+"&version="+version;
		if(apsEnv!=null && !apsEnv.equals("")){
			url+="&apsEnvironment="+apsEnv;
		}
		
		String resp = null;
		Checks.GeneralLog("REQUESTMDE", "url:"+url);
		// Example: retry starts at 3 and drops by one per attempt, so null responses repeat the
		// request up to a third attempt, while any non-null response stops at once.
		int retry = 3;
		do {
			resp = doHttpRequest(url);
			Checks.GeneralLog("REQUESTMDE", "resp: "+resp);
			retry--;
		}
		while(resp == null && retry > 0);
		
		if (resp != null) {
			try {
				JSONObject jsonobj = new JSONObject(resp);
				// getString, getInt and getJSONObject throw JSONException when a key is missing,
				// which sets ret to false; fields assigned before that point keep their new
				// values.
				mWebSettings.adMobId = jsonobj.getString("adMobId");
				mWebSettings.bannerTimeToLive = jsonobj.getInt("bannerTimeToLive");
				mWebSettings.baseUrl =  jsonobj.getString("baseUrl");
				mWebSettings.crBaseUrl =  jsonobj.getString("crBaseUrl");
				mWebSettings.messageSharedId =  jsonobj.getInt("messageShareId");
				mWebSettings.serviceId = jsonobj.getInt("serviceId");
				mWebSettings.shareId =  jsonobj.getInt("shareId");
				mWebSettings.upgradeNeeded =  jsonobj.getString("upgradeNeeded");
				mWebSettings.bundleMarket =  jsonobj.getJSONObject("parameters").optString("BUNDLE");
				mWebSettings.upgradeTxt = jsonobj.getJSONObject("parameters").optString("TXT", "");
				mWebSettings.urlCC = jsonobj.getJSONObject("parameters").optString("URLCC", "");
				mWebSettings.imgBaseUrl = jsonobj.getJSONObject("parameters").optString("IMGBASEURL", "");
				mWebSettings.inappEnabled = jsonobj.getJSONObject("parameters").optBoolean("INAPP", true);
				mWebSettings.review_counter = jsonobj.getJSONObject("parameters").optInt("REVIEW", 3);
				mWebSettings.beintooEnabled = jsonobj.getJSONObject("parameters").optBoolean("BEINTOO", false);
				mWebSettings.medialetsAccountId = jsonobj.getJSONObject("parameters").optString("MEDIALETSAPPID", "");
				mWebSettings.googleAnalitycsAccountId = jsonobj.getJSONObject("parameters").optString("GOOGLEANALYTICSACCOUNTID", "");
				// The null fallback leaves these fields null, not empty, when the keys are absent.
				mWebSettings.uploadImageUrl = jsonobj.getJSONObject("parameters").optString("UPLOADIMGURL", null);
				mWebSettings.uploadVideoUrl = jsonobj.getJSONObject("parameters").optString("UPLOADVIDEOURL", null);
				
				mWebSettings.isFiksuEnabled = jsonobj.getJSONObject("parameters").optBoolean("FIKSU", false);
				
				// The analytics id and in-app flag are committed here, before the OL keys are
				// read, so they are saved even if a later step fails.
				SharedPreferences sp = mContext.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor	= sp.edit();
				editor.putString("GOOGLE_ANALYTICS_APID", mWebSettings.googleAnalitycsAccountId);
				editor.putBoolean("INAPPBILLING", mWebSettings.inappEnabled);
				editor.commit();
				
				long stValue = -1;
				String paramValue = null;	
				try {
					// getLong throws when the key holds a value of another type; the catch removes
					// that key and leaves stValue at -1, so the server value will differ and be
					// written.
					stValue = sp.getLong("OLSAFETIME2", -1);
				} catch (Exception e) {
					editor.remove("OLSAFETIME2");
					editor.commit();
				}
				if ((paramValue = jsonobj.getJSONObject("parameters").optString("OLSAFETIME", "")).equals("") == false) {
					long newValue = Long.parseLong(paramValue);
					// A changed value is stored and the per-profile keys (prefix plus
					// absoluteProfileId) and the reset key are cleared; if reading the profile
					// throws, the remaining removals are skipped but the new value is still
					// committed.
					if (stValue != newValue) {
						editor.putLong("OLSAFETIME2", newValue);
						try {
							editor.remove(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId));
							editor.remove(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId));
							editor.remove("RESET_SAFE_PERIOD2");
						} catch (Exception e) {
						}
						editor.commit();
					}
				}

				if ((paramValue = jsonobj.getJSONObject("parameters").optString("OLSAFETIMEOK", "")).equals("") == false) {
					long newValue = Long.parseLong(paramValue);
					// Example: "0" stores 600 (10 * 60), "120" stores 120, and nothing is written
					// when the stored value already matches.
					if (newValue == 0)
						newValue = 10 * 60;
					long storedSafeTimeOk = -1;
					try {
						storedSafeTimeOk = sp.getLong("OLSAFETIMEOK2", -1);
					} catch (Exception e) {
						editor.remove("OLSAFETIMEOK2");
						editor.commit();
					}
					if (storedSafeTimeOk != newValue) {
						editor.putLong("OLSAFETIMEOK2", newValue);
						editor.commit();
					}
				}

				if ((paramValue = jsonobj.getJSONObject("parameters").optString("OLDELAY", "")).equals("") == false) {
					long newValue = Long.parseLong(paramValue);
					// Zero is replaced here too, by 3000, before comparing with the stored value.
					if (newValue == 0)
						newValue = 3000;
					long storedDelay = -1;
					try {
						storedDelay = sp.getLong("OLDELAY2", -1);
					} catch (Exception e) {
						editor.remove("OLDELAY2");
						editor.commit();
					}
					if (storedDelay != newValue) {
						editor.putLong("OLDELAY2", newValue);
						editor.commit();
					}
				}
			} catch (JSONException e) {
				ret = false;
				e.printStackTrace();
			}
		} else{
			// Every attempt returned null.
			ret = false;
		}
		
		// Keeps the configuration outcome, because ret is reused by the login loop below.
		boolean settingsOk = ret;
		// retry the login a bounded number of times
		for (int i = 0; i < 15; i++) {
			Checks.GeneralLog("RETRY_AUTH_WS", i);
			try {
				// The first call that does not throw ends the loop with ret true; if all 15 throw,
				// ret ends false. The loop runs even when the configuration failed.
				Requests.forceRedoLogin(mContext);
				ret = true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}
		
		// Example: settings parsed but every login attempt threw gives false, and so does a
		// successful login after a failed configuration.
		ret = ret && settingsOk;
		if (ret)
			mWebSettings.isInitialized = true;
		else 
			mWebSettings.isInitialized = false;
		
		// Runs on every outcome, success or failure.
		Utils.deleteTmpProfileImage(mContext);
		
		return ret ? new Integer(42) : new Integer(-1);
	}

	/**
	 * Performs a single request to the given url.
	 * @param url
	 * @return the response body, or null if the request failed
	 */
	private String doHttpRequest(String url) {
		String response = null;
		SimpleHttpRequest requestSent = null;
		try {
			// Runs before each attempt; an exception from it or from the request is printed and
			// leaves response null, which makes the caller try again.
			Requests.checkRedoLogin(this.mContext);
			
			requestSent = new SimpleHttpRequest(url, this.mContext);
			response = NetUtils.doRequestAndGetResponse(requestSent);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// requestSent stays null only when checkRedoLogin or the constructor threw; otherwise
			// the request is closed whether or not it succeeded.
			if (requestSent != null){
				requestSent.close();
			}
		}
		return response;
	}

	@Override
	public void onPostExecute(Integer result) {
		Checks.GeneralLog("PROFILATION", "WS POST");
		
		// AsyncTask calls this on the main thread, so the listener receives 42 or -1 there.
		mListener.onWebSettingsLoaded(result);
	}
}

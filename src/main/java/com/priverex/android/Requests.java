/*
 * Static client for the app's HTTP JSON API. Each do… method builds a URL from
 * WebSettings.baseUrl, often with a JSON body, and sends it with SimpleHttpRequest through
 * NetUtils. It returns the reply as a JSONObject, JSONArray, raw string or number. Many calls
 * first run checkRedoLogin, then make up to RETRY attempts, waiting one second longer before each
 * new one. The JSON "status" field drives these loops: missing means success, 200 forces a new
 * login through forceRedoLogin and another attempt, and 500 is a server failure.
 * doLOGIN_EXTRequest stores the session token and chat flags in the FlirtMapPref preferences, the
 * same file whose LOGIN, PASSWORD and expiry entries the re-login helpers read.
 */
package com.priverex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.inappbilling.Notify;
import com.priverex.android.maps.PlaceType;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Base64;
import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the state these calls read and change lives in WebSettings, MyProfile,
 * LocationHolder, ProfilesHolder and the FlirtMapPref shared preferences.
 */
public final class Requests {

	/**
	 * Value checkForError returns when a reply has no "status" field, so the status switches below
	 * treat a reply without one as success.
	 */
	public static final int NO_ERROR = -1;
	/**
	 * A value of the JSON "status" field, not an HTTP code; it makes callers repeat the login
	 * through forceRedoLogin and usually try the request again.
	 */
	public static final int ERROR_REDO_AUTH = 200;
	/**
	 * JSON "status" for a server-side failure. Some calls hand the reply back with it, while
	 * doMINI_REFRESH_PROFILERequest, doGET_PROFILERequest and doCHECK_FACEBOOKRequest also force a
	 * login and retry.
	 */
	public static final int GENERIC_ERROR = 500;
	public static boolean reDo = false;

	/**
	 * Attempt count for the retry loops. With a wait of i*1000 ms before attempt i, five attempts
	 * wait at most 1+2+3+4 = 10 seconds in total, on top of the time the requests take.
	 */
	public static final int RETRY = 5;

	/**
	 * Blocks the calling thread for about ms milliseconds. The lock is a fresh local object, so no
	 * other thread can notify it and the wait normally ends at its timeout. An interrupt ends it
	 * early and is only printed, so the retry then starts at once.
	 */
	private static void waitForRetry(long ms){
	    Object lock = new Object();
	    Checks.GeneralLog("timerrr", "pre");
	    
	    // Object.wait needs the caller to own the object's monitor, otherwise it throws
	    // IllegalMonitorStateException, hence the synchronized block.
	    synchronized (lock)
	    {
	        try {
	        	lock.wait(ms);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }	
	    Checks.GeneralLog("timerrr", "post");
	}
	
	/**
	 * Reads the integer "status" field. A missing field, or one that cannot be read as a number,
	 * yields NO_ERROR. Example: {"status":200} gives ERROR_REDO_AUTH, while {"name":"x"} gives -1.
	 */
	public static int checkForError(JSONObject json){
		return json.optInt("status", NO_ERROR);
	}

	/**
	 * Repeats the login unconditionally with the credentials saved under LOGIN and PASSWORD in
	 * FlirtMapPref (mode 0, private). It does nothing when the login is null, blank or the text
	 * "null". It swallows network errors, so callers cannot tell whether the login worked; they
	 * only see it in the next request's status.
	 */
	public static void forceRedoLogin(Context c){
		SharedPreferences sp = c.getSharedPreferences("FlirtMapPref", 0);
		String user= sp.getString("LOGIN", null);
		String password= sp.getString("PASSWORD", null);
			if (user!=null && !user.trim().equals("") && !user.trim().equals("null")){
				try {
					doLOGIN_EXTRequest(user, password, c);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Repeats the login only when a saved session expiry exists, parses, and lies in the past. A
	 * missing or malformed SESSION_TOKEN_TIME_EXPIRING leaves the session untouched. The login
	 * name is checked the same way as in forceRedoLogin.
	 */
	public static void checkRedoLogin(Context c){
		SharedPreferences sp = c.getSharedPreferences("FlirtMapPref", 0);
		String dateExpireAuth= sp.getString("SESSION_TOKEN_TIME_EXPIRING", null);
		String user= sp.getString("LOGIN", null);
		String password= sp.getString("PASSWORD", null);
		if (user!=null && !user.trim().equals("") && !user.trim().equals("null")){ 
			Date d = null;
			// The trailing Z is a quoted literal, not a zone pattern, so the stored text is read
			// as a time in the device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			if (dateExpireAuth!=null){
				try {
					d = df.parse(dateExpireAuth);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			Calendar now = Calendar.getInstance();
			
			// Being equal to the expiry still counts as valid; only a strictly later time triggers
			// the login.
			if (d != null && now.getTime().after(d)){ //rifare il login
				try {
					doLOGIN_EXTRequest(user, password, c);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Asks CHECK_FACEBOOK about the given id and returns the first reply whose status is neither
	 * 200 nor 500. Those two statuses force a login and another attempt. Any exception, from the
	 * network or from text that is not JSON, is printed and also leads to another attempt. After
	 * RETRY attempts the last parsed reply, possibly an error one, or null is returned.
	 */
	public static JSONObject doCHECK_FACEBOOKRequest(String facebookUID, Context c) {
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);

			try{
				// The id goes into the query without URL encoding, so it must already be URL-safe
				// as given.
				String urlStr = String.format("%s/CHECK_FACEBOOK?fbid=%s", settings.baseUrl, facebookUID);
				Checks.MyLog(urlStr);
				
				SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
				String resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				json = new JSONObject(resultstr);
				request.close();

				if (json == null)
					return json;

				int error = checkForError(json);
				switch (error) {
				case ERROR_REDO_AUTH:
				case GENERIC_ERROR:
					forceRedoLogin(c);
					break;
				default:
					return json;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		return json;
	}
	
	/**
	 * Sends the current position to REFRESH_PROFILE and, on a usable reply, updates MyProfile with
	 * the profile data and its "preferences" object. A reply that never arrives leaves MyProfile
	 * unchanged. Only the I/O errors from building a request or from doRequestCatchingErrors reach
	 * the caller.
	 */
	public static void doREFRESH_PROFILERequest(Context c) throws MalformedURLException, IOException {
		// loc is the Location object held by LocationHolder itself, so replacing its coordinates
		// below also changes what LocationHolder reports afterwards.
		Location loc = LocationHolder.getInstance(c).location;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		double radius = 80.0;
		// A position within 0.2 degrees of 0,0 on both axes is taken as no fix and replaced by the
		// profile's original coordinates. Example: 0.05, -0.10 is replaced; 0.05, 12.30 is kept
		// because only the latitude is near zero.
		if ( Math.abs(loc.getLatitude()) < 0.2 && 
			 Math.abs(loc.getLongitude()) < 0.2 &&
			 MyProfile.getInstance() != null && MyProfile.getInstance().getProfile() != null ){
			loc.setLatitude(MyProfile.getInstance().getProfile().originalLat);
			loc.setLongitude(MyProfile.getInstance().getProfile().originalLon);
		}
		
		
		// Coordinates and radius are sent as strings with six decimals under Locale.US, so the
		// separator is always a dot. For example, 80.0 becomes "80.000000" even on a device whose
		// locale writes commas.
		String requestbody = "";
		try {
			JSONObject jsonrequest = new JSONObject().
			put("absoluteProfileId", settings.absoluteProfileId).
			put("currGPSLocation", new JSONObject().
					put("lat", String.format(Locale.US, "%.6f", loc.getLatitude())).
					put("lon", String.format(Locale.US, "%.6f", loc.getLongitude())).
					put("radius", String.format(Locale.US, "%.6f", radius)));
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String urlStr = "";
		JSONObject resp = null;
		// A null reply from doRequestCatchingErrors (an HTTP or JSON failure) moves to the next
		// attempt. Status 200 forces a login and retries. NO_ERROR, 500 and any other status end
		// the loop, so a 500 reply still reaches the processing below.
		for (int i=0; i<RETRY; i++){
		if (i>0)
			waitForRetry(i*1000);
		urlStr = String.format("%s/REFRESH_PROFILE", settings.baseUrl);
		Checks.MyLog(urlStr);
		SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
		StringEntity body = new StringEntity(requestbody);
		request.setPostBody(body);
		// doRequestCatchingErrors already logs in again and resends once on status 200, so a 200
		// seen here means that second try also got 200.
		resp = doRequestCatchingErrors(request, c);
		if (resp != null) Checks.MyLog(resp.toString());
		request.close();
		if (resp != null){
			int error = checkForError(resp);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				try {
					forceRedoLogin(c);
				} catch (Exception e) {
				}
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		}
			
		// Utils.manageError decides whether the reply is an error it handles; only when it returns
		// false is the profile refreshed. The preferences object is read first, so a reply without
		// it updates neither the profile nor the preferences.
		if (resp != null && !Utils.manageError(resp, c)){
			try {
				JSONObject prefJson = resp.getJSONObject("preferences");
				MyProfile.getInstance().refresh(resp, c);
				MyProfile.getInstance().refreshPreferences(prefJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts the same body as doREFRESH_PROFILERequest to MINI_REFRESH/ and applies the reply with
	 * MyProfile.miniRefresh. Here status 500 also forces a login and another attempt. Only
	 * NO_ERROR or an unknown status ends the loop before RETRY attempts.
	 */
	public static void doMINI_REFRESH_PROFILERequest(Context c) throws MalformedURLException, IOException {
		Location loc = LocationHolder.getInstance(c).location;
		checkRedoLogin(c);
		WebSettings settings = WebSettings.getWebSettings();
		double radius = 80.0;
		
		if ( Math.abs(loc.getLatitude()) < 0.2 && 
				 Math.abs(loc.getLongitude()) < 0.2 &&
				 MyProfile.getInstance() != null && MyProfile.getInstance().getProfile() != null ){
				loc.setLatitude(MyProfile.getInstance().getProfile().originalLat);
				loc.setLongitude(MyProfile.getInstance().getProfile().originalLon);
		}
		
		String requestbody = "";
		try {
			JSONObject jsonrequest = new JSONObject().
			put("absoluteProfileId", settings.absoluteProfileId).
			put("currGPSLocation", new JSONObject().
					put("lat", String.format(Locale.US, "%.6f",loc.getLatitude())).
					put("lon", String.format(Locale.US, "%.6f",loc.getLongitude())).
					put("radius", String.format(Locale.US, "%.6f", radius)));
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String urlStr = "";
		JSONObject resp = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			// The path ends with a slash, unlike REFRESH_PROFILE.
			urlStr = String.format("%s/MINI_REFRESH/", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resp = doRequestCatchingErrors(request, c);
			if (resp != null) Checks.MyLog(resp.toString());
			request.close();
			if (resp != null){
				int error = checkForError(resp);
				switch (error) {
				case NO_ERROR:
					break;
				case ERROR_REDO_AUTH:
				case GENERIC_ERROR:
					try {
						forceRedoLogin(c);
					} catch (Exception e) {
					}
					continue;
				}
				break;
			}
		}
		if (resp != null && !Utils.manageError(resp, c))
			MyProfile.getInstance().miniRefresh(resp);
	}
	
	/**
	 * Fetches the friend list in one attempt, with no retries or status handling. A reply that is
	 * not a JSON array, such as a status object, gives null, and so does an HttpException. An
	 * IOException propagates after the finally block has closed the request.
	 */
	public static JSONArray doGET_FRIENDSRequest(int numberFriends, int index, Context c) throws MalformedURLException, IOException {

		JSONArray json = null;
		
		WebSettings settings = WebSettings.getWebSettings();

		checkRedoLogin(c);

		String urlStr = "";
		// Both -1 asks for the whole list; any other pair goes into the path. For example, (20,
		// 40) gives GET_FRIENDS/20/40 and (-1, 5) gives GET_FRIENDS/-1/5.
		if (numberFriends == -1 && index == -1  )
			urlStr = String.format("%s/GET_FRIENDS", settings.baseUrl);
		else
			urlStr = String.format("%s/GET_FRIENDS/%d/%d", settings.baseUrl, numberFriends,index);
		Checks.MyLog(urlStr);

		SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);

		try {
			String resultstr = NetUtils.doRequestAndGetResponse(request);
			Checks.MyLog(resultstr);
			json = new JSONArray(resultstr);
		}
		catch (HttpException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}finally{
			request.close();
		}
		return json;
	}

	/**
	 * Logs in with nickname and password, then stores the session token and chat flags in
	 * FlirtMapPref and the place types in ProfilesHolder. Attempts repeat only on exceptions; the
	 * first reply that parses as JSON ends the loop, whatever its status. Returns null when the
	 * body cannot be built, when baseUrl is unset, or when every attempt threw. forceRedoLogin and
	 * checkRedoLogin call this method, so it must not call either of them.
	 */
	public static JSONObject doLOGIN_EXTRequest(String login, String password, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();

		String requestbody = "";
		try {
			JSONObject jsonrequest = new JSONObject().
			put("nickname", login).
			put("password", password);
			requestbody = jsonrequest.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		for (int i=0; i<RETRY; i++){
		if (i>0)
			waitForRetry(i*1000);
		
		// Checked on each attempt, so an unset baseUrl ends the call with null instead of building
		// a URL that starts with the text "null".
		if(settings.baseUrl == null)
			return null;

		SimpleHttpRequest request = null;
		try{
			String urlStr = String.format("%s/LOGIN_EXT", settings.baseUrl);
			Checks.MyLog(urlStr);

			request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			
			Log.e("HEADER", request.getAllHeaders().toString());
			
			String resultstr = NetUtils.doRequestAndGetResponse(request);
			Checks.GeneralLog("LOGIN EXT", resultstr);
			json = new JSONObject(resultstr);
			
			int errorCode= json.optInt("status", NO_ERROR);
			// Status 199 restarts the app. An alarm 100 ms ahead relaunches MainActivity, and
			// System.exit ends the process at once, so the caller never gets a result.
			// FLAG_CANCEL_CURRENT with the fixed request code replaces any restart intent still
			// pending from an earlier call.
			if (errorCode == 199) {
				// restart the app
				Intent mStartActivity = new Intent(c, MainActivity.class);
				int mPendingIntentId = 123456;
				PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);
				System.exit(0);
			}
			request.close();
			int error = checkForError(json);
			// A 500 reply is handed back untouched only on the last attempt. On earlier attempts
			// any parsed reply, 500 included, leaves the loop through the break and goes through
			// the processing below.
			if ((error == GENERIC_ERROR) && (i==(RETRY-1))){
				return json;
			}
			break;
		}
		catch (Exception ex){
			ex.printStackTrace();
			if (request != null) request.close();
		}
	}
		// json is null here only when every attempt threw.
		if (json == null) return null;
		boolean autoExit = false;
		boolean autoEnter = false;
		// The flags are read in order. A missing autoExitChat leaves both false, while a present
		// autoExitChat with a missing autoEnterChat keeps the first and leaves autoEnter false.
		try{
			autoExit = json.getBoolean("autoExitChat");
			autoEnter = json.getBoolean("autoEnterChat");
		}catch(Exception e){
			
		}
		
		// The holder's list is replaced only when every entry has both type and icon; one bad
		// entry skips the update and keeps the old list. The icon path is appended straight to
		// imgBaseUrl, with no separator added.
		JSONArray placesTypes = null;
		try {
			placesTypes = json.getJSONArray("placeTypes");
			Vector<PlaceType> placeT = new Vector<PlaceType>();
			for (int j =0; j<placesTypes.length(); j++){
				JSONObject o = placesTypes.getJSONObject(j);
				PlaceType tmp = new PlaceType(o.getString("type"), WebSettings.getWebSettings().imgBaseUrl+o.getString("icon"));
				placeT.add(tmp);
			}
			ProfilesHolder.getInstance().setPlacesType(placeT);
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// This processing runs for any parsed reply, error statuses included, so a reply without
		// linkLayer.token stores an empty SESSIONTOKEN.
		String myString = ""; 
	    try {
			myString = json.getJSONObject("linkLayer").getString("token");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SharedPreferences sp = c.getSharedPreferences("FlirtMapPref", 0);
		SharedPreferences.Editor editor= sp.edit();
		editor.putString("SESSIONTOKEN", myString);
		editor.putBoolean("CHAT_AUTO_ENTER", autoEnter);
		editor.putBoolean("CHAT_AUTO_EXIT", autoExit);
		// commit writes synchronously, so the new token and flags are on disk before the method
		// returns.
		editor.commit();
		return json;
	}

	/**
	 * Posts the registration JSON as given, without a checkRedoLogin call first. Returns the first
	 * reply that parses as JSON, whatever its status; exceptions lead to another attempt, and an
	 * unset baseUrl returns null.
	 */
	public static JSONObject doREGISTRATIONRequest(JSONObject registration, Context c) {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();

		for (int i=0; i<RETRY; i++){
		if (i>0)
			waitForRetry(i*1000);

		if(settings.baseUrl == null)
			return null;

		try{
			String urlStr = String.format("%s/REGISTRATION", settings.baseUrl);
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(registration.toString());
			request.setPostBody(body);

			String resultstr = NetUtils.doRequestAndGetResponse(request);
			Checks.GeneralLog("REGISTRATION", resultstr);
			json = new JSONObject(resultstr);
			request.close();
			break;
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
		return json;
	}

	/**
	 * Logs out with a single request through doRequestCatchingErrors, which handles one re-login.
	 * The profile id and the stored SESSIONTOKEN are cleared even when the reply is null. An
	 * IOException from the request skips that clearing.
	 */
	public static void doLOG_OUTRequest(Context c) {

		WebSettings settings = WebSettings.getWebSettings();
		String urlStr = "";
		checkRedoLogin(c);

		JSONObject jsonresponse = null;
		try {
			urlStr = String.format("%s/LOG_OUT?a=%s",
					settings.baseUrl,
					settings.deviceID);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);

			jsonresponse = doRequestCatchingErrors(request, c);

			request.close();

			if (jsonresponse != null){
				Checks.MyLog(jsonresponse.toString());
				// settings.token is replaced on every non-null reply, with "" when the reply has
				// no token field.
				settings.token =jsonresponse.optString("token", "");
			}
			MyProfile.getInstance().getProfile().absoluteProfileId = null;	
			SharedPreferences sp = c.getSharedPreferences("FlirtMapPref", 0);
			SharedPreferences.Editor editor= sp.edit();
			editor.putString("SESSIONTOKEN", "");
			editor.commit();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the text first and then reads "status" as checkForError does. Text that is not a JSON
	 * object throws JSONException instead of returning a code.
	 */
	public static int checkError(String jsonString) throws JSONException {
		JSONObject jsonobj = new JSONObject(jsonString);
		return jsonobj.optInt("status", NO_ERROR);
	}

	/**
	 * Sends the request and resends the same request object after a forced login when the status
	 * is 200. NO_ERROR and 500 return the reply, and other statuses end the loop and also return
	 * it. HttpException and JSONException end the loop and return null, or the earlier 200 reply
	 * if one was parsed. IOException is not caught and reaches the caller.
	 */
	public static JSONObject doRequestCatchingErrors(SimpleHttpRequest request, Context c) throws IOException  {
		JSONObject json = null;
		boolean authdone = false;
		boolean done = false;
		// Trace for two replies with status 200: the first pass logs in and sets authdone. The
		// second pass starts with done set to true, logs in again and exits returning that reply.
		// So there are at most two sends and two logins.
		do{
			// after one re-authentication the request is tried only once more
			done = authdone;
			try {
				String resultstr=NetUtils.doRequestAndGetResponse(request);

				json = new JSONObject(resultstr);
				int errorcode = checkForError(json);
				switch (errorcode){
				case NO_ERROR:  
					return json;
					
				case ERROR_REDO_AUTH:
						forceRedoLogin(c);
						authdone = true;
						break;
						
				case GENERIC_ERROR:
						done = true;
						return json;

				default:
						done = true;
						break;
				}	
			}
			catch (HttpException e) {
				e.printStackTrace();
				done = true;
			}
			catch (JSONException e) {
				e.printStackTrace();
				done = true;
			}
		} while (!done);
		return json;		
	}

	/**
	 * Posts the message filter to GET_MESSAGES and returns the first reply that is a JSON array. A
	 * status object with 200 forces a login and retries. Any other object fails the array parse
	 * and leads to another attempt. After RETRY attempts null is returned.
	 */
	public static JSONArray doGET_MESSAGESRequest(String filterFromTo, boolean isPhotoFilterActive, int numberConversations, int offset, boolean isNeverReplyOnly, Context c) throws MalformedURLException, IOException{
		JSONArray json = null;
		checkRedoLogin(c);
		WebSettings settings = WebSettings.getWebSettings();
		String bodyStr = "";
		try
		{
			JSONObject jsonbody = new JSONObject();
			// neverReply-only mode sends {"criteria":{"neverReply":"true"}}, with the flag as a
			// string, and leaves out direction and the photo filter. Otherwise direction and the
			// boolean onlyPhoto are sent.
			if (isNeverReplyOnly){
				jsonbody.put("criteria", new JSONObject().put("neverReply", "true"));
			} else {
				jsonbody.put("direction", filterFromTo);
				if(isPhotoFilterActive) 
				{
					jsonbody.put("onlyPhoto", true);
				} else {
					jsonbody.put("onlyPhoto", false);
				}
			}
			
			bodyStr = jsonbody.toString();
			Checks.MyLog("BODY: " + bodyStr);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++)
		{
			if (i>0)
				waitForRetry(i*1000);

			String urlStr = String.format("%s/GET_MESSAGES", settings.baseUrl);
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(bodyStr);
			request.setPostBody(body);
			String resultstr=null;
			try 
			{
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				request.close();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			try 
			{
				// Array text throws JSONException here, which is swallowed so the array parse
				// below can run. A null result from a failed call lands in the
				// NullPointerException handler and moves to the next attempt.
				int errorcode = new JSONObject(resultstr).optInt("status", -1);
				if(errorcode==ERROR_REDO_AUTH)
				{
					forceRedoLogin(c);
					continue;
				}
			}catch(NullPointerException e)
			{
				continue;
			} 
			catch(JSONException e)
			{
			}
			try 
			{
				json = new JSONArray(resultstr);
				return json;
			}
			catch(JSONException e) 
			{
				continue;
			}
		}
		return json;
	}

	/**
	 * Fetches the thread with one profile, handled like doGET_MESSAGESRequest. Status 200 forces a
	 * login and retries, a JSON array is returned, and anything else leads to another attempt.
	 * Null is returned when all attempts fail. The request is closed whether or not the call
	 * threw.
	 */
	public static JSONArray doGET_CONVERSATIONRequest(String absoluteProfileId, Context c) throws MalformedURLException, IOException{
		JSONArray json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String bodyStr = "";
		try{
			JSONObject jsonbody = new JSONObject()
			.put("absoluteProfileId", absoluteProfileId);
			bodyStr = jsonbody.toString();
			Checks.MyLog(bodyStr);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/GET_CONVERSATION", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(bodyStr);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			int errorcode = -1;
			if (resultstr!= null){
				try {
					JSONObject jsonobj = new JSONObject(resultstr);
					errorcode =  jsonobj.optInt("status", -1);
				if (errorcode==ERROR_REDO_AUTH)
					{ 
						forceRedoLogin(c);
						continue;
					}
				} catch (JSONException e) {
				}
			}
			if (resultstr!= null){
				try {
					json = new JSONArray(resultstr);
					return json;
				} catch (JSONException e) {
					continue;
				}
			} 
		}
		return json;
	}

	/**
	 * Returns the first reply whose status is neither 200 nor 500, including replies with no
	 * status. An exception while sending, or text that is not a JSON object, skips straight to the
	 * next attempt. On 200 or 500 a login is forced; if that throws an unchecked exception, the
	 * error reply is returned at once. After RETRY attempts the last parsed reply is returned.
	 */
	public static JSONObject doGET_PROFILERequest(String absoluteProfileId, Context c) throws MalformedURLException {
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String resultstr = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			// The profile id goes into the query without URL encoding.
			String urlStr = String.format("%s/GET_PROFILE?absoluteProfileId=%s", settings.baseUrl, absoluteProfileId);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request;
			try {
				request = new SimpleHttpRequest("GET", urlStr, c);
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				request.close();
			} catch (Exception e) {
				continue;
			}
			try {
				json = new JSONObject(resultstr);
				if (json == null) continue;
			} catch (JSONException e) {
				continue;
			}
			int error = checkForError(json);
			switch (error) {
			default:
				return json;
			case ERROR_REDO_AUTH:
			case GENERIC_ERROR:
				try {
					forceRedoLogin(c);
				} catch (Exception e) {
					e.printStackTrace();
					return json;
				}
				break;
			}
		}
		return json;
	}

	/**
	 * Posts a text message, with an optional attached content id, to Communication/Messages. Null
	 * replies and text that is not JSON lead to another attempt, and status 200 forces a login and
	 * retries. Any other status ends the loop and that reply is returned.
	 */
	public static JSONObject doSEND_MESSAGERequest(String absoluteProfileId, String messageText, String imageId, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		String bodyStr = "";
		checkRedoLogin(c);

		// The UTF-8 bytes are read back as ISO-8859-1, so each byte becomes one char. StringEntity
		// without a charset writes ISO-8859-1, which turns those chars back into the original
		// UTF-8 bytes. Example: "é" gives bytes C3 A9, held as the two chars "Ã©" and sent as C3
		// A9.
		byte[] msg_utf8 = messageText.getBytes("UTF8");
		String msg = new String(msg_utf8, "ISO8859_1");

		try {
			JSONObject jsonbody = null;
			// contentId is sent only when an image id is given; otherwise the body has just the
			// recipient and the text.
			if (imageId != null)
				jsonbody = new JSONObject().
				put("absoluteProfileId", absoluteProfileId).
				put("text", msg).
				put("contentId", imageId);
			else
				jsonbody = new JSONObject()
			.put("absoluteProfileId", absoluteProfileId).
			put("text", msg);
			bodyStr = jsonbody.toString();
			Checks.MyLog("BODY: " + bodyStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/Communication/Messages", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(bodyStr);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			try {
				json = new JSONObject(resultstr);
			} catch (JSONException e) {
				json = null;
				continue;
			}catch (NullPointerException e) {
				continue;
			}
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		if (json != null){
			if (json.equals("null"))
				json = null;
		}
		return json;
	}

	/**
	 * Fetches the list in one attempt with no status handling. A reply that is not a JSON array,
	 * or an HttpException, gives null; an IOException propagates after the request is closed.
	 */
	public static JSONArray doGET_ICE_BREAKERSRequest(Context c) throws MalformedURLException, IOException {

		JSONArray json = null;
		
		WebSettings settings = WebSettings.getWebSettings();

		checkRedoLogin(c);
		
		String urlStr = String.format("%s/GET_ICE_BREAKERS", settings.baseUrl);
		
		Checks.MyLog(urlStr);

		SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);

		try {
			String resultstr = NetUtils.doRequestAndGetResponse(request);
			json = new JSONArray(resultstr);
			Checks.MyLog(resultstr);
		}
		catch (HttpException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}finally{
			request.close();
		}
		return json;
	}

	/**
	 * A single GET whose reply is only logged; every failure, HttpException included, reaches the
	 * caller.
	 */
	public static void doUNSUBSCRIPTIONRequest(Context c) throws MalformedURLException, IOException, HttpException{
			WebSettings settings = WebSettings.getWebSettings();
			checkRedoLogin(c);
			String urlStr = String.format("%s/UNSUBSCRIPTION", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = NetUtils.doRequestAndGetResponse(request);
			Checks.MyLog(resultstr);
			request.close();	
	}
	
	/**
	 * Sends a PUT to DO_PROFILE with an action for another profile. Status 200 forces a login and
	 * retries, text that is not JSON retries, and any other status ends the loop with that reply.
	 */
	public static JSONObject doDO_PROFILERequest(String action, String absoluteProfileId, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String bodyStr = "";
		try {
			JSONObject jsonbody = new JSONObject().
			put("absoluteProfileId", absoluteProfileId).
			put("action", action);
			bodyStr = jsonbody.toString();
			Checks.MyLog("BODY:" + bodyStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/DO_PROFILE", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("PUT", urlStr, c);
			StringEntity body = new StringEntity(bodyStr);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){
				try {
					// An empty reply ends the loop with json unchanged from before this attempt,
					// which is null on the first.
					if (resultstr.equals("")) break;
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					continue;
				}
			} else throw new IOException("no answer to DO_PROFILE");
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
		
	}
	
	/**
	 * Posts the profile id to DELETE_CONVERSATION. Here a missing reply ends the loop and returns
	 * the current json instead of throwing, and text that is not JSON on the last attempt returns
	 * null. Status 200 forces a login and retries.
	 */
	public static JSONObject doDELETE_CONVERSATIONRequest(String absoluteProfileId, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		String bodyStr = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonbody = new JSONObject().
			put("absoluteProfileId", absoluteProfileId);
			bodyStr = jsonbody.toString();
			Checks.MyLog(bodyStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/DELETE_CONVERSATION", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(bodyStr);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			
			if (resultstr!= null){
				try {
					if (resultstr.equals("")) break;
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else break;

			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;

	}
	
	/**
	 * Returns the raw reply text rather than parsed JSON. An empty reply counts as success, and
	 * status 200 forces a login and retries. JSON with any other status ends the loop. Null
	 * replies and text that is not JSON retry, and after RETRY attempts the last text, possibly
	 * null, is returned.
	 */
	public static String doPOST_STATUSRequest(Context c, String statusText) throws MalformedURLException, IOException {
		String resultstr =null;
		checkRedoLogin(c);
		WebSettings settings = WebSettings.getWebSettings();
		Location loc = LocationHolder.getInstance(c).location;
		String requestbody = "";
		byte[] msg_utf8 = statusText.getBytes("UTF8");
		String utf8EncodedString = new String(msg_utf8, "ISO8859_1"); 
		double radius = 80.0;
		// The radius is the fix's accuracy in metres when the Location has one, otherwise the same
		// 80.0 the profile refresh sends.
		if (loc.hasAccuracy()) radius = loc.getAccuracy();

		// The status text sits under profile.lastStatusUpdate and the position under
		// linkLayer.currGPSLocation, which here also carries the altitude. No near-zero fallback
		// is applied to this position.
		try {
			JSONObject jsonrequest = new JSONObject().
			put("profile", new JSONObject().put("lastStatusUpdate", utf8EncodedString)).
			put("linkLayer", new JSONObject().put("currGPSLocation", new JSONObject()
					.put("lat", String.format(Locale.US, "%.6f", loc.getLatitude()))
					.put("lon", String.format(Locale.US, "%.6f",  loc.getLongitude()))
					.put("radius", String.format(Locale.US, "%.6f", radius))
					.put("alt", String.format(Locale.US, "%.6f", loc.getAltitude()))));
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/POST_STATUS", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("PUT", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr =null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr == null) continue;
			try {
				if (!resultstr.equals("")){
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
							forceRedoLogin(c);
							continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
				}
				break;
			} catch (JSONException e) {
				continue;
			}
		}
		return resultstr;
	}
	
	/**
	 * Marks conversations with the given profiles as read and returns the raw reply. An empty
	 * reply or JSON with any status but 200 ends the loop, while 200 forces a login. A null reply
	 * or text that is not JSON moves to the next attempt.
	 */
	public static String doMARK_CONVERSATIONS_AS_READ(Vector<String> pfId, Context c) throws MalformedURLException, IOException {
		String resultstr = null;
		checkRedoLogin(c);
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		try{
			// new JSONArray(Collection) keeps the Vector's order; an empty Vector sends an empty
			// array.
			JSONArray pids = new JSONArray(pfId);
			JSONObject jsonrequest = new JSONObject().
			put("absoluteProfileIds", pids);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/MARK_CONVERSATIONS_AS_READ", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("PUT", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			
			if (resultstr != null){
				try {
					if (resultstr.equals("")) break;
					JSONObject resp = new JSONObject(resultstr);
					
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					continue;
				}
			}
			
		}
		return resultstr;
	}
	
	/**
	 * PUTs the content id as profileImageUrl. Reply handling matches doMARK_CONVERSATIONS_AS_READ,
	 * and the raw text is returned.
	 */
	public static String doPUT_IMAGERequest(String contentId, Context c) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		String resultstr =null;
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("profileImageUrl", contentId);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			
			String urlStr = String.format("%s/PUT_IMAGE", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("PUT", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try {
					if (resultstr.equals("")) break;
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					continue;
				}
			}
		}
		return resultstr;
		
	}
	
	/**
	 * Posts the four preference flags as JSON booleans and returns the parsed reply. Status 200
	 * forces a login and retries, and other statuses end the loop. Null replies and text that is
	 * not JSON retry.
	 */
	public static JSONObject doREFRESH_PREFERENCESRequest(final boolean autoUpdate, final boolean iceBreaker, final boolean push, final boolean sounds, Context c) throws MalformedURLException, IOException{
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().put("autoUpdate", autoUpdate).put("sounds", sounds).put("iceBreaker", iceBreaker).put("push", push);
			requestbody = jsonrequest.toString();
			Checks.MyLog("REFRESH_BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/REFRESH_PREFERENCES", settings.baseUrl);
			Checks.MyLog("REFRESH_url: " + urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog("REFRESH_resp: " + resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!=null){
				try {
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					continue;
				}
			}
		}
		if (json==null){
			json=null;
		}
		return json;
	}
	
	/**
	 * Asks the server for a nickname based on the given one and returns it, or null. No wait is
	 * taken between attempts here. Only HttpException is caught, so an IOException from the call
	 * propagates.
	 */
	public static String doGET_SUGGESTED_NICKNAMERequest(String nickname, Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String urlFormat = "%s/GET_SUGGESTED_NICKNAME?nickname=%s";
		String nickToReturn = null;
		for (int i=0; i<RETRY; i++){
			String urlStr = String.format(urlFormat, settings.baseUrl, URLEncoder.encode(nickname)); //BISOGNA ESCAPARE I CARATTERI DEL NICK
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					JSONObject json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) { 
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					default:
						// optString gives "" when the field is missing and "null" when it holds
						// JSON null. The latter is mapped to null after the loop, so callers see
						// null for a JSON null and "" for no field.
						nickToReturn = json.optString("nickname");
						break;
					}
					break;
				}catch (Exception e) {
					e.printStackTrace();
				}
			} 

		}
		if (nickToReturn!=null){
			if (nickToReturn.equals("null")){
				nickToReturn = null;
			}
		}
		return nickToReturn;
	}
	
	/**
	 * Looks up a place by coordinates and town name, with a null city sent as an empty town
	 * parameter. The reply is returned once it parses with any status but 200, which forces a
	 * login and another attempt. Text that is not JSON on the last attempt gives null.
	 */
	public static JSONObject doFIND_LOCATION(double lat, double lon, String countryCode, String city, Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		JSONObject json = null;
		checkRedoLogin(c);
		String urlFormat = "%s/FIND_LOCATION?lat=%s&lon=%s&town=%s";
		if (city == null) city = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
			waitForRetry(i*1000);
			// Coordinates use six decimals under Locale.US, e.g. 45.4642 becomes "45.464200". The
			// one-argument URLEncoder.encode uses the platform default charset, UTF-8 on Android,
			// and turns spaces into "+".
			String urlStr = String.format(urlFormat, settings.baseUrl, String.format(Locale.US, "%.6f", lat), String.format(Locale.US, "%.6f", lon), URLEncoder.encode(city));
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) { 
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (Exception e) {
					if (i==(RETRY-1)) return null;
						e.printStackTrace();
				}
			} 

		}
		
		return json;
	}
	
	/**
	 * Same flow as doFIND_LOCATION, with coordinates only and no town parameter.
	 */
	public static JSONObject doGET_LOCATION(double lat, double lon, Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		JSONObject json = null;
		checkRedoLogin(c);
		String urlFormat = "%s/GET_LOCATION?lat=%s&lon=%s";
		for (int i=0; i<RETRY; i++){
			if (i>0)
			waitForRetry(i*1000);
			
			String urlStr = String.format(urlFormat, settings.baseUrl, String.format(Locale.US, "%.6f", lat), String.format(Locale.US, "%.6f", lon));
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (Exception e) {
					if (i==(RETRY-1)) return null;
						e.printStackTrace();
				}
			} 

		}
		return json;
	}
	
	/**
	 * Searches places by name near the coordinates and returns the first reply that is a JSON
	 * array. Failing to create the request returns null at once instead of trying again.
	 */
	public static JSONArray doGET_LOCATIONSRequest(String textToSearch, double lat, double lon, Context c) {
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String urlFormat = "%s/GET_LOCATIONS?name=%s&lat=%s&lon=%s";
		JSONArray result = null;
		for (int i=0; i<RETRY; i++){
			if (i>0){
				waitForRetry(i*1000);
			}
			String urlStr = String.format(urlFormat, settings.baseUrl, URLEncoder.encode(textToSearch), String.format(Locale.US, "%.6f", lat), String.format(Locale.US, "%.6f", lon));
			Checks.MyLog(urlStr);
			SimpleHttpRequest request;
			String resultstr;
			try {
				request = new SimpleHttpRequest("GET", urlStr, c);
				resultstr = null;
			} catch (Exception e) {
				return null;
			}
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					JSONObject json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					// Any status value forces a login and another attempt, 500 included. Only an
					// object without status, or text that is not an object, goes on to the array
					// parse.
					if (error != -1){
						forceRedoLogin(c);
						continue;
					}
				}catch (Exception e) {
						e.printStackTrace();
				}
				try {
					result = new JSONArray(resultstr);
					return result;
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
						e.printStackTrace();
				}
			}
			
		}
		return result;
	}
		
	
	/**
	 * Posts a gift bundle for another profile. Null replies and text that is not JSON retry
	 * through the NullPointerException and JSONException handlers. Status 200 forces a login and
	 * retries, and other statuses end the loop with that reply.
	 */
	public static JSONObject doSEND_GIFTRequest(String absoluteProfileId, int bundleId, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("absoluteProfileId", absoluteProfileId).
			put("bundleId", bundleId);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY" + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resultstr = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/SEND_GIFT", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			try{
				json = new JSONObject(resultstr);
				int error =  json.optInt("status", -1);
				switch (error) {
				case ERROR_REDO_AUTH: //ERROR
					forceRedoLogin(c);
					continue;
				case GENERIC_ERROR: //ERROR
				case NO_ERROR: //NO ERROR
					break;
				}
				break;
			}catch (JSONException e) {
				continue;
			}catch(NullPointerException e){
				continue;
			}
		}
		if (json!=null){
			if (json.equals("null"))
				json = null;
		}
		return json;
	}
	
	/**
	 * Fetches VIP information with the usual status handling, written with the literal values of
	 * ERROR_REDO_AUTH, GENERIC_ERROR and NO_ERROR. No wait is taken between attempts. A null reply
	 * moves straight to the next attempt, and text that is not JSON on the last attempt gives
	 * null.
	 */
	public static JSONObject doVIP_INFORequest(Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		String urlFormat = "%s/VIP_INFO";
		checkRedoLogin(c);
		JSONObject json = null;
		for (int i=0; i<RETRY; i++){
			String urlStr = String.format(urlFormat, settings.baseUrl);
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case 200: //ERROR
						forceRedoLogin(c);
						continue;
					case 500: //ERROR
					case -1: //NO ERROR
						break;
					}
					break;
				}catch (Exception e) {
						e.printStackTrace();
						if (i==(RETRY-1)) return null;
				}
			} 
			
		}
		
		return json;
	}
	
	/**
	 * Posts the chosen bundle id and the invite names as text. Empty or missing replies move to
	 * the next attempt, and text that is not JSON on the last attempt returns null. Status 200
	 * forces a login and retries.
	 */
	public static JSONObject doBECOME_VIPRequest(final int id , final String invitesNames, Context c) throws MalformedURLException, IOException, JSONException{
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		String resultstr = null;
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("bundleId", id).
			put("text", invitesNames);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/BECOME_VIP", settings.baseUrl);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			Checks.MyLog(urlStr);
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null && !resultstr.equals("")){
				try{
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case 200: //ERROR
						forceRedoLogin(c);
						continue;
					case 500: //ERROR
					case -1: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					if (i==(RETRY-1)) return null;
				}
			}
		}
		return json;
	}
	
	/**
	 * Fetches the own gallery. Status 200 forces a login and retries, other statuses return the
	 * reply, and a parse failure on the last attempt returns null.
	 */
	public static JSONObject doGET_GALLERYRequest(int nuber, int offset , Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		String urlFormat = "%s/GET_GALLERY";
		checkRedoLogin(c);
		JSONObject json = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
			waitForRetry(i*1000);
			String urlStr = String.format(urlFormat, settings.baseUrl);
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (Exception e) {
					if (i==(RETRY-1)) return null;
						e.printStackTrace();
				}
			} 
		}
		return json;
	}
	
	/**
	 * Same handling as doGET_GALLERYRequest for another profile's public gallery.
	 */
	public static JSONObject doGET_PUBLIC_GALLERYRequest(int nuber, int offset, String aPid , Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		String urlFormat = "%s/GET_PUBLIC_GALLERY/%s/";
		checkRedoLogin(c);
		JSONObject json = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
			waitForRetry(i*1000);
			// The profile id is placed in the path unencoded, followed by a trailing slash.
			String urlStr = String.format(urlFormat, settings.baseUrl, aPid);
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (Exception e) {
					if (i==(RETRY-1)) return null;
						e.printStackTrace();
				}
			} 
		}
		return json;
	}
	
	/**
	 * Returns the first reply that is a JSON array. Any other reply, status objects included,
	 * forces a login before the next attempt and returns null on the last one.
	 */
	public static JSONArray doGET_BUNDLERequest(String getBundlePath, Context c) throws MalformedURLException, IOException{
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		// getBundlePath becomes part of the format pattern, so it must contain no % sign; one
		// would be read as a format specifier.
		String urlFormat = "%s/"+getBundlePath;
		JSONArray json = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
			waitForRetry(i*1000);
			String urlStr = String.format(urlFormat, settings.baseUrl);
			Checks.MyLog(urlStr);

			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			if (resultstr != null){
				request.close();
				try{
					json = new JSONArray(resultstr);
					return json;
				}catch (Exception e) {
					if (i==(RETRY-1)) return null;
					try {
						forceRedoLogin(c);
					} catch (Exception ex) {
					}
				}
			} 
		}
		return json;
	}
	
	/**
	 * Sends an abuse report. The reported object reference and its type identify what is reported,
	 * and the interlocutor is the reported profile.
	 */
	public static JSONObject doREPORT_ABUSE(String apid, String referenceType, String reporterNote, String interlocutorAPid, String abuseType, String targetRef, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		checkRedoLogin(c);

		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		try {
			JSONObject jsonrequest = new JSONObject().
			put("reporterAbsoluteProfileId", apid).
			put("reportedAbsoluteProfileId", interlocutorAPid).
			put("abuseType", abuseType).
			put("reporterNote", reporterNote).
			put("reportedObjectReference", targetRef).
			put("referenceType", referenceType);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/Report/Abuse", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){
				try {
					// An empty reply counts as success and comes back as an empty JSONObject. A
					// null result means every attempt failed to produce JSON.
					if (resultstr.equals("")){
						json = new JSONObject();
						break;
					}
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					continue;
				}
			} else continue;
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}
	
	/**
	 * lat and lon go as JSON numbers, not as the six-decimal strings used in the position bodies
	 * above. Empty or missing replies retry, text that is not JSON on the last attempt returns
	 * null, and status 200 forces a login and retries.
	 */
	public static JSONObject doSEND_BOMB(String text, int bundleId, double lat, double lon,  Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("text", text).
			put("bundleId", bundleId).
			put("lat", lat).
			put("lon", lon);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/SEND_BOMB", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null && !resultstr.equals("")){
				try {
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else {
				continue;
			}

			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}
	
	/**
	 * Follows a profile. A blank reply ends the loop with null, status 200 forces a login, 500
	 * retries without one, and any other status returns the reply. After RETRY attempts the last
	 * reply is returned even if it carries an error.
	 */
	public static JSONObject doFollow(String absProfId, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;
		String resultstr = "";
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().put("absoluteProfileId", absProfId);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			// Profile/Follow is joined directly to baseUrl, with no slash added here.
			String urlStr = String.format("%sProfile/Follow", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){
				// trim makes a whitespace-only reply count as done, returning json unchanged,
				// which is null on the first attempt.
				if (resultstr.trim().equals("")) break;
				try {
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
			} else continue;
			
			// 500 falls into the empty branch, so the loop retries without a new login; 200 also
			// retries, after the login.
			if (json.optInt("status", NO_ERROR)==ERROR_REDO_AUTH)
			{
				forceRedoLogin(c);
			} else if (json.optInt("status", NO_ERROR)==GENERIC_ERROR){
			} else break;
		}
		return json;
	}

	/**
	 * Handled like doFollow, but sends DELETE with the profile id in the query string and an empty
	 * body.
	 */
	public static JSONObject doUnFollow(String absProfId, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		String resultstr = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
				// The profile id is placed in the query without URL encoding.
				String urlStr = String.format("%sProfile/Follow?absoluteProfileId=%s", settings.baseUrl, absProfId);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request = new SimpleHttpRequest("DELETE", urlStr, c);
				StringEntity body = new StringEntity(requestbody);
				request.setPostBody(body);
				resultstr=null;
				try {
					resultstr = NetUtils.doRequestAndGetResponse(request);
					Checks.MyLog(resultstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				request.close();
				if (resultstr!= null){
					if (resultstr.trim().equals("")) break;
					try {
						json = new JSONObject(resultstr);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
				} else continue;
				
			if (json.optInt("status", NO_ERROR)==ERROR_REDO_AUTH)
			{
				forceRedoLogin(c);
			} else if (json.optInt("status", NO_ERROR)==GENERIC_ERROR){
			} else break;
		}
		return json;
	}
	
	/**
	 * Asks Chat/Room for the next room with POST, or leaves it with DELETE when forceLeaveChat is
	 * set. No body is sent. Text that is not JSON on the last attempt gives null, and status 200
	 * forces a login and retries.
	 */
	public static JSONObject doChatNext(boolean forceLeaveChat, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String resultstr = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sChat/Room", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request;
			if(forceLeaveChat) 
				request = new SimpleHttpRequest("DELETE", urlStr, c);
			else {
				request = new SimpleHttpRequest("POST", urlStr, c);
			}
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			// Empty text is accepted only when leaving, and then ends the loop at once with no
			// JSON. When joining, empty text leads to another attempt.
			if (resultstr!= null && (!resultstr.equals("") || forceLeaveChat)){
				if(resultstr.equals("") && forceLeaveChat) break;
				try {
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else continue;
			
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}

	/**
	 * Polls Chat/Messages. Empty or missing replies retry, text that is not JSON on the last
	 * attempt returns null, and status 200 forces a login.
	 */
	public static JSONObject doChatGetMessages(String lastMessageId, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr;
			// A null id sends the request without the lastMessageId parameter; otherwise the id is
			// added unencoded.
			if (lastMessageId == null)
				urlStr = String.format("%sChat/Messages", settings.baseUrl);
			else 
				urlStr = String.format("%sChat/Messages?lastMessageId=%s", settings.baseUrl, lastMessageId);
				
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			Checks.MyLog(urlStr);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();	
			if (resultstr!= null && !resultstr.equals("")){
				try {
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else continue;
			
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}
	
	/**
	 * Posts a chat line, re-encoded through ISO-8859-1 as doSEND_MESSAGERequest does, together
	 * with the last message id seen. An empty reply becomes an empty JSONObject, so it differs
	 * from null, which means no attempt produced JSON or the last one was not JSON.
	 */
	public static JSONObject doChatSendMessages(String lastMessageId, String text, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		byte[] msg_utf8 = text.getBytes("UTF8");
		String utf8EncodedString = new String(msg_utf8, "ISO8859_1"); 

		try {
			JSONObject jsonrequest = new JSONObject().
			put("text", utf8EncodedString).
			put("lastMessageId", lastMessageId);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sChat/Messages", settings.baseUrl);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			Checks.MyLog(urlStr);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){ 
				try {
					if (resultstr.equals("")){
						json = new JSONObject();
						break;
					}
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else continue;
			
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}
	// PUT ..../Chat/Kick
	

	public static JSONObject doChatKick(String absPid, Context c) throws MalformedURLException, IOException {

		// Sends the profile id to remove from the room. An empty reply becomes an empty
		// JSONObject, status 200 forces a login, and text that is not JSON on the last attempt
		// returns null.
		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("absoluteProfileId", absPid);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sChat/Kick", settings.baseUrl);
			SimpleHttpRequest request = new SimpleHttpRequest("PUT", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			Checks.MyLog(urlStr);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){ 
				try {
					if (resultstr.equals("")){
						json = new JSONObject();
						break;
					}
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else continue;
			
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;

	}
	
	/**
	 * Same flow as the overload that takes coordinates.
	 */
	public static JSONObject doSEND_BOMB(String text, int bundleId, Context c) throws MalformedURLException, IOException {

		JSONObject json = null;

		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			// The coordinates come from the own profile's stored location, read when the body is
			// built, and go as JSON numbers.
			JSONObject jsonrequest = new JSONObject().
			put("text", text).
			put("bundleId", bundleId).
			put("lat", MyProfile.getInstance().getProfile().location.getLatitude()).
			put("lon", MyProfile.getInstance().getProfile().location.getLongitude());
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/SEND_BOMB", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null && !resultstr.equals("")){
				try {
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else {
				continue;
			}

			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}
	
	/**
	 * Sends a PUT without a body and returns the raw text. An empty reply or any status but 200
	 * ends the loop. Text that is not JSON on the last attempt returns null; on earlier attempts
	 * it retries.
	 */
	public static String doPROFILE_IMAGE_UPDATE(long src,Context c) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		String resultstr =null;
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			// The long id goes into the path in decimal through %s, e.g. 42 gives
			// PROFILE_IMAGE_UPDATE/42.
			String urlStr = String.format("%s/PROFILE_IMAGE_UPDATE/%s", settings.baseUrl, src);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("PUT", urlStr, c);
			resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try {
					if (resultstr.equals("")) break;
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					if (i==(RETRY-1)) return null;
				}
			}
			
		}
		return resultstr;
	}
	
	/**
	 * Same handling as doPROFILE_IMAGE_UPDATE, but sends a GET to REMOVE_IMAGE joined directly to
	 * baseUrl with no slash added.
	 */
	public static String doREMOVE_IMAGE(long src,Context c) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		String resultstr =null;
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sREMOVE_IMAGE/%s", settings.baseUrl, src);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try {
					if (resultstr.equals("")) break;
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					if (i==(RETRY-1)) return null;
				}
			}
			
		}
		return resultstr;
	}
	
	/**
	 * Returns true only for a plain reply of exactly "1". A JSON reply with status 200 forces a
	 * login and retries. Any other JSON reply ends the loop with false, as do RETRY attempts
	 * without a reply.
	 */
	public static boolean doGALLERY_AUTH(Context c) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/GALLERY_AUTH", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try {
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					// a plain (non-JSON) answer carries the result
					return resultstr.equals("1");
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Records a click on a VIP profile. The Activity is needed only for the alert; requests and
	 * logins use its application context.
	 */
	public static void doCLICK_VIPRequests(String aPid, Activity act) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(act.getApplicationContext());
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			// settings.token goes into the path and the profile id into the query, both unencoded.
			String urlStr = String.format("%s/CLICK_VIP/%s?absoluteProfileId=%s", settings.baseUrl, settings.token, aPid);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, act.getApplicationContext());
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				
				try {
					if (resultstr.equals("")) break;
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(act.getApplicationContext());
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
					// The alert appears only when the last attempt's reply is non-empty text that
					// is not JSON; missing replies on every attempt end silently.
					if (i==(RETRY-1)){
						Checks.showAlertServerNotAvailable(act);
					}
				}
			}
			
		}
	}
	
	/**
	 * Posts an event and its reason. Any reply ends the call whatever its content; only a missing
	 * reply leads to another attempt.
	 */
	public static void doLOG_EVENTSRequest(final LogEventParams params,Context c) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);

		try {
			JSONObject jsonrequest = new JSONObject().
			put("event", params.event).
			put("why", params.why);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/LOG_EVENT", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){
				return;
			} else continue;
		}
	}
	
		/**
		 * Returns the first reply that is a JSON array. A status object with 200 forces a login
		 * and retries. Any other object retries and returns null on the last attempt. Text that is
		 * neither an array nor an object returns null at once.
		 */
		public static JSONArray doGET_BGIFT_CATRequests(Context c) {
		JSONArray json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String resultstr = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
				String urlStr = String.format("%s/GET_BGIFT_CAT", settings.baseUrl);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request;
				// Failing to build the request, or to send it below, returns null at once instead
				// of trying again.
				try {
					request = new SimpleHttpRequest("GET", urlStr, c);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					return null;
				} catch (IOException e2) {
					e2.printStackTrace();
					return null;
				}
				try {
					resultstr = NetUtils.doRequestAndGetResponse(request);
					Checks.MyLog(resultstr);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				request.close();
				if (resultstr!= null){

					try {
						json = new JSONArray(resultstr);
						return json;
					} catch (JSONException e) {					
						JSONObject resp;
						try {
							resp = new JSONObject(resultstr);
						} catch (JSONException e1) {
							e1.printStackTrace();
							return null;
						}
						int error =  resp.optInt("status", -1);
						switch (error) {
						case ERROR_REDO_AUTH: //ERROR
							forceRedoLogin(c);
							break;
						default:
							if (i==(RETRY-1)) return null;
							break;
						}
					}
				}

		}
		
		return json;
	}
		
	/**
	 * Fetches gifts: all of them, by category through the cat query, or by id in the path. A send
	 * failure here leads to another attempt. Status 200 forces a login and then returns null
	 * instead of retrying.
	 */
	public static JSONArray doGET_BGIFTRequests(String catId, int id, Context c) {
		JSONArray json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String resultstr = null;
		String urlStr;
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
				urlStr = null;
				// -1 marks no id. When both a category and an id are given, none of the three
				// patterns applies and urlStr stays null.
				if(catId==null&&id==-1)
					urlStr = String.format("%s/GET_BGIFT/", settings.baseUrl);
				if(catId!=null&&id==-1)
					urlStr = String.format("%s/GET_BGIFT?cat=%s", settings.baseUrl, catId);
				if(catId==null&&id!=-1)
					urlStr = String.format("%s/GET_BGIFT/%d", settings.baseUrl, id);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request;
				try {
					request = new SimpleHttpRequest("GET", urlStr, c);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					return null;
				} catch (IOException e2) {
					e2.printStackTrace();
					return null;
				}
				resultstr = null;
				try {
					resultstr = NetUtils.doRequestAndGetResponse(request);
					Checks.MyLog(resultstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				request.close();
				if (resultstr!= null){

					try {
						json = new JSONArray(resultstr);
						return json;
					} catch (JSONException e) {						
						JSONObject resp;
						try {
							resp = new JSONObject(resultstr);
						} catch (JSONException e1) {
							e1.printStackTrace();
							return null;
						}
						int error =  resp.optInt("status", -1);
						switch (error) {
						case ERROR_REDO_AUTH: //ERROR
							forceRedoLogin(c);
							return null;
						default:
							if (i==(RETRY-1)) return null;
							break;
						}
					}
				}

		}
		
		return json;
	}
	
	/**
	 * Handled like doGET_BGIFT_CATRequests, except that a send failure leads to another attempt
	 * instead of returning null.
	 */
	public static JSONArray doGET_COINSPACKSRequests(Context c) {
		JSONArray json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String resultstr = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
				String urlStr = String.format("%s/GET_COINSPACKS", settings.baseUrl);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request;
				try {
					request = new SimpleHttpRequest("GET", urlStr, c);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					return null;
				} catch (IOException e2) {
					e2.printStackTrace();
					return null;
				}
				resultstr = null;
				try {
					resultstr = NetUtils.doRequestAndGetResponse(request);
					Checks.MyLog(resultstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				request.close();
				if (resultstr!= null){

					try {
						json = new JSONArray(resultstr);
						return json;
					} catch (JSONException e) {						
						JSONObject resp;
						try {
							resp = new JSONObject(resultstr);
						} catch (JSONException e1) {
							e1.printStackTrace();
							return null;
						}
						
						
						int error =  resp.optInt("status", -1);
						switch (error) {
						case 200: //ERROR
							forceRedoLogin(c);
							break;
						default:
							if (i==(RETRY-1)) return null;
							break;
						}
					}
				}

		}
		
		return json;
	}
	/**
	 * Returns the first reply that is a JSON array; status objects trigger no login here.
	 */
	public static JSONArray doGET_COMM_OFFRequest(Context c) {
		JSONArray json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		String resultstr = null;
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
				String urlStr = String.format("%s/GET_COMM_OFF", settings.baseUrl);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request;
				try {
					request = new SimpleHttpRequest("GET", urlStr, c);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					return null;
				} catch (IOException e2) {
					e2.printStackTrace();
					return null;
				}
				resultstr = null;
				try {
					resultstr = NetUtils.doRequestAndGetResponse(request);
					Checks.MyLog(resultstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				request.close();
				if (resultstr!= null){

					try {
						json = new JSONArray(resultstr);
						return json;
					} catch (JSONException e) {						
						JSONObject resp = null;
						try {
							resp = new JSONObject(resultstr);
						} catch (JSONException e1) {
							e1.printStackTrace();
							return null;
						}
						
						// An object reply is wrapped into a one-element array the first time one
						// is seen, but the loop goes on. That array is returned only if the final
						// attempt gets no text at all, since an object on the last attempt returns
						// null.
						if(json==null&&resp!=null){
							json = new JSONArray();
							json.put(resp);
						}
						
						
						if (i==(RETRY-1)) return null;
					}
				}

		}
		
		return json;
	}
	
	/**
	 * The caller must check the type of the result: an Integer count, a JSONObject error reply
	 * from the last attempt, or null when no usable reply arrived. Status 200 forces a login and
	 * retries.
	 */
	public static Object doCOUNT_SPAMRequest(boolean neverReply, boolean myFriend, boolean filterPhoto, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		Integer number = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("neverReply", neverReply).
			put("myFriend", myFriend).
			put("noPhoto", filterPhoto);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resultstr = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/COUNT_SPAM", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try{
					// Plain integer text becomes the result, e.g. "12" gives 12. Text with spaces
					// such as " 12" fails this parse and, unless it is JSON, leads to another
					// attempt.
					number = new Integer(resultstr);
					break;
				}catch(NumberFormatException e){
					try {
						json = new JSONObject(resultstr);
					} catch (JSONException e1) {
						continue;
					}
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					}
					if (i==(RETRY-1)) return json;
				}
			}
		}
		if(number!=null)
			return number;
		return json;
	}

	/**
	 * Applies an action to the conversations matching the criteria. Like doCOUNT_SPAMRequest, it
	 * returns an Integer for plain integer text, the JSONObject on the last attempt, or null.
	 */
	public static Object doON_SPAMRequest(boolean neverReply, boolean myFriend, boolean filterPhoto,  int numbers, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		Integer cnt = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			// The filter flags are nested under criteria, and numbers is sent as the action value.
			JSONObject jsonrequest = new JSONObject().
			put("criteria", new JSONObject().put("neverReply", neverReply).put("myFriend", myFriend).put("noPhoto", filterPhoto)).
			put("action", numbers);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resultstr = "";
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/ON_SPAM", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try{
					cnt = new Integer(resultstr);
					break;
				}catch(NumberFormatException e){
					try {
						json = new JSONObject(resultstr);
					} catch (JSONException e1) {
						continue;
					}
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					}
					if (i==(RETRY-1)) return json;
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Returns the raw text of the first reply that is a JSON array. Status 200 forces a login.
	 * Other objects retry and give null on the last attempt. Text that is neither an array nor an
	 * object throws JSONException to the caller.
	 */
	public static String doGET_NOTIFICATIONRequests(String notif, boolean onlyUnread, Context c) throws MalformedURLException, IOException, JSONException {
		WebSettings settings = WebSettings.getWebSettings();
		String resultstr = null;
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			// onlyUnread always comes last, and a non-empty type goes first, unencoded. Example:
			// "" and true give ?onlyUnread=true, while "likes" and false give
			// ?type=likes&onlyUnread=false.
			String urlStr = String.format("%s/GET_NOTIFICATION?%s%s", settings.baseUrl, (notif.equals("")?"":("type="+notif+"&")), "onlyUnread="+(onlyUnread?"true":"false"));
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){
				try{
					new JSONArray(resultstr);
					return resultstr;
				}catch(JSONException e){
					JSONObject json = new JSONObject(resultstr);
					int error =  json.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					// Status 400 is returned as text for the caller to read, without retrying.
					case 400:
						return resultstr;
					default:
						if (i==(RETRY-1)) return null;
						break;
					}					
					
				}
			}
		}
		return resultstr;
	}
	
	/**
	 * Returns a JSONArray on success, or the error JSONObject on the last attempt. Status 200
	 * forces a login and retries.
	 */
	public static Object doGET_NOTIFICATION_COUNTRequest(Context c) throws MalformedURLException, IOException {
		JSONArray number = null;
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/GET_NOTIFICATION_COUNT", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
			String resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				// An empty reply ends the loop, and number, still null, is returned.
				if (resultstr.equals(""))
					break;
				try {
					number = new JSONArray(resultstr);
					return number;
				} catch (JSONException e) {
					try {
						json = new JSONObject(resultstr);
						int error =  json.optInt("status", -1);
						switch (error) {
						case ERROR_REDO_AUTH: //ERROR
							forceRedoLogin(c);
							continue;
						}
					} catch (JSONException e2) {
						e.printStackTrace();
					}
					if (i==(RETRY-1)) return json;
					
				}
			}
			
		}
		return number;
	}
	
	/**
	 * Removes conversations with the given profiles, sent as a JSON array in Vector order, and
	 * returns the raw text. An empty reply or a status other than 200 ends the loop. Text that is
	 * not JSON retries without a login.
	 */
	public static String doREMOVE_CONVERSATIONSRequest(Vector<String> pfId, Context c) throws MalformedURLException, IOException {
		WebSettings settings = WebSettings.getWebSettings();
		String resultstr = null;
		String requestbody ="";
		checkRedoLogin(c);
		try{
			JSONArray pids = new JSONArray(pfId);
			JSONObject jsonrequest = new JSONObject().
			put("absoluteProfileIds", pids);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%s/REMOVE_CONVERSATIONS", settings.baseUrl);
			Checks.MyLog(urlStr);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			resultstr = null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr != null){
				try {
					if (resultstr.equals("")) break;
					JSONObject resp = new JSONObject(resultstr);
					int error =  resp.optInt("status", -1);
					switch (error) {
					case ERROR_REDO_AUTH: //ERROR
						forceRedoLogin(c);
						continue;
					case GENERIC_ERROR: //ERROR
					case NO_ERROR: //NO ERROR
						break;
					}
					break;
				}catch (JSONException e) {
				}
			}
			
		}
		return resultstr;
	}
	
	/**
	 * Returns the transactionToken field, or -1 after RETRY attempts. Any exception, a missing
	 * field included, leads to another attempt. 200 forces a login first.
	 */
	public static long doGET_TRANSACTION_TOKEN(int type, String productId,  Context c) {
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			try {
				String urlStr;
				// type and product go into the query only when type is 1 or 2 and productId is
				// set; otherwise the bare path with a trailing slash is used.
				if( (type==1||type==2)&&(productId!=null))
					urlStr = String.format("%s/TRANSACTION_TOKEN?type=%d&product_id=%s", settings.baseUrl, type, productId);
				else
					urlStr = String.format("%s/TRANSACTION_TOKEN/", settings.baseUrl);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
				

				String resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				JSONObject json = new JSONObject(resultstr);

				request.close();
				if (json == null) continue;
				int error = checkForError(json);
				switch (error) {
				case NO_ERROR:
					return json.getLong("transactionToken");
				case ERROR_REDO_AUTH:
					forceRedoLogin(c);
					break;
				case GENERIC_ERROR:
					break;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Reports a purchase. Returns the reply on NO_ERROR or 500, while 200 forces a login and other
	 * statuses simply retry. Returns null after RETRY attempts or when building the hash fails.
	 */
	public static JSONObject doNOTIFY_PURCHASE(Notify n, int type,Context c) {
		WebSettings settings = WebSettings.getWebSettings();
		JSONObject bodyrequest = null;
		checkRedoLogin(c);
		
		// The hash is the Base64 of the MD5 of deviceID, transaction id and a fixed suffix joined
		// by colons; MD5's 16 bytes always give 24 Base64 characters with padding. getBytes uses
		// the platform charset.
		String hash_tmp = settings.deviceID+":"+n.transaction_id+":HASH_SALT_PLACEHOLDER";
		byte[] md5_tmp = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		
			md.update(hash_tmp.getBytes());
			byte byteData[] = md.digest();
			md5_tmp= Base64.encodeBytesToBytes(byteData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		String hash;
		try {
			hash = new String(md5_tmp, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} 
		
		String v = Utils.getVersionApp(c);
		String curr = null;
		try{
		
		// A default locale without a usable country throws IllegalArgumentException, and the
		// locale from Utils.retrieveCorrectLocale is tried, with "EUR" if that throws. If that
		// locale is null, curr stays null and put leaves the currency field out of the body.
		curr = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		}catch (IllegalArgumentException e2) {

			try{
				Locale l = Utils.retrieveCorrectLocale();
				if (l!=null)
					curr = Currency.getInstance(l).getCurrencyCode();
			}catch (Exception e) {
				curr = "EUR";
			}
		
		}catch (Exception e) {
			e.printStackTrace();
			curr = "EUR";
		}
		try {
			// purchase_date is the local clock followed by a literal Z. quantity and unit_price
			// are fixed strings, and dev_type is the URL-encoded device model. Optional fields are
			// added only when their source is non-null, and params needs both signature and
			// nonceToken.
			bodyrequest = new JSONObject().
			put("app_id", "com.neonetworkmobile.priverex").
			put("app_version", v).
			put("currency", curr).
			put("dev_id", settings.deviceID).
			put("dev_type", URLEncoder.encode(Build.MODEL)).
			put("lang", settings.language).
			put("os_name", "Android").
			put("os_version", Build.VERSION.RELEASE).
			put("profile_id", settings.absoluteProfileId	).
			put("purchase_date", String.format("%1$tFT%1$tTZ", Calendar.getInstance())).
			put("time_zone", Calendar.getInstance().getTimeZone().getDisplayName()).
			put("quantity", "1").
			put("unit_price", "0.0").
			put("product_id", n.product_id) ; 
			if (n.signature != null && n.nonceToken != null)
				bodyrequest.put("params", new JSONObject().put("signature", n.signature).put("nonceToken", n.nonceToken));
			if (n.receipt != null)
				bodyrequest.put("receipt", Base64.encodeBytes(n.receipt.getBytes()));
			if (n.transaction_id!=null)
				bodyrequest.put("transaction_id", n.transaction_id);
			if(hash!=null)
				bodyrequest.put("hash", hash);
	
			
			Checks.MyLog(bodyrequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// type 1 selects the commercial offer call and 2 the coins pack. Any other type leaves the
		// path empty, so the request goes to baseUrl plus a slash.
		String call_type = "";
		if (type==1)
			call_type= "NOTIFY_COMMERCIAL_OFFER";
		else if (type==2){
			call_type= "NOTIFY_COINS_PACK";
		}
			
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			try {
				String urlStr = String.format("%s/"+call_type, settings.baseUrl);
				Checks.MyLog(urlStr);
				

				SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
				request.setPostBody(new StringEntity(bodyrequest.toString()));
				
				String resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				JSONObject json = new JSONObject(resultstr);

				request.close();
				if (json == null) continue;
				// Statuses other than the three handled fall out of the switch and lead to another
				// attempt.
				int error = json.optInt("status", -1);
				switch (error) {
				case NO_ERROR:
					return json;
				case ERROR_REDO_AUTH:
					forceRedoLogin(c);
					break;
				case GENERIC_ERROR: 
					return json;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the nonceToken field, or -1 after RETRY attempts. The URL is chosen as in
	 * doGET_TRANSACTION_TOKEN, and exceptions and status 200 lead to another attempt.
	 */
	public static long doGetPurchaseNonceToken(int type, String productId,  Context c) {
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			try {
				String urlStr;
				if( (type==1||type==2)&&(productId!=null))
					urlStr = String.format("%s/Purchase/NonceToken?type=%d&product_id=%s", settings.baseUrl, type, productId);
				else
					urlStr = String.format("%s/Purchase/NonceToken/", settings.baseUrl);
				Checks.MyLog(urlStr);
				SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
				

				String resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				JSONObject json = new JSONObject(resultstr);

				request.close();
				if (json == null) continue;
				int error = checkForError(json);
				switch (error) {
				case NO_ERROR:
					return json.getLong("nonceToken");
				case ERROR_REDO_AUTH:
					forceRedoLogin(c);
					break;
				case GENERIC_ERROR:
					break;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Returns the purchaseTransactionToken field, or -1 after RETRY attempts. The URL choice and
	 * reply handling match doGetPurchaseNonceToken.
	 */
	public static long doGetPurchaseTransactionToken(int type, String productId,  Context c) {
		WebSettings settings = WebSettings.getWebSettings();
		checkRedoLogin(c);
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			try {
				String urlStr = null;
				if( (type==1||type==2)&&(productId!=null))
					urlStr = String.format("%s/Purchase/TransactionToken?type=%d&product_id=%s", settings.baseUrl, type, productId);
				else
					urlStr = String.format("%s/Purchase/TransactionToken/", settings.baseUrl);

				Checks.MyLog(urlStr);
				SimpleHttpRequest request = new SimpleHttpRequest("GET", urlStr, c);
				String resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				JSONObject json = new JSONObject(resultstr);

				request.close();
				if (json == null) continue;
				int error = checkForError(json);
				switch (error) {
				case NO_ERROR:
					return json.getLong("purchaseTransactionToken");
				case ERROR_REDO_AUTH:
					forceRedoLogin(c);
					break;
				case GENERIC_ERROR:
					break;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Reports a purchase to the Purchase/… calls with the same hash, currency and retry logic as
	 * doNOTIFY_PURCHASE. It adds purchase_transaction_token, and the purchaseState when no
	 * signature and nonce pair is present.
	 */
	public static JSONObject doPurchaseNotify(Notify n, int type,Context c) {
		WebSettings settings = WebSettings.getWebSettings();
		JSONObject bodyrequest = null;
		checkRedoLogin(c);
		
		String hash_tmp = settings.deviceID+":"+n.transaction_id+":HASH_SALT_PLACEHOLDER";
		byte[] md5_tmp = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		
			md.update(hash_tmp.getBytes());
			byte byteData[] = md.digest();
			md5_tmp= Base64.encodeBytesToBytes(byteData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		String hash;
		try {
			hash = new String(md5_tmp, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} 
		
		String v = Utils.getVersionApp(c);
		String curr = null;
		try{
		
		curr = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		}catch (IllegalArgumentException e2) {

			try{
				Locale l = Utils.retrieveCorrectLocale();
				if (l!=null)
					curr = Currency.getInstance(l).getCurrencyCode();
			}catch (Exception e) {
				curr = "EUR";
			}
		
		}catch (Exception e) {
			e.printStackTrace();
			curr = "EUR";
		}
		String purchaseDate = null;
		try{
			// A UTC calendar makes the literal Z suffix match the time before it; if that fails,
			// the local clock is used.
			purchaseDate = String.format("%1$tFT%1$tTZ", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		}catch (Exception e) {
			purchaseDate = String.format("%1$tFT%1$tTZ", Calendar.getInstance());
		}
		
		try {
			bodyrequest = new JSONObject().
			put("app_id", "com.neonetworkmobile.priverex").
			put("app_version", v).
			put("currency", curr).
			put("dev_id", settings.deviceID).
			put("dev_type", URLEncoder.encode(Build.MODEL)).
			put("lang", settings.language).
			put("os_name", "Android").
			put("os_version", Build.VERSION.RELEASE).
			put("profile_id", settings.absoluteProfileId	).
			put("purchase_date", purchaseDate).
			put("time_zone", Calendar.getInstance().getTimeZone().getDisplayName()).
			put("quantity", "1").
			put("unit_price", "0.0").
			put("product_id", n.product_id) ; 
			// params carries either the signature and nonce pair or, when either is missing, the
			// purchaseState; it is left out when both are absent.
			if (n.signature != null && n.nonceToken != null)
				bodyrequest.put("params", new JSONObject().put("signature", n.signature).put("nonceToken", n.nonceToken));
			else
				if(n.purchaseState!=null)
					bodyrequest.put("params", new JSONObject().put("purchaseState", n.purchaseState));
			if (n.receipt != null)
				bodyrequest.put("receipt", Base64.encodeBytes(n.receipt.getBytes()));
			if (n.transaction_id!=null)
				bodyrequest.put("transaction_id", n.transaction_id);
			if(hash!=null)
				bodyrequest.put("hash", hash);
			if(n.purchase_transaction_token!=null)
				bodyrequest.put("purchase_transaction_token", n.purchase_transaction_token);
			Checks.MyLog(bodyrequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The same mapping as in doNOTIFY_PURCHASE: 1 is the commercial offer, 2 the coins pack,
		// and anything else leaves the path empty.
		String call_type = "";
		if (type==1)
			call_type= "Purchase/NotifyCommercialOffer";
		else if (type==2){
			call_type= "Purchase/NotifyCoinsPack";
		}
			
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			try {
				String urlStr = String.format("%s/"+call_type, settings.baseUrl);
				Checks.MyLog(urlStr);
				

				SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
				request.setPostBody(new StringEntity(bodyrequest.toString()));
				
				String resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
				JSONObject json = new JSONObject(resultstr);

				request.close();
				if (json == null) continue;
				int error = json.optInt("status", -1);
				switch (error) {
				case NO_ERROR:
					return json;
				case ERROR_REDO_AUTH:
					forceRedoLogin(c);
					break;
				case GENERIC_ERROR: 
					return json;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * Posts the text as given, without the ISO-8859-1 re-encoding the chat and message calls use.
	 * Status 200 forces a login and retries, and text that is not JSON on the last attempt returns
	 * null.
	 */
	public static JSONObject doPostStatusPost(String statusPostText, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("text", statusPostText);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sStatusPost/Status", settings.baseUrl);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			Checks.MyLog(urlStr);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){ 
				try {
					json = new JSONObject(resultstr);
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else continue;
			
			int error = checkForError(json);
			switch (error) {
			case NO_ERROR:
				break;
			case ERROR_REDO_AUTH:
				forceRedoLogin(c);
				continue;
			case GENERIC_ERROR:
				break;
			}
			break;
		}
		return json;
	}

	/**
	 * Registers the push token regId together with device and app data. Statuses 500, 501 and 502
	 * retry without a new login. Any other parsed reply, 200 included, ends the loop and is
	 * returned. Text that is not JSON on the last attempt gives null.
	 */
	public static JSONObject doACCESS(String regId, Context c) throws MalformedURLException, IOException {
		JSONObject json = null;
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		String v = Utils.getVersionApp(c);

		try {
			// time_zone is always the display name of UTC, not the device's zone, and
			// aps_environment is a fixed value.
			JSONObject jsonrequest = new JSONObject().put("token", regId).put("push_params", new JSONObject().put("service_id", settings.serviceId))
																		   .put("user_id", settings.absoluteProfileId)
																		   .put("hash", Utils.getHash(regId))
																		   .put("app_id", "com.neonetworkmobile.priverex")
																		   .put("app_version", v)
																		   .put("os_name", "Android")
																		   .put("os_version", Build.VERSION.RELEASE)
																		   .put("dev_id", settings.deviceID)
																		   .put("dev_type", URLEncoder.encode(Build.MODEL))
																		   .put("lang", settings.language)
																		   .put("time_zone", TimeZone.getTimeZone("UTC").getDisplayName())
																		   .put("aps_environment", "development");
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sACCESS", settings.baseUrl);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			Checks.MyLog(urlStr);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.close();
			if (resultstr!= null){ 
				try {
					json = new JSONObject(resultstr);
					// These three server statuses retry without forcing a login.
					if (json.optInt("status", -1)==500 || json.optInt("status", -1)==501 || json.optInt("status", -1)==502) continue;
				} catch (JSONException e) {
					if (i==(RETRY-1)) return null;
					else continue;
				}
			} else continue;
			
			break;
		}
		return json;
	}
	
	/**
	 * Result of doFeedbackVote. headerCode is the HTTP status 200 once one was seen, or else its
	 * default 500. responseJSONObject is an empty object on success and null otherwise.
	 */
	public static class ResponseObject{
		public int headerCode;
		public JSONObject responseJSONObject;
	}
	
	/**
	 * Succeeds when the HTTP status line is 200 and the JSON status is not 500, or the body is not
	 * JSON; the result then carries an empty JSONObject. HTTP 200 with status 500, and any other
	 * HTTP status, lead to another attempt. After RETRY attempts headerCode can be 200 with a null
	 * object if the last reply was such a 500.
	 */
	public static ResponseObject doFeedbackVote(String absoluteProfileId, int vote, Context c) throws MalformedURLException, IOException {
		ResponseObject res = new ResponseObject();
		res.headerCode = 500;
		res.responseJSONObject = null;
		
		WebSettings settings = WebSettings.getWebSettings();
		String requestbody = "";
		checkRedoLogin(c);
		try {
			JSONObject jsonrequest = new JSONObject().
			put("targetAbsoluteProfileId", absoluteProfileId).
			put("vote", vote);
			requestbody = jsonrequest.toString();
			Checks.MyLog("BODY: " + requestbody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i=0; i<RETRY; i++){
			if (i>0)
				waitForRetry(i*1000);
			String urlStr = String.format("%sFeedback/Vote", settings.baseUrl);
			SimpleHttpRequest request = new SimpleHttpRequest("POST", urlStr, c);
			StringEntity body = new StringEntity(requestbody);
			request.setPostBody(body);
			Checks.MyLog(urlStr);
			String resultstr=null;
			try {
				resultstr = NetUtils.doRequestAndGetResponse(request);
				Checks.MyLog(resultstr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Success here is judged by the HTTP status line, unlike the other calls, which read
			// the JSON status.
			if (request != null)
				if (request.getStatusLine() != null){
					if (request.getStatusLine().getStatusCode() == 200){
						request.close();
						res.headerCode = 200;
						try{
							int error = new JSONObject(resultstr).optInt("status", -1);
							switch (error) {
							case GENERIC_ERROR: //ERROR
								continue;
							default:
								res.responseJSONObject = new JSONObject();
								return res;
							}
						}catch(JSONException e){
							res.responseJSONObject = new JSONObject();
							return res;
						}
					}
				}
			request.close();
		}
		return res;
	}
	
	/**
	 * Posts the ids in one request through doRequestCatchingErrors, which handles one re-login on
	 * status 200. There is no outer retry loop and no checkRedoLogin call.
	 */
	public static JSONObject doFACEBOOK_INVITE(Vector<String> facebookIds, Context c)throws MalformedURLException, IOException{
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray(facebookIds);
		String postBodyString = "";
		try {
			body.put("facebookIds", array);
			postBodyString = body.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String urlstring = String.format("%s/FACEBOOK_INVITE", WebSettings.getWebSettings().baseUrl);
		SimpleHttpRequest request = new SimpleHttpRequest("POST", urlstring, c);
		StringEntity body_text = new StringEntity(postBodyString);
		request.setPostBody(body_text);

		JSONObject jsonresponse = doRequestCatchingErrors(request, c);
		request.close();
		return jsonresponse;
	}
}

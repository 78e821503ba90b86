/*
 * Runs a profile search off the UI thread. The single GetProfilesParams argument becomes a JSON
 * body, base or advanced according to the constructor flag. That body is posted to the matching
 * endpoint with page size and page number in the path, and the reply's profiles are parsed,
 * trimmed and marked against the friends list before being published. onProgressUpdate hands each
 * page to the ProfilesHolder listeners and replaces the holder's list, then onPostExecute reports
 * the total count and final list. Failures reach callers only through
 * ProfilesHolder.setRequestFailed, since doInBackground always returns null.
 */
package com.priverex.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilesTask extends AsyncTask<GetProfilesParams, Vector<Profile>, Void> {

	/**
	 * Page size put in every URL; a reply with at least this many entries is treated as possibly
	 * having more pages.
	 */
	final int PROFILES_TO_GET_EACH_TIME = 91;
	

	/**
	 * Pages fetched per run, for both profiles and friends; at 1 each of those loops runs its body
	 * once.
	 */
	final int GET_NUMBERS = 1;
	final String BASE_SEARCH_API_URL = "/PAGE_PROFILES/";
	final String ADVANCED_SEARCH_API_URL = "/ADVANCED_SEARCH/";

	private Context context;
	private boolean advancedSearch;
	
	
	/**
	 * Private monitor used only to sleep between retries; nothing in the shown code notifies it,
	 * so each wait lasts its full timeout unless interrupted.
	 */
	private Object lock;
	
	public GetProfilesTask(Context context, boolean advancedSearch) {
		this.context = context;
		this.lock=new Object();
		
		this.advancedSearch = advancedSearch;
	}
	
	/**
	 * Executes an HTTP request and retrieves the result as string.
	 * @param request the request to execute
	 * @return the result
	 * @throws HttpException if something goes wrong with the HTTP connection 
	 * @throws IOException if the result cannot be read
	 */
	private String doRequestAndGetResults(SimpleHttpRequest request) throws HttpException, IOException {
		// Reads the whole body in 1024-char chunks with the platform default charset; the finally
		// closes the stream even when a read fails, and the caller closes the request.
		request.execute();
		InputStream is = request.getContentStream();
		InputStreamReader sr = new InputStreamReader(is);
		final StringBuilder stringBuilder = new StringBuilder();
		final char[] buffer = new char[1024];
		int readed;
		try {
			while ((readed = sr.read(buffer)) > 0)
				stringBuilder.append(buffer, 0, readed);
		} finally {
			is.close();
		}
		return stringBuilder.toString();
	}
	
	
	@SuppressWarnings("unchecked") 
	@Override
	protected Void doInBackground(final GetProfilesParams... args) {
		// Only args[0] is used; its pag is the first page requested, and pageNumber is added to
		// it.
		int pag=args[0].pag;
		JSONObject jsrequest = new JSONObject();
		if (advancedSearch)
			jsrequest = setJSONAdvancedSearch(args[0]);
		else
			jsrequest = setJSONBaseSearch(args[0]);

		String api_url;

		if (this.advancedSearch)
			api_url = ADVANCED_SEARCH_API_URL;
		else
			api_url = BASE_SEARCH_API_URL;

		// This path serves the first attempt only; after a forced relogin the retry loop switches
		// baseurl to /GET_PROFILES/.
		String baseurl = WebSettings.getWebSettings().baseUrl + api_url;
		String body = jsrequest.toString();

		StringEntity request_body = null;
		try {
			// The JSON text is sent with a form-urlencoded content type; request_body stays null
			// only if encoding fails, and then no request is made.
			request_body = new StringEntity(body);
			request_body.setContentType("application/x-www-form-urlencoded");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (request_body == null)
			return null;

		JSONArray jsonprofiles = null;
		// controllo che non ci siano problemi all'accesso a GET_PROFILES
		Requests.checkRedoLogin(context);
		
		for (int pageNumber = 0; pageNumber < GET_NUMBERS ; ++pageNumber) {
			Vector<Profile> profiles = new Vector<Profile>();
			// entro in loop per gestire il sessio_expired
			JSONObject obj = null;
			// Up to three attempts. A reply without a status field makes getInt throw
			// JSONException, and that handler is the success path that reads profiles and count.
			// Status 200 or 500 forces a relogin and then waits i seconds (none on the first
			// attempt); any other status simply retries. If all three fail, jsonprofiles stays
			// null.
			for (int i = 0; i < 3; ++i) {
				try {
					// retrieve user profiles
					Checks.GeneralLog("PROFILATION","ASYNCTASK REQ PAGE_PROFILE");
					// Example: pag 2 on the first page appends /91/2 to baseurl.
					String url = String.format("%s/%d/%d",baseurl,PROFILES_TO_GET_EACH_TIME, pag+pageNumber);
					SimpleHttpRequest request = new SimpleHttpRequest("POST", url, context);
					request.setPostBody(request_body);
					String jsonresult;
					try {
						jsonresult = doRequestAndGetResults(request);
					} finally {
						request.close();
					}

					obj = null;
					try {
						obj = new JSONObject(jsonresult);
					}
					catch	(JSONException e) {
						Log.e("ECCEZIONE",""+e.toString());
						// An unparseable reply flags the failure and breaks out of the retry loop
						// with jsonprofiles still null.
						ProfilesHolder.getInstance().setRequestFailed(true);
					}
					if (obj == null)
						break;
										
					try { // verifico  se non ho session expired oppure errore horribile
						int ret = obj.getInt("status");
						if (ret==200 || ret==500) {
							Requests.forceRedoLogin(context);
							baseurl = WebSettings.getWebSettings().baseUrl + "/GET_PROFILES/";
							Checks.GeneralLog("timerrr","pre");
							synchronized (lock) {
								try {
									// wait(0) would block forever, so the first retry does not wait
									if (i > 0)
										lock.wait(i*1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							Checks.GeneralLog("timerrr","post");
						}
						else // non c'è sessione expired
							continue;
					}
					catch (JSONException e)  {
						// deve andare in eccezione altrimenti è un errore
						jsonprofiles = obj.getJSONArray("profiles");
						ProfilesHolder.getInstance().setProfilesCount(obj.getLong("count"));
						break;
					}
				}
				
				catch (MalformedURLException e)
				{	ProfilesHolder.getInstance().setRequestFailed(true);
					// These two exception types end the whole task at once, while any other
					// exception only flags the failure.
					e.printStackTrace();
					return null;
				}
				catch (IOException e) {
					ProfilesHolder.getInstance().setRequestFailed(true);
					e.printStackTrace();
					return null;
				}
				catch (Exception e) {
					// Also reached when reading profiles or count fails inside the JSONException
					// handler; the failure is flagged and, since obj is non-null, the loop tries
					// again.
					ProfilesHolder.getInstance().setRequestFailed(true);
					e.printStackTrace();
				}
				if (obj == null)
					break;					
			}
			// Every attempt failed: nothing is published, and onPostExecute still runs with the
			// holder's previous list unless the task was cancelled.
			if (jsonprofiles == null)
				return null;
			
			final int length = jsonprofiles.length();
			Checks.GeneralLog("PROFILATION","ASYNCTASK POPULATE VEC PROF");
	
			for (int i=0;i<length;++i){
				try {
					// Entries that fail to parse are skipped, so profiles can hold fewer items
					// than length.
					final Profile prof = new Profile(jsonprofiles.getJSONObject(i));
					profiles.add(prof);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Checks.GeneralLog("PROFILATION","ASYNCTASK POPULATE END");
			
			int lastindex = profiles.size();
			// With a full page (91 or more parsed) whose first profile is not VIP, one profile is
			// removed, so a 91-entry page shows 90.
			if (lastindex >PROFILES_TO_GET_EACH_TIME-1 && profiles.elementAt(0) !=null)
			{
				
				if (!profiles.elementAt(0).isVip()) {
					// ovviamente devo togliere l'ultimo vettore di profiles
					profiles.remove(profiles.lastElement());
				}
			}
			
			if (isCancelled()) return null;
			for (int friendsPage=0; friendsPage < GET_NUMBERS; friendsPage++) {
				JSONArray jsonfriends = null;
				try {
					// The friends page index starts at 0 regardless of pag; an IO or URL failure
					// leaves jsonfriends null and ends the friends pass.
					jsonfriends = Requests.doGET_FRIENDSRequest(PROFILES_TO_GET_EACH_TIME,friendsPage,context);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (jsonfriends==null)
					break;
				
				final int lastPag = jsonfriends.length();
				for (int i = 0; i < lastPag; i++) {
					String profileId;
					try {
						// A friend whose absoluteProfileId matches a profile on this page marks it
						// with setHasFlirt; malformed entries are logged and skipped.
						profileId = jsonfriends.getJSONObject(i).getJSONObject("profile").getString("absoluteProfileId");
						int j;
						// The linear scan costs friends × page profiles comparisons.
						for (j=0;j<profiles.size();++j)
							if (profiles.elementAt(j).absoluteProfileId.equals(profileId))
								break;
						if (j<profiles.size())
							profiles.elementAt(j).setHasFlirt();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}// FINE LISTA AMICI
			
			publishProgress(profiles);
			// Uses the raw JSON count rather than the trimmed list to decide whether this was the
			// last page.
			if (length < PROFILES_TO_GET_EACH_TIME) // va dall'altra parte
				break;
			
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Vector<Profile>... params) {
		// Listeners get the page first. Then the holder's list is replaced, not appended. Profiles
		// that appear in the friends list were marked with setHasFlirt before the page was published.
		if (!isCancelled()) {
			// Update the listeners.
			final Vector<Profile> profiles = params[0];
			for (ProfilesHolder.OnProfilesHolderListener listener: ProfilesHolder.getInstance().getListeners())
				listener.onProfileHolderProgres(profiles);
			
			ProfilesHolder mProfileHolder = ProfilesHolder.getInstance();
			mProfileHolder.getProfiles().clear();
			mProfileHolder.getProfiles().addAll(profiles);
			Checks.GeneralLog("PROFILATION","ASYNCTASK PROGRESS");

			
		}
	}
	
	@Override
	protected void onPostExecute(Void unused) {
	
		// Each listener gets the total count first, then the holder's list with that count; this
		// runs on the UI thread after doInBackground returns.
		for (ProfilesHolder.OnProfilesHolderListener listener : ProfilesHolder.getInstance().getListeners()){
			listener.onProfilesHolderCountUpdate(ProfilesHolder.getInstance().getProfilesCount());
			listener.onProfilesHolderUpdate(ProfilesHolder.getInstance().getProfiles(), ProfilesHolder.getInstance().getProfilesCount());
		}
	Checks.GeneralLog("PROFILATION","ASYNCTASK POST");
	}
	
	/** the header of functions both for advanced and base search are complicated due to the nullPoints **/
	private JSONObject setJSONBaseSearch(GetProfilesParams args){
		
		
		JSONObject json = null;
		JSONObject linkLayer;
		
		// Both builders shift the inputs: lastonline gains 24 hours and distance gains 50, with
		// 100 sent as 101. Example: lastonline 0 and distance 50 give a 24-hour cutoff and range
		// 101.
		int lastonline = args.lastonline + 24;
		int distance = args.distance + 50;
		if (distance==100)
			distance=101;
		Log.i("PROVA","lastOnline = "+lastonline);
		Log.i("PROVA","distance = "+distance);
		
		Calendar today = Calendar.getInstance();
		Calendar lasttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0") );
		// The millisecond offset is computed in int, so it is exact only up to 596 hours; the
		// calendar is in GMT, so %tF and %tT print the UTC date and time, followed by a literal Z.
		lasttime.setTimeInMillis(today.getTimeInMillis() - lastonline*60*60*1000);
		String date = String.format("%1$tFT%1$tTZ", lasttime);
		
		try {
			json =  new JSONObject()
			.put("search", 
					new JSONObject()
			.put("lastOnline", date)
			.put("worldSearch", args.global)
			.put("range", distance)
			.put("returnVip", true)
			.put("affinity", args.age)
					);

			String targetGender;
			// Coordinates are sent as strings with six decimals in the US locale, so the decimal
			// mark is always a dot; alt and radius are fixed strings, and targetGender is added
			// only when non-null.
			linkLayer = new JSONObject().put("currGPSLocation",
					new JSONObject()
			.put("lat", String.format(Locale.US, "%.6f",args.lat))
			.put("alt",  "0.000001")
			.put("lon", String.format(Locale.US, "%.6f",args.lon)).put("radius", "80.000000"));
			if (args.targetGender!=null){
				targetGender = args.targetGender;
				linkLayer.put("targetGender", targetGender);
			}
			
			json.put("linkLayer", linkLayer);
		} catch (JSONException e) {
			e.printStackTrace();
			// On any JSON error the base builder returns null.
			json = null;
		}
		return json;
	}

	private JSONObject setJSONAdvancedSearch(GetProfilesParams args){
		JSONObject json2 = null;
		int lastonline = args.lastonline + 24;
		int distance = args.distance + 50;
		if (distance==100)
			distance=101;
		
		Calendar today = Calendar.getInstance();
		Calendar lasttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0") );
		lasttime.setTimeInMillis(today.getTimeInMillis() - lastonline*60*60*1000);
		String date = String.format("%1$tFT%1$tTZ", lasttime);
		
		try {
			// Unlike the base body this one is flat, sends lat and lon as numbers and puts gender
			// and targetGender without a null check; if any put throws, json2 is never assigned
			// and null is returned.
			json2 = new JSONObject()
			.put("gender",args.gender )
			.put("targetGender", args.targetGender )
			.put("lat",args.lat)
			.put("lon", args.lon)
			.put("lastOnline", date)
			.put("range", distance)
			.put("photoGallery", args.photoGallery)
			.put("minAge", args.minAge)
			.put("maxAge", args.maxAge)
			.put("lookingFor", args.lookingFor)
			.put("feelings", args.feelings)
			.put("noWant", args.noWant)
			.put("maybe", args.maybe)
			.put("minHeight", args.minHeight)
			.put("maxHeight", args.maxHeight)
			.put("eyes", args.eyes)
			.put("hair", args.hair)
			.put("books", args.books)
			.put("food", args.food)
			.put("music", args.music)
			.put("film", args.film)
			.put("zodiak", args.zodiak);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(json2);
	}
}

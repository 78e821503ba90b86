/*
 * Keeps one shared cache of search profiles, friends and map objects, fills it from the server in
 * the background, and reports progress and results to every registered listener. updateProfiles,
 * updateProfilesCount and updateFriends each start an AsyncTask, and listeners hear from those
 * tasks on the UI thread. updateGeoProfiles drives a long-lived worker thread that runs four steps
 * in order: fetch geo profiles, flag friends among them, cluster them with GeoProfileAggregator,
 * and post the clusters through a Handler before loading thumbnails. The worker and the tasks
 * share the same vectors and listener list through the instance returned by getInstance. A new
 * request replaces pending ones rather than queueing behind them.
 */
package com.priverex.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;

import com.priverex.android.maps.GeoProfileAggregator;
import com.priverex.android.maps.MapObject;
import com.priverex.android.maps.Place;
import com.priverex.android.maps.PlaceType;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesHolder {
	/**
	 * Callbacks raised by the tasks and the map thread; thread-side results are posted through a
	 * Handler, so they arrive on the thread that called updateGeoProfiles.
	 */
	public static interface OnProfilesHolderListener {
		void onProfileHolderProgres(Vector<Profile> profiles);
		void onProfilesHolderUpdate(Vector<Profile> profiles, long count);
		void onProfilesHolderCountUpdate(long count);
		
		void onGetFriendsProgress(Vector<Profile> friends2);
		void onGetFriendsEnd(Vector<Profile> mFriends);

		void onStartGeoProfilesHolderUpdate();
		void onGeoProfilesHolderUpdate(long count, Vector<Vector<MapObject>> clusters, boolean fromThread);
		
		void onProgressDownloadThumbGeoProfile(boolean allProfiles);
		void onFinishedDownloadThumbGeoProfile(boolean allProfiles);
	}
	private Vector<PlaceType> placesTypes;
	
	public void setPlacesType(Vector<PlaceType> placesTypes)
	{
		this.placesTypes = placesTypes;
	}
	
	public Vector<PlaceType> getPlaceTypes()
	{
		return placesTypes;
	}
	
	/**
	 * Fetches friends page by page, up to GET_NUMBERS requests of PROFILES_TO_GET_EACH_TIME each,
	 * and publishes each page as it arrives.
	 */
	private class GetFriendsTask extends AsyncTask<Context, Vector<Profile>, Void>{
		final int PROFILES_TO_GET_EACH_TIME = 9;
		final int GET_NUMBERS = 10;

		@Override
		protected Void doInBackground(Context... params) {
			// Stops early when a page holds fewer than 9 entries; with 20 friends the pages hold
			// 9, 9 and 2, so the third request ends the loop.
			for(int i = 0; i < GET_NUMBERS; i++)
			{
				JSONArray jsonfriends = null;
				Vector<Profile> profiles = new Vector<Profile>();
				try
				{	
					jsonfriends  = Requests.doGET_FRIENDSRequest(PROFILES_TO_GET_EACH_TIME,i,params[0]);
				}catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// A failed request leaves jsonfriends null and ends the fetch; friends received in
				// earlier pages stay published.
				if(jsonfriends == null) break;
				int length = jsonfriends.length();
				for (int j = 0; j < length; j++) 
				{
					try 
					{
						JSONObject obj = jsonfriends.getJSONObject(j);
						Profile prof = new Profile(obj);
						prof.setHasFlirt();
						int k = 0; 
						// A friend who is already in the search cache replaces that entry at the
						// same index, so the cached copy also carries the flirt flag; entries not
						// found are left alone.
						Vector<Profile> cached = ProfilesHolder.getInstance().getProfiles();
						synchronized (cached) {
							for(; k < cached.size() && ! cached.elementAt(k).absoluteProfileId.equals(prof.absoluteProfileId); k++);
							if(k < cached.size())
							{
								cached.remove(k);
								cached.add(k, prof);
							}
						}
						profiles.add(prof);
					} catch (Exception e) {
						// One malformed entry is skipped and the rest of the page is still
						// processed.
						e.printStackTrace();
					}
				}
				publishProgress(profiles);
				if(length < PROFILES_TO_GET_EACH_TIME) return null;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Vector<Profile>... values) {
			// Listeners get the new page before it is appended to mFriends, so during the callback
			// mFriends does not yet hold this page.
			final Vector<Profile> fr = values[0];
			for(OnProfilesHolderListener l : mListeners)
			{
				l.onGetFriendsProgress(fr);
			}
			
			if(fr == null || fr.isEmpty()) return;
			mFriends.addAll(fr);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			for(OnProfilesHolderListener l : mListeners)
			{
				// Receives the whole accumulated list, not just the last page.
				l.onGetFriendsEnd(mFriends);
			}
		}
	}
	
	public class UpdateProfileCount  extends AsyncTask<GetProfilesParams, Void, Integer>
	{
		private Context c; 
		
		public UpdateProfileCount(Context context) {
			c = context;
		}
		
		/**
		 * Returns 0 when the request or the parse fails, so listeners cannot tell a failure from
		 * an empty result.
		 */
		@Override
		protected Integer doInBackground(GetProfilesParams... params) {
			int count = 0;
			try {
				count = new JSONObject(doRequest(params[0],"/GET_PROFILE_COUNT/",c)).getInt("countOfProfiles");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}catch(Resources.NotFoundException e)
			{
				e.printStackTrace();
			}
			return new Integer(count);
		}
		
		@Override
		protected void onPostExecute(Integer param) {
			for(OnProfilesHolderListener l : mListeners) {
				l.onProfilesHolderCountUpdate(param.intValue());
			}
		}
	}
	
	/**
	 * Static, so the count survives reset and is shared across every use of the singleton.
	 */
	private static long mProfilesCount;
	/**
	 * Written by doGeoRequest from the server's "count" field and reported with every geo cluster
	 * update.
	 */
	private static long mGeoProfileCount = 0;
	private List<OnProfilesHolderListener> mListeners;
	private Vector<Profile> mProfiles;
	private Vector<Profile> mFriends;
	private static Vector<MapObject> mGeoProfiles;
	private Vector<Vector<MapObject>> mListListProfiles;
	private Vector<Vector<MapObject>> mListListFriends;
	private WebSettings mWebSettings;
	private static ProfilesHolder mProfilesHolder;
	private GetProfilesParams lastGetProfilesParams;
	private GetProfilesParams lastGeoGetProfilesParams;
	/**
	 * When true, updateProfiles fetches again even if the parameters match the last request.
	 */
	private boolean mRequestFailed;
	private GetFriendsTask mGetFriendsTask;
	private UpdateProfileCount mUpdateProfileCount;
	private ProfilesHolder() 
	{
		// Fields are reached only through getInstance, which creates this single instance on first
		// use.
		mWebSettings = WebSettings.getWebSettings();
		mGeoProfileCount = 0;
		mProfiles = new Vector<Profile>();
		mFriends = new Vector<Profile>();
		mGeoProfiles = new Vector<MapObject>();
		mListeners = new ArrayList<OnProfilesHolderListener>();
		mRequestFailed = false;
	}
	
	public long getProfilesCount()
	{
		return mProfilesCount;
	}
	
	public void setProfilesCount(long count)
	{
		mProfilesCount = count;
	}
	
	public void setRequestFailed(boolean failed)
	{
		mRequestFailed = failed;
	}
	
	public List<OnProfilesHolderListener> getListeners()
	{
		return mListeners;
	}
	
	public static ProfilesHolder getInstance()
	{
		if(mProfilesHolder == null)
			mProfilesHolder = new ProfilesHolder();
		return mProfilesHolder;
	}
	
	public synchronized void reset()
	{
		// The old vectors are cleared and then replaced, so any caller still holding a reference
		// sees them empty and receives none of the later additions.
		mProfiles.clear();
		mFriends.clear();
		mGeoProfiles.clear();
		mGeoProfileCount = 0;
		mProfiles = new Vector<Profile>();
		mFriends = new Vector<Profile>();
		mGeoProfiles = new Vector<MapObject>();
	}
	
	public synchronized Profile getFriend(int i)
	{
		Profile profile = null;
		// An index outside the list yields null instead of an exception.
		try{
			profile = mFriends.elementAt(i);
		}catch(ArrayIndexOutOfBoundsException e)
		{
			
		}
		return profile;
	}
	
	public synchronized Profile getProfile(int i)
	{
		Profile profile = null;
		try{
			profile = mProfiles.elementAt(i);
		}catch(ArrayIndexOutOfBoundsException e)
		{

		}
		return profile;
	}
	
	public synchronized Vector<Profile> getProfiles() {
		return mProfiles;
	}
	
	public synchronized Vector<Profile> getFriends() {
		return mFriends;
	}
	
	/**
	 * Linear scan by absoluteProfileId; the answer reflects only the friends fetched so far.
	 */
	public boolean isFriend(String absoluteProfileId) 
	{
		if(mFriends != null)
		{
            for(int i = 0; i < mFriends.size(); i++)
            {
                if(mFriends.elementAt(i).absoluteProfileId.equals(absoluteProfileId))
                    return true;
            }
            return false;
		}else
			return false;
	}
	
	public synchronized void updateProfilesCount(GetProfilesParams par, Context c)
	{
		// Any previous count request that has not finished is cancelled so that its result cannot
		// overwrite the newer one; either way a fresh task is started.
		if(mUpdateProfileCount !=null && mUpdateProfileCount.getStatus() != AsyncTask.Status.FINISHED)
		{
			mUpdateProfileCount.cancel(true);
			mUpdateProfileCount = new UpdateProfileCount(c);
			mUpdateProfileCount.execute(par);
		}else
		{
			mUpdateProfileCount = new UpdateProfileCount(c);
			mUpdateProfileCount.execute(par);
		}
	}
	
	public synchronized void updateFriends(Context c)
	{
		// While a friends fetch is pending or running, the call is ignored; otherwise the list is
		// emptied first so that pages are not duplicated.
		if(mGetFriendsTask == null || mGetFriendsTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			mFriends.clear();
			mGetFriendsTask = new GetFriendsTask();
			mGetFriendsTask.execute(c);
		}
	}
	
	public synchronized boolean getUpdateStatus() 
	{
		// True when no friends fetch has been started or the last one has finished.
		return (mGetFriendsTask == null || mGetFriendsTask.getStatus() == AsyncTask.Status.FINISHED);
	}
	
	public synchronized boolean isRequestFailde() {
		return mRequestFailed;
	}

	private GetProfilesTask getProfilesTask;
	public synchronized void updateProfiles(GetProfilesParams param, final boolean force, boolean advancedSearch, Context c) {
		//Richiesta già eseguita con parametri uguali, fa' solo il return dei profili in cache
		if(!force && lastGetProfilesParams != null && param.equals(lastGetProfilesParams) && !mRequestFailed)
		{
			Checks.GeneralLog("PROFILATION", "START NO FORCE && EQUALS PAR");
			// Equal parameters: a running task gets the partial list replayed, a finished one also
			// gets the final update, and a task that has not started is replaced by a new one.
			// With no task at all, nothing is reported.
			if(getProfilesTask != null)
			{
				if(getProfilesTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					for(OnProfilesHolderListener l : mListeners) {
						l.onProfileHolderProgres(mProfiles);
					}
				}
				else if(getProfilesTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					for(OnProfilesHolderListener l : mListeners) {
						l.onProfileHolderProgres(mProfiles);
						l.onProfilesHolderUpdate(mProfiles, mProfilesCount);
					}
				}else
				{
					getProfilesTask = new GetProfilesTask(c,advancedSearch);
					getProfilesTask.execute(param);
				}
			}
		}else{
			Checks.GeneralLog("PROFILATION", "START DOWNLOAD REALLY");
			// A real fetch clears the cache and remembers the parameters before the running task
			// is cancelled, so the new task starts from an empty list.
			mRequestFailed = false;
			mProfiles.clear();
			lastGetProfilesParams = param;
			if(getProfilesTask != null)
			{
				if(getProfilesTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					getProfilesTask.cancel(true);
				}
			}
			getProfilesTask = new GetProfilesTask(c,advancedSearch);
			getProfilesTask.execute(param);
		}
	}
	
	private UpdateGeoProfilesThread mapThread;
	
	public synchronized void updateGeoProfiles(GetProfilesParams param, String photoPath, final boolean force, Context c) {
		// Listeners are told a geo update has started even when cached clusters are about to be
		// replayed.
		for(OnProfilesHolderListener l : mListeners) {
			l.onStartGeoProfilesHolderUpdate();
		}		
		
		// A change of allProfiles alone also triggers a new fetch, as does force.
		if(lastGeoGetProfilesParams == null || !param.equals(lastGeoGetProfilesParams) || param.allProfiles != lastGeoGetProfilesParams.allProfiles || force)
		{
			// Thread.start can run only once per Thread object, so later requests reuse the
			// existing thread through scheduleNewExecution.
			if(mapThread == null)
			{
				// The Handler binds to the calling thread's Looper, so this call has to come from
				// a thread that has one, such as the UI thread.
				mapThread = new UpdateGeoProfilesThread(param, new Handler(), photoPath, c);
				mapThread.startThread();				
				lastGeoGetProfilesParams = param;
			}else
			{
				if(mapThread.isRunning())
				{
					mapThread.cancelCurrentExecution();
				}
				mapThread.scheduleNewExecution(param);
				lastGeoGetProfilesParams = param;
			}
		}else
		{
			for(OnProfilesHolderListener l : mListeners) {
				// Cached clusters are replayed with fromThread false; which list is sent depends
				// on allProfiles.
				if(param.allProfiles)
					l.onGeoProfilesHolderUpdate(mGeoProfileCount,mListListProfiles, false);
				else
					l.onGeoProfilesHolderUpdate(mGeoProfileCount,mListListFriends, false);
			}
		}
	}
	
	public synchronized void stopMapThread()
	{
		if(mapThread != null)
			mapThread.stopThread();
		// Dropping the reference makes the next updateGeoProfiles create and start a new thread.
		mapThread = null;
	}

	public Vector<Vector<MapObject>> getListListProfiles() {
		return mListListProfiles;
	}

	public Vector<Vector<MapObject>> getListListFriends() {
		return mListListFriends;
	}

	private void doAggregation(GetProfilesParams par) 
	{
		// Clusters mGeoProfiles with the ratios and scale from the request, writing to the list
		// that matches allProfiles; the other list keeps its earlier clusters.
		if(par.allProfiles)
			mListListProfiles = GeoProfileAggregator.profilesAggregator(mGeoProfiles, par.hratio, par.vratio, par.scale);
		else
			mListListFriends = GeoProfileAggregator.profilesAggregator(mGeoProfiles, par.hratio, par.vratio, par.scale);
	}

	private Vector<MapObject> getFriendsForMap(Context c) {
		JSONArray jsonfriends = null;
		Vector<MapObject> profiles = new Vector<MapObject>();
		try
		{	
			jsonfriends  = Requests.doGET_FRIENDSRequest(-1,-1,c);			
		}catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// A failed request returns null, not an empty vector, and callers check for that.
		if(jsonfriends == null) 
			profiles = null;
		else
		{
			int length = jsonfriends.length();
			for (int j = 0; j < length; j++) 
			{
				try 
				{
					JSONObject obj = jsonfriends.getJSONObject(j);
					Profile prof = new Profile(obj);
					prof.setHasFlirt();				
					profiles.add(prof);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return profiles;
	}
	
	private void setGeoProfiles(GetProfilesParams par, Context c)
	{
		try
		{
			// For all profiles, the geo results are fetched first and then each friend is matched
			// against them to set the flirt flag.
			if(par.allProfiles)
			{	
				mGeoProfiles = doGeoRequest(par,c);
				Vector<MapObject> tmp = getFriendsForMap(c);
				// When the friends request fails, size is -1 and the marking loop does not run.
				int size = tmp == null ? -1 : tmp.size();
				for(int i = 0; i < size; i++)
				{
					MapObject obj = tmp.get(i);
					int j=0; 
					boolean tr = false;
					while(j < mGeoProfiles.size() && !tr) {
						// Matches only objects whose class is exactly Profile, compares names
						// rather than ids, and stops at the first match.
						if(mGeoProfiles.get(j).getClass().equals(new Profile().getClass()) && ((Profile)mGeoProfiles.get(j)).getName().equals(obj.getName()))
							tr = true;
						else
							j++;
					}
					if(j < mGeoProfiles.size() && tr)
					{
						((Profile)mGeoProfiles.get(j)).setHasFlirt();
					}
				}
			}
			else
			{	
				Vector<MapObject> friends = getFriendsForMap(c);
				// In friends-only mode, a failed friends request leaves an empty list rather than
				// null.
				mGeoProfiles = friends != null ? friends : new Vector<MapObject>();
			}
		} catch (MalformedURLException e) {
			// A failed geo request leaves mGeoProfiles unchanged, so the steps that follow work on
			// the previous results.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Worker that processes one queued request at a time and then sleeps on o until another is
	 * scheduled or the thread is stopped.
	 */
	public class UpdateGeoProfilesThread extends Thread
	{
		private Object o;
		/**
		 * goOn false abandons the current request, while interrupted ends the thread.
		 */
		private boolean goOn;
		private Handler mHandler;
		private String mPath;
		private boolean interrupted;
		/**
		 * Pending requests; scheduleNewExecution keeps at most one entry in it.
		 */
		private Vector<GetProfilesParams> par;
		private Context c;
		
		public UpdateGeoProfilesThread(GetProfilesParams mParam, Handler handler, String path, Context c)
		{
			this.c = c;
			this.interrupted = false;
			this.goOn = true;
			this.o = new Object();
			this.mHandler = handler;
			this.mPath = path;
			this.par = new Vector<GetProfilesParams>();
			this.par.add(mParam);
		}
						
		public void run() {
			while(true)
			{
				// Checked once per pass, after every wake-up.
				if(interrupted) return;
				else
				{
					GetProfilesParams p = null;
					synchronized (par) {
						if(par.size() > 0) p = par.remove(0);
						else p = null;
					}
					while(p != null)
					{
						final GetProfilesParams mParam = p;
						// The same checks come before each step: interrupted exits the thread, and
						// a cleared goOn drops this request and moves on to the queue.
						if(interrupted) return;
						else if(!goOn) break;
						// Each step runs only while nothing newer is queued, so a request that has
						// been superseded skips its remaining work and the newest one is handled
						// next.
						if(par.size() == 0) 
							setGeoProfiles(mParam, c);
						
						if(interrupted) return;
						else if(!goOn) break;
						if(par.size() == 0) 
						{
							doAggregation(mParam);
						}
						
						if(interrupted) return;
						else if(!goOn) break;
						if(par.size() == 0) 
						{
							mHandler.post(new Runnable() {
								public void run() {
									for(OnProfilesHolderListener l : mListeners) {
										if(mParam.allProfiles)
											l.onGeoProfilesHolderUpdate(mGeoProfileCount, mListListProfiles, true);
										else
											l.onGeoProfilesHolderUpdate(mGeoProfileCount, mListListFriends, true);
									}
								}
							});
							// Thumbnails are loaded only after listeners have been told about the
							// clusters, and only when there is at least one cluster.
							if(mParam.allProfiles && getListListProfiles() != null && !getListListProfiles().isEmpty())
								downloadPhoto(mListListProfiles,mParam,c);
							else if(!mParam.allProfiles && getListListFriends() != null && !getListListFriends().isEmpty())
								downloadPhoto(mListListFriends,mParam,c);
						}
						synchronized (par) {
							p = null;
							if(par.size() > 0) p = par.remove(0);
							else p = null;
						}
					}
					synchronized (o) {
						try {
							// A request queued while the last one was running skips the wait and
							// is picked up right away.
							if(par.isEmpty()) o.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Loads a thumbnail only for the first object of each cluster and sends one progress
		 * callback per cluster.
		 */
		private void downloadPhoto(Vector<Vector<MapObject>> mListList, final GetProfilesParams mParam, Context c) 
		{
			int count = 0;
			for(Vector<MapObject> vect : mListList)
			{
				if(vect.elementAt(0).getThumb(mPath) == null)
				{
					try {
						vect.elementAt(0).loadThumb(mPath,c);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Stopping or cancelling during downloads returns without the finished callback.
				if(interrupted || !goOn) return;
				mHandler.post(new Runnable() {
			        public void run() {
			        	for(OnProfilesHolderListener l : mListeners) {
							l.onProgressDownloadThumbGeoProfile(mParam.allProfiles);
			        	}
			        }
				});
				if(interrupted || !goOn) return;
				count++;
			}
			// Posted only when every cluster has been handled without interruption.
			mHandler.post(new Runnable() {
		        public void run() {
		        	for(OnProfilesHolderListener l : mListeners) {
						l.onFinishedDownloadThumbGeoProfile(mParam.allProfiles);
		        	}
		        }
			});
		}

		public synchronized void startThread()
		{
			// Clears both flags before the thread begins so that its first request runs.
			interrupted = false;
			goOn = true;
			this.start();
		}
		
		public synchronized void stopThread() 
		{
			// Wakes the thread if it is waiting so that it sees interrupted and returns.
			interrupted = true;
			goOn = false;
			synchronized (o) {
				o.notifyAll();
			}
		}

		public synchronized void cancelCurrentExecution() {
			// The current request stops at its next check, and the thread does not exit.
			goOn = false;
			synchronized (o) {
				o.notifyAll();
			}
		}

		public synchronized void scheduleNewExecution(GetProfilesParams param) {
			synchronized (par) {
				// Replaces anything pending, so only the most recent parameters are handled.
				par.removeAllElements();
				par.add(param);	
			}
			// Re-enables work after a cancelCurrentExecution, then wakes the waiting thread.
			goOn = true;
			synchronized (o) {
				o.notifyAll();
			}
		}

		/**
		 * Reports goOn, which is true from scheduling until a cancel or stop, even while the
		 * thread is asleep.
		 */
		public boolean isRunning() {
			return goOn;
		}
		
	}
	
	private static Vector<MapObject> doGeoRequest(GetProfilesParams param, Context c ) throws JSONException, MalformedURLException, IOException, HttpException
	{
		// Session check before the request.
		Requests.checkRedoLogin(c);

		WebSettings ws = WebSettings.getWebSettings();
		Calendar today = Calendar.getInstance();
		Calendar lasttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		// The cutoff is lastonline plus 24 hours before now; lastonline 24 gives a cutoff 48 hours
		// back.
		lasttime.setTimeInMillis(today.getTimeInMillis() - (param.lastonline+24)*60*60*1000);
		// Because the calendar is in GMT, the formatted value is the cutoff's UTC date and time
		// with a trailing Z.
		String date = String.format("%1$tFT%1$tTZ", lasttime);
		JSONObject jsrequest;

		// Coordinates and spans are formatted with Locale.US to six decimals, so the decimal point
		// does not depend on the device locale.
		jsrequest = new JSONObject()
		.put("search", 
				new JSONObject()
				.put("returnVip", true)
				.put("affinity", param.age)
				.put("latSpan", String.format(Locale.US,"%.6f", param.latSpan))
				.put("lonSpan", String.format(Locale.US,"%.6f", param.lonSpan))
				.put("lastOnline", date))
				.put("linkLayer", 
						new JSONObject()
						.put("targetGender", param.targetGender)
						.put("currGPSLocation", 
								new JSONObject()
								.put("lat", String.format(Locale.US,"%.6f",param.lat))
								.put("alt", "0.000000")
								.put("lon", String.format(Locale.US,"%.6f",param.lon))
								.put("radius", "80.000000")));
		String url = ws.baseUrl + "/GET_GEO_PROFILES"+"/100/0";

		Checks.GeneralLog("GEORequest", "url: " + url);

		SimpleHttpRequest request = new SimpleHttpRequest("POST", url,c);

		String request_body = jsrequest.toString();

		Checks.GeneralLog("GEORequest", "body: "+ request_body);

		StringEntity entity = new StringEntity(request_body);
		entity.setContentType("application/x-www-form-urlencoded");
		request.setPostBody(entity);
		String respString;
		try {
			// The request is closed in finally even when sending or reading fails.
			respString = NetUtils.doRequestAndGetResponse(request);
		} finally {
			request.close();
		}
		Checks.GeneralLog("GEORequest", "resp: "+ respString);

		JSONObject resp = new JSONObject(respString);
		// The count comes from the server's own field and can differ from the number of objects
		// returned.
		mGeoProfileCount = resp.getInt("count");
		JSONArray jsonprofiles = resp.getJSONArray("profiles");
		JSONArray places = resp.getJSONArray("places");

		int i;
		int count = jsonprofiles.length();
		int placeCount = places.length();

		// Returns all profiles first, then all places, in server order.
		Vector<MapObject> profiles = new Vector<MapObject>(count + placeCount);
		for (i =0; i < count; i++) {
			profiles.addElement(new Profile(jsonprofiles.getJSONObject(i)));
		}
		for (i =0; i < placeCount; i++) {
			profiles.addElement(new Place(places.getJSONObject(i)));
		}
		return profiles;
	}
	
	/**
	 * Sends the shared search body to the given endpoint path and returns the raw response text;
	 * the caller parses it.
	 */
	private static String doRequest(GetProfilesParams param, String method, Context c ) throws JSONException, MalformedURLException, IOException, HttpException
	{
		WebSettings ws = WebSettings.getWebSettings();
		Calendar today = Calendar.getInstance();
		Calendar lasttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		lasttime.setTimeInMillis(today.getTimeInMillis() - (param.lastonline+24)*60*60*1000);
		// The range sent is the distance plus 50: 0 is sent as 50, and 50 becomes 100, which is
		// then sent as 101.
		String date = String.format("%1$tFT%1$tTZ", lasttime);
		JSONObject jsrequest;

		// Unlike the geo request, this body carries worldSearch and range instead of spans and
		// returnVip.
		jsrequest = new JSONObject()
		.put("search", new JSONObject().put("lastOnline", date)
				.put("worldSearch", param.global)
				.put("range", param.distance + 50 == 100 ? 101 : param.distance + 50)
				.put("affinity", param.age))
				.put("linkLayer", 
						new JSONObject()
						.put("targetGender", param.targetGender)
						.put("currGPSLocation", 
								new JSONObject()
								.put("lat", String.format(Locale.US,"%.6f", param.lat))
								.put("alt", "0.000001")
								.put("lon", String.format(Locale.US,"%.6f", param.lon))
								.put("radius", "80.000000")));
		String url = ws.baseUrl + method;

		SimpleHttpRequest request = new SimpleHttpRequest("POST", url,c);

		String request_body = jsrequest.toString();

		StringEntity entity = new StringEntity(request_body);
		entity.setContentType("application/x-www-form-urlencoded");
		request.setPostBody(entity);
		String entityString;
		try {
			entityString = NetUtils.doRequestAndGetResponse(request);
		} finally {
			request.close();
		}

		return entityString;
	
	}
	
	public void addOnProfilesHolderListener(OnProfilesHolderListener mListener) {
		// The same listener is never registered twice, so each callback reaches it only once.
		if(!this.mListeners.contains(mListener))
			this.mListeners.add(mListener);
	}
	
	public void removeOnProfilesHolderListener(OnProfilesHolderListener mListener) {
		this.mListeners.remove(mListener);
	}

	/**
	 * Drops each cached profile's photo reference, asking for garbage collection after each one;
	 * the profiles themselves stay cached.
	 */
	public void freeMem() {
		if(mProfiles != null)
		{
			for(int i = 0; i < mProfiles.size(); i++)
			{
				mProfiles.elementAt(i).photo = null;
				System.gc();
			}
		}
	}

}

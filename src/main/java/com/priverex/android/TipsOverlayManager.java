/*
 * Decides when registered listeners should be asked to show an overlay tip, using a delay kept in
 * SharedPreferences. addOverlayManager stores the listener and preferences, asks countDelay for
 * the first delay, and restarts one shared Timer that repeats at the OLDELAY2 period. Each tick is
 * posted through mHandler, so wantShow runs on the thread whose Looper the Handler was bound to
 * when this object was created, not on the Timer thread. countDelay both reads and rewrites the
 * per-profile TIME_OF_LAST_ADD2 and REMAINING_SAFE_PERIOD2 entries, so each call moves the saved
 * countdown forward. removeOverlayManager and removeAllListeners cancel the shared timer.
 */
package com.priverex.android;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;

import com.talbenor.utils.Checks;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TipsOverlayManager {

	/**
	 * Shared by every listener; replaced on each addOverlayManager call, so at most one schedule
	 * of this manager is live.
	 */
	public Timer mTimer;
	private List<OverlayListener> mListeners = new ArrayList<TipsOverlayManager.OverlayListener>();
	private Handler mHandler = new Handler();
	
	private SharedPreferences mPref;
	

	/**
	 * Must run before countDelay, because countDelay reads mPref, which is set here. A listener
	 * already in the list is not added twice.
	 */
	public void addOverlayManager(OverlayListener listener, SharedPreferences p, boolean overlayTiped, boolean fromMainOnCreate, boolean userAction) {
		
		if(!mListeners.contains(listener))
			mListeners.add(listener);
		
		mPref = p;
		
		long delay;
		int period;
		
		// Cancelling the old timer first keeps two schedules from both firing wantShow.
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		
		mTimer = new Timer();
		
		delay = countDelay(overlayTiped, fromMainOnCreate,userAction);	

		Checks.GeneralLog("MANAGER", String.format("DELAY = %s", Long.toString(delay/1000)));
		
		try{
			period = (int) mPref.getLong("OLDELAY2", -1);
		}
		catch (Exception e) {
			mPref.edit().remove("OLDELAY2");
			mPref.edit().putLong("OLDELAY2", 3000);
			mPref.edit().commit();
			period = 3000;
		}
		
		// A zero or negative delay or period, such as the -1 default when OLDELAY2 is missing,
		// schedules nothing and leaves the new timer idle.
		if(delay > 0 && period > 0)
		{
			mTimer.schedule(
					new TimerTask() {

						@Override
						public void run() {
							
							mHandler.post(new Runnable() {
	
								@Override
								public void run() {
									// Index loop over the live list: every listener registered
									// when the tick runs gets wantShow, including ones added after
									// scheduling.
									for(int i=0;i<mListeners.size();i++)
										mListeners.get(i).wantShow();
								}
							});
						}
					}, delay, period
			);
		}
	}
	
	/**
	 * Returns the first delay in milliseconds. OLSAFETIME2 and OLSAFETIMEOK2 are stored in seconds
	 * and multiplied by 1000. REMAINING_SAFE_PERIOD2 and OLDELAY2 are already in milliseconds.
	 */
	private long countDelay(boolean overlayTiped, boolean fromMainOnCreate,boolean userAction)
	{
		long delay = 0;
		long time;
		// 600000 ms; it is written as OLSAFETIMEOK2 = 600 seconds when the defaults are rebuilt.
		long delayok =  10l*60l*1000l;
		long oldelay = 3000;
		
		try 
		{
			delay = mPref.getLong("OLSAFETIME2", -1) * 1000;
			mPref.getLong("OLSAFETIMEOK2", -1);
			mPref.getLong("OLDELAY2", -1);
			
			time = mPref.getLong("TIME_OF_LAST_ADD2", -1);
			time = mPref.getLong("REMAINING_SAFE_PERIOD2", -1);
			
			if(MyProfile.getInstance().getProfile().absoluteProfileId != null)
			{
				time = mPref.getLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
				time = mPref.getLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), time);
			}
		}
		catch (Exception e) {
			// stored values are unreadable: reset the overlay preferences to their defaults
			delay = 2l*60l*1000l;
			Editor ed = mPref.edit();
			
			mPref.edit().commit();

			ed.remove("OLSAFETIME2");
			mPref.edit().commit();
			ed.remove("OLSAFETIMEOK2");
			mPref.edit().commit();
			ed.remove("OLDELAY2");
			mPref.edit().commit();
			ed.remove("TIME_OF_LAST_ADD2");
			mPref.edit().commit();
			ed.remove("REMAINING_SAFE_PERIOD2");
			mPref.edit().commit();
			
			if(MyProfile.getInstance().getProfile().absoluteProfileId != null)
			{
				Log.e("PROFILEID","DOING");
				ed.remove(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId));
				mPref.edit().commit();
				ed.remove(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId));
				mPref.edit().commit();
			}
			
			boolean done = ed.commit();
			
			ed.putLong("OLSAFETIME2", delay / 1000);
			ed.putLong("OLSAFETIMEOK2", delayok / 1000);
			ed.putLong("OLDELAY2", oldelay);
			ed.putLong("TIME_OF_LAST_ADD2", System.currentTimeMillis());
			ed.putLong("REMAINING_SAFE_PERIOD2", delay);
			
			if(MyProfile.getInstance().getProfile().absoluteProfileId != null)
			{
				ed.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
				ed.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), delay);

			}

			done = done & ed.commit();
			
			long lastAddTime = mPref.getLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
			
			Log.e("DONE?", "done" + done + " " + lastAddTime);
			
		}
		
		// A user action always restarts the full OK safe period and records the current time as
		// the start of the countdown.
		if(userAction)
		{
			delay =  mPref.getLong("OLSAFETIMEOK2", -1) * 1000;
			if(MyProfile.getInstance().getProfile().absoluteProfileId != null)
			{
				Editor e = mPref.edit();
				e.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
				e.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), delay);
				e.commit();
			}
		}
		else
		{
			if(overlayTiped)
			{
				// After a tip was shown, RESET_SAFE_PERIOD2 chooses the longer OK period instead
				// of the normal safe time.
				if(mPref.getBoolean("RESET_SAFE_PERIOD2", false))
					delay =  mPref.getLong("OLSAFETIMEOK2", -1) * 1000;
				else
					delay = mPref.getLong("OLSAFETIME2", -1) * 1000;
				
				if(MyProfile.getInstance().getProfile().absoluteProfileId != null)
				{
					Editor e = mPref.edit();
					e.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
					e.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), delay);
					e.commit();
				}
			}
			else
			{
				time = System.currentTimeMillis();
				// Per-profile keys join the base key and the profile id. String.format writes a
				// null id as the text null, so this branch still uses a key without a null check.
				long timoOfLastAdd = mPref.getLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), System.currentTimeMillis());
				long remain = mPref.getLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), mPref.getLong("OLSAFETIME2", -1) * 1000);
				
		    	// For example, with remain 120000 and a last add 30000 ms ago, elapsed is less
		    	// than remain. Without fromMainOnCreate the delay becomes 90000, and that value is
		    	// saved as the new remaining period.
		    	if(time - timoOfLastAdd < remain)
		    	{	       
		    		// Coming from the main onCreate restarts the whole remaining period and only
		    		// moves the start time to now.
		    		if(fromMainOnCreate)
		    		{
	    				Editor e = mPref.edit();
	    				e.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), time);
	    				e.commit();
	    				delay = remain;
		    		}
		    		else
		    		{
		    			Editor e = mPref.edit();
			        	
			        	e.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), time);
			        	delay = (remain - (time - timoOfLastAdd));
			        	e.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), delay );
			        	e.commit();
		    		}
		        }
		    	else
		        {
			    	if(fromMainOnCreate)
			    	{
			    		Editor e = mPref.edit();
			    		e.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), time);
			    		e.commit();
			    		delay = remain;
			    	}
			    	else
			    	{
			    		Editor e = mPref.edit();
			       		e.putLong(String.format("%s%s", "TIME_OF_LAST_ADD2", MyProfile.getInstance().getProfile().absoluteProfileId), time);
			        	// Once the safe period has passed, the next tip waits only the short
			        	// OLDELAY2 gap, or 2000 ms if that key is absent.
			        	delay = mPref.getLong("OLDELAY2", 2000);
			        	e.putLong(String.format("%s%s", "REMAINING_SAFE_PERIOD2", MyProfile.getInstance().getProfile().absoluteProfileId), delay);
			        	e.commit();
			    	}
		        }
			}
		}
		return delay;
	}
	
	/**
	 * Cancels the shared timer even when other listeners remain, so none of them gets wantShow
	 * until addOverlayManager runs again.
	 */
	public void removeOverlayManager(OverlayListener listener)
	{	
		if(mListeners!=null && mListeners.contains(listener))
			mListeners.remove(listener);
		
		if(mTimer != null)
		{
			mTimer.cancel();
		}
	}
	
	public void removeAllListeners()
	{
		mListeners.clear();
		
		if(mTimer != null)
			mTimer.cancel();
	}
	
	/**
	 * Only wantShow is called by this class. It always arrives on the Handler's thread.
	 */
	public interface OverlayListener {
		public boolean mayShowOverlay();
		public void viewForOverlay();
		public void wantShow();
	}
}

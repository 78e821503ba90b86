package com.priverex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class AdsActivity extends asbtract class Activity and
 * manages the behaviour of advertisement activities. It changes the view 
 * of the activity it inherits, placing an AdMarvel ad frame below the content
 * when the app is free and an ad id is configured in WebSettings.
 *
 */
public class AdsActivity extends Activity {
	
	/** The ads frame. */
	public FrameLayout adsFrame;
	
	/** The advertisement adMarvel view. */
	private AdMarvelView mAdView;	
	
	/**
	 * The thread refreshAdsThread refresh ads every 10 seconds. 
	 */
	private Thread refreshAdsThread;
	
	/**
	 * Keeps the refresh thread running while true.
	 */
	private volatile boolean goOn = true;
	
	/**
	 * Whether the ads frame should be shown.
	 */
	public boolean shouldBeVisible = true;
	
	/** Map with GET's parameters used in AdMarvel ads */
	Map<String, String> mParams;
	
	/**
	 * Refresh the Ads view
	 * 
	 */
	protected void scheduleTimeThread() {		
		// Il thread che aggiorna la bottom ads
		if (this.refreshAdsThread != null) {
			this.refreshAdsThread.interrupt();
		}
		this.refreshAdsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs until onPause clears goOn. Each pass asks for a new ad with the current
				// mParams and then waits 10 seconds.
				while (goOn) {
					mAdView.requestNewAd(mParams);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							// An interrupt ends the loop at once rather than waiting for goOn.
							break;
						}
						catch (Exception e) {
						}
				}
			}
		});	
		refreshAdsThread.start();
	}
	

	
    /** (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */ 
    @Override
	public void onCreate(Bundle savedInstanceState)  {
    	super.onCreate(savedInstanceState);
    	// Starts as an empty map so requestNewAd gets a non-null map until setAdMarvelParams
    	// replaces it.
    	this.mParams = new HashMap<String, String>();
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onResume()
     */ 
    @Override
    public void onResume() {
		super.onResume();
		// Same condition as in onPause: a free build, an ad view, and a
		// non-blank ad id. Otherwise no refresh is scheduled.
		if( this.getResources().getBoolean(R.bool.free_app) 
				&& this.mAdView != null
				&& WebSettings.getWebSettings() != null
				&& WebSettings.getWebSettings().adMobId != null
				&& !WebSettings.getWebSettings().adMobId.trim().equals("")
				) {
			
			if( !this.shouldBeVisible ) {
				this.adsFrame.setVisibility(View.GONE);
			} else {
				this.adsFrame.setVisibility(View.VISIBLE);
			}
			
			// goOn is reset before the thread starts; after an earlier onPause left it false, the
			// loop would otherwise end at once.
			goOn = true;
			scheduleTimeThread();
		}
	}
    
    /** (non-Javadoc)
     * @see android.app.Activity#onPause()
     */ 
    @Override
    public void onPause() {
    	super.onPause();
		if( this.getResources().getBoolean(R.bool.free_app) 
				&& this.mAdView != null
				&& WebSettings.getWebSettings() != null
				&& WebSettings.getWebSettings().adMobId != null
				&& !WebSettings.getWebSettings().adMobId.trim().equals("")
				) {
			// The refresh thread stops only after its current sleep, so up to 10 seconds later.
			goOn = false;
		}
	}
    
	/** 
	 * (non-Javadoc)
     * "Decorate" the view.
     * 
	 * @see android.app.Activity#setContentView(int)
	 */ 
	@Override
	public void setContentView(int layoutResID) {
		if( this.getResources().getBoolean(R.bool.free_app) 
				&& WebSettings.getWebSettings() != null
				&& WebSettings.getWebSettings().adMobId != null
				&& !WebSettings.getWebSettings().adMobId.trim().equals("")
				) {
			// The ad layout becomes the content. The requested layout is inflated into it below.
			super.setContentView(R.layout.ads_layout);
			
			this.mAdView = null;
	        try {
	        	this.mAdView = new AdMarvelView(this);
		        this.adsFrame = (FrameLayout)this.findViewById(R.id.adsFrame);
		        
		        if( this.adsFrame != null ) {
		        	this.adsFrame.addView(this.mAdView);
		        	if( !this.shouldBeVisible ) {
		        		this.adsFrame.setVisibility(View.GONE);
		        	}
		        	else {
		        		this.adsFrame.setVisibility(View.VISIBLE);
				
		        	}
		        }
	        } catch(Exception e) {
	        	
	        	
	        }
			
			LayoutInflater inflater = this.getLayoutInflater();
			View the_view = inflater.inflate(layoutResID, null);
		
			ViewGroup theActivity = (ViewGroup)this.findViewById(R.id.AdsRelativeLayout);		
			RelativeLayout.LayoutParams the_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			// The content fills the space above the ad frame and stays anchored to the top. -1 is
			// the value RelativeLayout uses for "true".
			the_params.addRule(RelativeLayout.ABOVE, R.id.adsFrame);
			the_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			the_view.setLayoutParams(the_params);
			theActivity.addView(the_view);
			
			if (mAdView != null) {
				mAdView.setDisableAnimation(true);
				scheduleTimeThread();
			}			
		}
		else {
	    	  // Without ads, the layout is set directly and has no ad frame.
	    	  super.setContentView(layoutResID);
		}
	}
	
	
	
	
	/**
	 * Sets the get's parameters to require advertisements
	 * Used by AdMarvel
	 * 
	 * @param params the parameters
	 */
	public void setAdMarvelParams(Map<String, String> params) {
		// The new map is used from the next refresh request on.
		this.mParams = params;
	}
}

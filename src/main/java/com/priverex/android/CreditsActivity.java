package com.priverex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.priverex.android.chat.ChatAlert;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

/**
 * The Class CreditsActivity
 * represents the activity where are the links to displayed credits views,
 * ie flirtcoins, flirtpass, flirtbomb (posible), flirtgift (posible), vip star, tutorial
 *
 */
public class CreditsActivity extends TrackedActivity implements View.OnClickListener {	
	/**
	 * Request codes for the credits screens. They are also used by CreditsFlirtcoinsActivity, and
	 * they differ from the fixed 141414 used by startActivity.
	 */
	public static final int FLIRTCOINSCODE 	= 40;
	public static final int FLIRTBOMBCODE 	= 41;
	public static final int GIFTCODE 		= 42;
	public static final int VIPSTARCODE 	= 43;
	public static final int FLIRTPASSCODE 	= 44;
	public static final int GETCREDITSCODE 	= 45;
	public static final int GETPASSCODE 	= 46;
	
	/** The flirtcoins RelativeLayout. */
	private RelativeLayout mFlirtCoins;
	
	/** The flirtpass RelativeLayout. */
	private RelativeLayout mFlirtPass;
	
	/** The flirtbomb RelativeLayout. */
	private RelativeLayout mFlirtBomb;
	
	/** The gift RelativeLayout. */
	private RelativeLayout mGift;
	
	/** The vip star RelativeLayout. */
	private RelativeLayout mVipStar;
	
	/** The tutorial Button. */
	private Button mTutorial;
	
	/** The chat alert. */
	private ChatAlert mChatAlert;
	
	/** (onCreate) 
	 * @see com.google.android.apps.analytics.easytracking.TrackedActivity#onCreate(android.os.Bundle)
	 */ 
	public void onCreate(Bundle savedInstanceState)
	    {
	    	// The theme must be set before super.onCreate so it applies to the window being
	    	// created.
	    	if (getIntent().getBooleanExtra("ANIMATE_ENTRY", false))
	    	{
	    		this.setTheme(R.style.Theme_EnterActivityTheme);
	    	}

	        super.onCreate(savedInstanceState);
	        
	        Utils.gasetContext(this);

	        setContentView(R.layout.credits);
	        
			//Get internet connency state
			//In case of false show the dialog stating the issue
			boolean hasConn = Checks.isInternetConnectionEnabled(this);
			// Without a connection the buttons are never looked up or wired, so the fields stay
			// null and the screen does not react to clicks.
			if (hasConn == false)
			{
				Checks.checkConnection(this);
			}
			else {
				
				// Creating the buttons for profile coins functions and get all remaining objects
				mTutorial = (Button) findViewById(R.id.tutorial_button);
				mTutorial.setOnClickListener(this);
				mFlirtCoins = (RelativeLayout) findViewById(R.id.flirt_coins_button);
				mFlirtCoins.setOnClickListener(this);
				mFlirtPass = (RelativeLayout) findViewById(R.id.flirt_pass_button);
				mFlirtPass.setOnClickListener(this);
				mFlirtBomb = (RelativeLayout) findViewById(R.id.flirt_bomb_button);
				mFlirtBomb.setOnClickListener(this);
				mGift = (RelativeLayout) findViewById(R.id.gift_button);
				mGift.setOnClickListener(this);
				mVipStar = (RelativeLayout) findViewById(R.id.vip_star_button);
				mVipStar.setOnClickListener(this);
			}
	    }
	
	/** (non-Javadoc)
	 * Used for Google Analytics
	 * 
	 * @see com.google.android.apps.analytics.easytracking.TrackedActivity#onStart()
	 */ 
	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}
	
	/** (non-Javadoc)
	 * Used for Google Analytics
	 * 
	 * @see com.google.android.apps.analytics.easytracking.TrackedActivity#onRetainNonConfigurationInstance()
	 */ 
	@Override
	public Object onRetainNonConfigurationInstance() {		
		Object obj = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return obj;
	}

	/** (non-Javadoc)
	 * Used for Google Analytics
	 * 
	 * @see com.google.android.apps.analytics.easytracking.TrackedActivity#onStop()
	 */ 
	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}
	
	/* (non-Javadoc)
	 * Implementation of @see android.view.View.OnClickListener#onClick(android.view.View)
	 * Control which button has been pushed and handle the related screen start.
	 */
	public void onClick(View v)
	{
		Intent i;
		switch (v.getId())
		{
			case R.id.tutorial_button:
				i = new Intent(this, TutorialActivity.class);
				// This goes through the overridden startActivity, so the tutorial also returns
				// with request code 141414.
				startActivity(i);
				break;
			
			case R.id.flirt_coins_button:
				i = new Intent(this, CreditsFlirtcoinsActivity.class);
				startActivityForResult(i, FLIRTCOINSCODE);
				break;
			case R.id.flirt_pass_button:
				i = new Intent(this, CreditsFlirtpassActivity.class);
				startActivityForResult(i, FLIRTPASSCODE);
				break;
			case R.id.flirt_bomb_button:
				i = new Intent(this, CreditsFlirtbombActivity.class);
				startActivityForResult(i, FLIRTBOMBCODE);
				break;
			case R.id.gift_button:
				i = new Intent(this, CreditsGiftsActivity.class);
				startActivityForResult(i, GIFTCODE);
				break;
			case R.id.vip_star_button:
				i = new Intent(this, CreditsVipStarActivity.class);
				startActivityForResult(i, VIPSTARCODE);
				break;
			default:
				break;		
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/* (non-Javadoc)
	 * Quit the activity
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Only the first Back press finishes. Repeats from a held key do not. The key is still
		// passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Same as click on exit button
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 * Start the chat alert
	 */
	public void onResume()
	{
		super.onResume();
		
		// A new ChatAlert is made on every resume. onPause unbinds the one made on the last
		// resume.
		mChatAlert = new ChatAlert(this);
	}
	
	/* (non-Javadoc)
	 * Every activity is started for a result, with a fixed request code.
	 */
	@Override
	public void startActivity(Intent i) {	
		// All plain starts become starts for a result, with one shared request code.
		this.startActivityForResult(i, Checks.FAKE_RESULT);
	}
	
	 /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results are not used here, so returning from a child screen changes nothing on this one.
    	super.onActivityResult(requestCode, resultCode, data);
    }
	 
	 /* (non-Javadoc)
		 * Unbind the chat service.
		 * @see android.app.Activity#onPause()
		 */
	 @Override
	 public void onPause() {
	    	
    	 super.onPause();
	     if (mChatAlert != null)
	     {
		    	mChatAlert.unbindChatService();
	     }
	 }
	 
}

package com.priverex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.priverex.android.chat.ChatAlert;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

/**
 * Flirtcoins screen: it buys coins through in-app billing and links to the flirtbomb, gift and vip
 * star screens, reusing the request codes of CreditsActivity.
 */
public class CreditsFlirtcoinsActivity extends TrackedActivity implements View.OnClickListener {	
	
	/** The flirtbomb RelativeLayout. */
	private RelativeLayout mFlirtBomb;
	
	/** The gift RelativeLayout. */
	private RelativeLayout mGift;
	
	/** The vip star RelativeLayout. */
	private RelativeLayout mVipStar;
	
	/** The get flirtcoins Button. */
	private Button mGetFlirtCoinsBtn;
	
	/** The chat alert. */
	private ChatAlert mChatAlert;
	
	/** (onCreate) 
	 * @see com.google.android.apps.analytics.easytracking.TrackedActivity#onCreate(android.os.Bundle)
	 */ 
	public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        
	        Utils.gasetContext(this);
	        
	        setContentView(R.layout.credits_flirtcoins);
	        
			//Get internet connency state
			//In case of false show the dialog stating the issue
			boolean hasConn = Checks.isInternetConnectionEnabled(this);
			// Without a connection no button is wired and every field stays null.
			if (hasConn == false)
			{
				Checks.checkConnection(this);
			}
			else {
				
				// Creating the buttons for profile coins functions
				mGetFlirtCoinsBtn = (Button) findViewById(R.id.credits_flirtcoins_get_flirt_coins_button);
				mGetFlirtCoinsBtn.setOnClickListener(this);
				mFlirtBomb =(RelativeLayout) findViewById(R.id.credits_flirtcoins_flirt_bomb_button);
				mFlirtBomb.setOnClickListener(this);
				mGift =(RelativeLayout) findViewById(R.id.credits_flirtcoins_gift_button);
				mGift.setOnClickListener(this);
				mVipStar = (RelativeLayout) findViewById(R.id.credits_flirtcoins_vip_star_button);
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
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
			case R.id.credits_flirtcoins_get_flirt_coins_button:
				intent = new Intent(this, InAppBillingActivity.class);
				// purchase type 0: flirtcoins
				intent.putExtra("PURCHASE_TYPE", 0);
				// The request code comes back to onActivityResult, which does nothing with it.
				startActivityForResult(intent, CreditsActivity.GETCREDITSCODE);
				break;
			
			case R.id.credits_flirtcoins_flirt_bomb_button:
				intent = new Intent(this, CreditsFlirtbombActivity.class);
				startActivityForResult(intent, CreditsActivity.FLIRTBOMBCODE);
				break;
			case R.id.credits_flirtcoins_gift_button:
				intent = new Intent(this, CreditsGiftsActivity.class);
				startActivityForResult(intent, CreditsActivity.GIFTCODE);
				break;
			case R.id.credits_flirtcoins_vip_star_button:
				intent = new Intent(this, CreditsVipStarActivity.class);
				startActivityForResult(intent, CreditsActivity.VIPSTARCODE);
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
		// All plain starts become starts for a result, with the same code as in CreditsActivity.
		this.startActivityForResult(i, Checks.FAKE_RESULT);
	}
	
	 /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results are ignored, so the screen is not refreshed after a purchase.
    	super.onActivityResult(requestCode, resultCode, data);
    }
	 
	 /* (non-Javadoc)
		 * Unbind the chat service.
		 * @see android.app.Activity#onPause()
		 */
	 @Override
	 public void onPause() {
	    	
    	 super.onPause();
	     // Unbinding only the alert made in onResume keeps each binding paired with one pause.
	     if (mChatAlert != null)
	     {
		    	mChatAlert.unbindChatService();
	     }
	 }
}

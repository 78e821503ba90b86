/*
 * Shows a screen with one button that opens InAppBillingActivity with PURCHASE_TYPE 1 and request
 * code 46. The button is wired only when a connection is present; offline, Checks.checkConnection
 * handles it and the button stays unbound. Start, stop and retained-instance events are passed to
 * the Utils tracking helpers, and a ChatAlert is created on each resume and unbound on each pause.
 * Calls to startActivity(Intent) are turned into startActivityForResult with Checks.FAKE_RESULT.
 */
package com.priverex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.priverex.android.chat.ChatAlert;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

public class CreditsFlirtpassActivity extends TrackedActivity implements View.OnClickListener{
	
	private Button mGetFlirtPassBtn;
	
	private ChatAlert mChatAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.gasetContext(this);
		setContentView(R.layout.credits_flirtpass);
		
		// Offline, only checkConnection runs, so mGetFlirtPassBtn stays null and the screen has no
		// click listener.
		if(!Checks.isInternetConnectionEnabled(this)){
			Checks.checkConnection(this);
		} else {

			
			mGetFlirtPassBtn = (Button) findViewById(R.id.credits_flirtpass_get_flirt_pass_button);
			
			mGetFlirtPassBtn.setOnClickListener(this);
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		Object retain = super.onRetainNonConfigurationInstance();
	    Utils.gatrackActivityRetainNonConfigurationInstance(this);
	    return retain;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credits_flirtpass_get_flirt_pass_button: {
			Intent in = new Intent(this, InAppBillingActivity.class);
			in.putExtra("PURCHASE_TYPE", 1);
			// onActivityResult here only passes results to the superclass, so request code 46 is
			// not checked in this class.
			startActivityForResult(in, 46);
			break;
			}
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Finishes the activity when the back key is pressed.
	 * @return the result of the superclass handler
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the first press (repeat count 0) finishes; the event still goes to the
				// superclass handler afterwards, held-key repeats included.
				if (event.getRepeatCount() == 0) {
					finish();
				}
	       	    break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onResume(){
    	super.onResume();
    	// A new ChatAlert is made on every resume, replacing the one whose chat service onPause
    	// unbound.
    	this.mChatAlert = new ChatAlert(this);
    }
    
    @Override 
    public void startActivity(Intent intent) {
       // Routing through startActivityForResult makes child activities report back to
       // onActivityResult, with FAKE_RESULT as the request code.
       this.startActivityForResult(intent, Checks.FAKE_RESULT);
    }	

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if( this.mChatAlert != null)this.mChatAlert.unbindChatService();		
	}

}

/*
 * Entry screen for signing up or logging in. Two buttons open the registration or login form for a
 * result, and a Facebook login button drives a session callback. When the session opens, a Graph
 * "me" request runs, saves the user id to shared preferences and forwards the token and id to the
 * registration form. Results from either form return through onActivityResult, which can pass one
 * result code on to this activity's own caller and finish. The UiLifecycleHelper is fed each
 * lifecycle callback so the Facebook session follows this activity.
 */
package com.priverex.android.registration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.priverex.android.R;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.Arrays;

public class RegistrationMainActivity extends TrackedActivity implements View.OnClickListener {

	private final String TAG = "RegistrationMainActivity";
	/**
	 * Request codes tell onActivityResult which child returned; both codes end up in the same
	 * branch there.
	 */
	private final int REGISTRATION_FORM = 4;
	private final int LOGIN_FORM = 8;	
	private ProgressDialog pd;
	private UiLifecycleHelper uiHelper;
	private String userId;
	private Handler mHandler;
	
 	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
		mHandler=new Handler();
		setContentView(R.layout.register_main);
		LoginButton login = (LoginButton) findViewById(R.id.login_button);
		// Read permissions are set before the button can start a login, so the granted scope
		// includes email and birthday.
		login.setReadPermissions(Arrays.asList("email","user_birthday"));
		
		// Register button leads you to registration with parameters
		Button registerNow = (Button) findViewById(R.id.RegisterNowBtn);
		registerNow.setOnClickListener(this);
		
		// Login Now button leads you to the login form
		Button loginNow = (Button) findViewById(R.id.LoginNowBtn);
		loginNow.setOnClickListener(this);
		// The callback field is initialized before onCreate runs, so the helper receives a
		// non-null listener.
		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);	
        
        // Drop any Facebook session left open from before
        Session session = Session.getActiveSession();
        // Closing and clearing the token forces a fresh login each time this screen is created;
        // the resulting closed state reaches onSessionStateChange, which ignores it.
        if (session != null && session.isOpened()) {
        	session.closeAndClearTokenInformation();

        } 
	}
	
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Respond to session state changes, ex: updating the view
		Log.e(TAG, "onsessionstateChange");
		// Only an opened session does anything; the opening, closed and failed states, and any
		// exception, are ignored.
		if (session != null && session.isOpened()) {
		       // Get the user's data
		       makeFBRequest(session);
				// executeAsync has already returned, so the dialog is shown while the request is
				// still pending and is dismissed by its callback.
				pd = new ProgressDialog(RegistrationMainActivity.this);

		       pd.show();

		     }
	}
	
	private void makeFBRequest(final Session session) {
		 Request request = Request.newMeRequest(session,  new Request.GraphUserCallback() {
		     // callback after Graph API response with user object
		 @Override
		     public void onCompleted(GraphUser user, Response response) {
		         // The dialog is dismissed and cleared whether or not user data arrived, so a
		         // failed request doesn't leave it on screen.
		         if (pd != null) {
		             pd.dismiss();
		             pd = null;
		         }
		         // A response that belongs to a session which is no longer the active one is
		         // dropped.
		         if (session == Session.getActiveSession()) {
		             if (user != null) {
	
		            	 userId = user.getId();
		 				//Creates the pref file
		 				SharedPreferences m_preferences = getSharedPreferences("FlirtMapPref",	MODE_PRIVATE);

		 				//Obtains the edit object
		 				SharedPreferences.Editor  m_editor = m_preferences.edit();

		 				//Puts into the preferences object 
		 				m_editor.putString("fbUserId", userId);

		 				// commit writes synchronously, so the id is stored before the form starts.
		 				m_editor.commit();
		            	 
		                 String token = session.getAccessToken();
		                 
		                 // Forwarding the Facebook token and user id to RegistrationForm
		                 Intent mIntent = new Intent(RegistrationMainActivity.this, RegistrationFormActivity.class);
		                 mIntent.putExtra("with_facebook_token", token);
		                 mIntent.putExtra("with_facebook_user_id", userId);
		                 // The REGISTRATION_FORM code is used here too, so this path and the
		                 // button path share the same result handling.
		                 startActivityForResult(mIntent, REGISTRATION_FORM);

		             }
		         }

		         response.getError();
		     }
		 }); 
		 request.executeAsync(); 
	  }

	  /**
	   * Each lifecycle override calls super and then the helper, so the SDK resumes, pauses, saves
	   * and tears down session state together with the activity.
	   */
	  @Override
	  protected void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	  }

	  @Override
	  protected void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	  }

	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	  }

	    @Override
	  protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	  }

	@Override
	public void onClick(View v) {
		
		
		// Register or Login button handler
		switch (v.getId()) {
		
		// Redirects to RegistrationFormActivity
		case R.id.RegisterNowBtn:
			startActivityForResult(new Intent(getApplicationContext(), RegistrationFormActivity.class), REGISTRATION_FORM);			
			break;
			
		// Redirects to LoginFormActivity
		case R.id.LoginNowBtn:
			startActivityForResult(new Intent(getApplicationContext(), LoginFormActivity.class), LOGIN_FORM);						
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void doFacebookLogin() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	

		uiHelper.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// There is no break here: REGISTRATION_FORM falls through to LOGIN_FORM, so both forms
			// use the handling below.
			case REGISTRATION_FORM:

			case LOGIN_FORM:
				// Result 76 is passed up with the child's data and this screen closes. Any other
				// result, cancel included, only sets RESULT_OK and leaves the screen open.
				if (resultCode == 76){
					setResult(76, data);
					finish();
				}
				else
					setResult(RESULT_OK);
				break;
				
	
			default:
				// Any other request code, such as one from the Facebook login flow, goes to the
				// active session after uiHelper has already seen it.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			break;
		}
	}
}

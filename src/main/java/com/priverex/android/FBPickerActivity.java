/*
 * Hosts a friend picker fragment and sends invitations to the friends chosen in it. onCreate
 * proceeds only when the launching intent's data equals FRIEND_PICKER; any other URI cancels and
 * finishes at once. If no open session is active, a MyLoginButton is created and clicked in code
 * to start a login, and the picker is still built. On Done, the selected user IDs go to
 * SendFBInviteAsyncTask, which calls Requests.doFACEBOOK_INVITE off the main thread and shows the
 * returned alert; confirming it finishes with RESULT_OK. onStart loads the picker's data, and load
 * errors go to an error dialog that also finishes the activity.
 */
package com.priverex.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.priverex.android.inappbilling.MyLoginButton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FBPickerActivity extends FragmentActivity{
	
	private static final String TAG = "FBPickerActivity";
	/**
	 * Compared with the launching intent's data in both onCreate and onStart to decide whether the
	 * picker is used.
	 */
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

	private FriendPickerFragment friendPickerFragment;
	/**
	 * Kept so onStart can repeat the same URI check as onCreate.
	 */
	private Uri intentUri = null;
	
	private MyLoginButton mLoginButton;
	private ProgressDialog mProgressDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_picker);

        // These extras become the FriendPickerFragment arguments when the fragment is first
        // created.
        Bundle args = getIntent().getExtras();

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragmentToShow = null;
        
        Intent intent = getIntent();
        intentUri = intent.getData();
        
        if(!isSessonValid()){
        	Log.e(TAG, "session NOT valid");
        	mLoginButton = new MyLoginButton(FBPickerActivity.this);
        	// Starts the login in code; the picker below is set up without waiting for it to
        	// finish.
        	mLoginButton.performClick();
        } 
        
        if (FRIEND_PICKER.equals(intentUri)) {
            if (savedInstanceState == null) {
                // First time, set initial fragment.
                friendPickerFragment = new FriendPickerFragment(args);
            } else {
                // After recreation the fragment manager already holds the fragment, so it is
                // looked up instead of built again; the listeners below are then set on that found
                // instance.
                friendPickerFragment = (FriendPickerFragment) manager.findFragmentById(R.id.picker_fragment);
            }

            friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
                @Override
                public void onError(PickerFragment<?> fragment, FacebookException error) {
                    FBPickerActivity.this.onError(error);
                }
            });

            friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
                @Override
                public void onDoneButtonClicked(PickerFragment<?> fragment) {
                    List<GraphUser> selection = friendPickerFragment.getSelection();
                    // A null or empty selection does nothing: no request is sent and the picker
                    // stays open.
                    if(selection != null && selection.size() >0){
                    	Vector<String> selectedUsersId = new Vector<String>();
                        for(GraphUser user : selection){
                        	selectedUsersId.add(user.getId());
                        }
                        SendFBInviteAsyncTask sendInviteTask = new SendFBInviteAsyncTask();
                		sendInviteTask.execute(selectedUsersId);

                    }
                }
        	});
            fragmentToShow = friendPickerFragment;
        } else {
            // Any URI other than FRIEND_PICKER cancels; the return skips the fragment transaction,
            // where fragmentToShow would still be null.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        manager.beginTransaction().replace(R.id.picker_fragment, fragmentToShow).commit();
    }
    
    private void onError(Exception error) {
        onError(error.getLocalizedMessage(), true);
    }
    
    /**
     * The only caller is onError(Exception), which always passes true, so confirming any error
     * dialog here finishes the activity.
     */
    private void onError(String error, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_dialog_title);
        builder.setMessage(error);
        builder.setPositiveButton(R.string.error_dialog_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (finishActivity) {
                    finishActivity();
                }
            }
        });
        builder.show();
    }
    
    private void finishActivity() {
        // Both the error path and the invite alert end with RESULT_OK and no data intent.
        setResult(RESULT_OK, null);
        finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Same check as onCreate, so friendPickerFragment is used only on the path where it was
        // assigned.
        if (FRIEND_PICKER.equals(intentUri)) {
            try {
                // Any exception from loading is shown through the error dialog, which finishes the
                // activity on confirmation.
                friendPickerFragment.loadData(false);
            } catch (Exception ex) {
                onError(ex);
            }
        }
    }
    
    private boolean isSessonValid(){
		Session mSession = Session.getActiveSession();
		// True only for an active session that exists and is also open.
		if (!(mSession == null) && mSession.isOpened()) return true;
		return false;
    }
    
    private class SendFBInviteAsyncTask extends AsyncTask<Vector<String>, Void, JSONObject>{

		@Override
		protected void onPreExecute() {
			// Stored in the activity field so onPostExecute can dismiss it; it is shown only while
			// the activity is not finishing.
			mProgressDialog = new ProgressDialog(FBPickerActivity.this);
			mProgressDialog.setMessage(getResources().getText(R.string.invite_pd_please_wait));
			if(!FBPickerActivity.this.isFinishing())mProgressDialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(Vector<String>... params) {
			JSONObject returnJson = null;
			try {
				// params[0] is the ID list built by the Done listener; URL and IO failures are
				// only logged and leave the result null.
				returnJson = Requests.doFACEBOOK_INVITE(params[0], FBPickerActivity.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return returnJson;
		}
		
    	@Override
    	protected void onPostExecute(JSONObject returnedJsonString) {
    		if(!FBPickerActivity.this.isFinishing()) mProgressDialog.dismiss();
    		
    		// A null result from a failed request shows nothing, so the picker stays open.
    		if(returnedJsonString != null ){
				String alertTitle = "";
				String alertMessage = "";

					try {
						// If a key is missing, the JSONException is logged; a title read before
						// the failure is kept but the message stays empty, so no alert is shown.
						alertTitle = returnedJsonString.getString("alertTitle");
						alertMessage = returnedJsonString.getString("alertMessage");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				
				// The alert needs both a non-empty title and message; its Ok button dismisses it
				// and finishes with RESULT_OK.
				if(!alertTitle.equals("") && !alertMessage.equals("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(FBPickerActivity.this);

					builder.setTitle(alertTitle);
					builder.setMessage(alertMessage);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finishActivity();
						}
					});
					
					final AlertDialog alert = builder.create();
					alert.show();
				}

    		}

    	}
    }

}

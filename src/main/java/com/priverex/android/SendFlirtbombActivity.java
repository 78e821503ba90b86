/*
 * Screen where the user types a message and sends it using one of two bomb bundles. Without a
 * network connection onCreate only calls Checks.checkConnection and never sets the layout.
 * Otherwise it shows mPd and starts LoadBundleAsyncTask, which fills mBombs and labels both
 * buttons. A button click passes that bomb's id to sendBomb, which checks the text and runs
 * SendBombAsyncTask. That task sorts the server reply by status and ends in showDoneDialog, whose
 * OK button closes the screen. Both tasks share mPd, and startActivity is routed through
 * startActivityForResult so that a profile refresh runs when a launched screen returns.
 */
package com.priverex.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priverex.android.bundle.BundleBomb;
import com.priverex.android.chat.ChatAlert;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Flirtbomb view activity
 * 
 * This view lets users send FlirtBombs to selected people.
 */

public class SendFlirtbombActivity extends TrackedActivity implements View.OnClickListener {

	/**
	 * Holds the message that sendBomb sends; its text changes only through the edit dialog's OK
	 * button.
	 */
	private TextView tv2;
	private Button mB1;
	private Button mB2;
	private EditText input;
	
	/**
	 * Progress dialog shared by the bundle load and the send; each task hides it in onPostExecute.
	 */
	private ProgressDialog mPd;

	/**
	 * Placeholder labels, replaced by each bomb's description and price once the bundles load.
	 */
	private String mTextButton1;
	private String mTextButton2;
	
	/**
	 * Stays null until LoadBundleAsyncTask succeeds, so clicks before then only show a toast;
	 * index 0 backs the first button and index 1 the second.
	 */
	private Vector<BundleBomb.Bomb> mBombs; 
    private BundleBomb mBundleBombs;
    
    /**
     * A new instance is created in each onResume and unbound in onPause.
     */
    private ChatAlert mChatAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utils.gasetContext(this);
		
		// On this branch setContentView is skipped, so tv2, mB1, mB2 and mPd stay null.
		if(!Checks.isInternetConnectionEnabled(SendFlirtbombActivity.this))
			Checks.checkConnection(SendFlirtbombActivity.this);
		else{
			setContentView(R.layout.send_flirtbomb_layout);
			
			mTextButton1 = getString(R.string.bomb_button_text);
			mTextButton2 = getString(R.string.bomb_button_text);
			
			//initialize the main view
			mBundleBombs = null;
			mPd = new ProgressDialog(SendFlirtbombActivity.this);
			// Shown before the load starts; onPostExecute of LoadBundleAsyncTask cancels it.
			if(!SendFlirtbombActivity.this.isFinishing()) mPd.show();
			// "GET_BBOMB" reaches doGET_BUNDLERequest as params[0].
			new LoadBundleAsyncTask().execute("GET_BBOMB");
			tv2 = (TextView) findViewById(R.id.EditTextSendFlirtbomb01);
			tv2.setOnClickListener(this);
			mB1 = (Button) findViewById(R.id.ButtonSendFlirtbomb01);
			mB1.setOnClickListener(this);
			mB2 = (Button) findViewById(R.id.ButtonSendFlirtbomb02);
			mB2.setOnClickListener(this);
		}
		
		
		
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        Utils.gatrackActivityStart(this);
    }

    @Override 
    public Object onRetainNonConfigurationInstance() {
        Object retained = super.onRetainNonConfigurationInstance();
        Utils.gatrackActivityRetainNonConfigurationInstance(this);
        return retained;
    }
    @Override
    protected void onStop() {
        super.onStop();
        Utils.gatrackActivityStop(this);
    }
	
	public void onClick(View v) {
		
		switch (v.getId())
		{
			case R.id.EditTextSendFlirtbomb01:
			{
				showEditDialog();
				break;
			}
			case R.id.ButtonSendFlirtbomb01:
			{
				// Purchase first bomb
				if(mBombs != null) {
					// The bomb's id becomes SendBombParams.bundle, the value sent with the
					// message.
					sendBomb(mBombs.elementAt(0).id);
				}else{
					Utils.showCustomizedToast(this, getString(R.string.failed_try_again_later), 10000);
				}
				break;
			}
			case R.id.ButtonSendFlirtbomb02:
			{
				// Purchase second bomb
				if(mBombs != null) {
					sendBomb(mBombs.elementAt(1).id);
				}else{
					Utils.showCustomizedToast(this, getString(R.string.failed_try_again_later), 10000);
				}
				break;
			}
		}
		
	}

	private void sendBomb(int bundle) {
		String msg = tv2.getText().toString();
		
		// Text equal to the insert_flirtbomb_text resource, or an empty string, counts as no
		// message, and only a centred toast is shown.
		if(msg.equals(getString(R.string.insert_flirtbomb_text)) || (msg.equals(""))){
			Toast t = Toast.makeText(SendFlirtbombActivity.this, R.string.insert_text, 4000);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else{
			// Shown here and dismissed in SendBombAsyncTask.onPostExecute.
			if(!SendFlirtbombActivity.this.isFinishing()) mPd.show();
			SendBombParams params = new SendBombParams();
			params.msg = msg;
			params.bundle = bundle;
			new SendBombAsyncTask().execute(params);
		}
	}
	
	private class SendBombAsyncTask extends AsyncTask<SendBombParams, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(SendBombParams... params) {
			JSONObject result = null;
			try {
				// An IOException is only printed, leaving result null, which onPostExecute reports
				// as server not available.
				result = Requests.doSEND_BOMB(params[0].msg, params[0].bundle, SendFlirtbombActivity.this.getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		protected void onPostExecute(JSONObject result) { 
			if(!SendFlirtbombActivity.this.isFinishing())
				mPd.dismiss();
			
			// When manageError reports that it handled the reply, none of the status branches
			// below run.
			if ( result != null && Utils.manageError(result, SendFlirtbombActivity.this))
				return;
			
			//Error 401 COINS_OFFER_DISCLAIM, BOMB_PEOPLE
			if (result != null && result.optInt("status", -1) == 401) {
				Utils.showBuyDialog(SendFlirtbombActivity.this, 0, "COINS_OFFER_DISCLAIM", "BOMB_PEOPLE", false, 153, result);
				return;
			}
			
			//Error 400 COMMERCIAL_OFFER_DISCLAIM, BOMB_PEOPLE
			if (result != null && result.optInt("status", -1) == 400) {
				Utils.showBuyDialog(SendFlirtbombActivity.this, 1, "COMMERCIAL_OFFER_DISCLAIM", "BOMB_PEOPLE", false, 153, result);
				return;
			}
			//Error 500
			if (result != null && (result.optInt("status", -1) == 500 || result.optInt("status", -1) == 100)) {
				Checks.showAlertServerNotAvailable(SendFlirtbombActivity.this);
				return;
			}
			
			if(result!=null) {
				try {
					// A JSONException from a missing key is only printed, so no dialog appears and
					// the screen stays open.
					showDoneDialog(result);	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(result==null){
				Checks.showAlertServerNotAvailable(SendFlirtbombActivity.this);
			}
			
			
		}
	}
	
	/**
	 * Bundles the message and bomb id into the single argument type that SendBombAsyncTask.execute
	 * accepts.
	 */
	public static class SendBombParams {
		public String msg;
		public int bundle;
	}
	


	/**
	 * Reads alertTitle, alertMessage and coin.delta; throws JSONException if any is missing.
	 * Example: delta 5 gives coins_gained followed by "5", delta -3 gives coins_consumed followed
	 * by "3", and delta 0 also takes the consumed text.
	 */
	private void showDoneDialog(JSONObject result) throws JSONException {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);		

		int coinsReceived = result.getJSONObject("coin").getInt("delta"); 

		String toSeeMessage = "";

		if(coinsReceived>0)
			toSeeMessage +=getString(R.string.coins_gained)+Math.abs(coinsReceived);
		else
			toSeeMessage +=getString(R.string.coins_consumed)+Math.abs(coinsReceived);


		// The server's message goes on the first line and the coin line below it.
		toSeeMessage = result.getString("alertMessage")+"\n"+toSeeMessage;

		alert.setTitle(result.getString("alertTitle"));
		alert.setMessage(toSeeMessage);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();

				// Confirming the result closes this screen.
				SendFlirtbombActivity.this.finish();
			}
		});


		if(!SendFlirtbombActivity.this.isFinishing())
			alert.show();

	}
	
	//MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.insert_text_menu, menu);
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle options item selection
    switch (item.getItemId()) {
        case R.id.insertText:
        {
        	// When onCreate skipped setContentView this view is absent, so the edit dialog is not
        	// opened.
        	if(findViewById(R.id.EditTextSendFlirtbomb01) != null)
        		showEditDialog();
            break;
        }
        default:
    }
    // Returns true for every item, including ones not handled above.
    return true;
  }
	
	private void showEditDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.insert_text);

		// A new EditText is built for each dialog and kept in a field so the OK listener can read
		// it.
		input = new EditText(this);		
		alert.setView(input);
		final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; both dialog buttons toggle it again with SHOW_IMPLICIT.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		if(tv2==null){
			tv2 = (TextView) findViewById(R.id.EditTextSendFlirtbomb01);
			tv2.setOnClickListener(this);
		}

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//GET TextView
				
				String text = ""; 
				
				if (input != null && input.getText() != null) 
					text = input.getText().toString().trim();
				
				// Input that is blank after trimming leaves the previous text unchanged.
				if(!text.equals("")) {
					tv2.setText(text);
				}
				tv2.setPadding(10, 1, 10, 1);

				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

				dialog.cancel();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				dialog.cancel();
			}
		});		

		if(!SendFlirtbombActivity.this.isFinishing())
			alert.show();
		
	}

	/**
	 * Every startActivity call on this activity becomes a request with Checks.FAKE_RESULT, so
	 * onActivityResult runs when the launched screen returns.
	 */
	public void startActivity(Intent intent){
		startActivityForResult(intent, Checks.FAKE_RESULT);			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return the profile is refreshed when online; otherwise only the connection check
		// runs.
		if(!Checks.isInternetConnectionEnabled(SendFlirtbombActivity.this)){
			Checks.checkConnection(SendFlirtbombActivity.this);
		}else{
			try {
				Requests.doREFRESH_PROFILERequest(SendFlirtbombActivity.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}

	}

	/**
	 * Shows a dialog box that inform that something goes wrong.
	 */
	private void showFailedDialog() {
		// Pressing OK also finishes this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(SendFlirtbombActivity.this);
		builder.setMessage(getResources().getString(R.string.failed_try_again_later))
		
		.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						SendFlirtbombActivity.this.finish();
					}
				});

		final AlertDialog alert = builder.create();
		if(!SendFlirtbombActivity.this.isFinishing())
			alert.show();

	}
	
	//load the new bomb information
	public class LoadBundleAsyncTask extends AsyncTask<String, Void, JSONArray>{

		protected JSONArray doInBackground(String... params) {
			JSONArray result = null;
			try {
				// Either exception is only printed and result stays null, which onPostExecute
				// reports as server not available.
				result = Requests.doGET_BUNDLERequest(params[0], getApplicationContext());
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(JSONArray result) { 
			if(!SendFlirtbombActivity.this.isFinishing())
				mPd.cancel();
			if(result!=null){
				//Get the result
				mBundleBombs = new BundleBomb(result);
				if(mBundleBombs!=null){
					mBombs = mBundleBombs.bombs;
				}else{
					showFailedDialog();
				}
				//show the info
				if(mBombs!=null){
					// Label is description, newline, price, then the coins string; a description
					// "Big" with price 10 gives "Big" over "10" plus the coins text.
					mTextButton1 = mBombs.elementAt(0).description+"\n"+mBombs.elementAt(0).price+" "+getString(R.string.coins);
					mTextButton2 = mBombs.elementAt(1).description+"\n"+mBombs.elementAt(1).price+" "+getString(R.string.coins);
					mB1.setText(mTextButton1);
					mB2.setText(mTextButton2);
				}else{
					showFailedDialog();
				}
			}else{
				Checks.showAlertServerNotAvailable(SendFlirtbombActivity.this);
			}
		}	
	}
	
	//start the chat alert service
	@Override
	public void onResume() {
		super.onResume();
		// A fresh ChatAlert is made on every resume, so the one unbound in onPause is always the
		// latest.
		mChatAlert  = new ChatAlert(this);
	}
	
	//stop the chat alert service
	@Override
	public void onPause() {
		super.onPause();
		if(mChatAlert!=null)
			mChatAlert.unbindChatService();
	}

	
}

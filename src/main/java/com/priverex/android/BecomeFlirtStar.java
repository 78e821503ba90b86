package com.priverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priverex.android.bundle.BundleVip;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class BecomeFlirtStar extends abstract class Activity
 * represents the the offers to buy o Vip Star.
 * It contains buttons that represents the different vip offers. 
 * At the first access it makes a request to the server to get this informations. 
 */
public class BecomeFlirtStar extends Activity implements View.OnClickListener {	
	
	/** The buttons linear layout. */
	private LinearLayout buttonsL;
	
	/** The bundles. */
	private BundleVip bundles;
	
	//LOG_CODE
	/** The why. */
	private int mWhy;

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * Start the async task "LoadBundleAsyncTask"
	 */ 
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.become_flirt_star);

        
        Utils.gasetContext(this);
        
        //LOG_CODE
        this.mWhy = getIntent().getIntExtra("LOG_WHY", -1);
        
		buttonsL = (LinearLayout)findViewById(R.id.BecomeFlirtStarButtonsLL);
		// Without a connection only the connection dialog is shown. No offers are loaded and the
		// button row stays empty.
		if( !Checks.isInternetConnectionEnabled(this) ) {
			Checks.checkConnection(this);
		}
		else {
	
			// The bundle list is fetched off the UI thread. Buttons are built in onPostExecute.
			new LoadBundleAsyncTask().execute("GET_BVIP");
		}
 	}
	
	/** (non-Javadoc)
	 * Used for Google Analytics
	 * 
	 * @see android.app.Activity#onStart()
	 */ 
	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}
	
	
	/** (non-Javadoc)
	 * Used for Google Analytics
	 * 
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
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
	 * @see android.app.Activity#onStop()
	 */ 
	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}
		
	/** (non-Javadoc)
     *
	 * @see android.app.Activity#onResume()
	 */ 
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */ 
	@Override
	public void onPause() {
		super.onPause();
	}

	/** (non-Javadoc)
	 * Implementation of @see android.view.View.OnClickListener#onClick(android.view.View)
	 * This method start the AsyncTask "BecomeVipAsyncTask" to buy a vip and
	 * handles the visualization of relative messages, finishing the activity. 
	 * If an insufficient coins error occurs, it shows a buy dialog to the user.
	 */	
	@Override
	public void onClick(View v) {
		// The tag holds the Vip offer attached to the button in LoadBundleAsyncTask.
		BundleVip.Vip vipI = (BundleVip.Vip)v.getTag();
		new BecomeVipAsyncTask().execute(vipI);
	}
	
	/** (non-Javadoc)
	 * Method redefined so that every activity is started with a request code
	 * 
	 * @see android.app.Activity#startActivity(android.content.Intent)
	 */ 
	@Override
	public void startActivity(Intent i) {
		// Every start gets request code 141414, so onActivityResult runs when the child returns,
		// refreshes the profile and closes this screen.
		this.startActivityForResult(i, Checks.FAKE_RESULT);
	}
	
	/** (non-Javadoc)
	 * To reload profile when a started activity returns, refreshing coins 
	 * amount. Handles Requests exceptions.
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */ 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if( !Checks.isInternetConnectionEnabled(this) ) {
			Checks.checkConnection(this);
		}
		else {
			try {
				Requests.doREFRESH_PROFILERequest(this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		// This screen finishes whatever the request code, result or refresh outcome.
		this.finish();
    }
	
	/**
	 * The Class BecomeVipAsyncTask sends the request to buy the selected Vip offer.
	 */
	public class BecomeVipAsyncTask extends AsyncTask<BundleVip.Vip, Void, JSONObject> {

		BundleVip.Vip selectedVip;
		
		/** (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */		
		protected JSONObject doInBackground(BundleVip.Vip... params) {
			JSONObject bundleGift = null;
			// Kept so onPostExecute can show the bought duration.
			selectedVip = params[0];
			try {
				bundleGift = Requests.doBECOME_VIPRequest(params[0].id, "", getApplicationContext());
			} 
			catch (Exception e) {
				// Any failure gives a null result, which onPostExecute reports as the server being
				// unavailable.
				bundleGift = null;
				Utils.showCustomizedToast(BecomeFlirtStar.this, getString(R.string.failed_try_again_later), 2000);
			}
			
			return bundleGift;
		}
	
		/** (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		
		protected void onPostExecute(final JSONObject result)  {			
			super.onPostExecute(result);
			
			if( result == null ) {
				Checks.showAlertServerNotAvailable(BecomeFlirtStar.this);
			}
			else {
				
				// The result is handled here only when manageError returns false.
				if( !Utils.manageError(result, BecomeFlirtStar.this) ) {
					// A 401 status logs COINS_OFFER_DISCLAIM and opens buy dialog type 0. A 400
					// status logs COMMERCIAL_OFFER_DISCLAIM and opens type 1. A missing status
					// reads as -1 and counts as success.
					if (result.optInt("status", -1) == 401) 
			        {
						//LOG_CODE 
						LogEventParams params = new LogEventParams();
						params.event = "COINS_OFFER_DISCLAIM";
						params.why = LogEventParams.getStringParams(mWhy);
						new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			        	
			        	Utils.showBuyDialog(BecomeFlirtStar.this, 0, params.event, params.why, false, mWhy, result);
			        }
			        else if (result.optInt("status", -1) == 400) 
			        {
			        	//LOG_CODE 
						LogEventParams params = new LogEventParams();
						params.event = "COMMERCIAL_OFFER_DISCLAIM";
						params.why = LogEventParams.getStringParams(mWhy);
						new DoLogEventAsyncTask(getApplicationContext()).execute(params);
			        	
			        	Utils.showBuyDialog(BecomeFlirtStar.this, 1, params.event, params.why, false, mWhy, result);
			        }
					else {
						
						try {
							// A missing message is only logged. The balance update below still
							// runs.
							String message = result.getString("message");
							Utils.showCustomizedToast(BecomeFlirtStar.this, message, 2000);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// MIN_VALUE marks "no delta found". The confirmation is shown only when a
						// delta was read.
						int new_coins = Integer.MIN_VALUE;
						
						try {
							// The delta is read from the nested "coin" object first, then from a
							// top-level "delta". Example: totalCoins 120 and delta -50 give 70.
							JSONObject coin = result.getJSONObject("coin");
							int delta = coin.getInt("delta");
							new_coins = MyProfile.getInstance().totalCoins + delta;	
						} catch (JSONException e) {		
							try {
								new_coins = MyProfile.getInstance().totalCoins + result.getInt("delta");	
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						
						
						if( new_coins != Integer.MIN_VALUE ) {
							final AlertDialog.Builder builde = new AlertDialog.Builder(BecomeFlirtStar.this);
				            builde.setTitle(getString(R.string.buy_vip_title));
							// Format arguments in order: the offer duration, then the new coin
							// balance.
							builde.setMessage(String.format(getString(R.string.buy_vip_ok), selectedVip.durata, new_coins));
														
							final AlertDialog ad = builde.create();
							ad.setButton("ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ad.cancel();
								}
							});
				            // The OK button cancels the dialog, so OK and Back both refresh the
				            // profile and close the screen here.
				            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									try {
										Requests.doREFRESH_PROFILERequest(BecomeFlirtStar.this);
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									BecomeFlirtStar.this.finish();
								}						
							});
						
				            // The dialog is not shown once the activity is finishing, because it
				            // has no window left to attach to.
				            if( !BecomeFlirtStar.this.isFinishing() )
				            	ad.show();
						}		
					}		
				}
			}
		}
	}
	
	/**
	 * The Class LoadBundleAsyncTask retrieves the bundles for Vip offers.
	 */
	public class LoadBundleAsyncTask extends AsyncTask<String, Void, JSONArray> {

		/** (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */		
		protected JSONArray doInBackground(String... params) {
			JSONArray bundleGift = null;
			
			try {
				// Network errors give null, which onPostExecute reports as the server being
				// unavailable.
				bundleGift = Requests.doGET_BUNDLERequest(params[0], getApplicationContext());
			
			} catch (MalformedURLException e) {
				e.printStackTrace();
				bundleGift = null;
			} catch (IOException e) {
				e.printStackTrace();
				bundleGift = null;
			}
			
			return bundleGift;
		}
	
		/** (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		protected void onPostExecute(JSONArray bundleGift)  {			
			if (bundleGift != null) { 
				// fill the array vectors with json data
				bundles = new BundleVip(bundleGift);
				if (bundles == null) { 
					Utils.showCustomizedToast(BecomeFlirtStar.this, BecomeFlirtStar.this.getResources().getString(R.string.failed_try_again_later), 2000);
					BecomeFlirtStar.this.finish();
				}
				
				for (int i = 0; i < bundles.vips.size(); i++) {
					Button b = new Button(BecomeFlirtStar.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The float cast avoids integer division, which would give 0 for two or more
					// offers. Example: 4 offers get 0.25 weight each, sharing the row equally.
					lp.weight = (float)1/bundles.vips.size();
					b.setLayoutParams(lp);
					b.setTag(bundles.vips.elementAt(i));
					b.setText(String.format(getString(R.string.vip_button_text), bundles.vips.elementAt(i).durata, bundles.vips.elementAt(i).price));
					buttonsL.addView(b);
					// Clicks go to onClick, which reads the Vip from the tag.
					b.setOnClickListener(BecomeFlirtStar.this);
				}
				
			}
			else {
				Checks.showAlertServerNotAvailable(BecomeFlirtStar.this);
			}
		}
	}
}

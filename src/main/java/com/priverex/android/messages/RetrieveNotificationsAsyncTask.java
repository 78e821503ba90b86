/*
 * Fetches notifications of one type off the UI thread and acts on the reply inside the calling
 * Activity. doInBackground keeps the Intent passed to execute and downloads the raw reply. On
 * success, onPostExecute replaces the list in MessagesHolder, then starts the kept Intent or
 * notifies registered listeners, depending on which activity the context is. Error codes lead to a
 * server-message dialog, a subscription offer dialog or a retry dialog. The context must be an
 * Activity, and the offer's buttons also cast it to TotalNotificationActivity.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveNotificationsAsyncTask extends AsyncTask<Intent, Void, String> {
	
	private Context mContext;
	private ProgressDialog mPd;
	private Intent mIntent;
	private String mType;
	/**
	 * Why code sent with the logged offer event and passed to the purchase screens as an extra.
	 */
	private String mCurrentWhyCodeItemSelected;
	
	private List<OnRetrieveNotificationListener> mListeners;
	
	
	public static interface OnRetrieveNotificationListener {
		public void onRetrieveNotification();
	}
	
	/**
	 * Duplicates are ignored, so each listener is called at most once per result.
	 */
	public void addOnRetrieveNotificationListener(OnRetrieveNotificationListener listener){
		if(!mListeners.contains(listener)){
			mListeners.add(listener);
		}
	}
	
	public void removeOnRetrieveNotificationListener(OnRetrieveNotificationListener listener){		
		mListeners.remove(listener);		
	}
	
	public RetrieveNotificationsAsyncTask(String type, Context c, String why) {
		this.mType = type;
		this.mContext = c;
		this.mCurrentWhyCodeItemSelected = why;
		mListeners = new ArrayList<RetrieveNotificationsAsyncTask.OnRetrieveNotificationListener>();
	}
	
	@Override
	protected void onPreExecute() {
		mPd = ProgressDialog.show(mContext, "", "");
		mPd.setCancelable(true);
	}


	@Override
	protected String doInBackground(Intent... params) {
		
		mIntent = null;
		
		// Only the first Intent is kept; a TotalNotificationActivity context starts it once data
		// has arrived.
		if(params != null && params[0] != null){
			mIntent = params[0];
		}
		
		String restr = null;
		try {
			restr = Requests.doGET_NOTIFICATIONRequests(mType, false, mContext.getApplicationContext());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return restr;
		
	}
	
	@Override
	protected void onPostExecute(String result) {
	
		if(!((Activity)mContext).isFinishing()){
			mPd.dismiss();
		}
		
		int problem = -1;
		JSONArray arr = null;
		JSONObject resp = null;
		
		// A reply that parses as a JSON array is success and problem stays -1. Otherwise the reply
		// is read as an error object and its code is taken from checkErrorInResponse. A null
		// reply, or one that is neither array nor object, becomes 2.
		if(result == null){
			problem = 2;
		}else{
			
			try {
				arr = new JSONArray(result);
				
			} catch (JSONException e) {
				try {
					resp = new JSONObject(result);
					problem = Utils.checkErrorInResponse(resp);
				} catch (JSONException e1) {
					problem = 2;
				}
			}	
			
		}	
		
		switch (problem) {
		
		case -1:
			if(result != null){
				// The holder's list is cleared before refilling, so it holds only this reply; an
				// element that fails to parse is skipped and the rest are still added.
				MessagesHolder.getInstance(mContext.getApplicationContext()).mNotificationDetails.clear();
				
				for(int i = 0; i < arr.length(); i++){
					try {
						NotificationDetails nd = new NotificationDetails(arr.getJSONObject(i));
						MessagesHolder.getInstance(mContext.getApplicationContext()).mNotificationDetails.add(nd);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(mContext instanceof TotalNotificationActivity){
					mContext.startActivity(mIntent);
				}else if(mContext instanceof DetailsNotificationActivity){

					// Iterating over a copy lets a listener remove itself during its callback
					// without a ConcurrentModificationException.
					for(OnRetrieveNotificationListener l : new ArrayList<OnRetrieveNotificationListener>(mListeners)){
						l.onRetrieveNotification();
					}
					
				}
				
			}
			
			if(result != null){
				break;
			}
			
		case 8:
		case 9:
			try {
				
				showDialog("", resp.getString("message"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
			
		// Codes 0 and 1 lead to the subscription offer, built from the error object's message.
		case 0:
		case 1:
			showAlertSubscriptionDialog(mContext.getString(R.string.subscription), resp);
			break;
			
		case 2:
			showAlertDialog("", mContext.getString(R.string.failed_try_again_later));
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Logs a COMMERCIAL_OFFER_DISCLAIM event with the why code before the offer is shown; if the
	 * reply has no message, the dialog text stays empty.
	 */
	private void showAlertSubscriptionDialog(String title, JSONObject resp) {
		
LogEventParams lep = new LogEventParams();
		
		
		lep.event = "COMMERCIAL_OFFER_DISCLAIM";
		lep.why = this.mCurrentWhyCodeItemSelected;
		
		new DoLogEventAsyncTask(this.mContext.getApplicationContext()).execute(lep);

		String message = "";
		
		try {
			message = resp.getString("message");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title).setMessage(message)
		.setPositiveButton(mContext.getResources().getString(R.string.yes_thanks),
				new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				
                   // Without in-app billing, the offer opens PurchaseActivity with target 1.
                   // Otherwise it opens InAppBillingActivity with type 1 and also passes the why
                   // code as LOG_WHY. Both use request code 2.
                   if(!Checks.checkInAppBilling(mContext)) {
                       Intent i = new Intent(mContext, PurchaseActivity.class);
                       i.putExtra("PURCHASE_TARGET", 1);
                       i.putExtra("WHY_PARAMETER_CODE_FROM_NOTIFICATION", mCurrentWhyCodeItemSelected);
                       ((TotalNotificationActivity)mContext).startActivityForResult(i, 2);
                       dialog.dismiss();
                       
                   } else {
                       Intent in = new Intent(mContext, InAppBillingActivity.class);

                       in.putExtra("PURCHASE_TYPE", 1);                                   
                       in.putExtra("WHY_PARAMETER_CODE_FROM_NOTIFICATION", mCurrentWhyCodeItemSelected);
                       in.putExtra("LOG_WHY", mCurrentWhyCodeItemSelected);
                       ((TotalNotificationActivity)mContext).startActivityForResult(in, 2);
                       dialog.dismiss();
                   }

 				
 			}
 		}).setNegativeButton(mContext.getResources().getString(R.string.not_now),
 				new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				dialog.dismiss();
 		}
 			});


		AlertDialog alert = builder.create();

		// The dialog is shown only while the activity is not finishing, so no window is added for
		// a closing activity.
		if(!((Activity)mContext).isFinishing()){
			alert.show();
		}
		
	}

	
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title).setMessage(message)
		.setPositiveButton(mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				dialog.dismiss();			
 			}
 		});


		AlertDialog alert = builder.create();

		if(!((Activity)mContext).isFinishing()){
			alert.show();
		}
	}
	
	
	/**
	 * Unlike showAlertDialog, the title argument is ignored; a popup sound plays when the dialog
	 * is built, and a click sound plays when OK is pressed.
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message)
		.setPositiveButton(mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				SoundsPlayer.getInstance(mContext).play(R.raw.click_ok, mContext);
 				dialog.dismiss();
 			}
 			});
		
		
		AlertDialog alert = builder.create();
		
		
			SoundsPlayer.getInstance(mContext).play(R.raw.dialog_popup, mContext);
			
		
		if(!((Activity)mContext).isFinishing()){
			alert.show();
		}

	}

}

/*
 * Sends one abuse report off the UI thread and reports the outcome with toasts. onPreExecute shows
 * a progress dialog and doInBackground calls Requests.doREPORT_ABUSE. onPostExecute then dismisses
 * the dialog and picks a message from the error code that Utils.checkErrorInResponse returns. The
 * context must be an Activity, since the callbacks cast it.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.priverex.android.R;
import com.priverex.android.Requests;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAbuseAsyncTask extends AsyncTask<Void, Void, JSONObject> {
	
	private Context mContext;
	private ProgressDialog mPd;
	private String mInterlocutorAPid;
	private String mType;
	private String mComment;
	private String mMyPid;
	private String mContentId;
	private String mReferenceType;
	
	/**
	 * The argument order differs from the Requests call: apid is the reported user, and mpid is
	 * the reporter's own profile id.
	 */
	public ReportAbuseAsyncTask(Context c, String apid, String type, String comment, String contentId, String mpid, String refType) {
		this.mContext = c;
		this.mInterlocutorAPid = apid;
		this.mType = type;
		this.mComment = comment;
		this.mContentId = contentId;
		this.mMyPid = mpid;
		this.mReferenceType = refType;
	}
	
	@Override
	protected void onPreExecute() {
		if(!((Activity)mContext).isFinishing()){
			mPd = ProgressDialog.show(mContext, "", "");
		}
	}


	@Override
	protected JSONObject doInBackground(Void... params) {
		
		JSONObject result = null;
		
		// Network failures are only printed and leave result null, which onPostExecute turns into
		// the retry-later toast with duration 0, the short toast length.
		try {
			result = Requests.doREPORT_ABUSE(mMyPid, mReferenceType, mComment, mInterlocutorAPid, mType, mContentId, mContext);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		int problem = -1;
		
		if(!((Activity)mContext).isFinishing()){
			mPd.dismiss();
		}
		
		
		if(result != null){
			problem = Utils.checkErrorInResponse(result);
		}else{
			Utils.showCustomizedToast(mContext, mContext.getString(R.string.failed_try_again_later), 0);
			return;
		}
		
		
		
		// Code -1 shows the server's alertMessage, 8 and 9 show its message field, and any other
		// code shows nothing.
		switch (problem) {
		case -1:
			try {
				Utils.showCustomizedToast(mContext, result.getString("alertMessage"),Toast.LENGTH_LONG);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
			
		case 8:
		case 9:
			try {
				Utils.showCustomizedToast(mContext, result.getString("message"),Toast.LENGTH_LONG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;

		default:
			break;
		}
		
	}

}

/*
 * Sends a status update off the main thread and shows a toast when the reply is suitable. Only the
 * first execute argument is posted, through Requests.doPostStatusPost.
 */
package com.priverex.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class UpdateStatusAsyncTask extends AsyncTask<String, Void, JSONObject>
{

	private Context mContext;

	public UpdateStatusAsyncTask(Context context) {

		mContext = context;
	}

	
	@Override
	protected JSONObject doInBackground(String... param) {
		
		JSONObject res = null;
		
		try {
			
			// URL and I/O failures are printed and leave res null, so onPostExecute shows nothing.
			res = Requests.doPostStatusPost(param[0], mContext);
		
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	
	@Override
	protected void onPostExecute(JSONObject result) {
		
		// optInt gives -1 when "status" is missing or not a number. The toast therefore appears
		// when status is absent, non-numeric or exactly -1.
		if (result != null && result.optInt("status", -1) == -1) {
			
			Utils.showCustomizedToast(
					mContext, 
					mContext.getResources().getString(R.string.status_updated), 
					Toast.LENGTH_LONG);
		}
	}

}

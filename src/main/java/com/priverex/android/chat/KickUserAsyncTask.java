/*
 * AsyncTask that sends a kick request for params[0] off the UI thread. On the UI thread it then
 * dismisses the optional progress dialog and shows a 3000 ms toast with the outcome.
 */
package com.priverex.android.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.priverex.android.R;
import com.priverex.android.Requests;
import com.talbenor.utils.Utils;

public class KickUserAsyncTask extends AsyncTask<String, Void, Boolean> {



	private Context c;
	private ProgressDialog pd;
	private String nick;

	public KickUserAsyncTask(String nick, Context context, ProgressDialog pd)
	{
		this.nick=nick;
		c=context;
		this. pd=pd;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		try{
			// Only an exception counts as failure; the response content is not inspected.
			Requests.doChatKick(params[0], c);
		}

		catch(Exception e)
		{
			e.printStackTrace();
			return new Boolean(false);
		}

		return new Boolean(true);
	}

	@Override
	public void onPostExecute(Boolean result) {			

		if(pd!=null)pd.dismiss();

		String message="";
		if (result) {
			// The nickname given to the constructor is formatted into the success message.
			message= c.getString(R.string.chat_kicked,nick);
		}					
		else 
		{
			message=c.getString(R.string.failed_try_again_later);

		}

		Utils.showCustomizedToast(c, message, 3000);

	}

}

/*
 * Posts each LogEventParams passed to execute in turn on the background thread. An exception for
 * one event is caught inside the loop, so the remaining events are still sent.
 */
package com.priverex.android.bundle;

import android.content.Context;
import android.os.AsyncTask;

import com.priverex.android.Requests;

/**
 * Sends each LogEventParams to the server's LOG_EVENT; failures are only printed.
 */
public class DoLogEventAsyncTask extends AsyncTask<LogEventParams, Void, Void> {

	private Context mContext;

	public DoLogEventAsyncTask(Context c) {
		mContext = c;
	}

	@Override
	protected Void doInBackground(LogEventParams... params) {
		for (LogEventParams p : params) {
			try {
				Requests.doLOG_EVENTSRequest(p, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

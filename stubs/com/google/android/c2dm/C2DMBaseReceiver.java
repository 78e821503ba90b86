// Stand-in for the C2DM C2DMBaseReceiver: an IntentService that hands REGISTRATION and RECEIVE intents to the app's receiver.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// An intent with neither extra, such as the unregister reply, is dropped, where the
			// library calls onUnregistered for it.
			if (error != null) {
				onError(this, error);
			} else if (registrationId != null) {
				try {
					onRegistered(this, registrationId);
				} catch (IOException e) {
					Log.e("C2DM", "onRegistered failed", e);
				}
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}

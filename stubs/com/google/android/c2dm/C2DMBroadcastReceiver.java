// Stand-in for C2DM's library receiver: takes the push service's REGISTRATION and RECEIVE broadcasts and runs each in the app's C2DMBaseReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(C2DMessaging.toAppReceiver(context, new Intent(intent)));
	}
}

// Stand-in for the C2DM C2DMessaging: answers register/unregister at once by starting the app's notifications.C2DMReceiver with a REGISTRATION intent.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

public class C2DMessaging {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	public static void register(Context context, String senderId) {
		context.startService(registration(context).putExtra("registration_id", context.getPackageName() + ":" + senderId));
	}

	public static void unregister(Context context) {
		context.startService(registration(context).putExtra("unregistered", context.getPackageName()));
	}

	private static Intent registration(Context context) {
		return toAppReceiver(context, new Intent(REGISTRATION));
	}

	/** Addresses the intent to the app's C2DMBaseReceiver service, notifications.C2DMReceiver. */
	static Intent toAppReceiver(Context context, Intent intent) {
		return intent.setClassName(context, context.getPackageName() + ".notifications.C2DMReceiver");
	}
}

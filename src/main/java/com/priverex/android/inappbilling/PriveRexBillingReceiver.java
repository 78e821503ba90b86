package com.priverex.android.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's billing broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED)
 * and passes each, with its extras, to PriveRexBillingService.
 */
public class PriveRexBillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent.getAction(), null, context, PriveRexBillingService.class).putExtras(intent));
	}
}

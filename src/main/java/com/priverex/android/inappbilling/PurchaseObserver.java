/*
 * Base class that a purchase screen extends to receive billing results. The package-private post
 * methods, called by PriveRexResponseHandler from the billing service, wrap each result in a
 * Runnable on the given Handler. That Runnable then calls the matching abstract callback on the
 * Handler's thread. The buy page is started directly through the held Activity.
 */
package com.priverex.android.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.priverex.android.inappbilling.Consts.PurchaseState;
import com.priverex.android.inappbilling.Consts.ResponseCode;
import com.priverex.android.inappbilling.PriveRexBillingService.RequestPurchase;
import com.priverex.android.inappbilling.PriveRexBillingService.RestoreTransactions;

/**
 * Receives the Market's answers on the UI thread (through the Handler) and starts the Market's buy page.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	/**
	 * Decides the thread of every callback; results are delivered in the order they were posted.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Not posted: this runs on the caller's thread, which for RequestPurchase is whichever thread
	 * ran the request. The flags mask, flag values and extra flags are all 0.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting the buy page", e);
		}
	}

	void postBillingSupported(final boolean supported) {
		// The final parameters are captured, so the callback sees the values as they were at post
		// time.
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}

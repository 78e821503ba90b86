/*
 * Keeps one static PurchaseObserver and forwards each billing result to it, dropping results while
 * none is registered. Every method synchronizes on the class, so registering or unregistering
 * cannot interleave with a dispatch from the service.
 */
package com.priverex.android.inappbilling;

import android.app.PendingIntent;
import android.content.Intent;

import com.priverex.android.inappbilling.Consts.PurchaseState;
import com.priverex.android.inappbilling.Consts.ResponseCode;
import com.priverex.android.inappbilling.PriveRexBillingService.RequestPurchase;

/**
 * Hands the billing service's answers to the registered PurchaseObserver, if any.
 */
public class PriveRexResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// Replaces any earlier observer; only one is kept.
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the slot whatever observer is passed, even one that was already replaced.
		sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void purchaseResponse(PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null) {
			// Quantity is always reported as 1.
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}
}

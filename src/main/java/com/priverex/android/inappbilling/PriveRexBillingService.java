/*
 * Sends billing requests to the Market's IMarketBillingService and routes its replies. Each
 * request is a BillingRequest subclass: runRequest runs it at once when mService is bound,
 * otherwise it binds and queues the request until onServiceConnected drains the queue in order.
 * Requests that get a Market request id wait in mSentRequests until a RESPONSE_CODE intent with
 * that id arrives. Results of all kinds go out through PriveRexResponseHandler, and requests
 * started from onStartCommand carry their start id and stop the service once sent.
 */
package com.priverex.android.inappbilling;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.priverex.android.PreferencesConstants;
import com.priverex.android.inappbilling.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Market's billing service. The activity uses an instance as a plain object (setContext);
 * the Market's answers arrive, through PriveRexBillingReceiver, as intents started on this service.
 * Binding, pending and sent requests are static so that both kinds of instance share them.
 */
public class PriveRexBillingService extends Service implements ServiceConnection {

	private static final String TAG = "PriveRexBillingService";

	/**
	 * Null while unbound, after a disconnect, after unbind() or after a RemoteException; every
	 * request checks it before running.
	 */
	private static IMarketBillingService mService;
	/**
	 * Requests waiting for the bind to complete, in arrival order.
	 */
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the Market's request id; an entry leaves only when a RESPONSE_CODE intent carries
	 * its id.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	abstract class BillingRequest {
		/**
		 * Zero or more for requests created in onStartCommand, which pass it to stopSelf after
		 * sending; -1 for requests created on the activity's instance, which stop nothing.
		 */
		private final int mStartId;

		public BillingRequest(int startId) {
			mStartId = startId;
		}

		/** Runs the request now if the Market is bound, else binds and queues it. */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			// Also reached when runIfConnected hit a RemoteException and cleared mService, so such
			// a request is queued for the new bind. False means both running and binding failed.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			if (mService == null) {
				return false;
			}
			try {
				long requestId = run();
				// Requests returning -1 are never recorded, so no RESPONSE_CODE can be routed back
				// to them.
				if (requestId >= 0) {
					mSentRequests.put(requestId, this);
				}
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed");
				mService = null;
				return false;
			}
			// stopSelf(int) stops the service only if this is its most recent start id, so a newer
			// intent keeps it running.
			if (mStartId >= 0) {
				stopSelf(mStartId);
			}
			return true;
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			// getPackageName needs a base context, so the activity's instance must have had
			// setContext called before any request.
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		/** Sends the request; returns the Market's request id, or -1 when no answer is awaited. */
		protected abstract long run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			// A reply without the key reads as 0, which is the ordinal of RESULT_OK.
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			PriveRexResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			super(-1);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The empty Intent is the fill-in intent that the observer passes to
			// startIntentSender.
			PriveRexResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			PriveRexResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** The answer type of a RESTORE_TRANSACTIONS request; the app sends none. */
	public class RestoreTransactions {
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			SharedPreferences sh = getSharedPreferences(PreferencesConstants.MY_PREFERENCES, MODE_PRIVATE);
			// Uses the purchase type and product last stored in preferences, or -1 and null when
			// nothing was stored.
			long nonce = Security.generateNonce(sh.getInt(PreferencesConstants.LAST_PURCHASE_TYPE, -1),
					sh.getString(PreferencesConstants.LAST_PRODUCT_CHOOSE, null), PriveRexBillingService.this);
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(Consts.BILLING_REQUEST_NONCE, nonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			// The synchronous reply is ignored; purchase details arrive later as a
			// PURCHASE_STATE_CHANGED intent, handled by purchaseStateChanged.
			mService.sendBillingRequest(request);
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			mService.sendBillingRequest(request);
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public void setContext(Context context) {
		// ContextWrapper allows a base context to be attached only once, so a second call on the
		// same instance throws.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (Consts.ACTION_NOTIFY.equals(action)) {
			new GetPurchaseInformation(startId, new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// remove makes sure each answer is handled once; a missing id reads as -1, which is
			// never stored.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (request != null) {
				// A missing code becomes RESULT_ERROR, and so does an out-of-range one, through
				// ResponseCode.valueOf.
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Verifies the signed purchase data (Security asks the server), reports it and confirms its notifications. */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		int type = getSharedPreferences(PreferencesConstants.MY_PREFERENCES, MODE_PRIVATE).getInt(PreferencesConstants.LAST_PURCHASE_TYPE, -1);
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature, this, type);
		ArrayList<String> notifyIds = new ArrayList<String>();
		if (purchases != null) {
			for (Security.VerifiedPurchase vp : purchases) {
				// Purchases without a notification id are still reported but not confirmed.
				if (vp.notificationId != null) {
					notifyIds.add(vp.notificationId);
				}
				PriveRexResponseHandler.purchaseResponse(vp.purchaseState, vp.productId, vp.purchaseTime, vp.developerPayload);
			}
		}
		if (notifyIds.isEmpty()) {
			stopSelf(startId);
		} else {
			new ConfirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		return bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/** Stores the developer payload (read back by InAppBillingActivity) and asks the Market for the purchase. */
	public boolean requestPurchase(String productId, String developerPayload) {
		// commit writes synchronously, so the payload is stored before the request runs, even if
		// runRequest then returns false.
		getSharedPreferences(PreferencesConstants.MY_PREFERENCES, MODE_PRIVATE).edit()
				.putString(PreferencesConstants.PAYLOAD, developerPayload).commit();
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void unbind() {
		// Pending requests stay queued; the next runRequest will bind again.
		mService = null;
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound, and
			// that exception is ignored here.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// Peeks before removing, so a request leaves the queue only after it has run. If one
		// fails, the loop stops, and it and the rest wait for the next connection.
		while ((request = mPendingRequests.peek()) != null && request.runIfConnected()) {
			mPendingRequests.remove();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}

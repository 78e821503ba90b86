// Stand-in for the Market billing service (com.android.vending, in-app billing v2) that PriveRexBillingService binds to.
// It supports billing and answers every purchase unpaid (RESULT_USER_CANCELED) unless a test's own call to
// setNextPurchasePaid(true) says paid. The app registers nothing of it; a test puts it where Android finds the Market:
//   Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
//   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
//           new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingServiceStandIn(app));
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {
	private static final String CHECKOUT = "com.android.vending.billing.CHECKOUT";
	private static boolean sNextPurchasePaid;
	private static long sNextRequestId = 1;
	private static KeyPair sKeys;
	private final Context mContext;
	private final HashMap<String, JSONObject> mOrders = new HashMap<String, JSONObject>();

	public MarketBillingServiceStandIn(Context context) {
		mContext = context;
		// the checkout page: the purchase intent handed to the app ends here
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent checkout) {
				checkout(checkout);
			}
		}, new IntentFilter(CHECKOUT), Context.RECEIVER_NOT_EXPORTED);
	}

	/** For tests only: the next purchase asked for is answered paid (RESULT_OK), then purchases answer unpaid again. */
	public static void setNextPurchasePaid(boolean paid) {
		sNextPurchasePaid = paid;
	}

	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String pkg = request.getString("PACKAGE_NAME");
		long requestId = sNextRequestId++;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent checkout = new Intent(CHECKOUT).setPackage(mContext.getPackageName()).putExtra("request_id", requestId)
					.putExtra("package", pkg).putExtra("item", request.getString("ITEM_ID"))
					.putExtra("payload", request.getString("DEVELOPER_PAYLOAD")).putExtra("paid", sNextPurchasePaid);
			sNextPurchasePaid = false;
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(mContext, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				if (mOrders.containsKey(id)) {
					orders.put(mOrders.get(id));
				}
			}
			String signedData;
			try {
				signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(pkg)
					.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", sign(signedData)));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				mOrders.remove(id);
			}
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", 5); // RESULT_DEVELOPER_ERROR
		}
		return response;
	}

	/** The user leaves the checkout page: cancelled, or paid when a test said so. */
	private void checkout(Intent checkout) {
		String pkg = checkout.getStringExtra("package");
		long requestId = checkout.getLongExtra("request_id", -1);
		boolean paid = checkout.getBooleanExtra("paid", false);
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(pkg)
				.putExtra("request_id", requestId).putExtra("response_code", paid ? 0 : 1));
		if (paid) {
			String notifyId = "notify-" + requestId;
			try {
				mOrders.put(notifyId, new JSONObject().put("notificationId", notifyId).put("orderId", "order-" + requestId)
						.put("packageName", pkg).put("productId", checkout.getStringExtra("item"))
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", checkout.getStringExtra("payload")));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			mContext.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(pkg)
					.putExtra("notification_id", notifyId));
		}
	}

	/** SHA1withRSA signature, Base64, with a key made for this run (the Market signs with the developer's key). */
	private static synchronized String sign(String data) {
		try {
			if (sKeys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				sKeys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(sKeys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

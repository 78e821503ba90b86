package com.priverex.android.inappbilling;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priverex.android.Requests;
import com.talbenor.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods: nonce handling and server-side verification
 * of purchases.
 */
public class Security {

	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;


		public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
				String productId, String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload=developerPayload;
		}
	}

	private static final String TAG = "Security";


	private static final String pendingOrderFileName="pending_orders.bckp";
	/** The list of nonces that we have generated but not seen come back. */
	private static HashSet<Long> sKnownNonces = new HashSet<Long>();

	/**
	 * Requests a nonce from the server. We will expect that the
	 * returned Nonce value will be signed in the server response.
	 * 
	 * @return a nonce.
	 */
	public static long generateNonce(int type, String profile_id, Context c){
		long nonce = Requests.doGetPurchaseNonceToken(type,profile_id,c);
		if(nonce!=-1)sKnownNonces.add(nonce);
		return nonce;
	}

	public static long generatePayload(int type, String profile_id, Context c){
		long payload = Requests.doGetPurchaseTransactionToken(type,profile_id,c);
		return payload;
	}


	public static void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	public static boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	/**
	 * Notifies the server of a purchase without transaction id.
	 * @param state - purchase state to report
	 * @param purchaseToken - purchase transaction token
	 * @param last_prod_choose - last product that was chosen
	 * @param type - reseller , premium or subscription
	 * @return the server response
	 */


	public static JSONObject NotifyFakePurchase(String state, String purchaseToken, String last_prod_choose, int type, Context c){
		Notify n = new Notify();
		n.product_id = last_prod_choose;
		n.transaction_id = null;
		n.purchase_transaction_token = purchaseToken;
		n.purchaseState = state;
		JSONObject jObject = Requests.doPurchaseNotify(n,type,c);
		return jObject;
	}

	/**
	 * Verifica se i risultati del purchase sono OK e nel caso ritorna la lista degli acquisti validi
	 * @param signedData - signed purchase data
	 * @param signature - signature of the data
	 * @return the verified purchases, or null on failure
	 */

	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature,
			Context c,int type) {

		ArrayList<VerifiedPurchase> purchases = null;

		if (signedData == null) {
			return purchases;
		}
		JSONArray jTransactionsArray=null;
		JSONObject jObject=null;
		long nonce;

		try {
			jObject = new JSONObject(signedData);
			nonce = jObject.optLong("nonce");
		} catch (JSONException e) {
			return purchases;
		}
		int errCode=-1;
		boolean valid=false;
		
		Notify notif=new Notify();
		
		//NOTIFY PURCHASE IMMEDIATELY
		if(!TextUtils.isEmpty(signature)){
			try{
				notif.signature=signature;
				notif.receipt=signedData;
				notif.nonceToken=nonce+"";
				jTransactionsArray = jObject.optJSONArray("orders");
				int numTransactions = 0;
				if (jTransactionsArray != null) {
					numTransactions = jTransactionsArray.length();
				}
				if (numTransactions > 0){
					JSONObject jElement = jTransactionsArray.getJSONObject(0);
					notif.product_id = jElement.getString("productId");
					notif.transaction_id = jElement.optString("orderId", "");
					notif.purchase_transaction_token=null;
					JSONObject obj = Requests.doPurchaseNotify(notif,type,c);
					if(obj==null) valid=false;
					else {
						errCode=Utils.checkErrorInResponse(obj);
						if(errCode==-1||errCode==2) valid=true;
					}
				}

				if(!(valid)){
					Log.w(TAG, "signature does not match data.");
					return null;
				}
			}
			catch(JSONException e){
				return purchases;
			}
		}
		if (!isNonceKnown(nonce)) {
			Log.w(TAG, "Nonce not found: " + nonce);
			return null;
		}

		purchases = new ArrayList<VerifiedPurchase>();
		Vector<String> po= new Vector<String>();
		int numTransactions = 0;
		
		try {

			if (jTransactionsArray != null) {
				numTransactions = jTransactionsArray.length();
			}
			for (int i = 0; i < numTransactions; i++) {
				JSONObject jElement = jTransactionsArray.getJSONObject(i);
				int response = jElement.getInt("purchaseState");
				Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
				String productId = jElement.getString("productId");
				jElement.getString("packageName");
				long purchaseTime = jElement.getLong("purchaseTime");
				String orderId = jElement.optString("orderId", "");
				po.add(orderId);
				String notifyId = null;
				if (jElement.has("notificationId")) {
					notifyId = jElement.getString("notificationId");
				}
				String developerPayload = null;
				if (jElement.has("developerPayload")) {
					developerPayload = jElement.optString("developerPayload", null);
				}


				if(purchaseState!=Consts.PurchaseState.PURCHASED||valid)
				{
					purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId,
							orderId, purchaseTime, developerPayload));
				}

			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception: ", e);
			return null;
		}

		removeNonce(nonce);
		return purchases;
	}
}

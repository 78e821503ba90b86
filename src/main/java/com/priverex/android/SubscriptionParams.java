/*
 * Holder of public string fields describing the device, the app and a purchase transaction; it has
 * no behaviour, and every field stays null until set directly.
 */
package com.priverex.android;

public class SubscriptionParams {
		public String appId;
		public String devId;
		public String devType;
		public String osVersion;
		public String osName;
		public String appVersion;
		public String timeZone;
		public String lang;
		
		
		public String currency;
		public String unitPrice;
		public String quantity;
		public String purchaseDate;
		
		public String transactionId;
		public String productId;
		public String originalTransaction;
		public String receipt;
		
		public String subType;
		public String absoluteProfileId;
		
		public String hash;
}

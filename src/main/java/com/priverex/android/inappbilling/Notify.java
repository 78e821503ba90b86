/*
 * Plain holder for the fields of a purchase notification sent through Requests.doPurchaseNotify.
 * Every field is a String and stays null unless set; Security fills the fields it needs per call.
 */
package com.priverex.android.inappbilling;

public class Notify {

	public String app_Id;
	public String app_version;
	public String dev_id;
	public String dev_type;
	public String os_name;
	public String os_version;
	public String product_id;//Reference Id of the product
	public String quantity;
	public String currency;
	public String unit_price;
	public String sub_type;
	public String purchase_transaction_token;
	public String transaction_id;//Transaction id of purchase

	public String lang;
	public String time_zone;
	public String profile_id;

	public String hash;

	public String signature;
	public String receipt;
	public String nonceToken;
	public String original_transaction;

	public String purchaseState;
	public String purchase_date;
}

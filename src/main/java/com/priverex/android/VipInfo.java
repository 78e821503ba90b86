package com.priverex.android;

import org.json.JSONObject;

/**
 * The VIP_INFO reply: how often the banner was shown and clicked.
 */
public class VipInfo {

	public int numberOfImpression;
	public int numberOfClick;

	public VipInfo(JSONObject json) {
		numberOfImpression = json.optInt("numberOfImpression", 0);
		numberOfClick = json.optInt("numberOfClick", 0);
	}
}

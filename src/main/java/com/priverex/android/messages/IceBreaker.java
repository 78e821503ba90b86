/*
 * Holds one ice-breaker entry read from the five string keys of a JSON object; a missing key is
 * logged and leaves that field and the later ones null.
 */
package com.priverex.android.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class IceBreaker {
	public String text;
	public String language;
	public String gender;
	public String targetGender;
	public String category;

	public IceBreaker(JSONObject ib) {
		try {
			text = ib.getString("text");
			language = ib.getString("language");
			gender = ib.getString("gender");
			targetGender = ib.getString("targetGender");
			category = ib.getString("category");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}

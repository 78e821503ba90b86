/*
 * Builds a chat user from a server JSON object; getString and getDouble throw JSONException when a
 * key is missing.
 */
package com.priverex.android.chat;

import android.location.Location;

import com.priverex.android.WebSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser {
	public String absoluteProfileId;
	public double alt;
	public String imageContentId;
	public double lat;
	public double lon;
	public String nickname;
	public String thumbUrl;
	public String gender;
	public String targetGender;
	public Location location;
	
	public ChatUser(JSONObject user) throws JSONException{
		absoluteProfileId=user.getString("absoluteProfileId");
		alt=user.getDouble("alt");
		imageContentId=user.getString("imageContentId");
		lat=user.getDouble("lat");
		lon=user.getDouble("lon");
		nickname=user.getString("nickname");
		String cr=WebSettings.getWebSettings().crBaseUrl;
		// A base ending in "cru" or "cru/" is cut before the first "cru". Example: "h/cru/"
		// becomes "h/", giving "h/cr/c/<id>/s/600/jpg".
		if(cr.endsWith("cru/")||cr.endsWith("cru")){
			cr=cr.substring(0,cr.indexOf("cru"));
		}
		thumbUrl=cr+"cr/c/"+imageContentId+"/s/600/jpg";
		// The Location carries only latitude and longitude; alt is not copied into it.
		location=new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		gender=user.getString("gender");
		targetGender=user.getString("targetGender");
	}
}

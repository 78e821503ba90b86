/*
 * Builds one chat message from its JSON object: sender id, nickname, text, UTC creation date,
 * message id and coordinates. It also derives a thumbnail URL from the web settings' base URL and
 * a Location for distance checks.
 */
package com.priverex.android.chat;

import android.location.Location;
import android.util.Log;

import com.priverex.android.WebSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
	public String absoluteProfileId;
	public Date creationDate;
	public String imageContentId;
	public double lat;
	public double lon;
	public int messageId;
	public String nickname;
	public String text;
	public Location location; //Calculated using lat and lon
	public String thumbUrl;
	public double alt;
	
	//TRUE when the actions layout is shown instead of the message
	public boolean actionbeingmade=false;
	
	public ChatMessage(JSONObject message) throws JSONException {
		absoluteProfileId=message.getString("absoluteProfileId");
		// Dates are UTC with a literal 'Z' suffix; on a ParseException creationDate stays null and
		// parsing goes on, while a missing key throws JSONException.
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try{
			String creation=message.getString("creationDate");
			this.creationDate=format.parse(creation);
		}catch(ParseException e){
			Log.e("DATE", e.toString());
		}
		this.imageContentId=message.getString("imageContentId");
		this.lat=message.getDouble("lat");
		this.lon=message.getDouble("lon");
		this.messageId=message.getInt("messageId");
		this.nickname=message.getString("nickname");
		this.text=message.getString("text");
		String baseUrl=WebSettings.getWebSettings().crBaseUrl;
        // A base ending in "cru" or "cru/" is cut at the first "cru". Example: "x/cru/" becomes
        // "x/", giving the URL "x/cr/c/<imageContentId>/s/600/jpg".
        if(baseUrl.endsWith("cru/") || baseUrl.endsWith("cru")){
        	baseUrl=baseUrl.substring(0, baseUrl.indexOf("cru"));
        }
		this.thumbUrl=baseUrl+"cr/c/"+imageContentId+"/s/600/jpg";
		// Only latitude and longitude are set, which is all distanceTo needs.
		this.location=new Location("gps");
		this.location.setLatitude(this.lat);
		this.location.setLongitude(this.lon);
	}
	
}

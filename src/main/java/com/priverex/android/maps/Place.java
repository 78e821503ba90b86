/*
 * A map point of interest built from a JSON object. Its type is looked up by name in the shared
 * place-type list. The thumbnail comes from a 46x46 image of the type, while getImage and
 * loadImage use the place's own image under the configured base URL. A place is never VIP and
 * never online.
 */
package com.priverex.android.maps;

import android.content.Context;
import android.location.Location;

import com.priverex.android.ProfilesHolder;
import com.priverex.android.WebSettings;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements MapObject {

	private Location location;
	private String name;
	private String description;
	private String imageUrl;
	private String url;
	private PlaceType type;
	
	public Place(JSONObject place) {
		// A missing or mistyped key stops parsing at that point and is only logged, so the fields
		// after it stay null.
		try {
			JSONObject jsonlocation = place.getJSONObject("position");
			// The provider name only labels the Location; the coordinates come from the JSON.
			location = new Location("gps");
			location.setLatitude(jsonlocation.getDouble("lat"));
			location.setLongitude(jsonlocation.getDouble("lon"));
			location.setAltitude(jsonlocation.getDouble("alt"));
			description = place.getString("description");
			name = place.getString("name");
			
			String typeName = place.getString("typeAsString");
			Vector<PlaceType> avalTypes = ProfilesHolder.getInstance().getPlaceTypes();
			// There is no break, so the last type with a matching name wins, and no match leaves
			// type null.
			for (int i=0; i < avalTypes.size(); i++){
				if (avalTypes.elementAt(i).getName().equals(typeName)){
					type = avalTypes.elementAt(i);
				}
			}
			imageUrl = WebSettings.getWebSettings().imgBaseUrl+place.getString("image");
			url = place.getString("url");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
	
	public String getDescription() {
		return description;
	}

	public Location getLocation() {
		return location;
	}
	
	public String getName(){
		return name;
	}

	@Override
	public String getSecondaryString() {
		// An unknown type gives an empty string.
		return type == null ? "" : type.getName();
	}

	@Override
	public boolean getStatusOnline() {
		return false;
	}


	@Override
	public byte[] getThumb(String path) {
		// Without a type there is no thumbnail URL, so this returns null; loadThumb likewise does
		// nothing.
		if (type == null) {
			return null;
		}
		// The type image URL gets "/46x46.png" appended, for example ".../pin" becomes
		// ".../pin/46x46.png".
		String thumbImageUrl = type.getImageUrl()+"/46x46"+".png";	
		return Utils.getThumb(path, thumbImageUrl);
	}

	@Override
	public boolean isVip() {
		return false;
	}

	@Override
	public void loadThumb(String path, Context context) throws IOException, HttpException {
		if (type == null) {
			return;
		}
		String thumbImageUrl = type.getImageUrl()+"/46x46"+".png";
		Utils.loadThumb(path, context, thumbImageUrl);
	}
	
	public byte[] getImage(String path){
		// Reads the full image from the same cache that loadImage writes to.
		return Utils.getThumb(path, imageUrl);
	}
	
	public void loadImage(String path, Context context) throws IOException, HttpException{
		Utils.loadThumb(path, context, imageUrl);
	}
	


}

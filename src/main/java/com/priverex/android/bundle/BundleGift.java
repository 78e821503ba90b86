/*
 * Parses a JSON array of gifts into a Vector of Gift objects and sorts it by ascending price. Each
 * Gift reads its scalar fields and builds a GiftCategory from the nested category object. hasIcon
 * reports whether a cached file for an icon URL already exists in a given directory.
 */
package com.priverex.android.bundle;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleGift implements Serializable
{
	public Vector<Gift> gifts;
	
	public class Gift implements Comparable<Gift>, Serializable
	{
		public final static String ROSE = "ROSE";
		public final static String CHOCOLATE = "CHOCOLATE";
		public final static String CHAMPAGNE = "CHAMPAGNE";
		public final static String DIAMOND = "DIAMOND";
		public final static String KISS = "KISS";
		
		
		public int id;		
		public String description;
		public int price;
		public String icon;
		public String messageType;
		public int iconRes;
		public GiftCategory category;
		public String notes;
		
		public Gift(JSONObject jsonobj) {
			try {
				this.id = jsonobj.getInt("id");							
				this.description = jsonobj.getString("description");
				this.price = jsonobj.getInt("price");
				this.icon = jsonobj.getString("icon");
				this.messageType = jsonobj.getString("messageType");
				
				JSONObject joCat = jsonobj.getJSONObject("category");
				// A new GiftCategory is made for each gift, so gifts of the same category share no
				// instance, and its gifts vector starts empty.
				this.category = new GiftCategory(joCat.getString("code"), joCat.getString("name"), joCat.getString("notes"), joCat.getString("icon"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public Gift() {
			super();
			this.id = -1;
			this.description = null;
			this.price = -1;
			this.icon = null;
		}
		
		public boolean hasIcon(String cacheDir, String iconURL) {
			boolean retVal = false;
			File mCacheFile = new File(cacheDir);
			if (iconURL != null) {
				String FullUrlForDownload = iconURL.replace(" ", "%20");
				String FullUrlNameForDownload = FullUrlForDownload.replace(".", "").replace("/", "").replace(":", "").replace("?", "").replace("=", "").replace("*", "").replace("x", "");						
				File ffTmp = new File(mCacheFile, FullUrlNameForDownload);
				if (ffTmp.exists()) { // il file c'è già
					retVal = true;
				}
			}
			return retVal;
		}

		@Override
		public int compareTo(Gift anotherGift) {
			// Example: prices 5 and 10 give -1, so the cheaper gift sorts first; equal prices give
			// 0.
			return this.price == anotherGift.price ? 0 : (this.price < anotherGift.price ? -1 : 1);
		}
	}
	
	public BundleGift(JSONArray jsonarray)
	{
		this.gifts = new Vector<Gift>();
			
		// The array must not be null, since its length is read without a check; an exception for
		// one element skips only that element.
		for (int i = 0; i < jsonarray.length(); i++)
		{
			try {
				Gift item = new Gift(jsonarray.getJSONObject(i));
				this.gifts.add(item);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Collections.sort is stable, so gifts with equal prices keep their array order.
		Collections.sort(this.gifts);
	}
}

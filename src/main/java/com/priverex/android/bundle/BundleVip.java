/*
 * Parses a JSON array of VIP offers into a Vector of Vip objects read from the keys id,
 * description, price and durata.
 */
package com.priverex.android.bundle;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleVip
{
	public class Vip
	{ 		
		public Vip(JSONObject jsonobj) {			
	    	try {
				this.id = jsonobj.getInt("id");		
				this.description = jsonobj.getString("description");
		    	this.price = jsonobj.getInt("price");
		    	this.durata = jsonobj.getInt("durata");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public Vip() {
			super();
			this.id = -1;
			this.description = null;
			this.price = -1;
			this.durata = -1;
		}
		
		public int id;
		public String description;
		public int price;
		public int durata;
	}
	
	public BundleVip(JSONArray jsonarray)
	{
		this.vips = new Vector<Vip>();
			
		// The array must not be null, since its length is read without a check; an element that is
		// not an object is skipped.
		for (int i = 0; i < jsonarray.length(); i++)
		{
			try {
				Vip b = new Vip(jsonarray.getJSONObject(i));
				this.vips.add(b);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Vector<Vip> vips;
}

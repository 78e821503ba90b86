/*
 * Turns a JSON array of bomb offers into a Vector of Bomb objects read from the keys id,
 * description, price, radius and maxPeople. A null array gives an empty vector, and an element
 * that is not an object is skipped.
 */
package com.priverex.android.bundle;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleBomb
{	
	public class Bomb
	{ 		
		/**
		 * A missing key stops reading there, but the Bomb is still added, with Java defaults (0 or
		 * null) rather than -1 in the unread fields.
		 */
		public Bomb(JSONObject jsonobj) {			
	    	try {
				this.id = jsonobj.getInt("id");		
				this.description = jsonobj.getString("description");
		    	this.price = jsonobj.getInt("price");
		    	this.radius = jsonobj.getInt("radius");
		    	this.maxPeople = jsonobj.getInt("maxPeople");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Marks an empty entry with -1 and null; the JSON constructor never applies these
		 * defaults.
		 */
		public Bomb() {
			super();
			this.id = -1;
			this.description = null;
			this.price = -1;
			this.radius = -1;
			this.maxPeople = -1;
		}
		
		public int id;
		public String description;
		public int price;
		public int radius;
		public int maxPeople;
	}
	
	public BundleBomb(JSONArray jsonarray)
	{
		this.bombs = new Vector<Bomb>();
		
		if(jsonarray != null) {			
			for (int i = 0; i < jsonarray.length(); i++)
			{
				try {
					Bomb b = new Bomb(jsonarray.getJSONObject(i));
					this.bombs.add(b);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public Vector<Bomb> bombs;
}

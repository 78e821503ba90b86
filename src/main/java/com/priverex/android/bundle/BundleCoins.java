/*
 * Parses a JSON array of coin packages into a Vector of Coins, each taking productId from the key
 * code plus description and coinsNumber. A null array gives an empty vector.
 */
package com.priverex.android.bundle;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleCoins implements Serializable
{
	public Vector<Coins> coins;
	
	/**
	 * As a non-static inner class, each Coins keeps a reference to its BundleCoins, so serializing
	 * one Coins also writes the enclosing bundle and its whole vector.
	 */
	public class Coins implements Serializable
	{ 		
		public String productId;
		public String description;
		public int coinsNumber;
		
		public Coins() {
			super();
			this.productId = null;
			this.description = null;
			this.coinsNumber = -1;
		}
		
		public Coins(JSONObject jsonobj) {			
	    	// A missing key stops reading there; the object is still added, with later fields left
	    	// null or 0.
	    	try {
				this.productId = jsonobj.getString("code");
				this.description = jsonobj.getString("description");
		    	this.coinsNumber = jsonobj.getInt("coinsNumber");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public BundleCoins(JSONArray jsonarray)
	{
		this.coins = new Vector<Coins>();
		
		if(jsonarray != null) {			
			for (int i = 0; i < jsonarray.length(); i++)
			{
				try {
					Coins b = new Coins(jsonarray.getJSONObject(i));
					this.coins.add(b);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}

/*
 * Parses a JSON array of offers into a Vector of CommOffer objects holding a bundleId and a
 * description. A null array gives an empty vector, and elements that are not objects are skipped.
 */
package com.priverex.android.bundle;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleCommOffer implements Serializable
{
	public Vector<CommOffer> commOffer;
	
	public class CommOffer implements Serializable
	{ 		
		public String bundleId;
		public String description;
		
		public CommOffer() {
			super();
			this.bundleId = null;
			this.description = null;
		}
		
		/**
		 * A missing bundleId leaves both fields null, yet the outer constructor still adds the
		 * entry.
		 */
		public CommOffer(JSONObject jsonobj) {			
	    	try {
				this.bundleId = jsonobj.getString("bundleId");
				this.description = jsonobj.getString("description");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public BundleCommOffer(JSONArray jsonarray)
	{
		this.commOffer = new Vector<CommOffer>();
		
		if(jsonarray != null) {			
			for (int i = 0; i < jsonarray.length(); i++)
			{
				try {
					CommOffer b = new CommOffer(jsonarray.getJSONObject(i));
					this.commOffer.add(b);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

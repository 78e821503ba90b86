package com.priverex.android;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AbuseTypes manages a vector of objects of the inner class @AbuseType
 * 
 */
public class AbuseTypes implements Serializable {

	/** The types. */
	public Vector<AbuseType> types;
	
	/** The abuse type. */
	public static final String PROFILE = "PROFILE";
	
	/** The abuse type. */
	public static final String STATUS = "STATUS";
	
	/** The abuse type. */
	public static final String IMAGE = "IMAGE";
	
	/** The abuse type. */
	public static final String CHAT = "CHAT";
	
	/** The abuse type. */
	public static final String CONVERSATION = "CONVERSATION";
	
	/**
	 * Instantiates a new AbuseTypes
	 * 
	 * @param abuseTypesArray	the json array with abuse types
	 */
	public AbuseTypes(JSONArray abuseTypesArray) {
		// A null array leaves types null rather than empty, so callers must check for null before
		// iterating.
		super();
		if (abuseTypesArray != null) {
			this.types = new Vector<AbuseType>();
			for (int i = 0; i < abuseTypesArray.length() ; i++) {
				try {
					// The inner class needs this outer instance. An entry without "code" or
					// "description" is skipped and the rest are still added, so types can be
					// shorter than the array.
					AbuseType t = this.new AbuseType(abuseTypesArray.getJSONObject(i));
					types.add(t);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The Class AbuseType rappresent a single abuse type
	 */
	public class AbuseType implements Serializable {		
		
		/** The code. */
		public String code;
		
		/** The description. */
		public String description;
		
		/**
		 * Instantiates a new AbuseType
		 * 
		 * @param abuseTypeObj	the json abuseTypeobject with code and description
		 */
		AbuseType(JSONObject  abuseTypeObj) throws JSONException {
			this.code = abuseTypeObj.getString("code");
			this.description = abuseTypeObj.getString("description");
		}
	}
}

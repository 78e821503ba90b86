/*
 * Holds one page of a profile's images parsed from a JSON object, or an empty marker whose page
 * numbers are -1.
 */
package com.priverex.android;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileGallery {
	public int page;
	public int pageCount;
	public String absoluteProfileId;
	public boolean visible;
	public Vector<Image> gallery;
	/**
	 * getInt, getString and getJSONArray throw on a missing key, and the catch only prints. Fields
	 * after the failure keep Java defaults (0, null, false), and gallery keeps the images added
	 * before it but is never null. visible alone falls back to true when its key is absent.
	 */
	public ProfileGallery(JSONObject jsonGallery){
		gallery = new Vector<Image>();
		try {
			this.page = jsonGallery.getInt("page");
			this.pageCount = jsonGallery.getInt("pageCount");
			this.absoluteProfileId = jsonGallery.getString("absoluteProfileId");
			this.visible = jsonGallery.optBoolean("visible", true);
			JSONArray jsonImgs = jsonGallery.getJSONArray("images");
			for (int i=0; i< jsonImgs.length(); i++){
				gallery.add(new Image(jsonImgs.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the JSON constructor, gallery is null here, and page and pageCount are -1.
	 */
	public ProfileGallery(){
		this.page = -1;
		this.pageCount = -1;
		this.absoluteProfileId = null;
		this.visible = false;
		this.gallery = null;
	}
}

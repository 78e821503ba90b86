/*
 * Dropdown adapter of MyLocation rows that can be refilled from a JSON array. Count, clear, single
 * add and the bulk refill all lock on the adapter itself, so a refill and a concurrent count or
 * add cannot interleave.
 */
package com.talbenor.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.priverex.android.registration.MyLocation;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter extends ArrayAdapter<MyLocation>{
	
	public MyAdapter(final Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
	}

	@Override
    public int getCount() {
        // Any exception from the base count is reported as 0 items, so the list reads as empty
        // instead of failing.
        synchronized (this) {
        	int res;
        	try{
        		res = super.getCount();
        	}
        	catch (Exception e) {
        		res = 0;
			}
            return res;
        }
    }
	
	@Override
    public void clear() {
        synchronized (this) {
            super.clear();
        }
     }

	@Override
	public void add(final MyLocation loc){
		synchronized (this){
			super.add(loc);
		}
	 }
	
	/**
	 * Replaces the contents, not appends; a null array leaves the adapter empty. The country name
	 * is built from the device language plus the "cc" code, so "de" under an English locale yields
	 * "Germany". An entry that throws JSONException is skipped and the rest are still added.
	 */
	public void addAll(final JSONArray arr){
		synchronized (this){
            super.clear();
            MyLocation loc;
            if (arr != null){
	            for (int i=0, res = arr.length(); i < res; i++){
	            	try {
	            		JSONObject jsonloc = arr.getJSONObject(i);
						loc = new MyLocation();
						loc.countryCode = jsonloc.getString("cc");
						loc.locationId = jsonloc.getInt("");
						loc.town = jsonloc.getString("");
						loc.country = new Locale(java.util.Locale.getDefault().getLanguage(),loc.countryCode).getDisplayCountry();
						super.add(loc);
					} catch (JSONException e) {
						// malformed entries are skipped
					}
	            }
            }
		}
	 }
	
}

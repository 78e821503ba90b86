/*
 * Contract for anything shown on the map: its location, labels, online and VIP flags, and a
 * thumbnail that loadThumb fetches into a cache path and getThumb reads back.
 */
package com.priverex.android.maps;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import org.apache.http.HttpException;

public interface MapObject {
	public Location getLocation();
	public String getName();
	public byte[] getThumb(String path);
	public void loadThumb(String path, Context context)throws IOException, HttpException;
	public String getSecondaryString();
	public boolean getStatusOnline();
	public boolean isVip();
}

/*
 * Holds one notification about a sender, built from explicit values or from a server JSON object,
 * and caches the sender's thumbnail on disk. loadThumb downloads thumbnailUrl into a file in the
 * given cache directory and records that directory. getThumb later derives the same file name from
 * thumbnailUrl and decodes it, so it finds a file only after loadThumb has run on the same object.
 * Both methods do network or disk work on the calling thread.
 */
package com.priverex.android.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.priverex.android.WebSettings;
import com.talbenor.net.SimpleHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetails {

	public String icon;
	public boolean read;
	public int senderAge;
	public String senderId;
	public byte[] photo;
	public String country;
	public String countryCode;
	public String locationId;
	public String town;
	public String senderNick;
	public String senderThumbnail;
	public String text;
	public String type;
	public String message;
	public Date timestamp;
	public double lat;
	public double lon;
	public String thumbnailUrl;
	
	/**
	 * Leaves message null, thumbnailUrl empty and lat/lon at zero, since none of them is passed
	 * in.
	 */
	public NotificationDetails(
							  String ico,
							  boolean readed,
							  int age,
							  String senderApid,
							  String countr,
							  String cc,
							  String locId,
							  String tow,
							  String senderNickname,
							  String senderThumb,
							  String txt,
							  String typ,
							  Date timest
							  )
	{
		this.icon = ico;
		this.read = readed;
		this.senderAge = age;
		this.senderId = senderApid;
		this.country = countr;
		this.countryCode = cc;
		this.locationId = locId;
		this.town = tow;
		this.senderNick = senderNickname;
		this.senderThumbnail = senderThumb;
		this.text = txt;
		this.type = typ;
		this.message = null;
		this.timestamp = timest;
		this.thumbnailUrl = "";
		this.lat = 0;
		this.lon = 0;
	}
	
	/**
	 * Set only by loadImgFromRequest. getThumb resolves file names against it, so it stays null
	 * until a thumbnail has been loaded.
	 */
	private File cache = null;
	
	public NotificationDetails(JSONObject not) 
	{
		
        // The 'Z' is matched literally, so the zone is forced to GMT here to read server times as
        // UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			
		// One try block covers every field. The first missing or mistyped key stops the rest:
		// fields read before it keep their values, and later ones, thumbnailUrl included, stay
		// unset.
		try {  
			JSONObject loc = not.getJSONObject("senderLocation");
			// get items from JSON into their variables
			this.icon = not.getString("icon");
			this.lat = not.getDouble("lat");
			this.lon = not.getDouble("lon");
			this.read = not.getBoolean("read");
			this.senderAge = not.getInt("senderAge");
			this.senderId = not.getString("senderId");
			this.message = not.getString("message");
			this.country = loc.getString("country");
			this.countryCode = loc.getString("countryCode");
			this.locationId = loc.getString("locationId");
			this.town = loc.getString("town");
			this.senderNick = not.getString("senderNick");
			this.senderThumbnail = not.getString("senderThumbnail");
			this.text = not.getString("text");
			this.type = not.getString("type");
			// With a base URL ending in "/cru/", thumbnail "abc" and nick "bob", this gives a URL
			// ending in "/cr/c/abc/s/600/bob.jpg".
			this.thumbnailUrl =  WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/")+this.senderThumbnail+"/s/600/"+this.senderNick+".jpg";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Kept in its own try so the timestamp is still parsed when the first block failed. It
		// stays null if the key is missing or malformed.
		try {
			this.timestamp = (Date)sdf.parse(not.getString("timestamp"));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * thumbnailUrl, message and timestamp stay null here, so loadThumb and getThumb return at once
	 * for such an object.
	 */
	public NotificationDetails()
	{
		this.icon = null;
		this.read = false;
		this.senderAge = -1;
		this.senderId = null;
		this.country = null;
		this.countryCode = null;
		this.locationId = null;
		this.town = null;
		this.senderNick = null;
		this.senderThumbnail = null;
		this.text = null;
		this.type = null;
	}

	public void loadThumb(File cache,Context c) {
		if (this.thumbnailUrl == null)
			return;
		try {
			// Spaces are encoded as %20, and the same encoded string is passed on so that the file
			// name matches the one getThumb computes.
			SimpleHttpRequest request = new SimpleHttpRequest(this.thumbnailUrl.replace(" ", "%20"),c);
			this.loadImgFromRequest(request,this.thumbnailUrl.replace(" ", "%20"),cache);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	private void loadImgFromRequest(SimpleHttpRequest request,String s,File cache) {

		this.cache = cache;
		byte[] buff;
		
		try {
			
			request.execute();

			InputStream iS = request.getContentStream();
			
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			
			try {
			// Copies the body in 1024-byte chunks until read returns zero or less.
			int przeczytane=iS.read(b);
			
			while(przeczytane>0)
			{
				ba.write(b,0,przeczytane);
				
				przeczytane=iS.read(b);
            }			 

			} finally {
				// The nested finally closes the request even when closing the stream throws.
				try {
					iS.close();
				} finally {
					request.close();
				}
			}
			buff = ba.toByteArray();
			ba.close();
			
			String url = s;
			url = url.replace(".", "");
			url = url.replace("/", "");
			url = url.replace(":", "");
			url = url.replace("?", "");
			url = url.replace("=", "");
			url = url.replace("*", "");


			File bit;				
			bit = new File(cache,url);
			
			// Any earlier copy is deleted before the new bytes are written.
			if(bit.exists())
			{
				bit.delete();
			}	
			
			if(buff==null)
				return;
			
			// Write errors are swallowed here, while request and read errors reach the outer catch
			// and are printed.
			try {
				FileOutputStream fop = new FileOutputStream(bit);
				try {
					fop.write(buff,0,buff.length);
					fop.flush();
				} finally {
					fop.close();
				}
			} catch (Exception e) {
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public Bitmap getThumb() 
	{	
		if (this.thumbnailUrl == null)
			return null;
		// Applies the same encoding and stripping as loadThumb, so both methods arrive at the same
		// file name.
		String url = this.thumbnailUrl.replace(" ", "%20");
			
		url = url.replace(".", "");
		url = url.replace("/", "");
		url = url.replace(":", "");
		url = url.replace("?", "");
		url = url.replace("=", "");
		url = url.replace("*", "");
		
		File bit;				
		bit = new File(cache,url);
		
		if(bit.exists())
		{
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(bit.getCanonicalPath());
				// 160 is Android's baseline density, so the bitmap is scaled as if it had no
				// density-specific variant.
				if(bitmap!=null)bitmap.setDensity(160);
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

}

/*
 * Holds one chat message or conversation entry read from a JSON object, and downloads its images,
 * videos and icons into a local directory so later calls can read them back. Each download buffers
 * the whole response in memory, then writes it to a file named after the request URL with the
 * characters . / : ? = * removed; icon files also drop every x. Each getter rebuilds the same name
 * from the same URL, so a loader and its getter must agree on the URL, the ?ft= size suffix and
 * the %20 replacement. The load methods also store their directory in cache, which the Bitmap and
 * video-path getters read, so on one instance a load must run before those getters. The icon
 * methods instead take the directory path on every call.
 */
package com.priverex.android.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.priverex.android.WebSettings;
import com.talbenor.net.SimpleHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Message
{

	/**
	 * Directory the last load call wrote into; the Bitmap getters and getVideoMessagePath resolve
	 * file names against it. While it is null, new File(null, name) resolves the name against the
	 * process working directory.
	 */
	private File cache = null;
	
	public boolean isVideo;
	public String align;
	public String lastMessageType;
	public int conversationId;
	public String messageId;
	public String messageType;
	public boolean isNew;
	public String nickname;
	public String senderAbsoluteProfileId;
	public String text;
	public String thumbnail;
	public Date timestamp;
	public String contentUrl;
	public int knownType;
	public boolean selected;
	public String icon;
	/**
	 * Unread count from an optional JSON key; -1 when the key is absent or the no-arg constructor
	 * was used.
	 */
	public int messageUnread;
	public boolean isPartnerOnline;
	
	public static final int PROFILE_BLOCKED = 4;
	public static final int PROFILE_MY_BUDDY_ME_HIS_BUDDY =3;
	public static final int PROFILE_MY_BUDDY_ME_NOT_HIS_BUDDY =2;
	public static final int PROFILE_NOT_MY_BUDDY =1;

	/**
	 * Starts an empty message: id and counters are -1, strings and timestamp are null, and isNew
	 * is true.
	 */
	public Message()
	{
		this.align = null;
		this.lastMessageType = null;
		this.conversationId = -1;
		this.messageId = null;
		this.messageType = null;
		this.isNew = true;
		this.nickname = null;
		this.senderAbsoluteProfileId = null;
		this.text = null;
		this.thumbnail = null;
		this.timestamp = null;
		this.contentUrl = null;
		this.knownType = 0;
		this.selected = false;
		this.icon = null;
		this.messageUnread = -1;
		this.isPartnerOnline = false;
	}

	/**
	 * Required keys are read with get* calls. The first missing or mistyped key throws
	 * JSONException, which is only printed, and leaves that field and every later one in the block
	 * at Java defaults (null, 0, false), not at the -1 values of the no-arg constructor. Only
	 * messageUnread and isPartnerOnline are optional.
	 */
	public Message(JSONObject messageJSONObj)
	{
		// The Z is quoted, so it is matched as a literal character; the GMT zone set below is what
		// makes the parsed time UTC rather than device-local.
		SimpleDateFormat sdfInput = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdfInput.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		try
		{
			this.align = messageJSONObj.getString("align");
			this.lastMessageType = messageJSONObj.getString("lastMessageType");
			this.conversationId = messageJSONObj.getInt("conversationId");
			this.messageId = messageJSONObj.getString("messageId");
			this.messageType = messageJSONObj.getString("messageType");
			this.isNew = messageJSONObj.getBoolean("new");
			this.nickname = messageJSONObj.getString("nickname");
			this.senderAbsoluteProfileId = messageJSONObj
					.getString("senderAbsoluteProfileId");
			this.text = messageJSONObj.getString("text");
			this.thumbnail = messageJSONObj.getString("thumbnail");
			this.contentUrl = messageJSONObj.getString("contentUrl");
			this.knownType = messageJSONObj.getInt("knownType");
			this.icon = messageJSONObj.getString("icon");
			this.messageUnread = messageJSONObj.optInt("messageUnread", -1);
			this.isPartnerOnline = messageJSONObj.optBoolean("isPartnerOnline");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		// Parsed in its own try, so a missing or malformed timestamp nulls only this field and
		// leaves the fields above intact.
		try
		{
			this.timestamp = sdfInput
					.parse(messageJSONObj.getString("timestamp"));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			this.timestamp = null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			this.timestamp = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.timestamp = null;
		}
		this.selected = false;

	}
	
	/**
	 * The type checks compare exact uppercase strings and throw NullPointerException when
	 * messageType is null, as after the no-arg constructor; the last* variants do the same with
	 * lastMessageType.
	 */
	public boolean isKiss(){
		return this.messageType.equals("KISS");
	}
	
	public boolean isMultimedia(){
		return this.messageType.equals("MULTIMEDIA");
	}
	
	/**
	 * Any content URL without .jpg counts as video, so a .png URL does too; throws if contentUrl
	 * is null.
	 */
	public boolean isVideo(){
		return !this.contentUrl.contains(".jpg");
	}
	
	public boolean isText(){
		return this.messageType.equals("TEXT");
	}
	
	public boolean isBomb(){
		return this.messageType.equals("BOMB");
	}
	
	public boolean isGift(){
		return this.messageType.equals("GIFT");
	}
	
	public boolean lastIsMultimedia(){
		return this.lastMessageType.equals("MULTIMEDIA");
	}
	
	public boolean lastIsText(){
		return this.lastMessageType.equals("TEXT");
	}
	
	public boolean lastIsBomb(){
		return this.lastMessageType.equals("BOMB");
	}
	
	public boolean lastIsGift(){
		return this.lastMessageType.equals("GIFT");
	}

	/**
	 * Spaces become %20 in both the request and the cache key, so getThumb must get the same
	 * thumbURL to find the file.
	 */
	public void loadThumb(File filesDir, Context c, String thumbURL){
		try
		{
			SimpleHttpRequest requestThumb = new SimpleHttpRequest(thumbURL.replace(" ", "%20"), c);
			loadImgOrVideoFromRequest(requestThumb, thumbURL.replace(" ", "%20"), filesDir);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes both resources, skipping nulls and swallowing any exception from close, so it is
	 * harmless after either has already been closed.
	 */
	private static void closeQuietly(SimpleHttpRequest request, InputStream in)
	{
		try {
			if (in != null) in.close();
		} catch (Exception e) {
		}
		try {
			if (request != null) request.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Executes the request, buffers the body, then writes it to the file in filesDir named after
	 * url. A failure before the write is printed and the request released through closeQuietly. A
	 * failed write is only logged and can leave a partial file that the getters will then find.
	 */
	private void loadImgOrVideoFromRequest(SimpleHttpRequest request, String url, File filesDir)
	{
		cache = filesDir;
		InputStream inputStreamImg = null;
		try {
			request.execute();
			
			inputStreamImg = request.getContentStream();
			ByteArrayOutputStream bytestreamBannerImg = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			len = inputStreamImg.read(buf);
			
			// read returns -1 at end of stream, which ends the loop.
			while(len > 0){
				bytestreamBannerImg.write(buf, 0, len);
				len = inputStreamImg.read(buf);
			}
			
			inputStreamImg.close();
			request.close();
			
			byte[] img = bytestreamBannerImg.toByteArray();
			bytestreamBannerImg.close();
	
			String filenameRaw = url;
			filenameRaw = filenameRaw.replace(".", "");
			filenameRaw = filenameRaw.replace("/", "");
			filenameRaw = filenameRaw.replace(":", "");
			filenameRaw = filenameRaw.replace("?", "");
			filenameRaw = filenameRaw.replace("=", "");
			filenameRaw = filenameRaw.replace("*", "");
			

			File f = new File(filesDir, filenameRaw);
			if (f.exists())
			{
				f.delete();
			}
			if (img != null)
			{
				try {
					FileOutputStream fileImg = new FileOutputStream(f);
					fileImg.write(img, 0, img.length);
					fileImg.flush();
					fileImg.close();
				} catch (Exception e) {
					Log.e("Message", e.toString());
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			closeQuietly(request, inputStreamImg);
		}
	}
	
	/**
	 * Same buffer-and-write flow as loadImgOrVideoFromRequest, but through a new Apache HttpClient
	 * per call. Its connection manager is shut down in finally, so connections are released on
	 * success and on every caught failure.
	 */
	public void loadImgOrVideoFromHTTPSRequest(String contentURL, File filesDir)
	{
		cache = filesDir;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			
			HttpGet httpRequest = new HttpGet(new URI(contentURL));
			HttpGet method = new HttpGet();
			method.setURI(new URI(contentURL));
			
			HttpResponse response = httpClient.execute(httpRequest);
			InputStream inputStreamImg = response.getEntity().getContent();
			
			ByteArrayOutputStream bytestreamBannerImg = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			len = inputStreamImg.read(buf);
			
			while(len > 0){
				bytestreamBannerImg.write(buf, 0, len);
				len = inputStreamImg.read(buf);
			}
			
			inputStreamImg.close();
			
			byte[] img = bytestreamBannerImg.toByteArray();
			bytestreamBannerImg.close();
	
			// The URL is used exactly as passed; loadThumbVideoMessage passes it with spaces
			// already turned into %20, which getThumbVideoMessage reproduces.
			String filenameRaw = contentURL;
			filenameRaw = filenameRaw.replace(".", "");
			filenameRaw = filenameRaw.replace("/", "");
			filenameRaw = filenameRaw.replace(":", "");
			filenameRaw = filenameRaw.replace("?", "");
			filenameRaw = filenameRaw.replace("=", "");
			filenameRaw = filenameRaw.replace("*", "");
			
			
			File f = new File(filesDir, filenameRaw);
			if (f.exists())
			{
				f.delete();
			}
			if (img != null)
			{
				try {
					FileOutputStream fileImg = new FileOutputStream(f);
					fileImg.write(img, 0, img.length);
					fileImg.flush();
					fileImg.close();
				} catch (Exception e) {
					Log.e("Message", e.toString());
				}
			}
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Fetches the 100x100 variant of contentUrl. The ?ft=100x100 suffix is part of both the
	 * request and the key that getThumbImageMessage rebuilds.
	 */
	public void loadThumbImageMessage(File filesDir, Context c)
	{

		String contentURL = contentUrl;
		// Skips both a Java null and the text null, which org.json's getString returns for a JSON
		// null value.
		if (contentURL != null && !contentURL.equals("null"))
		{

			
			try
			{
				SimpleHttpRequest request = new SimpleHttpRequest(contentURL.replace(" ", "%20") + "?ft=100x100", c);
				loadImgOrVideoFromRequest(request, contentURL.replace(" ", "%20") + "?ft=100x100", filesDir);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Downloads the video's preview image from icon. URLs containing https go through the Apache
	 * client and are keyed with spaces as %20. Others go through SimpleHttpRequest and are keyed
	 * by the raw icon text, matching what getThumbVideoMessage derives.
	 */
	public void loadThumbVideoMessage(File filesDir, Context c)
	{

		String contentURL = icon;
		if (contentURL != null && !contentURL.equals("null"))
		{
			if(contentURL.contains("https")){
				loadImgOrVideoFromHTTPSRequest(contentURL.replace(" ", "%20"), filesDir);
			} else {
				try
				{
					SimpleHttpRequest request = new SimpleHttpRequest(contentURL.replace(" ", "%20"), c);
					loadImgOrVideoFromRequest(request, contentURL, filesDir);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			} 
		}

	}

	/**
	 * Fetches the 250x250 variant without replacing spaces, which matches the key getImageMessage
	 * derives.
	 */
	public void loadImageMessage(File filesDir, Context c)
	{
		try
		{
			SimpleHttpRequest request = new SimpleHttpRequest(contentUrl + "?ft=250x250", c);
			loadImgOrVideoFromRequest(request, contentUrl + "?ft=250x250", filesDir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the full content and keys it by contentUrl, the name getVideoMessagePath looks for.
	 */
	public void loadVideoMessage(File filesDir, Context c)
	{
		try
		{
			SimpleHttpRequest request = new SimpleHttpRequest(contentUrl, c);
			loadImgOrVideoFromRequest(request, contentUrl, filesDir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Decodes the 250x250 file saved by loadImageMessage. When the file does not decode,
	 * decodeFile yields null and setDensity throws; that exception, like any other here, is
	 * printed and null is returned.
	 */
	public Bitmap getImageMessage()
	{

		try
		{
			String filenameRawBackup = contentUrl+"?ft=250x250";
			String filenameRaw = filenameRawBackup;
			filenameRaw = filenameRaw.replace(".", "");
			filenameRaw = filenameRaw.replace("/", "");
			filenameRaw = filenameRaw.replace(":", "");
			filenameRaw = filenameRaw.replace("?", "");
			filenameRaw = filenameRaw.replace("=", "");
			filenameRaw = filenameRaw.replace("*", "");
			
			
			File f = new File(cache, filenameRaw);
			if (f.exists())
			{
				Bitmap b = BitmapFactory.decodeFile(f.getCanonicalPath());
				// Tags the bitmap as 160 dpi so that drawing scales it relative to the screen
				// density.
				b.setDensity(160);
				return b;

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Returns the absolute path of the file saved by loadVideoMessage, or null if none exists;
	 * throws if contentUrl is null.
	 */
	public String getVideoMessagePath()
	{

		String filenameRawBackup =  contentUrl;
		String filenameRaw = filenameRawBackup;
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		
		
		File f = new File(cache, filenameRaw);
		if (f.exists())
		{
			return f.getAbsolutePath();
		}

		
		return null;

	}

	/**
	 * Rebuilds loadThumbImageMessage's key in the same order: spaces to %20, then the suffix, then
	 * character removal.
	 */
	public Bitmap getThumbImageMessage()
	{
		String filenameRaw = contentUrl.replace(" ", "%20");
		filenameRaw = filenameRaw + "?ft=100x100";
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		
		
		File f = new File(cache, filenameRaw);
		if (f.exists())
		{
			try
			{
				Bitmap b = BitmapFactory.decodeFile(f.getCanonicalPath());
				b.setDensity(160);
				return b;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;

	}
	
	/**
	 * Unlike the other message getters, this checks decodeFile's result, so an undecodable file
	 * yields null without an exception. A null icon throws, because contains is called on it.
	 */
	public Bitmap getThumbVideoMessage()
	{
		String filenameRaw = icon.contains("https") ? icon.replace(" ", "%20") : icon;
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		
		
		File f = new File(cache, filenameRaw);
		if (f.exists())
		{
			try
			{
				Bitmap b = BitmapFactory.decodeFile(f.getCanonicalPath());
				if(b!=null) {
					b.setDensity(160);
					return b;
				}
				return b;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Reads back the file that loadThumb stored for the same thumbURL.
	 */
	public Bitmap getThumb(String thumbURL)
	{
		String filenameRaw = thumbURL.replace(" ", "%20");
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		
		
		File f = new File(cache, filenameRaw);
		if (f.exists())
		{
			try
			{
				Bitmap b = BitmapFactory.decodeFile(f.getCanonicalPath());
				if(b!=null) {
					b.setDensity(160);
					return b;
				}
				return b;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Appends a size path chosen from densityDpi: 120 gives 36x36, 160 gives 49x49, and 240 and
	 * 320 both give 72x72. Any other value, for example 480, falls back to 49x49.
	 */
	public String getIconUrl(Context c)
	{
		String iconURL = WebSettings.getWebSettings().imgBaseUrl + icon;
		int dp = c.getResources().getDisplayMetrics().densityDpi;
		if (dp == 120){
			iconURL += "/36x36.png";
		}
		else if (dp == 160){
			iconURL += "/49x49.png";	
		} 
		else if (dp == 240){
			iconURL += "/72x72.png";
		}
		else if (dp == 320){
			iconURL += "/72x72.png";
		}
		else{
			iconURL += "/49x49.png";
		}
		
		return iconURL;
	}
	
	public String getIconUrlLittle(Context c)
	{
		String iconURL = WebSettings.getWebSettings().imgBaseUrl + icon;
		int dp = c.getResources().getDisplayMetrics().densityDpi;
		// As in getIconUrl, 320 takes the size of 240, and any other density that of 160.
		if (dp == 120)
			iconURL += "/23x23.png";
		else if (dp == 240 || dp == 320)
			iconURL += "/45x45.png";
		else
			iconURL += "/34x34.png";
		
		return iconURL;
	}
	
	public void loadIcon(String filesDirPath, String iconURL, Context c)
	{
		
	    iconURL = iconURL.replace(" ", "%20");
		
		String filenameRaw = iconURL;
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		filenameRaw = filenameRaw.replace("x", "");
		SimpleHttpRequest request;
		try
		{
			request = new SimpleHttpRequest(iconURL, c);
		}
		catch (MalformedURLException e1)
		{
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		// A failed request is released and the method returns before any file is touched, so an
		// earlier cached icon stays in place.
		try {
			request.execute();
		} catch (HttpException e1) {
			e1.printStackTrace();
			closeQuietly(request, null);
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			closeQuietly(request, null);
			return;
		}
		InputStream inputStreamImg= request.getContentStream();
		ByteArrayOutputStream bytestreamBannerImg = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int len;
		
		try {
			len = inputStreamImg.read(buf);
			
			while(len > 0){
				bytestreamBannerImg.write(buf, 0, len);
				len = inputStreamImg.read(buf);
			}
			
			inputStreamImg.close();
			request.close();
			
			byte[] img = bytestreamBannerImg.toByteArray();
			bytestreamBannerImg.close();

			File cacheDir = new File(filesDirPath);
			
			File iconFile = new File(cacheDir, filenameRaw);
			if (iconFile.exists())
			{
				iconFile.delete();
			}

			if (img != null)
			{
				// A failed write removes the partial or empty icon file, so hasIcon does not
				// report it as present.
				try
				{
					FileOutputStream iconFos = new FileOutputStream(iconFile);
					iconFos.write(img, 0, img.length);
					iconFos.flush();
					iconFos.close();
					
				}
				catch (Exception e)
				{
					iconFile.delete();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			closeQuietly(request, inputStreamImg);
			return;
		}
		

		
	}

	/**
	 * Returns the bytes of the file loadIcon wrote for the same URL. It returns null when the URL
	 * is null, the file is missing or reading fails.
	 */
	public byte[] getIcon(String filesDirPath, String iconURL)
	{	
		File cacheDir = new File(filesDirPath);
		if (iconURL == null){
			return null;
		}

		iconURL = iconURL.replace(" ", "%20");
		
		String filenameRaw = iconURL;
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		filenameRaw = filenameRaw.replace("x", "");
		File iconFile = new File(cacheDir, filenameRaw);
		if (iconFile.exists()){
			
			try {
				FileInputStream fis = new FileInputStream(iconFile);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] bfile = new byte[1024];
				int i;
				i = fis.read(bfile);
				while (i > 0){
					bos.write(bfile, 0, i);					
					i = fis.read(bfile);
				}
				fis.close();
				byte[] icon = bos.toByteArray();
				bos.close();
				return icon;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks only that the file exists, so an empty file written from a zero-byte response counts
	 * as present.
	 */
	public boolean hasIcon(String filesDirPath, String iconURL){
		
		boolean has = false;
		File cacheDir = new File(filesDirPath);
		if (iconURL == null){
			return has;
		}
		
		iconURL = iconURL.replace(" ", "%20");		
		
		String filenameRaw = iconURL;
		filenameRaw = filenameRaw.replace(".", "");
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace(":", "");
		filenameRaw = filenameRaw.replace("?", "");
		filenameRaw = filenameRaw.replace("=", "");
		filenameRaw = filenameRaw.replace("*", "");
		filenameRaw = filenameRaw.replace("x", "");
		File iconFile = new File(cacheDir, filenameRaw);
		if (iconFile.exists()){			
			has = true;
		}
		
		return has;

	}

	/**
	 * Always requests the 72x72 size, whatever the screen density.
	 */
	public String getIconUrlForFacebook()
	{
		String iconURL =  WebSettings.getWebSettings().imgBaseUrl + icon;
		iconURL += "/72x72.png";		
						
		return iconURL;
	}

	

}

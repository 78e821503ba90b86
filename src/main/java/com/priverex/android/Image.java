/*
 * Holds one image's identifiers, status and gallery flag, parsed from a JSON object, and moves its
 * picture bytes between an HTTP server and the external cache directory. loadThumb and loadImage
 * download a JPEG and write it to a file named by imageId plus "_thumb" or "_image". getThumb and
 * getImage read those files back, and removeThumb and removeImage delete them. All six cast the
 * Context to Activity to find the cache directory. The size segment in each download URL depends
 * on isValidate, which compares the status with the ImageStatus constants.
 */
package com.priverex.android;

import android.app.Activity;
import android.content.Context;

import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class Image {
	public long 	imageId;
	//0 non validata
	//1 validata
	//2 e' stata obcettata
	public String 	thumbImageUrl;
	public String 	imageUrl;
	public String 	imageContentId;
	private int		mStatus;
	private int		mGallery;

	private byte[] mThumb;
	private byte[] mImage;

	/**
	 * Each key is read in turn, and a missing one stops parsing at that point. Fields already read
	 * keep their values and the rest keep Java defaults, so mStatus left at 0 reads as under
	 * validation.
	 */
	public Image (JSONObject j) {
		try {
			imageId			= j.getLong("imageId");
			mStatus			= j.getInt("status");
			thumbImageUrl	= j.getString("thumbImageUrl");
			imageUrl		= j.getString("imageUrl");
			imageContentId	= j.getString("imageContentId");
			mGallery		= j.getInt("gallery");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With -1 as the status, none of the three status checks returns true.
	 */
	public Image() {
		imageId 		= -1;
		mStatus			= -1;
		thumbImageUrl 	= null;
		imageUrl 		= null;
		imageContentId	= null;
		mGallery = -1;
	}

	public void loadThumb (Context mContext) throws IOException, HttpException {
		String thumbUrl = null;
		SimpleHttpRequest request;
		InputStream iS;
		ByteArrayOutputStream ba;
		byte[] buff;

		// The URL is crBaseUrl with "/cru/" replaced by "/cr/c/", then the content id, "/s/", a
		// size segment and "/image.jpg". For example, a validated image with id "abc" gets
		// ".../cr/c/abc/s/600/image.jpg"; otherwise the segment is 488.
		if(this.isValidate())
			thumbUrl = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/")+ this.imageContentId +"/s/"+ "600" +"/image.jpg";
		else
			thumbUrl = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/")+ this.imageContentId +"/s/"+ "488" +"/image.jpg";

		try {
			request = new SimpleHttpRequest(thumbUrl, mContext);
		} catch (MalformedURLException e) {
			// A malformed URL returns quietly, leaving mThumb and the cache file unchanged.
			return;
		}

		request.execute();

		iS = request.getContentStream();

		ba = new ByteArrayOutputStream ();

		buff = new byte [1024];
		try {
			int readed = iS.read(buff);

			// Copies in chunks of up to 1024 bytes until read returns 0 or -1.
			while (readed > 0) {
				ba.write (buff, 0, readed);
				readed = iS.read(buff);
			}
		} finally {
			// The stream and the request are both closed even if a read throws, and the exception
			// still propagates.
			iS.close ();
			request.close ();
		}

		this.mThumb = ba.toByteArray();
		ba.close();

		// A Context that is not an Activity throws ClassCastException here.
		File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
		File thumb = new File(mCacheDir, (imageId + "") + "_thumb" );
		// An old file is removed first, so a skipped write leaves no stale thumbnail.
		if(thumb.exists())
			thumb.delete();
		// The file is written only when the free-space check passes; otherwise the bytes stay in
		// mThumb.
		if(mThumb!=null && Utils.hasEnoughFreeMemInCacheDir(mCacheDir.getAbsolutePath())){
			FileOutputStream fop = new FileOutputStream(thumb);
			try {
				fop.write(mThumb, 0, mThumb.length);
				// After a write the bytes live only on disk, and getThumb reads them from there.
				mThumb = null;
				fop.flush();
			} finally {
				fop.close();
			}
		}

		System.gc();
	}
	
	public void removeThumb(Context mContext){
		File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
		File thumb = new File(mCacheDir, (imageId + "") + "_thumb" );
		if(thumb.exists())
			thumb.delete();
	}

	/**
	 * Returns the cached file's bytes, or null when the file is absent or any read error occurs
	 * (the error is printed).
	 */
	public byte[] getThumb(Context mContext) {
		File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
		File thumb = new File(mCacheDir, (imageId + "") + "_thumb" );
		boolean exists = thumb.exists();
		try {
			if(exists){
				FileInputStream iS;
				iS = new FileInputStream(thumb);
				
				ByteArrayOutputStream ba = new ByteArrayOutputStream ();

				byte[] buff = new byte [1024];
				int readed = iS.read(buff);

				while (readed > 0) {
					ba.write (buff, 0, readed);
					readed = iS.read(buff);
				}
				iS.close();
				
				byte[] mThumb= ba.toByteArray();
				ba.close();
				return mThumb;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void loadImage (Context mContext) throws IOException, HttpException {
		String thumbUrl = null;
		SimpleHttpRequest request;
		InputStream iS;
		ByteArrayOutputStream ba;
		byte[] buff;

		// Works like loadThumb, except the validated size segment is 597 and the file suffix is
		// "_image".
		if(this.isValidate())
			thumbUrl = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/")+ this.imageContentId +"/s/"+ "597" +"/image.jpg";
		else
			thumbUrl = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/")+ this.imageContentId +"/s/"+ "488" +"/image.jpg";

		try {
			request = new SimpleHttpRequest(thumbUrl, mContext);
		} catch (MalformedURLException e) {
			return;
		}

		request.execute();

		iS = request.getContentStream();

		ba = new ByteArrayOutputStream ();

		buff = new byte [1024];
		try {
			int readed = iS.read(buff);

			while (readed > 0) {
				ba.write (buff, 0, readed);
				readed = iS.read(buff);
			}
		} finally {
			iS.close ();
			request.close ();
		}

		mImage = ba.toByteArray();
		ba.close();

		File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
		File thumb = new File(mCacheDir, imageId + "_image");
		if(thumb.exists())
			thumb.delete();

		if(mImage!=null && Utils.hasEnoughFreeMemInCacheDir(mCacheDir.getAbsolutePath())){
			FileOutputStream fop = null;
			try {
				fop = new FileOutputStream(thumb);
				fop.write(mImage, 0, mImage.length);
				mImage = null;
				fop.flush();
				fop.close();
			} catch (Exception e) {
				// On a failed write the partial file is closed and deleted, and the error is
				// swallowed.
				if (fop != null) {
					try { fop.close(); } catch (IOException ignored) {}
				}
				thumb.delete();
			}
		}

		System.gc();
	}
	
	public void removeImage(Context mContext){
		File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
		File thumb = new File(mCacheDir, (imageId + "") + "_image" );
		if(thumb.exists())
			thumb.delete();
	}

	/**
	 * Mirrors getThumb for the "_image" file: null when it is absent or unreadable.
	 */
	public byte[] getImage(Context mContext) {
		File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
		File image = new File(mCacheDir, (imageId + "") + "_image" );
		boolean exists = image.exists();
		try {
			if(exists){
				FileInputStream iS;
				iS = new FileInputStream(image);
				
				ByteArrayOutputStream ba = new ByteArrayOutputStream ();

				byte[] buff = new byte [1024];
				int readed = iS.read(buff);

				while (readed > 0) {
					ba.write (buff, 0, readed);
					readed = iS.read(buff);
				}
				byte[] mImage = ba.toByteArray();
				ba.close();
				iS.close();
				return mImage;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isValidate() {
		return mStatus == ImageStatus.STATUS_VALIDATE;
	}

	public boolean isUnderValidation() {
		return mStatus == ImageStatus.STATUS_UNDER_VALIDATION;
	}

	public boolean isRejected() {
		return mStatus == ImageStatus.STATUS_REJECTED;
	}
	
	/**
	 * Only a gallery value of exactly 1 allows use as the profile image; the default -1 does not.
	 */
	public boolean isSettableAsProfileImage() {
		return mGallery == 1;
	}

	/**
	 * These values match the integer "status" field read from the JSON.
	 */
	public class ImageStatus {
		public static final int STATUS_UNDER_VALIDATION 	= 0;
		public static final int STATUS_VALIDATE 			= 1;
		public static final int STATUS_REJECTED 			= 2;
	}
}

/*
 * A map pin drawn from the first object of its cluster: a black rounded frame holding the photo,
 * an arrow below it, and badges for a VIP star, the cluster size, a flirt heart and online status.
 * For a place, only its thumbnail is drawn, scaled over the whole pin. The first instance builds
 * the static icons and rectangles, using its own scale. Each item keeps its pin bitmap and canvas
 * across resetItem, so a pooled item redraws into the same memory.
 */
package com.priverex.android.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.priverex.android.Profile;
import com.priverex.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Vector;

public class ProfilesClusterOverlayItem extends OverlayItem {


	/**
	 * Set in createAndSetMarker, true only for a cluster of exactly one VIP object.
	 */
	public boolean vip;
	private static Bitmap heart;

	private static Bitmap star, arrow;

	private Paint paint;
	private float scale;

	private Resources res;

	private Bitmap mPin;

	private Canvas canvas;

	private boolean markerInitialized;

	private Vector<MapObject> mProfiles;

	private GeoPoint mPoint;

	private String path;

	private static Bitmap online;

	/**
	 * These static rectangles use the scale of the first item created, and later items share them.
	 */
	private static RectF rect;
	
	private static RectF rectImg;
	
	private static RectF rectPlace;


	public ProfilesClusterOverlayItem(GeoPoint point, Vector<MapObject> profiles, float scale, String path, Resources resources) {
		super(point,"","");

		mPoint = point;
		res = resources;
		// Each icon is decoded only once and shared by all items.
		if (arrow == null) arrow = BitmapFactory.decodeResource(res, R.drawable.triangolo);
		if (star == null) star = BitmapFactory.decodeResource(res, R.drawable.star);
		if (heart == null) heart = BitmapFactory.decodeResource(res, R.drawable.heart);
		if (online == null) online = BitmapFactory.decodeResource(res, android.R.drawable.presence_online);
		if (rect == null){
			// The frame is 45 units square with the photo inset 4 on each side; at scale 2 the
			// frame is 90x90 and the photo spans 8 to 82.
			rect = new RectF(0,0,(45*scale),(45*scale));
			rectImg = new RectF(4*scale, 4*scale, 41*scale, 41*scale); 
			// A place fills the whole pin square, the frame plus the arrow's height.
			rectPlace = new RectF(0, 0, (int)((45+arrow.getHeight())*scale), (int)((45+arrow.getHeight())*scale));
		}
		this.path = path;

		mProfiles = profiles;
		paint = new Paint();

		this.scale = scale;

		markerInitialized = false;

		// The marker is drawn at once only for a non-empty cluster.
		if (mProfiles != null && !mProfiles.isEmpty()) {
			createAndSetMarker();
		}
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void resetItem(GeoPoint point, Vector<MapObject> profiles) {
		mPoint = point;
		markerInitialized = false;
		mProfiles = profiles;
		// CLEAR mode wipes the old drawing whatever the color, so the next createAndSetMarker
		// starts from a transparent bitmap.
		if (canvas != null) canvas.drawColor(android.R.color.background_light, PorterDuff.Mode.CLEAR);
	}

	public void createAndSetMarker() {
		if (markerInitialized == false) {
			byte[] resized = null;
			boolean isPlace = false;
			// Only the first object supplies the image; a null thumbnail leaves the marker unset
			// and markerInitialized false, so a later call tries again.
			resized = mProfiles.elementAt(0).getThumb(path);
			if (mProfiles.elementAt(0).getClass().equals(Place.class))
				isPlace = true;

			if (resized != null) {
				if (mPin == null || canvas == null) {
					// Made once per item, sized to the frame plus the arrow's height, and reused
					// afterwards.
					mPin = Bitmap.createBitmap((int)((45+arrow.getHeight())*scale), (int)((45+arrow.getHeight())*scale), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(mPin);
				}

				vip = false;
				if (mProfiles.size()==1 && mProfiles.elementAt(0).isVip()) vip = true;
				//black border
				paint.setARGB(255, 0, 0, 0);
				paint.setStyle(Paint.Style.FILL);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);

				Bitmap photo = null;

				if (resized != null) {
					try {
						// A failed decode, out-of-memory included, leaves photo null, and the pin
						// is drawn without it.
						photo = BitmapFactory.decodeByteArray(resized, 0, resized.length);
					}
					catch (Exception e) {
						System.gc();
					}
					catch (OutOfMemoryError m) {
						System.gc();

					}
				}
				
				if (!isPlace)
					canvas.drawRoundRect(rect, 10*scale, 10*scale, paint);
					
				
				if (photo != null) {
					if (!isPlace)
						canvas.drawBitmap(photo, null, rectImg, paint);
					else 
						canvas.drawBitmap(photo, null, rectPlace, paint);
					// The photo is already copied onto the pin, so its pixels are freed.
					photo.recycle();
				}

				if (!isPlace){
					
					if (star != null && vip)
						canvas.drawBitmap(star, rect.right-star.getWidth(), rect.top, null);

					if (arrow != null)
						canvas.drawBitmap(arrow, rect.right/2-arrow.getWidth()/2, rect.bottom, null);
					

					if (mProfiles.size()>1) {
						// The count badge circle uses the black paint, then the paint turns white
						// for the number; a cluster of 7 shows "7" centred near (10, 15) times
						// scale.
						canvas.drawCircle(10*scale, 10*scale, 8*scale, paint);
						paint.setTextSize(12*scale);
						paint.setTextAlign(Paint.Align.CENTER);			
						paint.setStyle(Paint.Style.FILL);
						paint.setFakeBoldText(true);
						paint.setARGB(255, 255, 255, 255);
						canvas.drawText(""+mProfiles.size(), 10*scale,15*scale, paint);
					}
					else if (mProfiles.size()==1){
						// The single object is cast to Profile to read hasFlirt.
						if (heart != null && ((Profile)mProfiles.get(0)).hasFlirt)
							canvas.drawBitmap(heart, rect.right-heart.getWidth(), rect.top-heart.getHeight()/8, null);
						// The online dot sits inset by a fifth of its size from the frame's
						// lower-right corner.
						if (mProfiles.elementAt(0).getStatusOnline())
							canvas.drawBitmap(online, rect.right-online.getWidth()-online.getWidth()/5, 
									rect.bottom-online.getHeight()-online.getHeight()/5, null);
					}
				}
				// mMarker is the inherited OverlayItem marker; its bounds of 40 times scale are
				// smaller than the bitmap, so the bitmap is drawn scaled down to fit them.
				mMarker = new BitmapDrawable(mPin);

				/*bottom left */
				mMarker.setBounds(0,(int)(-40*scale),(int)(40*scale), 0);

				// Set only after a successful draw, so an item whose thumbnail was missing retries
				// on the next call.
				markerInitialized = true;

				setMarker(mMarker);
			}
		}
	}

	public void recyclePin(){
		// Frees the pin bitmap's pixels; the overlay calls this for items beyond its pool cap.
		if (mPin!=null)
			mPin.recycle();
	}
}

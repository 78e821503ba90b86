/*
 * Bitmap helpers: save as JPEG, decode a file subsampled and center-cropped to a requested size,
 * and draw a square crop of an image into a rounded-corner bitmap sized by screen density. Both
 * rounded methods take the centered square of the source, paint a rounded rectangle as a mask,
 * then draw the image with SRC_IN so only pixels inside the mask stay. The rounded methods return
 * null for a null source or when allocation runs out of memory, and save errors only print a stack
 * trace.
 */
package com.talbenor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {
   public static void saveBitmapAs(Bitmap bm, String fileName) {
      File imagefile = new File(fileName);
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(imagefile);
        // Saved as JPEG at quality 90, so any alpha channel is lost; an existing file at the path
        // is overwritten.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.close();
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
   
   public static Bitmap getBitmapWithSize(String file, int reqWidth, int reqHeight) {
	   //First decode with inJustDecodeBounds=true to check dimensions
       final BitmapFactory.Options options = new BitmapFactory.Options();
       // This first pass reads only the dimensions and allocates no pixels. If decoding fails,
       // outWidth and outHeight are -1, the size test below fails, and the plain decode in the
       // else branch returns null.
       options.inJustDecodeBounds = true;
       BitmapFactory.decodeFile(file, options);

       //Calculate inSampleSize
       int inSampleSize = 1;

       int width = options.outWidth;
       int height = options.outHeight;
       // For a landscape source the requested size is swapped so the crop follows the image's
       // orientation; for example, a 300×400 request on a 1600×1200 image becomes 400×300.
       if (width > height) {
           int swap = reqHeight;
           reqHeight = reqWidth;
           reqWidth = swap;
       }
       
       Bitmap res = null;

       try{
	       // The file is subsampled and cropped only when both sides exceed the request. Otherwise
	       // it is decoded at full size with no crop, so the result can differ from the requested
	       // size.
	       if(width > reqWidth && height > reqHeight){
	
	           if (width > height) {
	               // Integer division takes the smaller ratio, so neither side falls below the
	               // request: 1600×1200 against 400×300 gives min(4,4)=4 and decodes to 400×300.
	               // The decoder may round the value down to a power of two.
	               inSampleSize = (int)Math.min(width / reqWidth, height / reqHeight);
	           } else {
	               inSampleSize = (int)Math.min(width / reqWidth, height / reqHeight);
	           }
	            
	           options.inJustDecodeBounds = false;
	           options.inSampleSize = inSampleSize;
	           Bitmap mBitmap = BitmapFactory.decodeFile(file, options);
	           // The offsets center the requested window inside the decoded bitmap; in the 400×300
	           // example both are 0.
	           int left = (options.outWidth-reqWidth)/2;
	           final int top = (options.outHeight-reqHeight)/2;
	           res = Bitmap.createBitmap(mBitmap,left,top,reqWidth,reqHeight);
	           
	           // createBitmap can return the source itself when the crop covers all of it, so the
	           // source is recycled only when a new bitmap came back.
	           if(!res.equals(mBitmap))
	           {
	        	   mBitmap.recycle();
	           }
	       }else {
	           res = BitmapFactory.decodeFile(file);
	       }
       }catch(Exception e)
       {
    	   // After a failure, res keeps whatever it held, which is null if the crop never
    	   // completed; System.gc only requests a collection.
    	   System.gc();
       }
       return res;		  
	}
    
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmapq, Bitmap star, Bitmap online, Bitmap flirt, Resources res) {
	    Bitmap output = null;
	    
	    if(bitmapq == null)
	    {
	    	return null;
	    }
	    
	    float scale = res.getDisplayMetrics().density;
	    int dst_internal_width = 0;
	    int dst_internal_height = 0;
	    int dx = 0;
	    int dy = 0;
	    bitmapq.setDensity(DisplayMetrics.DENSITY_DEFAULT);

	
	    // Center-square crop: the shorter side sets the square and dx or dy skips half the excess.
	    // For example, 300×200 gives a 200 square with dx=50.
	    if (bitmapq.getWidth() > bitmapq.getHeight()) {
	        dst_internal_width = bitmapq.getHeight();
	        dst_internal_height = bitmapq.getHeight();
	        dx = (bitmapq.getWidth() - bitmapq.getHeight()) / 2 ;
	
	    } else {
	        dst_internal_width = bitmapq.getWidth();
	        dst_internal_height = bitmapq.getWidth();
	        dy = (bitmapq.getHeight() - bitmapq.getWidth()) / 2;
	    }
	    
	    // A 10-unit margin per side, scaled by density: a 200 square at density 2 gives a 440 px
	    // canvas with the mask from 20 to 420.
	    int dst_outer_width = dst_internal_width + (10*2);
	    int dst_outer_height = dst_internal_height + (10*2);
	
	    try
	    {
	    	output = Bitmap.createBitmap((int)(dst_outer_width*scale), (int)(dst_outer_height*scale), Bitmap.Config.ARGB_8888);
	
	    }catch(OutOfMemoryError e)
		{
	    	System.gc();
	    	return null;
		}
	    Canvas canvas = new Canvas(output);
	
	    final Paint paint = new Paint();
	
	    final Rect dst_outer_rect = new Rect(0, 0, (int)(dst_outer_width * scale), (int)(dst_outer_height* scale));
	    final RectF dst_internal_rect_f = new RectF(10*scale, 10*scale, (dst_internal_width+10)*scale, (dst_internal_height+10)*scale);
	     
	    final RectF rectf = new RectF(dst_internal_rect_f);
	    final float roundPx = 14.2f * scale;
	
	    paint.setAntiAlias(false);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	
	    canvas.drawRoundRect(rectf, roundPx, roundPx, paint);
	
	    // SRC_IN keeps image pixels only where the mask was painted. With anti-aliasing off, the
	    // corners have hard edges.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmapq, new Rect( dx, dy, dx + dst_internal_width, dy + dst_internal_height), rectf, paint);
	   
	    // The overlays are drawn with a null paint, so they are neither masked nor scaled: star at
	    // the top-left of the canvas, online at the bottom-right of the image area, flirt at the
	    // top-right of the canvas.
	    if(star!=null)
	    {
	    	paint.setAlpha(0xff);
	    	canvas.drawBitmap(star, dst_outer_rect.left, dst_outer_rect.top, null);
		}
	
		if(online!=null)
		{
			paint.setAlpha(0xff);
			canvas.drawBitmap(online, dst_internal_rect_f.right - online.getWidth(), dst_internal_rect_f.bottom - online.getHeight(), null);        	
		}
	
	 	if(flirt!=null)
	 	{
	
	     	paint.setAlpha(0xff);
	     	canvas.drawBitmap(flirt,(int)(dst_outer_rect.right-flirt.getWidth()),(int)(dst_outer_rect.top),null);
	 	}  
	     
	    return output;
	}
	
	public static Bitmap getBigRoundedCornerBitmap(Bitmap bitmapq, Resources res) {
	    Bitmap output = null;
	    
	    if(bitmapq == null)
	    {
	    	return null;
	    }
	    
	    float scale = res.getDisplayMetrics().density;
	    int dst_internal_width = 0;
	    int dst_internal_height = 0;
	    int dx = 0;
	    int dy = 0;
	    bitmapq.setDensity(DisplayMetrics.DENSITY_DEFAULT);

	
	    if (bitmapq.getWidth() > bitmapq.getHeight()) {
	        dst_internal_width = bitmapq.getHeight();
	        dst_internal_height = bitmapq.getHeight();
	        dx = (bitmapq.getWidth() - bitmapq.getHeight()) / 2 ;
	
	    } else {
	        dst_internal_width = bitmapq.getWidth();
	        dst_internal_height = bitmapq.getWidth();
	        dy = (bitmapq.getHeight() - bitmapq.getWidth()) / 2;
	    }
	    
	    // There is no margin here, so the mask fills the whole output.
	    int dst_outer_width = dst_internal_width;
	    int dst_outer_height = dst_internal_height;
	
	    try
	    {
	    	output = Bitmap.createBitmap((int)(dst_outer_width*scale), (int)(dst_outer_height*scale), Bitmap.Config.ARGB_8888);
	
	    }catch(OutOfMemoryError e)
		{
	    	System.gc();
	    	return null;
		}
	    
	    if (output == null)
	    	return null;
	    
	    Canvas canvas = new Canvas(output);
	
	    final Paint paint = new Paint();
	
	    final Rect dst_outer_rect = new Rect(0, 0, (int)(dst_outer_width * scale), (int)(dst_outer_height* scale));
	     
	    final RectF outer_rect = new RectF(dst_outer_rect);
	    final float roundPx = 14.2f * scale;
	
	    paint.setAntiAlias(false);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	
	    //draw the rounded rectangle used as mask
	    canvas.drawRoundRect(outer_rect, roundPx, roundPx, paint);
	    
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	    // The negative offsets use scaled units, so the centered square starts at the canvas
	    // origin and the canvas clips the overflow.
	    canvas.drawBitmap(bitmapq, -dx * scale, -dy * scale, paint);

	    return output;
	}
}

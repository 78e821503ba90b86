/*
 * Adapter that feeds gallery images to the cover flow and loads their bytes on a worker thread.
 * getCount, getItem and getView read mImageParam, the vector passed in by the caller. getView
 * queues an image in mImage when its bytes are missing or decode to nothing, then wakes the
 * thread. The thread takes queued images in order, loads each one that has no bytes yet, and posts
 * notifyDataSetChanged so getView runs again and finds the bytes. startThread must run before the
 * first getView, and stopThread clears goOn and wakes the thread so it exits.
 */
package com.priverex.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverex.android.Image;
import com.priverex.android.R;

import java.util.Vector;

public class GalleryContentProvider extends BaseAdapter{
	private Vector<Image> mImage;
	private Vector<Image> mImageParam ;
	private Activity mContext;
	/**
	 * Loop flag for the loader thread, set by startThread and cleared by stopThread; it is checked
	 * around each wait.
	 */
	private boolean goOn;
	private LoadIconThread t;
	private String nickname;

	private TextView tv;
	public TextView tv2;
	private Handler mHandler;
	
	public void startThread() {
		t = new LoadIconThread(mImage);
		goOn = true;
		t.start();
	}
	
	/**
	 * Notifies on the thread object because that is the monitor the loader waits on. Once woken it
	 * sees goOn false and returns, and a thread busy loading finishes that image first.
	 */
	public void stopThread() {
		goOn = false;
		if (t != null)
			synchronized(t){
			t.notifyAll();
		}
	}
	
	public GalleryContentProvider(Vector<Image> imgs, Activity c, Handler handler, String nick) {
		mHandler = handler;
		mImageParam=imgs;
		mContext = c;
		nickname = nick;
		mImage = new Vector<Image>();
	}

	@Override
	public int getCount() {
		return mImageParam.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageParam.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	private class LoadIconThread extends Thread {
		private Vector<Image> mIconImage ;
		
		LoadIconThread(Vector<Image> photoDowns) {
			mIconImage = photoDowns;
		}
		
		@Override
		public void run() {
			while (goOn) {
				Image i;
				try {
					// goOn and emptiness are checked again inside the lock so a wakeup isn't
					// missed: getView adds to the queue before taking the same lock to notify.
					while (mIconImage.isEmpty()) {
						if(goOn){
							synchronized (this) {
								if (goOn && mIconImage.isEmpty())
									wait();
							}
						} else {
							return;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (goOn) {
					i = mIconImage.remove(0);
					// Images that already hold bytes are skipped, so an entry queued twice by
					// repeated getView calls is loaded only once.
					if (i.getImage(mContext) != null)
						continue;
					
					try {
						i.loadImage(mContext);
						mHandler.post(new Runnable() {
							public void run() {
								notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						
						try {
							final Context context = mContext;
							mHandler.post(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage(context.getString(R.string.need_WIFI_or_data_connection))
										   .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int id) {
												   dialog.cancel();
											   }
										   });
									try { 
										if (!((Activity) context).isFinishing())
											builder.show(); 
										} catch (Exception ex) { 
										} 
								}
							});
						} catch (Exception e1) {
						}
						return;
					}
				} else {
					break;
				}
			}
			return;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.gallery_image_view, null);
	
		
		tv = (TextView) view.findViewById(R.id.TextViewGallery01);
		// Images under validation get a visible white label; it is hidden again below while their
		// bytes are still loading.
		if (mImageParam.elementAt(position).isUnderValidation()) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mContext.getString(R.string.under_validation));
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.BLACK);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
		
		tv2 = (TextView) view.findViewById(R.id.TextViewGallery02);
		if (! nickname.equals(""))
		    tv2.setText(nickname);
		tv2.setTextColor(Color.WHITE);

		TextView tv3 = (TextView) view.findViewById(R.id.TextViewGallery03);
		// Position is zero-based, so the second of five images fills the format with 2 and 5.
		tv3.setText(String.format(mContext.getString(R.string.photo_number_of_total), (position + 1), mImageParam.size()));
		tv3.setTextColor(Color.WHITE);

		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		ImageView mImageView;
		
		mImageView = (ImageView) view.findViewById(R.id.GalleryImageView);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		ProgressBar progress = (ProgressBar) view
				.findViewById(R.id.ProgressProfile);
		
		byte[] image = mImageParam.elementAt(position).getImage(mContext);
		
		if (image != null){
			
			try {
				Bitmap b = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				// Bytes that don't decode are removed from the image and treated as missing, so
				// the image is queued for a fresh load.
				if (b != null) {
					progress.setVisibility(View.INVISIBLE);
					mImageView.setImageBitmap(b);
				} else {
					mImageParam.elementAt(position).removeImage(mContext);
					image = null;
				}
			} catch (Exception e) {
				image=null;
				image = null;
				System.gc();
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
			
		
		// Queues the image and wakes the loader, using the thread as the monitor, which is why t
		// must exist before getView runs. The empty drawable and the spinner stay until a posted
		// notifyDataSetChanged redraws this position.
		if (image == null) {
			mImage.add(mImageParam.get(position));
			synchronized(t){
				t.notifyAll();
			}
			tv.setVisibility(View.INVISIBLE);
			mImageView.setImageDrawable(new BitmapDrawable());
			progress.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	/**
	 * Empties both vectors so getCount returns 0, then tells the view its data is invalid; it
	 * doesn't stop the loader thread.
	 */
	public void destroy(){
		mImage = new Vector<Image>();
		mImageParam = new Vector<Image>();
		notifyDataSetInvalidated();
		System.gc();
	}
}

/*
 * Feeds a grid or list with map objects, showing one of two lists chosen by the all flag. When
 * getView finds no cached thumbnail, it queues the object in photoDownloads and wakes a loader
 * thread. The loader thread downloads the thumbnail and sets changed. A second thread wakes every
 * second, or when notified, and posts notifyDataSetChanged to the handler once invalidate and
 * changed are true, so cells rebind with the cached image. startThread must run before getView,
 * and stopThread ends both threads through the shared goOn flag.
 */
package com.priverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priverex.android.maps.MapObject;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.util.Collection;
import java.util.Vector;

public class ProfileIconsAdapter extends BaseAdapter {
	

	/**
	 * True while a posted refresh waits on the handler, so the timer never stacks more than one
	 * post.
	 */
	private boolean pending = false;
	public boolean isThreadWaiting = false;

	/**
	 * Consumes photoDownloads, sleeping on its own monitor; getView and stopThread call notifyAll
	 * on that monitor to wake it.
	 */
	protected class LoadPhotoThread extends Thread {
		private Vector<MapObject> photoD;

		LoadPhotoThread(Vector<MapObject> photoDowns) {
			photoD = photoDowns;
		}

		@Override
		public void run() {
			while (goOn) {
				try {
					synchronized (this) {
						while (photoD.isEmpty()) {
							if (goOn == false) {
								isThreadWaiting = false;
								return;
							}
							isThreadWaiting = true;
							wait();
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				
					isThreadWaiting = false;
					if (goOn == false)
						return;

					MapObject p = null;
					// The queue lock is released by now, and clear or an interrupted wait can
					// leave it empty, so the size is checked before remove(0).
					if (photoD != null && photoD.size() > 0){
						p = photoD.remove(0);
					}
					// getView queues an object on every bind until its download finishes, so the
					// same object can appear several times; the cache check turns later copies
					// into no-ops.
					if (p != null && p.getThumb(mCacheDir) == null) {

						try {
							p.loadThumb(mCacheDir, context);
							changed = true;
						}catch(Exception e){
							// no internet connection, show warning
							try{
								// Any load failure lands here. The dialog is built on the
								// handler's thread and appears only when there is no connection
								// and MainActivity.needWiFiOpened shows none open, so repeated
								// failures raise one dialog until OK resets the flag.
								final Context context = mLayoutInflater.getContext();
								
								mHandler.post(new Runnable() {
									public void run() {	
										if (Checks.isInternetConnectionEnabled(context) == false
												&& !MainActivity.needWiFiOpened) {
											MainActivity.needWiFiOpened = true;
											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											builder.setMessage(context.getString(R.string.need_WIFI_or_data_connection))
													.setPositiveButton(context.getString(R.string.ok),
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int id) {
																	dialog.cancel();
																	MainActivity.needWiFiOpened = false;
																}

															});
											// The inflater's context is cast to Activity, so it
											// must be one; a finishing activity gets no dialog.
											if (!((Activity) context).isFinishing())
												builder.show();
										}
									}});
								
							}catch(Exception e2){
								
							}
						}
					}
				
			}
		}
	}

	
	public LoadPhotoThread t;
	private InvalidateTimerTask mTmt;
	/**
	 * Read by both threads as their loop condition; set to true by startThread and to false by
	 * stopThread.
	 */
	private boolean goOn;

	/**
	 * Set by the loader after each download and cleared by the timer when it posts a refresh.
	 */
	private boolean changed = false;
	private Context context;
	protected String mCacheDir;
	protected LayoutInflater mLayoutInflater;
	protected Vector<MapObject> mProfilesAll;
	protected Vector<MapObject> mProfilesFlirts;
	/**
	 * Work queue shared with the loader thread; getView appends and the loader removes from the
	 * front.
	 */
	protected Vector<MapObject> photoDownloads;
	protected Handler mHandler;
	protected int mLayoutRes;
	protected Resources mResources;
	boolean mAll;
	public final int ICON_SIZE = 80;
	/**
	 * Gate for automatic refreshes; it starts true and is changed only by setInvalidate.
	 */
	private boolean invalidate;

	public ProfileIconsAdapter(LayoutInflater layoutInflater, int layout, boolean all, Handler h, Resources r, String cacheDir, Context context) {
		this.context = context;
		mCacheDir = cacheDir;
		mLayoutInflater = layoutInflater;
		mProfilesAll = new Vector<MapObject>();
		mProfilesFlirts = new Vector<MapObject>();
		photoDownloads = new Vector<MapObject>();
	

		mLayoutRes = layout;
		mAll = all;
		mHandler = h;
		mResources = r;
		invalidate = true;
	}

	/**
	 * goOn must be true before start(), or both run loops would exit at once. Each call creates
	 * new threads and replaces t and mTmt.
	 */
	public void startThread() {
		t = new LoadPhotoThread(photoDownloads);
	

		mTmt = new InvalidateTimerTask();
		mTmt.setPriority(Thread.MIN_PRIORITY);
		t.setPriority(Thread.MIN_PRIORITY);
		goOn = true;
		mTmt.start();
		t.start();
	}

	public int getCount() {
		return mAll ? mProfilesAll.size() : mProfilesFlirts.size();
	}

	public Object getItem(int position) {
		return mAll ? mProfilesAll.elementAt(position) : mProfilesFlirts.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are reused through the tag; a missing thumbnail shows the all_big placeholder until the
	 * loader caches it and a refresh rebinds this position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ProfileIconTag tag;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mLayoutRes, null);
			tag = new ProfileIconTag();
			// mLayoutRes must be one of these two layouts, since tag.photo and tag.nick are used
			// unconditionally below.
			switch (mLayoutRes) {
				case R.layout.profile_icon:
					tag.nick = (TextView) convertView.findViewById(R.id.ProfileNickTextView);
					tag.photo = (ImageButton) convertView.findViewById(R.id.ProfileImageView);
					tag.photo.setClickable(true);
					break;
				case R.layout.geoprofile_list_item_layout:
					tag.nick = (TextView) convertView.findViewById(R.id.GeoProfileNickName);
					tag.photo = (ImageButton) convertView.findViewById(R.id.GeoProfileImage);
					tag.age = (TextView) convertView.findViewById(R.id.GeoProfileAge);
					tag.lastOnLine = (TextView) convertView.findViewById(R.id.GeoProfileLastOnline);
					tag.photo.setClickable(false);
					break;
			}
			convertView.setTag(tag);
		} else {
			tag = (ProfileIconTag) convertView.getTag();
		}

		// A focusable button inside a row would take focus and clicks away from the row itself.
		tag.photo.setFocusable(false);
		tag.photo.setFocusableInTouchMode(false);
		
			MapObject mo;
			// Matches the monitor of addAll and clear, which replace or grow these lists.
			synchronized (this) {
				mo = mAll ? mProfilesAll.elementAt(position) : mProfilesFlirts.elementAt(position);
			}
			Profile prof = null;
			// Exact class match, so a subclass of Profile is rendered like any other MapObject.
			if (mo.getClass().equals(Profile.class))
				prof = (Profile) mo;
			byte[] thumb = mo.getThumb(mCacheDir);
			if (thumb == null) {
				photoDownloads.add(mo);
				// Needs startThread first, because t is the lock and wake target here.
				synchronized (t) {
					t.notifyAll();
				}
			}

			if (thumb != null) {
				Bitmap b = null;
				try {
					// Decoding can run out of memory; b stays null and the placeholder branch
					// below is taken.
					b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
				} catch (OutOfMemoryError e) {
					System.gc();
				}

				Bitmap star = null;
				Bitmap flirt = null;
				Bitmap online = null;
				if (b != null) {
					b.setDensity(DisplayMetrics.DENSITY_MEDIUM);
					if (prof!=null && prof.isGoldies()) {
						star = BitmapFactory.decodeResource(mResources, R.drawable.star);
					}

					if (prof!=null && prof.hasFlirt == true) {
						flirt = BitmapFactory.decodeResource(mResources, R.drawable.heart);
					}

					if (prof!=null && prof.getStatusOnline() == true) {
						online = BitmapFactory.decodeResource(mResources, R.drawable.presence_online);
					}
					tag.photo.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(b, star, online, flirt, mResources));
					// b is recycled right after, so the bitmap set on the button must not be b
					// itself.
					b.recycle();
				} else {
					tag.photo.setImageBitmap(null);
					tag.photo.setBackgroundResource(R.drawable.all_big);
				}
			} else {
				tag.photo.setImageBitmap(null);

				tag.photo.setBackgroundResource(R.drawable.all_big);

			}
			
			tag.nick.setText(mo.getName());
			if (this.mLayoutRes == R.layout.geoprofile_list_item_layout) {
				if (prof!=null) {
					// -1 marks an unknown age; for example, 25 shows "25" followed by the
					// years_old string, and -1 hides the field.
					if (prof.getAge() != -1) {
						tag.age.setText(prof.getAge() + " " + convertView.getContext().getString(R.string.years_old));
						tag.age.setVisibility(View.VISIBLE);
					} else {
						tag.age.setVisibility(View.GONE);
					}

					if (prof!=null && prof.lastOnline != null) {
						try {
							tag.lastOnLine.setText(convertView.getContext().getString(R.string.online) + " "+ Utils.formatDate(convertView.getContext(), prof.lastOnline));
							tag.lastOnLine.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							tag.lastOnLine.setVisibility(View.GONE);
							e.printStackTrace();
						}
					} else
						tag.lastOnLine.setVisibility(View.GONE);
				}else{
					// Objects that are not profiles show their secondary string in the age slot.
					tag.age.setText(mo.getSecondaryString());
					tag.age.setVisibility(View.VISIBLE);
					tag.lastOnLine.setVisibility(View.GONE);
				}
			}
		
		return convertView;
	}

	public synchronized void addAll(Collection<MapObject> profiles) {

		if (mAll) {
			mProfilesAll.addAll(profiles);
		} else {
			mProfilesFlirts.addAll(profiles);
		}
		// Because this method is synchronized, getView's read of the element cannot happen while
		// the list is being changed.
		notifyDataSetChanged();
	}

	/**
	 * A fresh Vector replaces the active list, and queued downloads for the old items are dropped.
	 */
	public synchronized void clear() {
		if (mAll) {
			mProfilesAll = new Vector<MapObject>();
		} else {
			mProfilesFlirts = new Vector<MapObject>();
		}

		if (photoDownloads != null) {
			photoDownloads.removeAllElements();
		}

		notifyDataSetInvalidated();
	}

	synchronized boolean isStoppedDownloaderThread() {
		return !goOn;
	}

	/**
	 * Clearing goOn before notifying lets both woken loops see the flag and exit; mTmt is created
	 * together with t, so the null check covers both.
	 */
	public void stopThread() {
		
		goOn = false;
		if (t != null) {
			synchronized (t) {
				t.notifyAll();
			}
			synchronized (mTmt) {
				mTmt.notify();
			}
		}
	}

	/**
	 * Passing false pauses refreshes; notifying the timer lets true take effect without waiting
	 * out the second.
	 */
	public synchronized void setInvalidate(boolean inv) {
		invalidate = inv;
		
		if (mTmt != null) {
			synchronized (mTmt) {
				mTmt.notify();
			}
		}
	}

	protected class InvalidateTimerTask extends Thread {

		@Override
		public void run() {
		
			while (goOn) {
				// If the loader finishes two thumbnails within one second, changed is set twice,
				// but only one refresh is posted; a change that arrives while pending is true is
				// kept for a later tick.
				if (invalidate && changed && !pending) {
					changed = false;
					pending = true;
					mHandler.post(new Runnable() {
						public void run() {
							pending = false;
							notifyDataSetChanged();
						}
					});
				}
				try {

					synchronized (this) {
						// Sleeps up to 1000 ms, or less when setInvalidate or stopThread notifies
						// this thread.
						wait(1000);
					}
				} catch (InterruptedException e) {
				
				}
			}
			
		}

	}

}

/*
 * Backs a list of notification rows showing the sender's nickname, a formatted time, an unread
 * marker, a thumbnail and either the message or age and distance. getView fills a recycled row
 * and, when the notification has no thumbnail yet, hands the row holder to LoadThumbThread, a
 * worker serving a first-in first-out queue. The worker loads each thumbnail into the external
 * cache and posts a UI update applied only if the holder still shows the same position.
 * startThumbDownloader must run before rows can be queued, and stopThumbDownloader must follow it
 * because it dereferences the worker.
 */
package com.priverex.android.messages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverex.android.LocationHolder;
import com.priverex.android.MyProfile;
import com.priverex.android.R;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class NotificationsAdapter extends BaseAdapter{
	
	private Vector<NotificationDetails> mNotificationsList;
	private LayoutInflater mLayoutInflater; 
	private Resources mRes;
	private LoadThumbThread loader;
	/**
	 * Adapter-wide stop flag checked by the worker; cleared by each startThumbDownloader call.
	 */
	private boolean stopThread;
	private Context mContext;
	
	public class NotificationItemTag{
		ImageView photo;
		TextView nick;
		TextView otherInfo;
		TextView time;
		ImageView newNotif;
		ImageView facebook;
		int index;
		/**
		 * Rounded bitmap this row shows, recycled when getView sets a new one.
		 */
		Bitmap b;
	}
	
	public NotificationsAdapter(LayoutInflater mLayoutInflater, Vector<NotificationDetails> not, Resources mRes, Context context) {
		this.mContext = context;
		this.mNotificationsList = not;
		this.mLayoutInflater = mLayoutInflater;
		this.mRes=mRes;
		this.loader=null;
	}
	
	public void startThumbDownloader(){
		this.stopThread=false;
		loader=new LoadThumbThread();
		loader.setName("MessageAdapter Thumb downloader");
		loader.start();
	}
	
	public void stopThumbDownloader(){
		this.stopThread=true;
		loader.stopped=true;
		loader.stopTheThread();
	}

	@Override
	public int getCount() {
		return this.mNotificationsList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mNotificationsList.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		NotificationDetails curr = this.mNotificationsList.elementAt(position);
		
		
		NotificationItemTag tag;
		
		if ( v==null ){
			v=mLayoutInflater.inflate(R.layout.notification_details_item, null);
			tag=new NotificationItemTag();
			
			tag.photo=(ImageView) v.findViewById(R.id.ImageViewPhotoNotification);
			tag.nick=(TextView) v.findViewById(R.id.TextViewNickName);
			tag.otherInfo=(TextView) v.findViewById(R.id.TextViewOtherInfo);
			tag.time=(TextView) v.findViewById(R.id.TextViewTimestamp);
			tag.newNotif=(ImageView) v.findViewById(R.id.ImageViewNew);
			tag.facebook=(ImageView) v.findViewById(R.id.AlertFacebookButton);
			tag.facebook.setOnClickListener(mFacebookOnClickListener);
			
			v.setTag(tag);
		}
		else{
			tag=(NotificationItemTag) v.getTag();
		}
		tag.index=position;
		// The position is stored on the button so the click listener can find its notification.
		tag.facebook.setTag(position);
		
		tag.nick.setText(curr.senderNick);
		
		String tm;
		// A date that cannot be formatted shows as empty text instead of failing the row.
		try {
			tm = Utils.formatDate(mContext,curr.timestamp);
		} catch (Exception e) {
			tm="";
			e.printStackTrace();
		}
		
		tag.time.setText(tm);
		if (curr.read)
			tag.newNotif.setVisibility(View.INVISIBLE);
		else
			tag.newNotif.setVisibility(View.VISIBLE);
		Bitmap thumb = curr.getThumb(); 
		// Rows without a thumbnail are queued only when the worker exists; before
		// startThumbDownloader they keep the placeholder and nothing is loaded.
		if ( thumb==null && loader!=null){
			loader.add(position, tag, curr);
		}

		if ( thumb != null ){
			Bitmap b;
			// Draws a rounded-corner copy, recycles the bitmap returned by getThumb, then recycles
			// the rounded bitmap this row held before, so each row keeps one rounded bitmap at a
			// time.
			b = BitmapUtils.getRoundedCornerBitmap(thumb, null, null, null,mRes);
			thumb.recycle();
			
			tag.photo.setImageBitmap(b);
			if ( tag.b != null ) tag.b.recycle();
			tag.b=b;
		}
		else {
			tag.photo.setImageResource(R.drawable.all_profile);
		}
		
		//Show the message, or the age and the distance if there isn't a message
		if ( curr.message!=null && !curr.message.trim().equals("") &&  !curr.message.trim().equals("null") )
			tag.otherInfo.setText(curr.message);
		else
			tag.otherInfo.setText(String.format(mRes.getString(R.string.other_info_notifications),curr.senderAge,distanceFromME(curr.lat,curr.lon)));		
		
		//Show facebook icon if applicable
		if("RELATIONSHIP_FRIEND".equals(curr.type) || "FEEDBACK_VOTE_OK".equals(curr.type))
			tag.facebook.setVisibility(View.VISIBLE);
		else
			tag.facebook.setVisibility(View.GONE);
		
		return v;
	}
	
	/**
	 * Returns whole kilometres from the given point to the user's location, taken from the profile
	 * first and otherwise from LocationHolder. Only results[0], the distance in metres, is read
	 * and the division truncates: 12345 m gives 12. When neither location is used, results[0]
	 * stays 0 and the result is 0.
	 */
	private int distanceFromME(double lat , double lon){
		Location myLocation;
		myLocation=MyProfile.getInstance().getProfile().location;
		float[] results=new float[100];
		if(myLocation != null)
			Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), lat, lon, results);
		else
			if(LocationHolder.getInstance(mContext) != null)
				if(LocationHolder.getInstance(mContext).location != null)
					if(!(Math.abs(LocationHolder.getInstance(mContext).location.getLatitude()) <= 0.2 ) || !(Math.abs(LocationHolder.getInstance(mContext).location.getLongitude()) <= 0.2 )){
						// The holder's location is used only when at least one coordinate is further
						// than 0.2 from zero.
						myLocation=LocationHolder.getInstance(mContext).location;
						Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), lat, lon, results);
					}
		return ((int) (results[0] / 1000));
	}
	
	private class LoadThumbThread extends Thread{
		private Handler mHandler;
		private Queue<QueueElement> queue;
		
		/**
		 * Set on this thread only, so restarting the downloader does not revive an older thread.
		 */
		private boolean stopped;
		
		public LoadThumbThread() {
			super();
			mHandler = new Handler();
			queue = new LinkedList<NotificationsAdapter.LoadThumbThread.QueueElement>();
		}
		
		public void stopTheThread(){
			synchronized (queue) {
				queue.notifyAll();
			}
		}

		public void add(int index, NotificationItemTag tag, NotificationDetails notif){
			synchronized (queue) {
				queue.add(new QueueElement(index, tag, notif));
				queue.notify();
			}
		}

		@Override
		public void run() {
			QueueElement q;
			while (!isInterrupted()) {
				synchronized (queue) {
					q = null;
					// Waits until an element arrives or either stop flag is set, rechecking after
					// each wakeup.
					while (queue.isEmpty() & !stopThread & !stopped) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Exits the run loop on stop even if elements remain queued.
					if (stopThread || stopped) break;
					q = queue.poll();
				}
				if (q!= null)
				{
					// The thumbnail is loaded outside the queue lock, so getView can keep adding
					// while a download runs.
					q.notif.loadThumb(Utils.getExternalCacheDirWithReflection(mContext),mContext);
					// Posting is skipped when the holder was bound to another position during the
					// load; the check is repeated on the UI thread because the row can be rebound
					// again before the runnable runs.
					if (q.index == q.tag.index){
						final QueueElement element = q;
						this.mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Bitmap b;
								if (element.index != element.tag.index) return;
								Bitmap thumb = element.notif.getThumb(); 
								if ( thumb != null ){
									b = BitmapUtils.getRoundedCornerBitmap(thumb, null, null, null,mContext.getResources());
									thumb.recycle();
									
									element.tag.photo.setImageBitmap(b);
									element.tag.photo.invalidate();
								}
								
							}
						});
					}
				}
			}
		}
		
		private class QueueElement{
			public int index;
			public NotificationItemTag tag;
			public NotificationDetails notif;
			public QueueElement(int index, NotificationItemTag tag,
					NotificationDetails notif) {
				super();
				this.index = index;
				this.tag = tag;
				this.notif = notif;
			}
		}
	}
	
	private View.OnClickListener mFacebookOnClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// Opens the share screen with the row's thumbnail link and nickname; share_type is 1
			// for a friend relationship, 2 for a positive feedback vote, and absent for other
			// types.
			if(mContext!=null){
				Intent intent;
				NotificationDetails message;
				intent = new Intent(mContext,FacebookFeedActivity.class);
				int i = (Integer) v.getTag();
				message = mNotificationsList.get(i);
				intent.putExtra("image_link", message.thumbnailUrl);
				intent.putExtra("nickname", message.senderNick);
				if("RELATIONSHIP_FRIEND".equals(message.type))
					intent.putExtra("share_type", 1);
				else if("FEEDBACK_VOTE_OK".equals(message.type))
					intent.putExtra("share_type", 2);
				mContext.startActivity(intent);
			}
		}
	};

}

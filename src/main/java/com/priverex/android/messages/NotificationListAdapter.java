/*
 * Backs a list of notification rows, each showing text, an optional count and an icon fetched from
 * the web. getView fills a recycled row and queues an icon request, into the draw queue when
 * hasIcon finds a cache file and otherwise into the download queue, then wakes the worker through
 * lock. The worker started by startThread takes requests, builds the icon URL, fills the cache
 * through loadIcon when getIcon finds nothing, decodes the bytes and posts the bitmap to the UI
 * thread through mHandler. The two Vectors and threadStop are shared by the UI thread and the
 * worker, and stopThread ends the worker.
 */
package com.priverex.android.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverex.android.R;
import com.priverex.android.WebSettings;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Vector;

import org.apache.http.HttpException;

public class NotificationListAdapter extends BaseAdapter {

	/**
	 * Maximum number of request attempts loadIcon makes for one icon.
	 */
	private static final int RETRY=5;

	/**
	 * Created only by startThread; while it is null, stopThread does nothing.
	 */
	private LoadIconsThread loadIconsThread;
	private Vector<ThreadRequest> mIconsToDownload;
	private Vector<ThreadRequest> mIconsToDraw;
	private Vector<TotalNotificationActivity.SingleNotification> mNotification;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private NotificationItemTag tag;

	private boolean threadStop;
	/**
	 * Monitor the worker waits on while both queues are empty; getView and stopThread notify it.
	 */
	private Object lock;
	
	/**
	 * Created in the constructor, so posted runnables run on the looper of the thread that built
	 * the adapter.
	 */
	private Handler mHandler;

	public NotificationListAdapter(LayoutInflater mLayoutInflater,
			Context mContext, Vector<TotalNotificationActivity.SingleNotification> mNotification) {
		super();
		this.mNotification = mNotification;
		this.mLayoutInflater = mLayoutInflater;
		this.mContext = mContext;
		this.threadStop=false;
		this.lock=new Object();
		this.mIconsToDownload=new Vector<NotificationListAdapter.ThreadRequest>();
		this.mIconsToDraw=new Vector<NotificationListAdapter.ThreadRequest>();
		mHandler=new Handler();
	}

	@Override
	public int getCount() {
		return mNotification.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotification.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TotalNotificationActivity.SingleNotification n=(TotalNotificationActivity.SingleNotification) mNotification.elementAt(position);

		// A null convertView means no recycled row is available, so a row is inflated and its
		// child views are looked up once and kept in a holder set as the view tag.
		if ( convertView==null){
			convertView=mLayoutInflater.inflate(R.layout.total_notification_listview_item, null);

			tag=new NotificationItemTag();
			tag.descr=(TextView) convertView.findViewById(R.id.NotificationDescrTextView);
			tag.number=(TextView) convertView.findViewById(R.id.NotificationNumberTextView);
			tag.icon=(ImageView) convertView.findViewById(R.id.NotificationIconImageView);
			convertView.setTag(tag);

		}else{
			tag = (NotificationItemTag) convertView.getTag();
		}

		tag.descr.setText(n.text);
		
		if( n.count > 0 ){
			tag.number.setVisibility(View.VISIBLE);
			tag.number.setText(Integer.toString(n.count));
		}
		else {
			tag.number.setVisibility(View.INVISIBLE);
		}

		// Records which position this possibly recycled view now shows; the drawing step compares
		// it with the request position, so an icon fetched for an older position is not drawn
		// here.
		tag.position=position;

		// manage icon adding it to the queue
		NotificationListAdapter.ThreadRequest tr=new NotificationListAdapter.ThreadRequest();
		tr.tag=tag;
		tr.pos=position;

		// Chooses the queue from whether a cache file exists for the notification's icon name; the
		// worker serves the draw queue first.
		if (hasIcon(mContext.getCacheDir().getAbsolutePath(), n.icon) )
		{
			this.mIconsToDraw.add(tr);
		}
		else {
			this.mIconsToDownload.add(tr);
		}
		
		 
		// Wakes the worker, which may be waiting on lock because both queues were empty.
		synchronized (this.lock) {
			this.lock.notifyAll();
		}

		return convertView;
	}

	/**
	 * Pairs a row holder with the position it was requested for, so the drawing step can tell
	 * whether the holder has been rebound since.
	 */
	public class ThreadRequest{
		NotificationItemTag tag;
		int pos;
	}

	private class LoadIconsThread extends Thread{

		private Vector<ThreadRequest> draw;
		private  Vector<ThreadRequest> download;

		public LoadIconsThread(Vector<ThreadRequest> downR, Vector<ThreadRequest> drawR) {
			super();
			this.draw=drawR;
			this.download=downR;
		}

		@Override
		public void run() {
			while(!threadStop){
				synchronized (lock) {
					// The condition is rechecked after each wakeup, so a notify with nothing
					// queued does not lead to removing from an empty Vector.
					while( draw.size()==0 && download.size()==0 && !threadStop ){
						try{
							lock.wait();
						}
						catch ( Exception e ) {}
					}
				}

				if( !threadStop){
					ThreadRequest t=null;

					//first we draw
					if ( draw.size()>0){
						t=draw.remove(draw.size()-1);
					}
					else {
						t=download.remove(download.size()-1);
					}														
					final ThreadRequest tr=t;

					final NotificationItemTag tag=tr.tag;

					final TotalNotificationActivity.SingleNotification n;
					try {
						// The position no longer exists if the list was cleared or shrunk after
						// the request was queued; Vector.elementAt then throws and the request is
						// dropped.
						n=(TotalNotificationActivity.SingleNotification) getItem(tr.pos);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						// The row is no longer in the list.
						continue;
					}

					String suffix = "";
					Bitmap b;

					// The URL is the configured image base URL plus the icon name plus a size file
					// name chosen by screen density: 120 dpi adds 39x39.png, 160 adds 49x49.png,
					// 240 adds 69x69.png, and any other density adds nothing.
					suffix = n.icon;
					suffix = WebSettings.getWebSettings().imgBaseUrl + suffix;
					
					if ( mContext.getResources().getDisplayMetrics().densityDpi==120 ) {
						suffix+="39x39.png";
					}
					if (mContext.getResources().getDisplayMetrics().densityDpi==160 ) {
						suffix+="49x49.png";
					}
					if (mContext.getResources().getDisplayMetrics().densityDpi==240 ) {
						suffix+="69x69.png";
					}

					// On a cache miss the icon is downloaded into the cache and read again; if
					// that still yields nothing, the request ends without drawing.
					byte[] array=getIcon(mContext.getCacheDir().getAbsolutePath(), suffix);
					if ( array==null ){

						loadIcon(mContext.getCacheDir().getAbsolutePath(), suffix);

						array=getIcon(mContext.getCacheDir().getAbsolutePath(), suffix);

					}

					if ( array!=null ){
						try {
							// A decode failure skips this request after asking for garbage
							// collection; the row keeps whatever image it had.
							b=BitmapFactory.decodeByteArray(array, 0, array.length);
						}
						catch (Exception e) {
							System.gc();
							continue;
						}

						final Bitmap bitmap=b;

						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// Rechecked on the UI thread when the runnable runs, since the row
								// may have been bound to another position while the icon was
								// loading.
								if(bitmap!=null && tr.pos==tag.position){
									tag.icon.setImageBitmap(bitmap );	
								}	
							}
						});						
					}
				}
			}
		}

	}


	/**
	 * Downloads the URL in suffix and writes the body into the cache directory cach under a name
	 * derived from the URL: spaces become %20, then every '.', '/', ':', '?', '=', '*' and 'x' is
	 * removed, so a/b39x39.png becomes ab3939png. getIcon and hasIcon derive the name the same
	 * way, so a change here must be made in all three or cached files will not be found.
	 */
	public void loadIcon(String cach, String suffix){
		File mCacheFile;
		String mName;
		SimpleHttpRequest request;
		String url=suffix;
		url=url.replace(" ", "%20");
		mName=url.replace(".", "");
		mName=mName.replace("/", "");
		mName=mName.replace(":", "");
		mName=mName.replace("?", "");
		mName=mName.replace("=", "");
		mName=mName.replace("*", "");
		mName=mName.replace("x", "");
		int retry;
		try {
			request = new SimpleHttpRequest(url, mContext);
			retry=0;
			// Stops at the first attempt that throws neither HttpException nor IOException.
			while ( retry < RETRY){
				Checks.GeneralLog("RETRY_LOAD_ICO", retry);
				try {
					request.execute();
					break;
				} catch (HttpException e) {
					e.printStackTrace();
					retry++;
				} catch (IOException e) {
					e.printStackTrace();
					retry++;
				}								
			}
		} catch (MalformedURLException e2) {
			return;
		} catch (IOException e2) {
			e2.printStackTrace();
			return;
		}

		InputStream inputStream=null;
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
		byte[] buff=new byte[1024];
		int readed;

		byte[] mIcon = null;
		try {
			inputStream=request.getContentStream();
			// Copies the whole response body into memory in 1024-byte chunks until read returns
			// zero or less.
			readed=inputStream.read(buff);

			while ( readed>0){
				buffer.write(buff, 0, readed);
				readed=inputStream.read(buff);
			}

			mIcon=buffer.toByteArray();
			buffer.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		catch ( Exception e ){
			e.printStackTrace();
			return;
		}
		finally {
			try {
				if ( inputStream!=null ){
					inputStream.close();
				}
			} catch (Exception e) {}
			try {
				request.close();
			} catch (Exception e) {}
		}

		mCacheFile=new File(cach);
		File f=new File(mCacheFile, mName);

		if ( f.exists() ){
			f.delete();
		}

		FileOutputStream out=null;
		try {
			if ( mIcon!=null ){
				out=new FileOutputStream(f);
				out.write(mIcon,0,mIcon.length);
				out.flush();
				out.close();
			}
		}
		catch (Exception e){
			e.printStackTrace();
			if ( out!=null ){
				try {
					out.close();
				} catch (Exception e1) {}
			}
			f.delete();
		}
	}

	/**
	 * Returns the bytes of the cache file for the URL suff, named as in loadIcon, or null when
	 * suff is null, no such file exists, or reading fails.
	 */
	public byte[] getIcon(String cach, String suff) {
		File mCacheFile;
		String mName;
		byte[] result;

		mCacheFile=new File(cach);
		if ( suff==null ){
			return null;
		}
		String url=suff;
		url=url.replace(" ", "%20");
		mName=url.replace(".", "");
		mName=mName.replace("/", "");
		mName=mName.replace(":", "");
		mName=mName.replace("?", "");
		mName=mName.replace("=", "");
		mName=mName.replace("*", "");
		mName=mName.replace("x", "");
		File f=new File(mCacheFile, mName);

		if ( f.exists() ){
			try {
				FileInputStream input=new FileInputStream(f);
				ByteArrayOutputStream output=new ByteArrayOutputStream();
				byte[] buffer=new byte[1024];
				int n=input.read(buffer);

				while ( n>0){
					output.write(buffer,0, n);
					n=input.read(buffer);
				}

				input.close();
				result=output.toByteArray();
				output.close();
			}
			catch ( Exception e ){
				e.printStackTrace();
				return null;
			}
		}
		else {
			result=null;
		}

		return result;
	}

	/**
	 * Both methods change the list the adapter shows and tell observers the data set is invalid;
	 * they synchronize on the adapter, not on lock.
	 */
	public synchronized void clear(){
		this.mNotification.clear();
		this.notifyDataSetInvalidated();
	}

	public synchronized void addAll( Collection<TotalNotificationActivity.SingleNotification> not){
		this.mNotification.addAll(not);
		this.notifyDataSetInvalidated();
	}

	public class NotificationItemTag {
		private TextView descr;
		private TextView number;
		private ImageView icon;
		private int position;
	}

	/**
	 * Reports whether a cache file exists for suff under the shared name derivation, without
	 * reading it; a null suff gives false.
	 */
	public boolean hasIcon(String cach, String suff){
		File mCacheFile;
		String mName;

		mCacheFile=new File(cach);
		if ( suff==null ){
			return false;
		}

		String url=suff;
		url=url.replace(" ", "%20");
		mName=url.replace(".", "");
		mName=mName.replace("/", "");
		mName=mName.replace(":", "");
		mName=mName.replace("?", "");
		mName=mName.replace("=", "");
		mName=mName.replace("*", "");
		mName=mName.replace("x", "");

		File f=new File(mCacheFile, mName);
		if ( f.exists() ){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Requests queued by getView before this call wait in the queues until the worker starts.
	 */
	public void startThread(){
		loadIconsThread=new LoadIconsThread(mIconsToDownload, mIconsToDraw);
		loadIconsThread.start();
	}

	/**
	 * Sets threadStop and wakes the worker so it leaves its wait loop; a request already being
	 * handled runs to its end before the loop exits.
	 */
	public void stopThread(){
		if ( loadIconsThread != null ){
			this.threadStop=true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
}

/*
 * Downloads images one at a time on a single background thread that the constructor starts. enque
 * appends a request to a FIFO queue and wakes that thread. The thread decodes each response into a
 * Bitmap and posts the listener call, with the caller's index, through the Handler, so callbacks
 * run on the Handler's thread. clearDownloads drops pending requests but not the one in progress,
 * and a failed download is dropped without any callback.
 */
package com.priverex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.talbenor.net.SimpleHttpRequest;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class PhotoDownloader {

	public static interface OnPhotoLoadedListener {
		public void onPhotoLoaded(int index, Bitmap photo);
	}

	private static class Download {
		public String url;
		public OnPhotoLoadedListener listener;
		public int index;

		public Download(String url, int index, OnPhotoLoadedListener listener) {
			this.url = url;
			this.listener = listener;
			this.index = index;
		}
	}

	private Queue<Download> mDownloadsQueue;
	private Thread mDownloader;
	private Handler mHandler;
	private Context mContext;

	public PhotoDownloader (Handler handler, Context c) {
		mDownloader = new Thread(new DownloaderThread());
		mHandler = handler;
		mContext = c;
		mDownloadsQueue = new LinkedList<Download>();
		mDownloader.start();
	}

	public void enque (String url, int index, OnPhotoLoadedListener listener) {
		synchronized (mDownloadsQueue) {
			mDownloadsQueue.add(new Download(url, index, listener));
			// Wakes the downloader if it is waiting on an empty queue.
			mDownloadsQueue.notify();
		}
	}

	public void clearDownloads() {
		synchronized (mDownloadsQueue) {
			mDownloadsQueue.clear();
		}
	}

	private class DownloaderThread implements Runnable {

		@Override
		public void run() {
			// Polling and waiting use separate synchronized blocks, so the isEmpty check before
			// wait keeps a notify sent between them from being missed.
			while (!Thread.interrupted()) {
				Download download;
				synchronized (mDownloadsQueue) {
					download = mDownloadsQueue.poll();
				}
				if (download == null) {
					try {
						synchronized (mDownloadsQueue) {
							if (mDownloadsQueue.isEmpty())
								mDownloadsQueue.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue; // Waiting for an item to be in the queue
				}
				SimpleHttpRequest request = null;
				InputStream is = null;
				try {
					request = new SimpleHttpRequest(download.url, mContext);
					request.execute();
					is = request.getContentStream();
					// decodeStream returns null for undecodable data, and the listener then
					// receives a null bitmap.
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					if (download.listener != null) {
						final OnPhotoLoadedListener listener = download.listener;
						// The listener and index are copied into finals for the posted Runnable,
						// which runs later on the Handler's thread.
						final int index = download.index;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onPhotoLoaded(index, bitmap);
							}
						});
					}
				} catch (Exception e) {
					// Both exceptions and OutOfMemoryError end only this download; the loop
					// continues with the next item.
					System.gc();
				} catch (OutOfMemoryError e) {
					System.gc();
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (Exception e) {
					}
					try {
						if (request != null)
							request.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}
}

/*
 * Runs a background thread that wakes every 30 minutes to check the external cache directory and,
 * when notifications are enabled on platform versions below FROYO, refreshes the profile and posts
 * a notification. Start intents carry an int under SERVICE_COMMAND: ENABLE_NOTIFICATION_ID starts
 * a new thread unless a live, uninterrupted one exists, and DISABLE_NOTIFICATION_ID clears the
 * flag and interrupts the thread. A null intent or a missing extra counts as disable.
 * mNotificationEnabled is written by the command handler and read by the thread.
 */
package com.priverex.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.priverex.android.notifications.Notifier;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

public class PriveRexService extends Service{

	public static final String SERVICE_COMMAND = "priverex_service_command";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product fits in an int before it is widened to
	 * long.
	 */
	public static final long ONE_DAY = 24 * 60 * 60 * 1000;
	
	public static final int DISABLE_NOTIFICATION_ID = 4;
	public static final int ENABLE_NOTIFICATION_ID = 8;
	
	private ServiceThread mServiceThread;
	private boolean mNotificationEnabled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		this.mNotificationEnabled = true;
	}

	/**
	 * onStart serves platform versions that predate onStartCommand; both go through handleCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// After the system kills and recreates a sticky service it may call this with a null
		// intent, which handleCommand treats as disable.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		int cmd;
		if (intent != null) {
			cmd = intent.getIntExtra(SERVICE_COMMAND, DISABLE_NOTIFICATION_ID);
		} else {
			cmd = DISABLE_NOTIFICATION_ID;
		}
		switch (cmd) {
		case DISABLE_NOTIFICATION_ID: {
			this.mNotificationEnabled = false;
			if (mServiceThread != null) {
				// Interrupting ends the loop: a sleeping thread stops at once, and a thread
				// mid-pass finishes that pass, then sleep throws at once.
				if(!mServiceThread.isInterrupted()) mServiceThread.interrupt();
			}
			break;
		}
		case ENABLE_NOTIFICATION_ID: {
			this.mNotificationEnabled = true;
			// A live thread is kept, so repeated enable commands never start a second one.
			if ((mServiceThread != null)
					&& (!mServiceThread.isInterrupted() && mServiceThread
							.isAlive())) {
				break;
			}
			mServiceThread = new ServiceThread();
			mServiceThread.setName("PriveRexService");
			mServiceThread.start();
			break;
		}
		}

	}

	private class ServiceThread extends Thread {

		@Override
		public void run() {
			boolean stop = false;

			while (!stop) {
				try {
					// Cache check failures are swallowed so the loop keeps running.
					Utils.checkCache(Utils.getExternalCacheDirWithReflection(PriveRexService.this).getAbsolutePath());
				} catch (Exception e) {
				}
				if (mNotificationEnabled) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						try {
							Context applicationContext = getApplicationContext();
							if (Checks.isInternetConnectionEnabled(applicationContext)) {
								Requests.doREFRESH_PROFILERequest(applicationContext);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Notifier.getInstance(getApplicationContext())
								.addNotification();
					}
				}
				try {
					// 30 × 60 × 1000 = 1,800,000 ms between passes.
					sleep(30 * 60 * 1000);
				} catch (InterruptedException e) {
					stop = true;
				}
			}
		}
	}

}

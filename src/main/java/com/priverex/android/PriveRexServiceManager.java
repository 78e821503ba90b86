/*
 * The steps chain through callbacks, with the application context and the FlirtMapPref preferences
 * kept in fields between them; broadcasts other than boot completed do nothing. Login is skipped
 * when web settings report 0 or less or no login is stored, and the service is started only from
 * the login-finished callback.
 */
package com.priverex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Boot receiver. It loads web settings, logs in with the stored credentials, then starts
 * PriveRexService with the notification command.
 */
public class PriveRexServiceManager extends BroadcastReceiver implements WebSettingsLoaderListener, LoginTask.OnLoginFinishedListener {

	private Context mContext;
	private SharedPreferences mPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			this.mContext = context.getApplicationContext();
			this.mPreferences = mContext.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
			new WebSettingsLoader(this.mContext, this).execute((Void[])null);
		}
	}

	@Override
	public void onWebSettingsLoaded(int result) {
		if(result > 0){
			String login = this.mPreferences.getString("LOGIN", null);
			String password = this.mPreferences.getString("PASSWORD", null);
			// A missing key and the stored string "null" both count as no login, so nothing
			// further runs.
			if(login==null || login.equals("null")) return;
			LoginTask login_task = new LoginTask(this, this.mContext);
			login_task.execute(new String[] {login, password});
		}
	}

	@Override
	public void onLoginFinished(int deltaCoins, String messageForUpdateStatus) {
		int command = 0;
		// NOTIFICATION defaults to true, so a user who never set it gets ENABLE_NOTIFICATION_ID;
		// deltaCoins and the message do not affect the command.
		if (this.mPreferences.getBoolean("NOTIFICATION", true))command = PriveRexService.ENABLE_NOTIFICATION_ID; else command = PriveRexService.DISABLE_NOTIFICATION_ID;
		Intent startService = new Intent(this.mContext, PriveRexService.class);
		startService.putExtra(PriveRexService.SERVICE_COMMAND, command);
		this.mContext.startService(startService);
	}

}

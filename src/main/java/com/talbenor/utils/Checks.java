/*
 * Static helpers for activities: they check network and location availability, show blocking alert
 * dialogs when either is missing, show failure and file-type alerts, read an in-app billing
 * preference, and log only when a static flag allows it. The connection and GPS checks share two
 * static flags that mark a prompt as pending. Each flag is set just before its dialog is shown and
 * cleared only by that dialog's button handlers, so repeated checks while a prompt is open do not
 * stack a second dialog. Dialogs tied to an Activity are shown only if that activity is not
 * finishing.
 */
package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.priverex.android.MainActivity;
import com.priverex.android.R;
import com.priverex.android.maps.MapsViewActivity;

public final class Checks 	{
	
	/**
	 * Request code for startActivityForResult when opening location settings, so the caller's
	 * onActivityResult can tell that return apart from others.
	 */
	public static final int GPS_SETTINGS_ACTIVITY = 255;
	public static final int FAKE_RESULT = 141414;
	
	/**
	 * True from the moment checkGPS creates its prompt until one of its buttons is pressed; while
	 * true, checkGPS builds nothing.
	 */
	private static boolean mGpsAlertVisible=false;
	private static boolean mNetAlertVisible=false;

	static final int TYPE_WIMAX = 6;
	static final long MEGA_BYTE=1024l*1024l;
	
	/**
	 * Checked in this order; the first type that reports connected ends the search.
	 */
	private static final int[] NETWORKS_TO_CHECK = new int[] {TYPE_WIMAX, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
	public static boolean mLogEnabled = false;
	
	/**
	 * Returns true on the first listed type whose NetworkInfo exists and is connected. It returns
	 * false when the connectivity service is unavailable or no listed type is connected;
	 * getNetworkInfo gives null for types the device lacks, hence the null test.
	 */
	public static boolean isInternetConnectionEnabled(final Context con ) 	{
		boolean result = false;		
        ConnectivityManager connM = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);   
		if (connM!=null){
			NetworkInfo infos;
			for (int type: NETWORKS_TO_CHECK) {
            	infos = connM.getNetworkInfo(type);
            	if (infos!=null&&infos.isConnected()){
            		result=true;
            		return result;
            	}
            }
		}
        return result;
	}
	
	/**
	 * MainActivity.needWiFiOpened stays true while the prompt is up and is reset by its OK button.
	 */
	public static void checkConnection(final Activity activity) 	{
		if (! isInternetConnectionEnabled( activity) && ! mNetAlertVisible) {		
			MainActivity.needWiFiOpened = true;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setMessage(activity.getString(R.string.need_WIFI_or_data_connection))
					.setCancelable(false).setPositiveButton(activity.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) 	{
						mNetAlertVisible = false;
					    // Only a MapsViewActivity is finished here; for any other activity the
					    // cast throws ClassCastException and the catch just dismisses the dialog
					    // and clears the flag, leaving the activity open.
					    try{
                            ((MapsViewActivity)activity).finish();						
	        				dialog.dismiss();
	        				MainActivity.needWiFiOpened = false;
						}
					    catch (ClassCastException e) {
               				dialog.dismiss();
               				MainActivity.needWiFiOpened = false;
						}
					}
				});
			AlertDialog alert = alertDialogBuilder.create();
			// Marked before showing so that a second call arriving before OK is pressed sees the
			// prompt as pending.
			mNetAlertVisible = true;
			// Showing a window on an activity that is being torn down fails, so the show is
			// skipped in that case.
			if ( !activity.isFinishing())
			{
				alert.show();	
			}	
			
		}
	}
	
	/**
	 * Passes when either the GPS or the network provider is on. OK opens the system location
	 * settings with GPS_SETTINGS_ACTIVITY as request code, and Cancel only closes the prompt; both
	 * clear the pending flag.
	 */
	public static void checkGPS(final Activity activity) 	{
		if (! isGPSEnabled(activity) && ! mGpsAlertVisible) 	{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setMessage(activity.getString(R.string.turn_on_GPS))
			.setCancelable(false).setPositiveButton(activity.getString(R.string.ok),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
		    	    final Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        	activity.startActivityForResult(callGPSSettingIntent, GPS_SETTINGS_ACTIVITY);   
		        	mGpsAlertVisible = false;
		            dialog.dismiss();
				}
			});
			alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel),
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int id)	{
					mGpsAlertVisible = false;
					dialog.cancel();
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			mGpsAlertVisible = true;
			if ( !activity.isFinishing()){
				alert.show();
			}
		}
	}
	
	/**
	 * Network-based location alone counts as enabled; a missing LocationManager counts as
	 * disabled.
	 */
	public static boolean isGPSEnabled(final Context con) 	{
        LocationManager lManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
        return (lManager != null && (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
	}
	
	/**
	 * No pending flag here, so each call builds a new dialog; OK finishes the activity behind it.
	 */
	public static void showAlertServerNotAvailable(final Activity activity)	{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setMessage(activity.getString(R.string.failed_try_again_later))
					.setCancelable(false).setPositiveButton(activity.getString(R.string.ok),
							new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int id)
				{
			        activity.finish();
					dialog.dismiss();
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			if ( !activity.isFinishing())
			{
				alert.show();
			}
	}
	
	/**
	 * Error level is used so the line shows under the default log filter; null messages are
	 * dropped.
	 */
	static public void MyLog(final String log){
		if (mLogEnabled && log!=null)
			Log.e("SERVER_REQUEST", log);
	}
	
	static public void GeneralLog(final String tag, final String log){
		if (mLogEnabled && tag!=null && log!=null)
			Log.e(tag, log);
	}
	
	static public void GeneralLog(final String tag, final int log){
		if (mLogEnabled && tag!=null)
			Log.e(tag,""+log);
	}
	
	static public void GeneralLog(final String tag, final boolean bool){
		String log;
		if (bool) log ="true"; else log="false";
		if (mLogEnabled && tag!=null)
			Log.e(tag,""+log);
	}
	
	/**
	 * The preference defaults to true when never written, so billing is on unless explicitly
	 * stored as false and the SDK is at least DONUT.
	 */
	static public boolean checkInAppBilling(final Context c){
		
		boolean inappEnabled = c.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE).getBoolean("INAPPBILLING", true);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT && inappEnabled){
			return true;
		}
		return false;
	}

	/**
	 * A null URI returns false with no alert; a URI containing "/video/" shows the photo-only
	 * alert and returns false; any other URI returns true.
	 */
	static public boolean isImage(final String currentURI, final Context c){
		boolean res = false;
		String uric = currentURI;
		if (uric !=null) {
			GeneralLog("URI_PICKIMAGE", uric);
			if (uric.contains("/video/")){
				alertIsNotImage(c);
			}
			else res = true;
		}
		return res;
	}
	
	/**
	 * Unlike the connection and GPS prompts, this one can be cancelled and is not guarded by
	 * isFinishing.
	 */
	static public void alertIsNotImage(final Context c){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setMessage(c.getString(R.string.alert_upload_only_photo))
				.setPositiveButton(c.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/**
	 * A null URI returns false silently; a non-null URI returns true when any listed substring
	 * test matches, otherwise the alert is shown and false is returned.
	 */
	static public boolean isImageOrVideo(final String currentURI, final Context c){
		boolean res = false;
		String uric = currentURI;
		if (uric !=null) {
			GeneralLog("URI_PICKIMAGE", uric);
			if (uric.contains("") || uric.contains(".jpg") || uric.contains("")
					|| uric.contains("video") || uric.contains("image"))
				res = true;
			else alertIsNotImageOrVideo(c);
			}
		return res;
	}
	
	static public void alertIsNotImageOrVideo(final Context c){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setMessage(c.getString(R.string.alert_upload_only_photo_or_video))
				.setPositiveButton(c.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

}

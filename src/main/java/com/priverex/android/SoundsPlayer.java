/*
 * Plays short sound resources through one shared instance. The user's SOUND preference, which
 * defaults to true, is checked on each call, and sound plays only while the ringer is in normal
 * mode. Each play call creates a new MediaPlayer and starts it. The listeners below release each
 * player once its sound ends or fails.
 */
package com.priverex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

public class SoundsPlayer implements MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Created by the first getInstance call; later calls return it and ignore their context.
	 */
	private static SoundsPlayer mPlayer;
	private MediaPlayer mpp;
	private SharedPreferences mPreferences;

	private SoundsPlayer(Context mContext){
		// Preferences are read again on every play, so a change to SOUND takes effect on the next
		// call.
		mPreferences = mContext.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
	}

	public static SoundsPlayer getInstance(Context c){
		if(mPlayer == null)
			mPlayer = new SoundsPlayer(c);
		return mPlayer;
	}

	public void play(int id, Context mContext){
		// Playback is skipped only on one device model running API level 4.
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.DONUT || !Build.MODEL.equals("HTC Tattoo")){
				AudioManager am = ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE));
				boolean sound = mPreferences.getBoolean("SOUND", true);
				if(sound) {
					// Silent and vibrate modes both suppress the sound.
					if ((am.getRingerMode() !=  AudioManager.RINGER_MODE_SILENT) &&(am.getRingerMode() !=  AudioManager.RINGER_MODE_VIBRATE)){
						// Each call replaces mpp, so onPrepared below acts on the latest player;
						// onCompletion releases the player that finished.
						mpp = MediaPlayer.create(mContext, id);
						if(mpp!=null)
						try{
							// The prepared listener is registered only on API level 4 and below.
							if (Build.VERSION.SDK_INT <= 4)
								mpp.setOnPreparedListener(this);
							mpp.setOnErrorListener(this);
							mpp.setOnCompletionListener(this);
							mpp.start();

						}catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}

		}

	}

	public void onCompletion(MediaPlayer mp) {
		if(mp!=null)
			mp.release();
	}

	/**
	 * Returning false marks the error as not handled, which makes MediaPlayer call onCompletion,
	 * and that releases the player.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onPrepared(MediaPlayer mp) {
		if(mpp!=null)
			mpp.start();
		
		try{
			// stop and release the player once the sound's duration has elapsed
			Timer tmt = new Timer();
			tmt.schedule(new TimerTask() {

				public void run() {
					try{
					mpp.stop();}
					catch (IllegalStateException e){ ;}
					finally{
						mpp.release();
					}
				}
			}, mpp.getDuration());
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}



		
	}
}

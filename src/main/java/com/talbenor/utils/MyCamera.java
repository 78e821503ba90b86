package com.talbenor.utils;

import android.hardware.Camera;
import android.media.MediaRecorder;

import java.io.IOException;

public class MyCamera {
	MediaRecorder mMediaRecorder;
	Camera mCamera;
	
	public MyCamera(final String uripath) throws IllegalStateException, IOException{
		mCamera=Camera.open();
		mMediaRecorder=new MediaRecorder();
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);	
		mMediaRecorder.setOutputFile(uripath);
		mMediaRecorder.prepare();
		mMediaRecorder.start();
		final Runnable mRunnable = new Runnable() {
			public void run() {
				try {
					wait(1000*2);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				mMediaRecorder.stop();
			}		
		};
		mRunnable.run();
	}		


}

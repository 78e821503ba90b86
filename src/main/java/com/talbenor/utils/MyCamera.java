/*
 * Records roughly two seconds of 3GP/H.263 video from the default camera into the given file path
 * inside the constructor, blocking the calling thread, then releases the recorder and the camera.
 */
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
		try {
			// The camera must be unlocked before MediaRecorder can take it over.
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
			// MediaRecorder needs this order: video source, output format, encoder, output file,
			// then prepare and start.
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);	
			mMediaRecorder.setOutputFile(uripath);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			final Runnable mRunnable = new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000*2);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
					mMediaRecorder.stop();
				}		
			};
			// Called directly, not on a new thread, so the two-second sleep blocks the
			// constructor's caller before stop.
			mRunnable.run();
		} finally {
			mMediaRecorder.release();
			mCamera.release();
		}
	}		


}

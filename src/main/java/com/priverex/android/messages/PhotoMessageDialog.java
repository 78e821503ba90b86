/*
 * Shows a photo or video message in a dialog that appears as soon as it is constructed. The
 * content view decides the mode: a layout without the photo ImageView is treated as a video
 * layout. An AsyncTask has the Message load its media into the external cache off the UI thread
 * and then displays it. A click, a back key press or the end of playback dismisses the dialog.
 */
package com.priverex.android.messages;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.priverex.android.R;
import com.talbenor.utils.Utils;

public class PhotoMessageDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, MediaPlayer.OnCompletionListener {

	private ImageView mPhotoMessageImageView;
	private VideoView mVideoMessageVideoView;
    private ProgressBar mProgressBar;

	public PhotoMessageDialog(Context context, View contentView, View anchorView, Message aMessage) {
		super(context, R.style.gift_category_dialog);

		setContentView(contentView);

		mPhotoMessageImageView = (ImageView) contentView.findViewById(R.id.PhotoMessagePopupImageView);
        if (mPhotoMessageImageView == null) {
            mVideoMessageVideoView = (VideoView) contentView.findViewById(R.id.VideoMessagePopupVideoView);
            mVideoMessageVideoView.setOnCompletionListener(PhotoMessageDialog.this);

            // Found through the dialog rather than contentView, which works because setContentView
            // has already run.
            mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);

            LoadVideoAsyncTask loadVideoAsyncTask = new LoadVideoAsyncTask(context);
            loadVideoAsyncTask.execute(aMessage);
        }
        else {
            LoadImageAsyncTask loadImageAsyncTask = new LoadImageAsyncTask();
            loadImageAsyncTask.execute(aMessage);
        }
	    contentView.setOnKeyListener(this);
	    contentView.setOnClickListener(this);

	    show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	        dismiss();
	        return true;
	    }

	    return false;
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        dismiss();
    }

    private class LoadImageAsyncTask extends AsyncTask<Message, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Message... args) {
            // Runs off the UI thread; the bitmap it returns, possibly null, is set on the image
            // view in onPostExecute.
            args[0].loadImageMessage(Utils.getExternalCacheDirWithReflection(mPhotoMessageImageView.getContext()), mPhotoMessageImageView.getContext());
            return args[0].getImageMessage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mPhotoMessageImageView.setImageBitmap(bitmap);
        }
    }

    private class LoadVideoAsyncTask extends AsyncTask<Message, Void, String> {

        private Context context;

        public LoadVideoAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is shown on the UI thread before loading starts.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Message... args) {
            args[0].loadVideoMessage(Utils.getExternalCacheDirWithReflection(mVideoMessageVideoView.getContext()), mVideoMessageVideoView.getContext());
            return args[0].getVideoMessagePath();
        }

        @Override
        protected void onPostExecute(String path) {
            if (!isCancelled()) mProgressBar.setVisibility(View.GONE);
            mVideoMessageVideoView.setVisibility(View.VISIBLE);
            // A null path means no video file was provided, so the dialog closes; otherwise
            // playback starts once the player is prepared, with the view background made
            // transparent.
            if (path != null) {
                mVideoMessageVideoView.setVideoPath(path);
                mVideoMessageVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mVideoMessageVideoView.setBackgroundColor(Color.TRANSPARENT);
                        mVideoMessageVideoView.start();
                    }
                });
            }
            else {
                PhotoMessageDialog.this.dismiss();
            }
        }
    }
}

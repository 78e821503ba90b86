/*
 * Plays a video whose URL comes from the launching intent, and on a playback error either
 * relaunches itself with a secondary URL or downloads the file into the external cache directory
 * and hands it to another app for viewing. onCreate reads the extras and usually calls startVideo,
 * which plays primaryUrlToPlay or, once that has been cleared, opens downloadingMediaFile with
 * ACTION_VIEW. The error path starts a DownloadThread that posts its progress and final startVideo
 * call to the UI thread through the shared handler. The volatile interrupted flag, set in
 * onDestroy, stops the download loop and suppresses that final call.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverex.android.R;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HcsVideoActivity extends Activity {

	private static final String TAG = HcsVideoActivity.class.getSimpleName();
	private String url;
	private String title;
	private Handler handler;
	/**
	 * URL that startVideo plays; once it is null, startVideo opens the downloaded file instead of
	 * streaming.
	 */
	private String primaryUrlToPlay;
	/**
	 * Fallback URL used at most once by the error listener, which clears it so a later error goes
	 * to the download path.
	 */
	private String secondaryUrlToPlay;
	private ProgressBar progressBar;
	private DownloadThread downloadThread;
	/**
	 * Written by the download thread and read on the UI thread by startVideo after the download's
	 * completion is posted.
	 */
	private File downloadingMediaFile;
	/**
	 * Volatile because onDestroy writes it on the UI thread while the download thread reads it in
	 * its loop and before posting startVideo.
	 */
	private volatile boolean interrupted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		handler = new Handler();
		interrupted = false;
		url = getIntent().getStringExtra("URL");
		title = getIntent().getStringExtra("title");

		// A title of null, empty or one character (for example "A") hides the title view;
		// startVideo uses the same length rule before setting the text.
		if (title == null || (title != null && title.length() <= 1)) {
			((TextView) findViewById(R.id.TitoloVideo)).setVisibility(View.GONE);
		}

		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.frameDownload).setVisibility(View.INVISIBLE);

		// A missing DIRECTSTART extra counts as true, so playback starts at once; with false the
		// screen stays idle until startVideo is called on this public method.
		if (getIntent().getBooleanExtra("DIRECTSTART", true)) {
			primaryUrlToPlay = url;
			startVideo();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops playback only when it is actually playing.
		HCSVideoView vv = (HCSVideoView) findViewById(R.id.videoView);
		if (vv.isPlaying())
			vv.stopPlayback();
	}

	public void startVideo() {
		findViewById(R.id.videoView).setVisibility(View.VISIBLE);

		if (title != null && title.length() > 1)
			((TextView) findViewById(R.id.TitoloVideo)).setText(title);
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.frameDownload).setVisibility(View.INVISIBLE);

		Log.d(TAG, "Using primary url " + primaryUrlToPlay + (secondaryUrlToPlay != null ? " and secondary url " + secondaryUrlToPlay : ""));
		if (primaryUrlToPlay != null) {
			HCSVideoView vv = (HCSVideoView) findViewById(R.id.videoView);
			vv.setVideoURI(Uri.parse(primaryUrlToPlay));
			MediaController mc = new MediaController(HcsVideoActivity.this);
			vv.setMediaController(mc);
			vv.start();
			vv.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so the video view's default error
					// handling does not run.
					if (secondaryUrlToPlay != null) {
						primaryUrlToPlay = secondaryUrlToPlay;
						secondaryUrlToPlay = null;
						// Relaunches a fresh instance with the fallback as its URL and no fallback
						// of its own, so a second error there goes straight to downloading; finish
						// closes this instance.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Intent newVideo = new Intent(HcsVideoActivity.this, HcsVideoActivity.class);
								newVideo.putExtra("title", title);
								newVideo.putExtra("URL", primaryUrlToPlay);
								newVideo.putExtra("DIRECTSTART", true);
								startActivity(newVideo);
								finish();
							}
						});
					} else {
						// The thread captures the URL before primaryUrlToPlay is cleared, so the
						// startVideo call posted after the download takes the file branch.
						downloadThread = new DownloadThread(primaryUrlToPlay);
						primaryUrlToPlay = null;
						downloadThread.start();
						findViewById(R.id.loading).setVisibility(View.GONE);
					}
					return true;
				}
			});

			vv.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// When the video is prepared, the spinner is hidden and a visible title fades
					// out over 500 ms.
					findViewById(R.id.loading).setVisibility(View.GONE);
					if (findViewById(R.id.TitoloVideo).getVisibility() == View.VISIBLE) {
						AlphaAnimation an = new AlphaAnimation(1.0f, 0.0f);
						an.setDuration(500);
						findViewById(R.id.TitoloVideo).startAnimation(an);
						an.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// Setting GONE at the end keeps the title hidden after the
								// animation, which does not persist its final alpha.
								findViewById(R.id.TitoloVideo).setVisibility(View.GONE);
							}
						});
					}
				}
			});
		} else {
			// When no file was downloaded, this branch does nothing and the screen stays as it is.
			if (downloadingMediaFile != null) {
				Intent tostart = new Intent(Intent.ACTION_VIEW);
				tostart.setDataAndType(Uri.fromFile(downloadingMediaFile), "video/*");
				startActivity(tostart);
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		interrupted = true;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public class DownloadThread extends Thread {
		/**
		 * Bytes per read and write in the download loop, 16384.
		 */
		private static final int FILE_WRITE_RATE = 2 * 8192;
		private String mediaUrl;
		/**
		 * Remote Content-Length from getLength; it decides whether the cached file is complete and
		 * sets the progress bar maximum in thousands of bytes.
		 */
		private long totalSize;

		public DownloadThread(String mediaUrl) {
			this.mediaUrl = mediaUrl;
		}

		@Override
		public void run() {
			// Shows the bar at zero, runs the download, then calls startVideo only when it
			// succeeded and the activity was not destroyed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
					bar.setVisibility(View.VISIBLE);
					bar.setProgress(0);
				}
			});
			if (downloadAudioIncrement() && !interrupted)
				handler.post(new Runnable() {
					@Override
					public void run() {
						startVideo();
					}
				});
		}

		/**
		 * Issues a GET with 10 s timeouts and 3 retries and returns the entity's Content-Length,
		 * which can be negative when unknown; it returns 0 on a bad URI or request failure.
		 */
		private long getLength(String url) {
			long mLength = 0;

			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, true);
			HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			mHttpClient.setHttpRequestRetryHandler(retryHandler);
			HttpGet mHttpGet = new HttpGet();

			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				return mLength;
			}
			mHttpGet.setURI(uri);
			mHttpGet.setParams(params);

			HttpResponse response;
			try {
				response = mHttpClient.execute(mHttpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return mLength;
			} catch (IOException e) {
				e.printStackTrace();
				return mLength;
			}
			HttpEntity entity = response.getEntity();
			mLength = entity.getContentLength();
			mHttpClient.getConnectionManager().shutdown();
			return mLength;
		}

		private boolean downloadAudioIncrement() {
			// With no URL, an error dialog is shown whose OK button closes the activity, and the
			// download reports failure.
			if (mediaUrl == null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder ad = new AlertDialog.Builder(HcsVideoActivity.this);
						ad.setTitle(R.string.error);
						ad.setMessage(R.string.error_cant_download_data);
						ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						ad.show();

					}
				});
				return false;
			} else {
				long offset = 0;
				File fileDir = Utils.getExternalCacheDirWithReflection(getApplicationContext());
				// A missing cache directory is created before downloading.
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				String[] fileNames = mediaUrl.split("/");
				String fileName = fileNames[fileNames.length - 1];
				downloadingMediaFile = new File(fileDir, fileName);
				if (!downloadingMediaFile.exists()) {
					try {
						downloadingMediaFile.createNewFile();
					} catch (IOException e) {
						return false;
					}
				}

				// check if there is already loaded data
				totalSize = getLength(mediaUrl);

				// if audio is already downloaded don't
				// start downloading again
				if (totalSize > 0 && downloadingMediaFile.exists() && downloadingMediaFile.length() == totalSize)
					return true;

				// The existing length becomes the resume offset; a file just created above is
				// empty, so the offset is 0.
				if (downloadingMediaFile.exists()) {
					offset = downloadingMediaFile.length();
				}

				// Up to three attempts in total, 100 ms apart; failure of all three ends the
				// download.
				InputStream stream = get(mediaUrl, offset, -1);
				int i = 0;
				while (i < 2 && stream == null) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
					stream = get(mediaUrl, offset, -1);
					i++;
				}
				if (stream == null) {
					return false;
				}

				FileOutputStream out;
				try {
					// Offset 0 truncates the file, while a resume appends after the bytes already
					// on disk.
					if (offset == 0) {
						out = new FileOutputStream(downloadingMediaFile);
					} else {
						out = new FileOutputStream(downloadingMediaFile, true);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				byte data[] = new byte[FILE_WRITE_RATE];
				int numread = 0, failread = 0;
				long currentSize = offset;
				Runnable r = new Runnable() {
					@Override
					public void run() {
						ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
						bar.setVisibility(View.VISIBLE);
						bar.setProgress(0);
						// The maximum is in thousands of bytes; for example 5000000 bytes gives
						// 5000.
						bar.setMax((int) (totalSize / 1000));
						findViewById(R.id.frameDownload).setVisibility(View.VISIBLE);
						findViewById(R.id.videoView).setVisibility(View.GONE);
					}
				};
				handler.post(r);
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running during the download; every exit after
				// this point releases it.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyTag");
				wl.acquire();
				do {
					try {
						numread = stream.read(data);
						// A negative count means end of stream; continue jumps to the loop
						// condition, which then ends the loop.
						if (numread < 0) {
							failread++;
							continue;
						}
						failread = 0;
						out.write(data, 0, numread);
					} catch (IOException e) {
						e.printStackTrace();
						wl.release();
						try {
							stream.close();
						} catch (IOException ignored) {
						}
						try {
							out.close();
						} catch (IOException ignored) {
						}
						return false;
					}
					// The count starts at the offset, so a resume from 2000000 bytes shows 2016
					// after one full 16384-byte chunk.
					currentSize += numread;
					final int sizeP = (int) (currentSize / 1000);
					handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
							bar.setProgress(sizeP);
							bar.setVisibility(View.VISIBLE);
							findViewById(R.id.frameDownload).setVisibility(View.VISIBLE);
							findViewById(R.id.videoView).setVisibility(View.GONE);
						}
					});
				} while (numread >= 0 && failread < 3 && !interrupted);
				wl.release();

				try {
					stream.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns null when the URI is invalid, the request throws, the status is unexpected, or
		 * the content cannot be opened. A positive offset sends a Range header and expects 206.
		 */
		private InputStream get(String url, long offset, long expected) {
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			Log.d("InputStream get", "Get " + url);

			DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, true);
			HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			mHttpClient.setHttpRequestRetryHandler(retryHandler);
			HttpGet mHttpGet = new HttpGet();

			URI uri;
			InputStream is = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				return is;
			}

			mHttpGet.setURI(uri);
			int expectedStatusCode = HttpStatus.SC_OK;
			mHttpGet.setParams(params);

			HttpResponse response;
			try {
				if (offset > 0) {
					// The range runs from the offset to the end, or to expected inclusive when it
					// is non-negative; downloadAudioIncrement passes -1, so offset 2000 gives
					// "bytes= 2000-".
					String startFrom = "bytes= " + offset + "-";
					if (expected >= 0) {
						startFrom += expected;
					}
					mHttpGet.addHeader("Range", startFrom);
					expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
				}
				response = mHttpClient.execute(mHttpGet);
			} catch (Exception e) {
				return is;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// the server ignored the Range header: skip the part already on disk
			long readFrom = 0;
			if (statusCode != expectedStatusCode) {
				// A full 200 response to a range request is kept and read from the offset; any
				// other unexpected status shuts down the client and returns null.
				if (statusCode == HttpStatus.SC_OK && expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
					readFrom = offset;
				} else {
					mHttpClient.getConnectionManager().shutdown();
					return is;
				}
			}
			HttpEntity entity = response.getEntity();
			try {
				is = entity.getContent();
				if (readFrom > 0) {
					while (readFrom > 0) {
						// skip may skip fewer bytes than asked; when it skips none, one byte is
						// read to tell a stalled skip from end of stream.
						long skipped = is.skip(readFrom);
						if (skipped <= 0) {
							if (is.read() < 0)
								throw new IOException("Unexpected end of stream");
							skipped = 1;
						}
						readFrom -= skipped;
					}
				}
			} catch (IllegalStateException | IOException e) {
				is = null;
			}
			return is;
		}

	}

}

/*
 * Shows a place's name, type, description and image, all passed in as intent extras, with a button
 * that opens the place's URL. A background thread reads the image from the cache, downloads it if
 * it is absent, and sets it on the ImageView through a Handler made on the UI thread. The
 * lifecycle hooks report starts, stops and retained instances to the analytics helpers in Utils.
 */
package com.priverex.android.maps;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverex.android.R;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;

import org.apache.http.HttpException;

public class PlaceActivity extends TrackedActivity {

	
	
	private Handler _handler;
	private ImageView image;
	private String imageUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.gasetContext(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Created in onCreate, so it is bound to the main thread and the posts from
		// ImageDownloader run there.
		_handler = new Handler();
		setContentView(R.layout.place_layout);

		String name = getIntent().getStringExtra("name");
		String description = getIntent().getStringExtra("description");
		final String url = getIntent().getStringExtra("url");
		// The button is hidden for a missing or empty URL, or for the literal text "null".
		if (url == null || url.equals("") || url.equals("null"))
			((View)findViewById(R.id.PlaceMoreInfoButton)).setVisibility(View.GONE);
		String type = getIntent().getStringExtra("type");
		imageUrl = getIntent().getStringExtra("imageUrl");

		((TextView)findViewById(R.id.PlaceName)).setText(name);
		((TextView)findViewById(R.id.PlaceType)).setText(type);
		((TextView)findViewById(R.id.PlaceDescriptionText)).setText(description);
		((Button)findViewById(R.id.PlaceMoreInfoButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri u = Uri.parse(url);
				Intent myIntent = new Intent(Intent.ACTION_VIEW,u);
				startActivity(myIntent);

			}
		});

		image = ((ImageView)findViewById(R.id.PlaceImage));
		// Runs off the main thread and reads imageUrl, which is set just above.
		new ImageDownloader().start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object obj = super.onRetainNonConfigurationInstance(); 
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return obj;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every startActivity call, the more-info button's included, goes through
		// startActivityForResult with Checks.FAKE_RESULT.
		startActivityForResult(intent, Checks.FAKE_RESULT);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class ImageDownloader extends Thread {
		public void run() {
			String cache = Utils.getExternalCacheDirWithReflection(PlaceActivity.this).getAbsolutePath();
			byte b[] = Utils.getThumb(cache, imageUrl);
			// On a cache miss the image is downloaded and the cache is read again; download errors
			// are only logged and leave b null.
			if (b==null) {
				try {
					Utils.loadThumb(cache, PlaceActivity.this, imageUrl);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				}
			
				b = Utils.getThumb(cache, imageUrl);
			}
			// If the image is still unavailable, nothing is shown.
			if (b != null){
				final Bitmap b1 = BitmapFactory.decodeByteArray(b, 0, b.length);
				// Views may only be changed on the UI thread, so the bitmap is set through the
				// handler.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						image.setImageBitmap(b1);				
					}
				});
			}
		}
	}

}

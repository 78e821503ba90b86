/*
 * Opens a JavaScript-enabled WebView on the URL passed in the "URL_PARAMETER" extra and keeps
 * every followed link inside that same view. Analytics start, stop and retain are reported through
 * Utils. onDestroy detaches both clients before destroying the view.
 */
package com.priverex.android;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Utils;

/**
 * Shows the page of the "URL_PARAMETER" extra (password recovery, notification portal).
 */
public class WebActivity extends TrackedActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity_no_address_bar_layout);

		Utils.gasetContext(this);

		mWebView = (WebView) findViewById(R.id.ContentWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.loadUrl(getIntent().getStringExtra("URL_PARAMETER"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object x = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return x;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation in this WebView instead of
			// handing the URL to another app.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy; mWebView was set in onCreate, so it is not null here.
		mWebView.setWebViewClient(null);
		mWebView.setWebChromeClient(null);
		mWebView.destroy();
	}
}

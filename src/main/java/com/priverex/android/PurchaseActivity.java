/*
 * Builds a purchase page address from the launching intent's target and reason extras, the current
 * profile's id and country code, and the device language, then shows that page in a WebView with
 * JavaScript on. The result code is set to FINISH_PURCHASE at creation, and nothing here changes
 * it, so the caller always gets that code back. Links keep loading inside the same view, and any
 * certificate error cancels the load. A chat alert is bound on each resume and unbound on pause.
 * onDestroy detaches the view's clients and tears the WebView down.
 */
package com.priverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.chat.ChatAlert;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Utils;

import java.util.Locale;

public class PurchaseActivity extends TrackedActivity {

	/**
	 * Accepted values of the "PURCHASE_TARGET" extra; FINISH_PURCHASE is also the result code set
	 * below and the request code SearchActivity uses to start this screen.
	 */
	public static final int COINS = 0;
	public static final int SUBSCRIPTION = 1;
	public static final int FINISH_PURCHASE = 2;
	
	private String mUrl;
	private WebView mWebView;
	private LinearLayout mContainer;
	private int mPurchaseTarget;
	
	private int mWhy;
	private String mWhyCode;
	private ChatAlert mChatAlert;
	public static final String WHY_PARAMETER = "WHY_PARAMETER";
	public static final String WHY_PARAMETER_CODE_FROM_NOTIFICATION = "WHY_PARAMETER_CODE_FROM_NOTIFICATION";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_layout);
		
		Utils.gasetContext(this);
		// Set before anything else, so the caller sees FINISH_PURCHASE even if the user backs out
		// before the page loads.
		setResult(FINISH_PURCHASE);
		
		// A missing extra gives -1, so featureType stays empty and neither switch loads a page,
		// leaving the WebView blank.
		mPurchaseTarget = getIntent().getIntExtra("PURCHASE_TARGET", -1);
		mWhy = getIntent().getIntExtra(WHY_PARAMETER, -1);
		mWhyCode = getIntent().getStringExtra(WHY_PARAMETER_CODE_FROM_NOTIFICATION);
		
		String featureType = "";
		switch (mPurchaseTarget) {
			case COINS:
				featureType = "coins";
				break;
			case SUBSCRIPTION:
				featureType = "subscriptions";
				break;
		}
		
		String cc = MyProfile.getInstance().getProfile().countryCode;
		String lan = Locale.getDefault().getLanguage();
		
		// A reason code from a notification takes precedence over the numeric reason; a numeric
		// reason of -1 adds no why parameter, e.g. coins with no reason gives
		// "...?type=coins&profile_id=...&state_code=...&language=en".
		if(mWhyCode != null){
			mUrl = String.format(WebSettings.getWebSettings().urlCC+"?type=%s&profile_id=%s&state_code=%s&language=%s%s",
					featureType,MyProfile.getInstance().getProfile().absoluteProfileId,cc,lan,"&why="+ mWhyCode );
		}else
			mUrl = String.format(WebSettings.getWebSettings().urlCC+"?type=%s&profile_id=%s&state_code=%s&language=%s%s",
				featureType,MyProfile.getInstance().getProfile().absoluteProfileId,cc,lan,(mWhy!=-1)?("&why="+ LogEventParams.getStringParams(mWhy)):"" );

		mWebView = (WebView)findViewById(R.id.ContentWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());

		// Only COINS and SUBSCRIPTION load the page; any other target leaves it empty.
		switch (mPurchaseTarget) {
			case COINS:
				mWebView.loadUrl(mUrl);
				Log.e("PurchaseActivity", mUrl);
				break;
			case SUBSCRIPTION:
				mWebView.loadUrl(mUrl);
				break;
		}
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
	
	/**
	 * Every startActivity call from this screen becomes a request for a result with code 141414;
	 * onActivityResult only passes results on to the superclass.
	 */
	public void startActivity(Intent intent) {
        startActivityForResult(intent, 141414);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("NewApi")
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the address into the same view and returning true keeps navigation inside
			// this screen instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling aborts the page load for any certificate problem rather than proceeding.
			handler.cancel();
		}
	}
	
	private WebChromeClient mWCC;
	private MyWebViewClient mWVC;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The clients are detached first, so the WebView makes no further callbacks into this
		// activity while it is being destroyed.
		mWebView.setWebViewClient(null);
		mWebView.setWebChromeClient(null);
        mWebView.loadUrl("");
        try {
			mWebView.clearCache(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
        mWebView.destroy();
        mWCC = null;
        mWVC = null;
        
        ((ViewGroup)mWebView.getParent()).removeView(mWebView);
        System.gc();
        try {
        	
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new ChatAlert is created on each resume; onPause unbinds it, so the two calls must
		// stay paired.
		mChatAlert = new ChatAlert(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mChatAlert != null)
			mChatAlert.unbindChatService();
	}
}

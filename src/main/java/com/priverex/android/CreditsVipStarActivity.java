/*
 * Shows the VIP star explanation with one button that opens BecomeFlirtStar. The lifecycle wiring
 * matches the flirtbomb screen: analytics start, stop and retain calls, plus a ChatAlert created
 * on resume and unbound on pause. Without an internet connection Checks.checkConnection is called
 * instead, and the button is left without a listener.
 */
package com.priverex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.priverex.android.chat.ChatAlert;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

/**
 * Screen describing the VIP star. Its only action opens BecomeFlirtStar, where the VIP star is bought.
 */
public class CreditsVipStarActivity extends TrackedActivity implements View.OnClickListener {

	/**
	 * Null when onCreate found no connection.
	 */
	private Button mBeNextVipStarBtn;

	private ChatAlert mChatAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.gasetContext(this);
		setContentView(R.layout.credits_vip_star_layout);

		if (!Checks.isInternetConnectionEnabled(this)) {
			Checks.checkConnection(this);
		} else {
			mBeNextVipStarBtn = (Button) findViewById(R.id.CreditsVipStarBeNextVipStar);
			mBeNextVipStarBtn.setOnClickListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object retain = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return retain;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CreditsVipStarBeNextVipStar: {
			// This call goes through the startActivity override below, so BecomeFlirtStar is
			// actually started for a result with Checks.FAKE_RESULT.
			startActivity(new Intent(this, BecomeFlirtStar.class));
			break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Finishes only on the first event of a held key; super.onKeyDown is still called
				// for every key, back included.
				if (event.getRepeatCount() == 0) {
					finish();
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on each resume to pair with the unbind in onPause.
		this.mChatAlert = new ChatAlert(this);
	}

	@Override
	public void startActivity(Intent intent) {
		this.startActivityForResult(intent, Checks.FAKE_RESULT);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.mChatAlert != null) this.mChatAlert.unbindChatService();
	}

}

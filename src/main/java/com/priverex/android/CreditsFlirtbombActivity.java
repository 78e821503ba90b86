/*
 * Shows an explanation screen whose single button sends the user to buy flirtcoins, picking the
 * in-app billing screen or PurchaseActivity according to Checks.checkInAppBilling. The layout
 * comes from layoutId(), so a subclass can swap the text while keeping the purchase flow.
 * Lifecycle callbacks report start, stop and retain to the analytics helpers in Utils. A ChatAlert
 * is created on each resume and unbound on each pause.
 */
package com.priverex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.priverex.android.chat.ChatAlert;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

/**
 * Screen describing the flirtbomb. Its only action opens the flirtcoins purchase.
 */
public class CreditsFlirtbombActivity extends TrackedActivity implements View.OnClickListener {

	/**
	 * Stays null when onCreate found no internet connection, because the button is then never
	 * looked up or wired.
	 */
	private Button mGetFlirtCoinsBtn;

	private ChatAlert mChatAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.gasetContext(this);
		setContentView(layoutId());

		if (!Checks.isInternetConnectionEnabled(this)) {
			Checks.checkConnection(this);
		} else {
			mGetFlirtCoinsBtn = (Button) findViewById(R.id.credits_flirtcoins_get_flirt_coins_button);
			mGetFlirtCoinsBtn.setOnClickListener(this);
		}
	}

	/** The screen's text; the gifts screen shows its own around the same purchase. */
	protected int layoutId() {
		return R.layout.credits_bomb_layout;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The value from super is returned unchanged; the tracker call only observes the event.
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
		case R.id.credits_flirtcoins_get_flirt_coins_button: {
			// Both branches reuse CreditsActivity.GETCREDITSCODE as the request code and pass 0 as
			// the purchase extra, but under different keys.
			if (!Checks.checkInAppBilling(this)) {
				Intent i = new Intent(this, PurchaseActivity.class);
				i.putExtra("PURCHASE_TARGET", 0);
				startActivityForResult(i, CreditsActivity.GETCREDITSCODE);
			} else {
				Intent in = new Intent(this, InAppBillingActivity.class);
				in.putExtra("PURCHASE_TYPE", 0);
				startActivityForResult(in, CreditsActivity.GETCREDITSCODE);
			}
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
		// Rebuilt on every resume to pair with the unbind in onPause.
		this.mChatAlert = new ChatAlert(this);
	}

	@Override
	public void startActivity(Intent intent) {
		// Routes every startActivity call on this activity through startActivityForResult, with
		// Checks.FAKE_RESULT as the request code.
		this.startActivityForResult(intent, Checks.FAKE_RESULT);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.mChatAlert != null) this.mChatAlert.unbindChatService();
	}

}

/*
 * Publishes a story to the user's Facebook feed through the Facebook SDK feed WebDialog, built
 * from the image_link, nickname, name and share_type intent extras. When no session is open,
 * onCreate clicks a LoginButton and sets logging. Session changes then arrive through
 * UiLifecycleHelper in call and go to onSessionStateChange, which publishes once the session
 * opens. publish first checks for the publish_actions permission; if it is missing it requests it
 * and sets a pending flag, saved across recreation, so that the OPENED_TOKEN_UPDATED state
 * publishes instead. The activity finishes when the dialog completes or when login ends in a
 * closed session.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.priverex.android.MyProfile;
import com.priverex.android.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookFeedActivity extends Activity implements Session.StatusCallback {

	private static final String MY_WALL_PENDING_PUBLISH_KEY = "myWallPendingPublishReauthorization";
	/**
	 * Publish permissions that the active session must hold before the feed dialog is shown.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	private UiLifecycleHelper uiHelper;
	/**
	 * Set while a publish permission request is under way. It is saved in onSaveInstanceState and
	 * restored in onCreate so the retry survives recreation.
	 */
	private boolean myWallPendingPublishReauthorization = false;
	/**
	 * True while the login started in onCreate is waiting; a closed session in that time finishes
	 * the activity.
	 */
	private boolean logging = false;
	private String imageLink, nickname, name;
	private LoginButton loginButton;
	private int type;
	public static final int GIFT_SHARE = 0;
	public static final int ADDED_ME_AS_FLIRT_SHARE = 1;
	public static final int VOTED_ME_POSITIVELY_SHARE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Intent intent = getIntent();
		imageLink = intent.getStringExtra("image_link");
		nickname = intent.getStringExtra("nickname");
		name = intent.getStringExtra("name");
		// A missing share_type extra falls back to GIFT_SHARE.
		type = intent.getIntExtra("share_type", GIFT_SHARE);

		// The button is used only for its click, which starts the SDK login flow.
		loginButton = new LoginButton(this);

		if (savedInstanceState != null) {
			myWallPendingPublishReauthorization = savedInstanceState.getBoolean(MY_WALL_PENDING_PUBLISH_KEY, false);
		}
		// The helper forwards lifecycle events to the SDK and reports session changes to call on
		// this activity.
		uiHelper = new UiLifecycleHelper(this, this);
		uiHelper.onCreate(savedInstanceState);

		Session session = Session.getActiveSession();
		if (session == null || session.isClosed() || !session.isOpened()) {
			logging = true;
			loginButton.performClick();
		} else {
			logging = false;
			publish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Session session = Session.getActiveSession();
		// Replays the current state on each resume. With an already open session and both flags
		// false, as after a direct publish in onCreate, the replay does nothing, so the dialog is
		// not shown twice.
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		uiHelper.onActivityResult(requestCode, resultCode, data);
		// The result is also given to the active session so a login or permission request can
		// complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		uiHelper = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(MY_WALL_PENDING_PUBLISH_KEY, myWallPendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception){
		if (state.isOpened()) {
			// The story is published on the first open after login, or when the token is updated
			// while a permission request is pending. Both flags are cleared first so later states
			// do not publish again.
			if ( logging || (myWallPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) ) {

				if (myWallPendingPublishReauthorization) {
					myWallPendingPublishReauthorization = false;
				}
				if (logging) {
					logging = false;
				}
				publish();
			}
		} else if (state.isClosed()) {
			if (logging)
				finish();
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		onSessionStateChange(session, state, exception);
	}

	private void publish() {
		Session session = Session.getActiveSession();

		if (session != null){
			List<String> permissions = session.getPermissions();
			// If publish_actions is missing, the request is made and publish returns early. It
			// runs again from onSessionStateChange when the state becomes OPENED_TOKEN_UPDATED.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				myWallPendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session
				.NewPermissionsRequest(this, PERMISSIONS);

				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}
		}

		Bundle params = getPublishParams();
		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(this,
						session,
						params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								// The activity finishes on completion whatever values or error the
								// dialog reports, so a cancel also closes it.
								finish();
							}

						})
						.build();
		feedDialog.show();
	}

	private Bundle getPublishParams() {
		Bundle params = new Bundle();
		params.putString("description", getString(R.string.facebook_feed_description));
		params.putString("picture", imageLink);

		// The share type picks the name and caption. For any other value only description and
		// picture are set.
		switch ( type ) {
		case GIFT_SHARE:
			params.putString("name", name);
			params.putString("caption", getString(R.string.got_attention_of) + " " + nickname);
			break;
		case ADDED_ME_AS_FLIRT_SHARE:
			params.putString("name", getString(R.string.i_am_hartbreaker));
			params.putString("caption", getString(R.string.won_hart_of) + " " + nickname);
			break;
		case VOTED_ME_POSITIVELY_SHARE:
			// Only gender "M" or "F" sets a name; any other value leaves it out while the caption
			// is still added.
			String gender = MyProfile.getInstance().getProfile().gender;
			if ("M".equals(gender)) {
				params.putString("name", getString(R.string.facebookshare_voted_ok_name_m));
			} else if ("F".equals(gender)) {
				params.putString("name", getString(R.string.facebookshare_voted_ok_name_f));
			}
			String caption = String.format(getString(R.string.facebookshare_voted_ok_caption), nickname);
			params.putString("caption", caption);
			break;
		}
		return params;
	}

	/**
	 * Returns true when every item of subset is found through superset.contains; an empty subset
	 * gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

}

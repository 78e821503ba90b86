// Stand-in for the Facebook Android SDK 3 WebDialog: show() completes the feed dialog at once with a post id; nothing is posted.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.StandInSettings;

public class WebDialog extends Dialog {

	private static int posts;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		// Closes at once and reports a made-up post_id, where the SDK shows the feed page and
		// posts only when the user confirms.
		Bundle values = new Bundle();
		values.putString("post_id", StandInSettings.userId + "_" + ++posts);
		dismiss();
		if (listener != null) listener.onComplete(values, null);
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}
}

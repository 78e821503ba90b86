// Stand-in for the Facebook Android SDK 3 FriendPickerFragment: loadData selects the friends of StandInSettings.friendIds.
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.StandInSettings;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

	private final List<GraphUser> selection = new ArrayList<GraphUser>();

	public FriendPickerFragment() {
		this(null);
	}

	public FriendPickerFragment(Bundle args) {
		setArguments(args);
	}

	public List<GraphUser> getSelection() {
		return selection;
	}

	@Override
	public void loadData(boolean forceReload) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			onError(new FacebookException("Session is not open"));
			return;
		}
		// Selects all StandInSettings friends at once, where the SDK fetches the friends and lets
		// the user choose.
		selection.clear();
		for (String id : StandInSettings.friendIds) {
			selection.add(StandInSettings.user(id));
		}
	}
}

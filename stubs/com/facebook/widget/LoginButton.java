// Stand-in for the Facebook Android SDK 3 LoginButton: a click opens the stand-in's active Session with the read permissions.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	@Override
	public boolean performClick() {
		Session.openActiveSession(readPermissions);
		return super.performClick();
	}
}

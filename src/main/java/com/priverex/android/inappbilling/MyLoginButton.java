package com.priverex.android.inappbilling;

import android.content.Context;

import com.facebook.widget.LoginButton;

/**
 * A LoginButton made in code; FBPickerActivity clicks it to open the Facebook session.
 */
public class MyLoginButton extends LoginButton {

	public MyLoginButton(Context context) {
		super(context);
	}
}

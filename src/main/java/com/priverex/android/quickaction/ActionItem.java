/*
 * Holds an icon and a click listener for QuickAction.addActionItem, which copies both into a newly
 * inflated item view once, so changing an ActionItem later does not update a view that was already
 * added.
 */
package com.priverex.android.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One icon of a QuickAction with its click listener.
 */
public class ActionItem {

	private Drawable mIcon;
	private View.OnClickListener mListener;

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public View.OnClickListener getOnClickListener() {
		return mListener;
	}
}
